/*
 * Home screen where the user turns the voice lock on, grants the three permissions it needs and
 * opens the lock's feature screens. onCreate builds the permission dialog, sets the enable switch
 * from hasAllPermission, and starts or stops LockScreenServiceView to match. onResume refreshes
 * the dialog's switches and reattaches its dismiss listener, which turns the lock on once every
 * permission is granted. Overlay and notification access are asked for through system settings
 * screens opened for result, while checkOverlaySetting polls on mHandler and closes that screen as
 * soon as access shows up. Most navigation stores its target in mIntent and shows an ad first; the
 * target screen opens only from onAdDismissed.
 */
package com.cyrivia.voicescreenlock.activity.home

import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.google.firebase.firestore.FieldValue
import com.google.firebase.firestore.FirebaseFirestore
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.PreviewActivity
import com.cyrivia.voicescreenlock.activity.SecurityTypeActivity
import com.cyrivia.voicescreenlock.activity.backuppassword.BackupPasswordActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.activity.settings.SettingActivity
import com.cyrivia.voicescreenlock.activity.theme.ThemeLockActivity
import com.cyrivia.voicescreenlock.activity.voicelock.RecordVoicePasswordActivity
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.extension.showNotice
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

class Home2Activity : AppCompatActivity(), AdsListener {
    /**
     * Bottom-sheet style dialog with one switch per permission; created in onCreate and reused for
     * the life of the activity, so later code dereferences it with !!.
     */
    private var mDialogPermissionHome: Dialog? = null
    private var dialogPasswordDefaultBackup: Dialog? = null
    /**
     * Mirrors a stored flag so the default-password dialog appears only once per install; it is
     * written in dialogPasswordDefaultBackup and reloaded in onResume.
     */
    var isShowPassBackup: Boolean = false

    /**
     * Picks what checkOverlaySetting waits for: true means overlay access, false means
     * notification access. Each request method sets it before posting the poller.
     */
    private var mIsOverlay = true
    /**
     * Main-looper handler, so the poller's permission checks and finishActivity calls run on the
     * UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())

    // Polls until the requested permission is granted, then closes the settings screen
    private val checkOverlaySetting: Runnable = object : Runnable {
        override fun run() {
            // Below API 23 the runnable does nothing and does not repost itself, so polling ends
            // at once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (mIsOverlay) {
                    if (MyApplication.getInstance().isOverlayPermission(this@Home2Activity)) {
                        finishActivity(Constants.CODE_OVERLAY_PERMISSION)
                    } else {
                        // Not granted yet: check again in 100 ms. The loop ends only when the
                        // permission appears.
                        mHandler.postDelayed(this, 100)
                    }
                } else {
                    if (MyApplication.getInstance().isNotificationPermission(this@Home2Activity)) {
                        finishActivity(Constants.CODE_NOTIFICATION_PERMISSION)
                    } else {
                        mHandler.postDelayed(this, 100)
                    }
                }
            }
        }
    }

    private lateinit var mSharePrefDB: SharePrefDB
    private var mIntent: Intent? = null
    /**
     * Order matters here: the enable switch's listener is attached in handlerEvents, and changing
     * isChecked fires it, so mSharePrefDB and the dialog must both exist before the switch is set.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_home2)

        setScreen()
        // Premium users, or a remote switch that turns home ads off, get no native ad; the
        // template view is removed from the layout instead of staying empty.
        if (BillingClientSetup.isUpgraded(this) || !AdsManager.isShowNativeHomeAds) {
            findViewById<TemplateView>(R.id.my_template).visibility =
                View.GONE
        } else {
            loadAds()
        }

        initData()
        handlerEvents()
        mSharePrefDB = SharePrefDB(this)
        // Must come before the branch below, which shows or dismisses mDialogPermissionHome with
        // !!.
        showDialogRequestPermission()
        // Any missing permission forces the lock off and opens the dialog; with all three granted
        // the lock is stored as on.
        if (!hasAllPermission() && !isFinishing) {
            findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked = false
            mDialogPermissionHome?.show()
        } else {
            mSharePrefDB.setIsTurnOnLockScreen(true)
            findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked = true
            mDialogPermissionHome!!.dismiss()

        }
        // The service follows the switch state just settled above, so a fresh launch without
        // permissions stops any running lock service.
        if (findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked) {
            mSharePrefDB.setIsTurnOnLockScreen(true)
            startServiceLock()
        } else {
            stopServiceLock()
            mSharePrefDB.setIsTurnOnLockScreen(false)
        }

    }
    private fun setScreen() {
        val window = window
        if (window != null) {
            // The status bar color only takes effect when the window draws the system bar
            // backgrounds itself, so the flag is added first.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(window.context, R.color.color_bg)
        }
    }
    /**
     * Builds a new dialog on each call showing the default voice phrase and PIN. Its cancel text
     * sends the user to record their own voice password.
     */
    private fun dialogPasswordDefaultBackup() {
        dialogPasswordDefaultBackup = Dialog(this)
        dialogPasswordDefaultBackup?.setContentView(R.layout.layout_set_password_dialog)
        dialogPasswordDefaultBackup?.setCancelable(true)
        dialogPasswordDefaultBackup?.window?.setGravity(Gravity.CENTER)
        dialogPasswordDefaultBackup?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )


