/*
 * Shows a permission screen with three switches that reflect the overlay, notification-listener
 * and record-audio grants, and asks for a grant when its switch is turned on. handleEvent wires
 * switch changes to the check methods. The overlay and notification requests post a polling
 * runnable on the main-looper handler and open a system settings screen for a result, while audio
 * is requested through MyApplication. Results come back to onActivityResult or
 * onRequestPermissionsResult, and both call initView again so each granted switch ends up checked
 * and disabled. mIsOverlay is shared with the poller and must be set before the poller is posted.
 */
package com.cyrivia.voicescreenlock.activity.permission

import android.annotation.TargetApi
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.SetVoicePasswordActivity
import com.cyrivia.voicescreenlock.activity.onboarding.BoardingSetPasswordActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.extension.showNotice
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

class NewPermissionActivity : AppCompatActivity() {

    /**
     * Set by initData from the stored onboarding flag, and false until then.
     */
    private var mIsNextScreen = false
    /**
     * Bound to the main looper, so the poller runs on the UI thread and onDestroy can remove it
     * from the same queue.
     */
    private val mHandler = Handler(Looper.getMainLooper())
    /**
     * Tells checkOverlaySetting which grant to watch: true means overlay, false means notification
     * access. Each request method sets it before posting.
     */
    private var mIsOverlay = true

    // Polls until the requested permission is granted, then closes the settings screen. onDestroy
    // stops it.
    private val checkOverlaySetting = object : Runnable {
        // For example, on API 23+ after requestOverlayPermission, this runs every 100 ms until
        // isOverlayPermission is true. finishActivity(100) then closes the settings screen started
        // with that code, returning control to onActivityResult. Below M it returns at once and
        // never reposts.
        override fun run() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
            if (mIsOverlay) {
                if (MyApplication.getInstance().isOverlayPermission(this@NewPermissionActivity)) {
                    finishActivity(OVERLAY_REQUEST_CODE)
                    return
                }
            } else {
                if (MyApplication.getInstance()
                        .isNotificationPermission(this@NewPermissionActivity)
                ) {
                    finishActivity(NOTIFICATION_REQUEST_CODE)
                    return
                }
            }
            // Reposts itself. It stops only on a grant, on the below-M return, or when onDestroy
            // removes it.
            mHandler.postDelayed(this, 100)
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_new_permission)
        // The native ad loads only for users who have not upgraded and only when the ads flag
        // allows it. Otherwise the template view is hidden.
        if (!BillingClientSetup.isUpgraded(this)
            && AdsManager.isShowNativeNewPermissionAds
        ) {
            loadAds()
        } else {
            findViewById<TemplateView>(R.id.myTemplate).visibility = View.GONE
        }

        // Type 2 hides the overlay and notification rows, leaving only audio, and attaches
        // listeners before initView sets isChecked. If a permission is already granted, that
        // change fires its listener, but the check method finds the grant and opens nothing. With
        // any type other than 1 or 2, no switch gets state or listeners.
        if (AdsManager.TYPE_ACTIVITY_NEW_PERMISSION == 2) {
            findViewById<RelativeLayout>(R.id.rlDisplayOverApps).visibility = View.GONE
            findViewById<RelativeLayout>(R.id.rlNotificationAccess).visibility = View.GONE
            handleEvent()
            initData()
            initView()
        } else if (AdsManager.TYPE_ACTIVITY_NEW_PERMISSION == 1) {
            initView()
            initData()
            handleEvent()
        }

