/*
 * Records a spoken passphrase with Android's SpeechRecognizer, shows the first recognized phrase
 * in a confirmation dialog, and saves it to SharePrefDB when the user confirms, then opens PIN
 * onboarding. onCreate loads the wallpaper background, builds the dialog and wires the click
 * handlers. The mic button checks record-audio permission, starts the ripple animation, disables
 * itself and starts a recognition session. The listener either fills and shows the dialog or
 * resets the screen with a toast. The back arrow goes through an interstitial ad gate, and the
 * AdsListener callbacks use mIsFinish to decide whether to close the screen or start mIntent once
 * the ad is gone.
 */
package com.cyrivia.voicescreenlock.activity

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
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.permission.NewPermissionActivity
import com.cyrivia.voicescreenlock.activity.pinlockonboarding.CreatePinLockOnboardingActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.skyfishjy.library.RippleBackground
import java.util.Locale

class SetVoicePasswordActivity : AppCompatActivity(), AdsListener {
    private var mIntent: Intent? = null
    /**
     * Read by onAdDismissed: true closes this screen and false starts mIntent. showFinishAds and
     * showAds set it just before an ad is requested.
     */
    private var mIsFinish: Boolean = true
    private lateinit var mSharePrefDB: SharePrefDB
    private var mVoicePasswordDialog: Dialog? = null
    /**
     * First phrase from the latest onResults. It reaches SharePrefDB only when the user taps Set
     * PIN in the dialog.
     */
    private var mPassword = ""
    private var mDialogPassword: Dialog? = null
    private var mPassVoice = ""
    /**
     * Held so the next mic tap and onDestroy can release the previous recognizer.
     */
    private var mSpeechRecognizer: SpeechRecognizer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_set_voice_password)
        // FLAG_LAYOUT_NO_LIMITS lets the layout extend past the screen edges, so the wallpaper
        // background can draw under the system bars.
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        mSharePrefDB = SharePrefDB(this)
        // mSharePrefDB must exist before initData reads it, and initData builds the dialog that
        // the recognition listener later fills.
        initData()
        initView()
        handleEvents()
        loadAds()
    }

    private fun loadAds() {
        Utils.loadBannerAds(this, findViewById(R.id.frAdContainer), getString(R.string.ads_banner_id))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the passcode-recovery request is handled here. RESULT_OK restarts the lock service
        // and re-shows mDialogPassword, and any other result code closes this activity.
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            if (resultCode == RESULT_OK) {
                startServiceLock()
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun startServiceLock() {
        // Stopping first keeps a single running instance, so the service restarts with fresh
        // state.
        stopServiceLock()
        val intent = Intent(this, LockScreenServiceView::class.java)
        // start a new one
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startService(intent)
    }

    private fun stopServiceLock() {
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            // stop running service
            stopService(Intent(this, LockScreenServiceView::class.java))
        }
    }


    private fun initView() {

    }

    private fun initData() {
        val pathBgWallpaper = mSharePrefDB.pathBgWallpaper
        // Glide loads the stored wallpaper path and falls back to bg1 on error; the drawable it
        // delivers becomes the layoutMain background. Using applicationContext ties the request to
        // the app rather than to this activity.
        Glide.with(applicationContext).asDrawable().load(pathBgWallpaper).error(R.drawable.bg1)
                .into(object : SimpleTarget<Drawable?>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable?>?) {
                        findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                    }
                })

        mPassVoice = mSharePrefDB.voicePassword

        mVoicePasswordDialog = Dialog(this)
        mVoicePasswordDialog?.setContentView(R.layout.layout_set_pin_voice_lock_dialog)
        // A non-cancelable dialog forces a choice between Cancel and Set PIN.
        mVoicePasswordDialog?.setCancelable(false)
        mVoicePasswordDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mVoicePasswordDialog?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        )
        val btnCancel = mVoicePasswordDialog?.findViewById<TextView>(R.id.btnCancel)
        // Cancel undoes the screen changes made in onResults: it restores the number images, shows
        // the number panel and the cancel text, and hides the banner.
        btnCancel?.setOnClickListener {
            findViewById<ImageView>(R.id.ivNumbers2)
                    .setImageResource(R.drawable.numbers2)
            findViewById<ImageView>(R.id.ivNumbers3)
                    .setImageResource(R.drawable.numbers3)
            findViewById<TextView>(R.id.tvCancel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnScreenNumber).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.frAdContainer).visibility = View.GONE
            mVoicePasswordDialog?.dismiss()
        }
        val btnSetPin = mVoicePasswordDialog?.findViewById<TextView>(R.id.btnSetPin)
        btnSetPin?.setOnClickListener {
            // Persists the recognized phrase and opens PIN onboarding, and this activity stays
            // open behind it.
            mSharePrefDB.voicePassword = mPassword
            startActivity(Intent(this, CreatePinLockOnboardingActivity::class.java))
            Toast.makeText(
                    this,
                    getString(R.string.txt_voice_change_successfully),
                    Toast.LENGTH_SHORT
            ).show()
        }
    }

    private fun handleEvents() {
        findViewById<TextView>(R.id.tvCancel).setOnClickListener {
            startActivity(Intent(this, Home2Activity::class.java))
        }
        findViewById<ImageView>(R.id.ivBackSetVoice).setOnClickListener {
            showFinishAds()
        }
        findViewById<ImageView>(R.id.ivSetVoicePassword).setOnClickListener {
            Utils.setTrackEvent(
                this,
                "event_click_btn_voice_lock",
                "event_click_btn_voice_lock"
            )
            // Without microphone permission the user goes to the permission screen instead, and
            // the mic button stays enabled.
            if (MyApplication.getInstance().isRecordAudioPermission(this)) {
                findViewById<RippleBackground>(R.id.pulsator).startRippleAnimation()
                findViewById<LinearLayout>(R.id.lnTitleSetPassword).visibility = View.INVISIBLE
                findViewById<FrameLayout>(R.id.frAdContainer).visibility = View.GONE
                // Disabling the mic button blocks a second session while this one is live.
                // onEndOfSpeech or errorSpeechToText enables it again.
                findViewById<ImageView>(R.id.ivSetVoicePassword).isEnabled = false
                startSpeechToText()
            } else {
                startActivity(Intent(this, NewPermissionActivity::class.java))
            }
        }

    }

    private fun startSpeechToText() {
        try {

            // Each tap creates a new recognizer with its own listener; the previous one is released.
            mSpeechRecognizer?.destroy()
            val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            mSpeechRecognizer = speechRecognizer
            // Free-form dictation in the device's default locale, passed as a BCP 47 tag such as
            // "en-US".
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                .apply {
                    putExtra(
                            RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
                    )
                    putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
                }
            speechRecognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                // Stops the animation and re-enables the button as soon as the speaker stops,
                // before any result or error arrives.
                override fun onEndOfSpeech() {
                    findViewById<RippleBackground>(R.id.pulsator).stopRippleAnimation()
                    findViewById<ImageView>(R.id.ivSetVoicePassword).isEnabled = true

                }

                override fun onError(error: Int) {
                    errorSpeechToText()
                }

                override fun onResults(bundle: Bundle) {
                    try {
                        // Only the first entry is used as the passphrase. For example, ["open
                        // sesame", "open sesami"] gives mPassword = "open sesame".
                        val resultData = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                        if (resultData != null) {
                            mPassword = resultData[0]
                            val txtDefaultVoicePassDialog =
                                    mVoicePasswordDialog?.findViewById<TextView>(R.id.txtDefaultVoicePassDialog)
                            txtDefaultVoicePassDialog?.text = mPassword
                            // The dialog now shows the phrase, while the screen switches to the
                            // set-password title, hides the number panel and the cancel text, and
                            // shows and reloads the banner.
                            mVoicePasswordDialog?.show()
                            findViewById<TextView>(R.id.tvTitleToolbar).text =
                                    getString(R.string.txt_set_voice_password)
                            findViewById<LinearLayout>(R.id.lnScreenNumber).visibility = View.INVISIBLE
                            findViewById<FrameLayout>(R.id.frAdContainer).visibility = View.VISIBLE
                            findViewById<TextView>(R.id.tvCancel).visibility = View.INVISIBLE
                            loadAds()
                        } else {
                            errorSpeechToText()
                        }
                    } catch (e: Exception) {
                        // If reading the list fails, including an empty list at index 0, the
                        // exception is printed and the screen stays as it was.
                        e.printStackTrace()
                    }
                }

                override fun onPartialResults(partialResults: Bundle?) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            // Results arrive asynchronously through the listener above, not from this call.
            speechRecognizer.startListening(speechRecognizerIntent)
        } catch (e: Exception) {
            // Failures while creating or starting the recognizer are only printed.
            e.printStackTrace()
        }
    }

    /**
     * Shared reset for recognizer errors and missing results: it stops the ripple, re-enables the
     * mic button and tells the user the speech was not understood.
     */
    private fun errorSpeechToText() {
        findViewById<RippleBackground>(R.id.pulsator).stopRippleAnimation()
        findViewById<ImageView>(R.id.ivSetVoicePassword).isEnabled = true
        Toast.makeText(this, getString(R.string.txt_did_understand), Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Releases the recognizer, and dismisses both dialogs so no dialog window outlives the
        // activity.
        mSpeechRecognizer?.destroy()
        mVoicePasswordDialog?.dismiss()
        mVoicePasswordDialog = null
        mDialogPassword?.dismiss()
        mDialogPassword = null
        super.onDestroy()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        this.finish()
    }

    private fun showFinishAds() {
        mIsFinish = true
        // The interstitial shows only for users who have not upgraded and only when AdsManager
        // allows it. Otherwise the screen closes at once, and after an ad onAdDismissed closes it.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else
            finish()
    }

    private fun showAds() {
        // The same ad gate as showFinishAds, but with mIsFinish false the ad's dismissal starts
        // mIntent instead of finishing. Without an ad, mIntent is started directly if it is set.
        mIsFinish = false
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else
            mIntent?.let {
                startActivity(it)
            }
    }

    /**
     * Runs after the interstitial closes. mIsFinish decides between finishing and starting
     * mIntent, and the loading overlay shown by onWaitAds is then hidden.
     */
    override fun onAdDismissed() {
        if (mIsFinish) {
            finish()
        } else {
            mIntent?.let {
                startActivity(it)
            }
        }
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
    }

    override fun onWaitAds() {
        // Covers the screen with a loading overlay while the ad is being prepared.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}