        dialogPasswordDefaultBackup?.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        dialogPasswordDefaultBackup?.findViewById<TextView>(R.id.txtDefaultVoicePass)?.text =
            getString(R.string.txt_default_voice_password) + " : Hello"

        dialogPasswordDefaultBackup?.findViewById<TextView>(R.id.txtCancel)?.setOnClickListener {
            startActivity(Intent(this, RecordVoicePasswordActivity::class.java))
            dialogPasswordDefaultBackup?.dismiss()
        }
        dialogPasswordDefaultBackup?.findViewById<TextView>(R.id.txtDefaultPin)?.text =
            getString(R.string.txt_default_pin_is) + " : " + "1234"

        dialogPasswordDefaultBackup?.show()
        isShowPassBackup = true
        // The shown flag is persisted right after show(), so onResume will not open this dialog
        // again even if the user never taps anything.
        SharePrefDB(this).setValueBoolean(
            Constants.IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT_BACKUP,
            isShowPassBackup
        )
    }

    private fun startServiceLock() {
        try {
            // The shared Firestore counter is bumped only while the first-turn-on flag is unset.
            // The flag is saved only when the update succeeds, so a failed update is retried on
            // the next start.
            if (!mSharePrefDB.isFirstTurnOn()) {
                FirebaseFirestore.getInstance().apply {
                    collection(Constants.STATE_LOCK)
                        .document(Constants.TURN_ON)
                        .update(Constants.NUMBERS, FieldValue.increment(1))
                        .addOnCompleteListener {
                            if (it.isSuccessful) {
                                mSharePrefDB.setFirstTurnOn()
                            }
                        }
                }
            }
            // Stopping first means an already running lock service is restarted rather than left
            // in its old state.
            stopServiceLock()
            val service = Intent(this, LockScreenServiceView::class.java)
            service.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startService(service)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    private fun stopServiceLock() {
        // Stops the service only if it is running, so calling this while the lock is already off
        // has no effect.
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            stopService(Intent(this, LockScreenServiceView::class.java))
        }
    }

    private fun initData() {
        val fadeOutShop = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        findViewById<ImageView>(R.id.btnPremium).startAnimation(fadeOutShop)
    }

    private fun loadAds() {
        val templateView = findViewById<TemplateView>(R.id.my_template)
        // Chooses the ad layout before loading, because the loaded ad is drawn into whichever
        // template is set.
        changeViewNativeAdsHomeScreen(AdsManager.TYPE_NATIVE_HOME, templateView)
        Utils.loadNativeAds(
            this, templateView,
            R.string.ads_native_main_id, AdsManager.isShowNativeHomeAds
        )
    }
    private fun changeViewNativeAdsHomeScreen(typeAds: Int, myTemp: TemplateView) {
        // Type 1 uses the home layout with the call-to-action button at the bottom and type 2 the
        // permission layout; any other value keeps the template's current layout.
        if (typeAds == 1)
            myTemp.setTemplateType(R.layout.gnt_medium_template_view_home_cta_buttom)
        if (typeAds == 2)
            myTemp.setTemplateType(R.layout.gnt_medium_permission_template_view)
    }

    private fun handlerEvents() {
        // Stores each change at once. Switching on without every permission only opens the dialog;
        // the service itself is started later from the dialog's dismiss listener.
        findViewById<SwitchCompat>(R.id.btnSwitchEnable)?.setOnCheckedChangeListener { _, isChecked ->
            mSharePrefDB.setIsTurnOnLockScreen(isChecked)
            if (isChecked) {
                if (!hasAllPermission()) {
                    if (!isFinishing) {
                        mDialogPermissionHome?.show()
                    }
                }

            }
        }
        findViewById<ImageView>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingActivity::class.java))
        }
        // Changing the voice password needs all permissions; otherwise a toast explains why and
        // the permission dialog opens instead of the ad.
        findViewById<TextView>(R.id.tvChangeVoicePass).setOnClickListener {
            if (hasAllPermission()) {
                mIntent = Intent(this, RecordVoicePasswordActivity::class.java)
                showAds()
            } else {
                Toast.makeText(
                    this,
                    getString(R.string.txt_please_grant_permission_to_use_voice),
                    Toast.LENGTH_SHORT
                ).show()
                mDialogPermissionHome?.show()
            }
        }
        findViewById<LinearLayout>(R.id.lnSetTheme).setOnClickListener {
            // Only the destination is stored here; the screen opens after the ad closes, in
            // onAdDismissed.
            mIntent = Intent(this, ThemeLockActivity::class.java)
            showAds()
        }
        findViewById<LinearLayout>(R.id.lnBackupPassword).setOnClickListener {
            if (!hasAllPermission()) {
                mDialogPermissionHome?.show()
            } else {
                mIntent = Intent(this, BackupPasswordActivity::class.java)
                showAds()
            }
        }
        findViewById<LinearLayout>(R.id.lnPreview).setOnClickListener {
            mIntent = Intent(this, PreviewActivity::class.java)
            showAds()
        }
        findViewById<LinearLayout>(R.id.lnSecurityType).setOnClickListener {
            mIntent = Intent(this, SecurityTypeActivity::class.java)
            showAds()
        }
        // Settings and the shop open directly, without an ad.
        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {

            startActivity(Intent(this, ShopActivity::class.java))
        }
    }

    private fun showDialogRequestPermission() {
        mDialogPermissionHome = Dialog(this)
        mDialogPermissionHome?.setContentView(R.layout.dialog_request_one_permission)
        mDialogPermissionHome?.setCancelable(true)
        mDialogPermissionHome?.window?.setGravity(Gravity.BOTTOM)
        mDialogPermissionHome?.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )


        mDialogPermissionHome?.window?.setBackgroundDrawableResource(
            android.R.color.transparent
        )
        // Any toggle of a dialog switch only calls its check method, which asks for access only if
        // it is still missing; turning a switch off does not revoke anything.
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchOverlayDialog)
            ?.setOnCheckedChangeListener { _, _ ->
                checkOverlayPermission()
            }
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchNotificationDialog)
            ?.setOnCheckedChangeListener { _, _ ->
                checkNotificationPermission()
            }
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchMicro)
            ?.setOnCheckedChangeListener { _, _ ->
                checkAudioPermission()
            }
        // Asks for the first missing permission in the fixed order overlay, notification,
        // microphone. For example, with overlay granted and notification missing, one tap opens
        // the notification listener settings only.
        mDialogPermissionHome!!.findViewById<TextView>(R.id.btnGoToSet).setOnClickListener {
            if (!MyApplication.getInstance().isOverlayPermission(this)) {
                requestOverlayPermission()
            } else if (!MyApplication.getInstance().isNotificationPermission(this)) {
                requestNotificationPermission()
            } else if (!MyApplication.getInstance().isMicroPhone(this)) {
                checkAudioPermission()
            }
        }
        // Initial states are set after the listeners are attached, so a change here runs the
        // matching check, which does nothing when access is already granted.
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchOverlayDialog)!!.isChecked =
            MyApplication.getInstance().isOverlayPermission(this)
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchNotificationDialog)!!.isChecked =
            MyApplication.getInstance().isNotificationPermission(this)
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchMicro)!!.isChecked =
            MyApplication.getInstance().isMicroPhone(this)
    }

    /**
     * The lock counts as usable only when overlay, notification and microphone access are all
     * granted; one missing permission makes this false.
     */
    private fun hasAllPermission(): Boolean {
        return MyApplication.getInstance().isOverlayPermission(this)
                && MyApplication.getInstance().isNotificationPermission(this)
                && MyApplication.getInstance().isMicroPhone(this)
    }

    private fun checkOverlayPermission() {
        if (!MyApplication.getInstance().isOverlayPermission(this)) {
            requestOverlayPermission()
        }
    }

    private fun checkNotificationPermission() {
        if (!MyApplication.getInstance().isNotificationPermission(this)) {
            requestNotificationPermission()
        }
    }

    private fun checkAudioPermission() {
        if (!MyApplication.getInstance().isRecordAudioPermission(this)) {
            MyApplication.getInstance().requestAudioRecordPermission(this)
        }
    }

    private fun requestNotificationPermission() {
        // Set before the poller is posted so checkOverlaySetting waits for notification access
        // instead of overlay access.
        mIsOverlay = false
        val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        // The poller is posted before the settings screen opens, so it is already running when the
        // user toggles access there.
        mHandler.postDelayed(checkOverlaySetting, 100)
        startActivityForResult(intent, Constants.CODE_NOTIFICATION_PERMISSION)
    }

    private fun requestOverlayPermission() {
        // The package URI opens this app's own overlay page instead of the full list of apps.
        mIsOverlay = true
        val intent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            Uri.parse("package:$packageName")
        )
        mHandler.postDelayed(checkOverlaySetting, 100)
        startActivityForResult(intent, Constants.CODE_OVERLAY_PERMISSION)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the dialog's switches first, because the user may have granted access in system
        // settings while away.
        initView()
        isShowPassBackup =
            SharePrefDB(this).getValueBoolean(Constants.IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT_BACKUP, false)

        if (hasAllPermission()) {
            // The default-password dialog appears only when all permissions are granted, it has
            // not been shown before, and the user has not set their own password.
            if (!isShowPassBackup) {
                if (!mSharePrefDB.getValueBoolean(Constants.IS_HAS_SET_PASSWORD_BY_USER, false))
                    dialogPasswordDefaultBackup()
            }
        }
        // Reattached on every resume. Closing the dialog with all permissions granted turns the
        // lock on and starts the service; otherwise the enable switch goes off.
        mDialogPermissionHome?.setOnDismissListener {
            Log.d("Home2Activity", "setOnDismissListener: ")
            if (!hasAllPermission() && !isFinishing) {
                findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked = false
            } else {
                mSharePrefDB.setIsTurnOnLockScreen(true)
                startServiceLock()
                findViewById<SwitchCompat>(R.id.btnSwitchEnable).isChecked = true
                mDialogPermissionHome!!.dismiss()
            }


        }
        // Once everything is granted, the permission dialog is closed automatically.
        if (hasAllPermission()) {
            mDialogPermissionHome!!.dismiss()
        }

    }

    private fun initView() {
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchOverlayDialog)?.isChecked =
            MyApplication.getInstance().isOverlayPermission(this)
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchNotificationDialog)?.isChecked =
            MyApplication.getInstance().isNotificationPermission(this)
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchMicro)?.isChecked =
            MyApplication.getInstance().isMicroPhone(this)
        // A switch is disabled once its permission is granted, so only permissions that are still
        // missing can be toggled.
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchOverlayDialog)?.isEnabled =
            !mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchOverlayDialog)?.isChecked!!
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchNotificationDialog)?.isEnabled =
            !mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchNotificationDialog)?.isChecked!!
        mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchMicro)?.isEnabled =
            !mDialogPermissionHome?.findViewById<SwitchCompat>(R.id.btnSwitchMicro)?.isChecked!!

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            Constants.CODE_OVERLAY_PERMISSION -> {
                // Both results also clear Utils.onShow and mIsOverlay, then refresh the dialog's
                // switches.
                Utils.onShow = false
                mIsOverlay = false
                initView()
                if (MyApplication.getInstance().isOverlayPermission(this)) {
                    finishActivity(Constants.CODE_OVERLAY_PERMISSION)
                    // When access is granted the method returns early, so super.onActivityResult
                    // is skipped; on denial a notice is shown and the call falls through to super.
                    return
                } else {
                    showNotice(this, R.string.txt_you_have_denied)
                }

            }
            Constants.CODE_NOTIFICATION_PERMISSION -> {
                Utils.onShow = false
                mIsOverlay = false
                initView()
                if (MyApplication.getInstance().isNotificationPermission(this)) {
                    finishActivity(Constants.CODE_NOTIFICATION_PERMISSION)
                    return
                } else {
                    showNotice(this, R.string.txt_you_have_denied)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
    override fun onBackPressed() {
        super.onBackPressed()
        // Also removes the task from the recent apps list instead of only finishing this activity.
        finishAndRemoveTask()
    }

    private fun showAds() {
        // This activity is the listener, so the flow continues in onWaitAds and onAdDismissed.
        AdsManager.showAds(this, this)
    }

    /**
     * Starts whatever destination a click handler stored in mIntent just before the ad.
     */
    private fun gotoNextScreen() {
        startActivity(mIntent)
    }

    override fun onAdDismissed() {
        // Hides the loading overlay shown by onWaitAds, then opens the pending screen.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
        gotoNextScreen()
    }

    override fun onWaitAds() {
        // Shows a loading overlay while the ad is being fetched, until onAdDismissed hides it.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

}