        // Always moves on to SetVoicePasswordActivity and closes this screen, whatever has been
        // granted.
        findViewById<TextView>(R.id.btnGo).setOnClickListener {
            startActivity(Intent(this, SetVoicePasswordActivity::class.java))
            finish()
        }
    }

    private fun loadAds() {
        val view = findViewById<TemplateView>(R.id.myTemplate)
        changeViewNativeAdsNewPermissionScreen(AdsManager.TYPE_NATIVE_NEW_PERMISSION, view)
        Utils.loadNativeAds(
            this, view, R.string.ads_native_permission_id,
            AdsManager.isShowNativeNewPermissionAds
        )
    }

    /**
     * Type 1 picks the bottom-CTA layout and type 2 the plain one. Any other value keeps the
     * template view's default.
     */
    private fun changeViewNativeAdsNewPermissionScreen(type: Int, myTemp: TemplateView) {
        if (type == 1) {
            myTemp.setTemplateType(R.layout.gnt_medium_permission_template_view_cta_bottom)
        }
        if (type == 2) {
            myTemp.setTemplateType(R.layout.gnt_medium_permission_template_view)
        }
    }

    /**
     * For example, if overlay is granted and audio is not, the overlay switch becomes checked and
     * disabled while audio stays unchecked and enabled. After a denial, this unchecks the switch
     * the user had turned on.
     */
    private fun initView() {
        findViewById<SwitchCompat>(R.id.btnSwitchOverlay).isChecked =
            MyApplication.getInstance().isOverlayPermission(this)
        findViewById<SwitchCompat>(R.id.btnSwitchNotification).isChecked =
            MyApplication.getInstance().isNotificationPermission(this)
        findViewById<SwitchCompat>(R.id.btnSwitchAudio).isChecked =
            MyApplication.getInstance().isRecordAudioPermission(this)

        findViewById<SwitchCompat>(R.id.btnSwitchOverlay).isEnabled =
            !findViewById<SwitchCompat>(R.id.btnSwitchOverlay).isChecked

        findViewById<SwitchCompat>(R.id.btnSwitchNotification).isEnabled =
            !findViewById<SwitchCompat>(R.id.btnSwitchNotification).isChecked

        findViewById<SwitchCompat>(R.id.btnSwitchAudio).isEnabled =
            !findViewById<SwitchCompat>(R.id.btnSwitchAudio).isChecked
    }

    /**
     * Reads the onboarding flag, defaulting to false when it was never stored.
     */
    private fun initData() {
        val sharePrefDB = SharePrefDB(this)
        mIsNextScreen = sharePrefDB.getValueBoolean(Constants.IS_HAS_SHOW_ONBOARDING_VOICE, false)
    }

    private fun handleEvent() {
        // A tap checks the switch, so the change listener alone asks once. Only turning a switch
        // on asks: initView unchecking it after a denial opens nothing.
        findViewById<SwitchCompat>(R.id.btnSwitchOverlay).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) checkOverlayPermission()
        }
        findViewById<SwitchCompat>(R.id.btnSwitchNotification).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) checkNotificationPermission()
        }
        findViewById<SwitchCompat>(R.id.btnSwitchAudio).setOnCheckedChangeListener { _, isChecked ->
            Log.d(
                "NewPermissionActivity",
                "setOnCheckedChangeListener: isChecked:  $isChecked"
            )
            if (isChecked) {
                checkAudioPermission()
            }
        }

    }


    /**
     * resultCode is ignored: the grant is queried again, because a settings screen gives no
     * reliable result. Utils.onShow is cleared for both settings codes before the refresh.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            OVERLAY_REQUEST_CODE -> {
                Utils.onShow = false
                initView()
                if (MyApplication.getInstance().isOverlayPermission(this)) {
                    // Making the switch unclickable adds a lock on top of the disable that
                    // initView already applied.
                    findViewById<SwitchCompat>(R.id.btnSwitchOverlay).isClickable = false
                } else {
                    showNotice(this, R.string.txt_you_have_denied)
                }
            }
            NOTIFICATION_REQUEST_CODE -> {
                Utils.onShow = false
                initView()
                if (MyApplication.getInstance().isNotificationPermission(this)) {
                    findViewById<SwitchCompat>(R.id.btnSwitchNotification).isClickable = false
                } else {
                    showNotice(this, R.string.txt_you_have_denied)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * mIsOverlay is set before the poller is posted, so its first run 100 ms later watches the
     * overlay grant. The poll starts before the settings screen opens.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun requestOverlayPermission() {
        mIsOverlay = true
        val intent =
            Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName"))
        mHandler.postDelayed(checkOverlaySetting, 100)
        startActivityForResult(intent, OVERLAY_REQUEST_CODE)
    }

    /**
     * Only asks when the permission is missing, so turning on a switch that is already granted
     * opens no settings screen.
     */
    private fun checkOverlayPermission() {
        if (!MyApplication.getInstance().isOverlayPermission(this)) requestOverlayPermission()
    }

    /**
     * The request goes through MyApplication. The switch refreshes here only if that request uses
     * RECORD_AUDIO_REQUEST_CODE.
     */
    private fun checkAudioPermission() {
        if (!MyApplication.getInstance().isRecordAudioPermission(this)) MyApplication.getInstance()
            .requestAudioRecordPermission(this)
    }

    private fun checkNotificationPermission() {
        if (!MyApplication.getInstance().isNotificationPermission(this)) requestNotificationPermission()
    }

    /**
     * Goes on to BoardingSetPasswordActivity only when isAllPermission is true. Otherwise it shows
     * a short toast and stays on this screen.
     */
    private fun checkAllPermission() {
        if (MyApplication.getInstance().isAllPermission(this)) {
            startActivity(
                Intent(
                    this,
                    BoardingSetPasswordActivity::class.java
                )
            )
            finish()
        } else {
            Toast.makeText(
                this,
                getString(R.string.txt_you_did_not_grant_enough_permissions),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    /**
     * Advances when isMicroPhone is true. Otherwise it does nothing and shows no message.
     */
    private fun checkMicroPhone() {
        if (MyApplication.getInstance().isMicroPhone(this)) {
            startActivity(
                Intent(
                    this,
                    BoardingSetPasswordActivity::class.java
                )
            )
            finish()
        }
    }

    /**
     * The listener settings screen takes no package URI. mIsOverlay is set to false so the shared
     * poller watches notification access instead of overlay.
     */
    private fun requestNotificationPermission() {
        mIsOverlay = false
        val intent = Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
        mHandler.postDelayed(checkOverlaySetting, 100)
        startActivityForResult(intent, NOTIFICATION_REQUEST_CODE)
    }


    /**
     * Stops the poller, which would otherwise keep reposting and querying a destroyed activity.
     */
    override fun onDestroy() {
        mHandler.removeCallbacks(checkOverlaySetting)
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {

            // When audio is granted, its switch is locked and the later-text turns black. A denial
            // only shows the notice, and initView has already unchecked the switch.
            RECORD_AUDIO_REQUEST_CODE -> {
                initView()
                if (MyApplication.getInstance().isRecordAudioPermission(this)) {
                    findViewById<SwitchCompat>(R.id.btnSwitchAudio).isClickable = false
                    findViewById<TextView>(R.id.tvPermissionLater).setTextColor(
                        ContextCompat.getColor(this, R.color.black)
                    )
                } else {
                    showNotice(this, R.string.txt_you_have_denied)
                }
            }

            // There is no storage switch here, so this branch only refreshes the switches and
            // reports a denial.
            STORAGE_REQUEST_CODE -> {
                initView()
                if (!MyApplication.getInstance().isStoragePermission(this)) {
                    showNotice(this, R.string.txt_you_have_denied)
                }
            }
        }
    }

    /**
     * The codes are distinct so each result branch matches only its own request. 100 and 101 come
     * back through onActivityResult, and 103 and 104 through onRequestPermissionsResult.
     */
    companion object {
        private const val OVERLAY_REQUEST_CODE = 100
        private const val NOTIFICATION_REQUEST_CODE = 101
        private const val RECORD_AUDIO_REQUEST_CODE = 103
        private const val STORAGE_REQUEST_CODE = 104
    }
}
