/*
 * Lets the user replace the stored voice password by speaking. The first recognized phrase must
 * match the current voice password, ignoring case. Each later phrase is shown in a confirmation
 * dialog, and its set button saves it. onCreate can first send the user to
 * RecoveryPasscodeActivity, then loads the wallpaper, builds the dialog and wires the clicks. A
 * SpeechRecognizer listener drives the ripple animation and the mic button's enabled state, while
 * mPassword and isCheckOldPassword carry state between taps. Leaving by the back arrow may pass
 * through an interstitial ad, and the AdsListener callbacks then finish the screen or start
 * mIntent.
 */
package com.cyrivia.voicescreenlock.activity.voicelock

import android.app.Dialog
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.lockstatus.recovery.RecoveryPasscodeActivity
import com.cyrivia.voicescreenlock.activity.pinlock.PinLockActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.skyfishjy.library.RippleBackground

import java.util.Locale

/**
 * Implements AdsListener so that AdsManager.showAds, which receives this activity as its listener,
 * can call back onWaitAds and onAdDismissed.
 */
class RecordVoicePasswordActivity : AppCompatActivity(), AdsListener {

    /**
     * Holds the top result of the latest recognition and stays empty until one arrives. It reaches
     * preferences only through the dialog's set button.
     */
    private var mPassword = ""
    private var mVoicePasswordDialog: Dialog? = null
    /**
     * Built only when the recovery content is not set, and shown only after
     * RecoveryPasscodeActivity returns RESULT_OK.
     */
    private var mDialogPassword: Dialog? = null
    private var mIntent: Intent? = null
    private lateinit var mSharePrefDB: SharePrefDB
    private var mExitPressTime: Long = 0
    /**
     * Snapshot of the stored voice password, taken once in initData. The cancel button restores
     * the dialog text to it.
     */
    private var mPassVoice = ""
    /**
     * Starts true and is set false once the old password is spoken correctly. Nothing here sets it
     * back, so the old password is checked once per activity instance.
     */
    private var isCheckOldPassword = true
    /**
     * Decides what onAdDismissed does: true finishes the screen, false starts mIntent.
     * showFinishAds and showAds set it before an ad is shown.
     */
    private var mIsFinish = true
    /**
     * Kept so that a later tap and onDestroy can release the current recognizer.
     */
    private var mSpeechRecognizer: SpeechRecognizer? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_record_voice_password)
        // The banner needs both a non-upgraded user and the AdsManager flag. INVISIBLE keeps the
        // container's layout space, unlike GONE.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowBannerRecordVoicePassword) {
            findViewById<FrameLayout>(R.id.frAdContainer).visibility = View.VISIBLE
            loadAds()
        } else {
            findViewById<FrameLayout>(R.id.frAdContainer).visibility = View.INVISIBLE
        }
        // Order matters: checkRecoveryPasscode initializes the lateinit mSharePrefDB that initData
        // reads, so initData would throw if it came first. handlerEvents must follow initData,
        // because while mVoicePasswordDialog is still null its safe calls would skip wiring the
        // buttons.
        checkRecoveryPasscode()
        fullScreen()
        initData()
        handlerEvents()
    }

    private fun fullScreen() {
        // Hides the navigation bar, and FLAG_FULLSCREEN below hides the status bar.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        window.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    private fun checkRecoveryPasscode() {
        mSharePrefDB = SharePrefDB(this)
        // When the recovery content is not set, the dialog is prepared now but the user first goes
        // to the recovery screen. onActivityResult decides whether the dialog appears.
        if (!MyApplication.getInstance().isSetContentUndoLock(this)) {
            mDialogPassword = Dialog(this)
            mDialogPassword!!.setContentView(R.layout.layout_set_pin_voice_lock_dialog)
            mDialogPassword?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mDialogPassword?.window
                ?.setBackgroundDrawableResource(android.R.color.transparent)
            // Fills the dialog with the currently stored voice password and PIN as the defaults.
            mDialogPassword?.findViewById<TextView>(R.id.txtDefaultVoicePass)?.text = mSharePrefDB.voicePassword
            mDialogPassword?.findViewById<TextView>(R.id.txtDefaultPin)?.text = mSharePrefDB.pinLock
            // Goes to PinLockActivity and closes this screen, so returning does not land here.
            mDialogPassword?.findViewById<TextView>(R.id.btnSetPin)
                ?.setOnClickListener{
                    startActivity(
                        Intent(
                            this,
                            PinLockActivity::class.java
                        )
                    )
                    finish()
                }
            startActivityForResult(Intent(this, RecoveryPasscodeActivity::class.java), Constants.CODE_RECOVERY_PASSCODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            // On success the lock screen is switched on and its service restarted before the
            // dialog shows. Any other result, including a cancel, closes this screen.
            if (resultCode == RESULT_OK) {
                mSharePrefDB.isTurnOnLockScreen = true
                startServiceLock()
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startServiceLock() {
        // Stops a running instance first, so a fresh start is always requested.
        stopServiceLock()
        val intent = Intent(this, LockScreenServiceView::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startService(intent)
    }

    private fun stopServiceLock() {
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            stopService(Intent(this, LockScreenServiceView::class.java))
        }
    }

    private fun initData() {
        // Whatever path is stored, a failed load falls back to bg1 as Glide's error drawable. The
        // callback applies the drawable as the main layout's background.
        val path = mSharePrefDB.pathBgWallpaper

        Glide.with(applicationContext)
            .asDrawable()
            .load(path)
            .error(R.drawable.bg1)
            .into(object : SimpleTarget<Drawable>() {
                override fun onResourceReady(
                    resource: Drawable,
                    transition: Transition<in Drawable>?
                ) {
                    findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                }
            })
        mPassVoice = mSharePrefDB.voicePassword
        mVoicePasswordDialog = Dialog(this)
        mVoicePasswordDialog!!.setContentView(R.layout.layout_set_pin_voice_lock_dialog)
        // Back or an outside tap dismisses the dialog without saving anything.
        mVoicePasswordDialog?.setCancelable(true)
        // Shows the stored password at first; the second recognition stage replaces this text with
        // each new phrase.
        mVoicePasswordDialog?.findViewById<TextView>(R.id.txtDefaultVoicePassDialog)?.text = mPassVoice
        mVoicePasswordDialog?.findViewById<TextView>(R.id.txtDefaultPin)?.text = mSharePrefDB.pinLock
        mVoicePasswordDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mVoicePasswordDialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    private fun handlerEvents() {
        // The back arrow exits through showFinishAds, which may show an interstitial before
        // finishing.
        findViewById<ImageView>(R.id.ivback_record).setOnClickListener{
            showFinishAds()
        }

        findViewById<ImageView>(R.id.imgVoiceBackupPassword).setOnClickListener{
            Utils.setTrackEvent(
                this,
                "event_click_btn_voice_lock",
                "event_click_btn_voice_lock"
            )
            // Without record-audio permission the tap only requests it, and the user must tap
            // again once it is granted. With permission the mic is disabled so sessions cannot
            // overlap, until onEndOfSpeech or errorSpeechToText re-enables it.
            if (MyApplication.getInstance().isRecordAudioPermission(this)) {
                findViewById<RippleBackground>(R.id.pulsator).startRippleAnimation()
                findViewById<ImageView>(R.id.imgVoiceBackupPassword).isEnabled = false
                startSpeechToText()
            } else {
                MyApplication.getInstance().requestAudioRecordPermission(this)
            }
        }

        mVoicePasswordDialog?.findViewById<TextView>(R.id.btnCancel)
            ?.setOnClickListener{
                // Cancel shows the old password again, so the recognized phrase stays in mPassword
                // but is not saved.
                val txtDefault =
                    mVoicePasswordDialog?.findViewById<TextView>(R.id.txtDefaultVoicePassDialog)
                txtDefault?.text = mPassVoice
                mVoicePasswordDialog?.dismiss()
            }

        mVoicePasswordDialog?.findViewById<TextView>(R.id.btnSetPin)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    Utils.setTrackEvent(
                        this@RecordVoicePasswordActivity,
                        "event_click_btn_set_lock_pin",
                        "event_click_btn_set_lock_pin"
                    )
                    // Saves the last recognized phrase with its original case, then dismisses the
                    // dialog and leaves through onBackPressed.
                    mSharePrefDB.voicePassword = mPassword
                    mVoicePasswordDialog?.dismiss()
                    onBackPressed()
                }
            })
    }

    private fun startSpeechToText() {
        try {
            // Each tap creates a new recognizer; the previous one is released.
            mSpeechRecognizer?.destroy()
            val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            mSpeechRecognizer = speechRecognizer
            // Free-form model in the device's default locale tag, for example "en-US", so phrases
            // need not come from a fixed grammar.
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault().toLanguageTag()
            )
            speechRecognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                // Resets the ripple and the mic button when speech ends, before results arrive.
                // onResults does not touch either of them.
                override fun onEndOfSpeech() {
                    findViewById<RippleBackground>(R.id.pulsator).stopRippleAnimation()
                    findViewById<ImageView>(R.id.imgVoiceBackupPassword).isEnabled = true
                }

                override fun onError(error: Int) {
                    errorSpeechToText()
                }

                override fun onResults(bundle: Bundle) {
                    try {
                        // Recognition results are ordered by confidence, so data[0] is the best
                        // guess. An empty list makes data[0] throw, and the catch below only
                        // prints it.
                        val data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        if (data != null) {
                            mPassword = data[0]
                            // The current voice password must be spoken before a new one is accepted
                            if (isCheckOldPassword) {
                               // Both sides are lowercased with Locale.ROOT, so "Open Sesame"
                               // matches a stored "open sesame". Nothing is trimmed, so any other
                               // difference fails the check.
                               if (mPassword.lowercase(Locale.ROOT) == mSharePrefDB.voicePassword.lowercase(Locale.ROOT)) {
                                   isCheckOldPassword = false
                                   Toast.makeText(
                                       this@RecordVoicePasswordActivity,
                                       getString(R.string.txt_the_pass_old_default_is_correct),
                                       Toast.LENGTH_SHORT
                                   ).show()
                                   findViewById<TextView>(R.id.tvVoiceRecordOldNew).text = getString(R.string.txt_tap_on_mic_to_record_new_voice_password)
                               } else {
                                   Toast.makeText(
                                       this@RecordVoicePasswordActivity,
                                       getString(R.string.txt_the_pass_old_is_not_correct),
                                       Toast.LENGTH_SHORT
                                   ).show()
                               }
                            } else {
                                // Second stage: each later phrase replaces the dialog text and
                                // reopens the dialog. Nothing is stored until the set button is
                                // tapped.
                                mVoicePasswordDialog?.findViewById<TextView>(R.id.txtDefaultVoicePassDialog)?.text = mPassword
                                mVoicePasswordDialog?.show()
                            }
                        } else {
                            errorSpeechToText()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onPartialResults(partialResults: Bundle) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // Exceptions from creating the recognizer or from startListening are only printed.
            speechRecognizer.startListening(speechRecognizerIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun loadAds() {
        val frAds = findViewById<FrameLayout>(R.id.frAdContainer)
        val adId = getString(R.string.ads_banner_id)
        Utils.loadBannerAds(this, frAds, adId)
    }

    /**
     * Shared reset for onError and for a null result list: stops the ripple, re-enables the mic
     * and shows a toast.
     */
    private fun errorSpeechToText() {
        findViewById<RippleBackground>(R.id.pulsator).stopRippleAnimation()
        findViewById<ImageView>(R.id.imgVoiceBackupPassword).isEnabled = true
        Toast.makeText(
            this,
            getString(R.string.txt_did_understand),
            Toast.LENGTH_SHORT
        ).show()
    }

    override fun onDestroy() {
        // Releases the recognizer and dismisses both dialogs before the window goes away, which
        // keeps Android from reporting leaked windows.
        mSpeechRecognizer?.destroy()
        mVoicePasswordDialog?.dismiss()
        mVoicePasswordDialog = null
        mDialogPassword?.dismiss()
        mDialogPassword = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Upgraded users, or any user when interstitials are off, finish at once. Otherwise the ad is
     * shown, and onAdDismissed finishes the screen because mIsFinish is true.
     */
    private fun showFinishAds() {
        mIsFinish = true
        if (!BillingClientSetup.isUpgraded(this)) {
            if (AdsManager.isShowInterAds) {
                AdsManager.showAds(this, this)
            } else {
                finish()
            }
        } else {
            finish()
        }
    }

    /**
     * Same ad decision as showFinishAds, but mIsFinish is false, so both the direct path and ad
     * dismissal start mIntent.
     */
    private fun showAds() {
        mIsFinish = false
        if (!BillingClientSetup.isUpgraded(this)) {
            if (AdsManager.isShowInterAds) {
                AdsManager.showAds(this, this)
            } else {
                startActivity(mIntent)
            }
        } else {
            startActivity(mIntent)
        }
    }

    /**
     * Runs once the interstitial closes: it acts on mIsFinish, then hides the loading overlay that
     * onWaitAds showed.
     */
    override fun onAdDismissed() {
        if (mIsFinish) {
            finish()
        } else {
            startActivity(mIntent)
        }
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
    }

    override fun onWaitAds() {
        // Covers the screen with a loading overlay while AdsManager waits for the ad.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE

    }
}
