/*
 * Runs as a long-lived service that draws the lock over other apps through WindowManager. A
 * screen-off receiver registered in onCreate calls showLockView. Every show method goes through
 * showView, which removes the current overlay before adding a new one and records it in mLockView,
 * the state all the views share. The PIN, pattern, forgot password and voice checks all end in
 * openLock on success or in a toast on failure. openLock releases the recognizer and the overlay.
 * Stored passwords are read from SharePrefDB at each check rather than cached here.
 */
package com.cyrivia.voicescreenlock.activity.widget

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.service.notification.NotificationListenerService
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.welcome.WelcomeBackActivity
import com.cyrivia.voicescreenlock.adapter.NumberPasswordAdapter
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.ItemNumberPassword
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.cyrivia.voicescreenlock.widget.PatternLockView

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The lock screen. While the lock is turned on, the screen going off puts the voice lock view over
 * all apps. It opens on the spoken voice password, or as backup on the PIN (the current time as
 * HHmm when that is the security type), on the pattern when one is set, or on the recovery answer.
 * Only one lock view is shown at a time; opening removes it. It is also the app's notification
 * listener, whose access the lock needs.
 */
class LockScreenServiceView : NotificationListenerService() {

    private lateinit var mSharePrefDB: SharePrefDB
    private lateinit var mWindowManager: WindowManager
    private lateinit var mContext: Context
    /**
     * The overlay currently on screen, or null when there is none; the receiver and removeLockView
     * rely on it to keep at most one.
     */
    private var mLockView: View? = null
    /**
     * Kept so that a new recognition, opening the lock or destroying the service can release the
     * previous recognizer.
     */
    private var mSpeechRecognizer: SpeechRecognizer? = null
    /**
     * Digits typed on the PIN view, at most four. It is cleared whenever the PIN view is shown or
     * an entry is wrong.
     */
    private var mPassword = ""
    /**
     * Dot views in entry order: when n digits are typed, the first n dots show as filled.
     */
    private val mPinDotIds = intArrayOf(R.id.imgPin1, R.id.imgPin2, R.id.imgPin3, R.id.imgPin4)

    private val mScreenOffReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // The lock view is put up only while the lock is on, and only once.
            if (intent.action == Intent.ACTION_SCREEN_OFF && mSharePrefDB.isTurnOnLockScreen && mLockView == null) {
                showLockView()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // SharePrefDB and the window manager are set before the receiver is registered, since its
        // first broadcast reads the one and the lock views use the other.
        mSharePrefDB = SharePrefDB(this)
        mWindowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        // Views of the lock screen are inflated with the app theme, as a service has none.
        mContext = ContextThemeWrapper(this, R.style.Theme_VoiceScreenLock)
        // Screen-off broadcasts reach only receivers registered at run time, so the receiver is
        // registered here and unregistered in onDestroy.
        registerReceiver(mScreenOffReceiver, IntentFilter(Intent.ACTION_SCREEN_OFF))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service if it is killed, so the screen-off receiver is
        // registered again.
        return START_STICKY
    }

    override fun onDestroy() {
        unregisterReceiver(mScreenOffReceiver)
        mSpeechRecognizer?.destroy()
        mSpeechRecognizer = null
        // The overlay is removed before the service ends, so no window is left behind without it.
        removeLockView()
        super.onDestroy()
    }

    /**************************************************************************************************/
    /********************************************* views **********************************************/
    /**************************************************************************************************/

    /**
     * Replaces the shown view, if any, with the given layout in an overlay window. The forgot
     * password link and the voice button, in the layouts that have them, lead to the forgot
     * password view and back to the voice lock view.
     */
    private fun showView(layoutId: Int): View {
        // Removing the current view first is what keeps a single overlay when moving between the
        // lock views.
        removeLockView()
        // The chosen language may have changed since the service started.
        Utils.setLanguageForApp(this)
        val view = LayoutInflater.from(mContext).inflate(layoutId, null)
        // Android O and later accept only the application overlay type for windows drawn over
        // other apps; older releases use the phone type.
        val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        } else {
            @Suppress("DEPRECATION")
            WindowManager.LayoutParams.TYPE_PHONE
        }
        // The window fills the screen in both directions, with a translucent format so themed
        // backgrounds with transparency can show through.
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
            type,
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
            PixelFormat.TRANSLUCENT
        )
        mWindowManager.addView(view, params)
        // Recorded right after adding, so removeLockView can later take this exact view away.
        mLockView = view
        if (Constants.themeCurrent != null) {
            Utils.loadImages(applicationContext, Constants.themeCurrent!!.background(mContext), view)
        }
        // The ?. calls skip layouts that lack these views.
        view.findViewById<TextView>(R.id.txtForgotPassword)?.setOnClickListener {
            showForgotPasswordView()
        }
        view.findViewById<ImageView>(R.id.btnVoiceLock)?.setOnClickListener {
            showLockView()
        }
        return view
    }

    private fun removeLockView() {
        // Only a view that was added is removed. The field is cleared either way, so the receiver
        // can show a fresh view.
        mLockView?.let {
            mWindowManager.removeView(it)
        }
        mLockView = null
    }

    private fun showLockView() {
        val view = showView(R.layout.layout_lock_screen_view)
        view.findViewById<ImageView>(R.id.ivTapMic).setOnClickListener {
            // The hint changes while listening; resetVoiceHint sets it back on any result or
            // error.
            view.findViewById<TextView>(R.id.tvTapOnMic).text = getString(R.string.txt_speak_password_now)
            startSpeechToText()
        }
        view.findViewById<ImageView>(R.id.btnPinLock).setOnClickListener {
            showPinView()
        }
        // The pattern is offered only when one is set.
        val btnPatternLock = view.findViewById<ImageView>(R.id.btnPatternLock)
        btnPatternLock.visibility = if (mSharePrefDB.isPattern) View.VISIBLE else View.GONE
        btnPatternLock.setOnClickListener {
            showPatternView()
        }
    }

    private fun showPinView() {
        val view = showView(R.layout.layout_pin_lock_view)
        // Same keypad as the PIN screens: digits 1-9, then "next" (type 2), 0 and "delete" (type 1).
        val itemNumbers = ArrayList<ItemNumberPassword>()
        for (number in 1..9) {
            itemNumbers.add(ItemNumberPassword(number))
        }
        itemNumbers.add(ItemNumberPassword(0, Constants.TYPE_NEXT))
        itemNumbers.add(ItemNumberPassword(0))
        itemNumbers.add(ItemNumberPassword(8, Constants.TYPE_CLEAR))
        val rvNumberLocks = view.findViewById<RecyclerView>(R.id.rvNumberLocks)
        rvNumberLocks.layoutManager = GridLayoutManager(mContext, 3)
        rvNumberLocks.adapter = NumberPasswordAdapter(mContext, itemNumbers, object : NumberPasswordAdapter.OnItemNumberLockListeners {
            override fun onItemNumberClicks(position: Int) {
                val item = itemNumbers[position]
                when (item.type) {
                    0 -> {
                        // Digits typed after the fourth are ignored.
                        if (mPassword.length < 4) {
                            mPassword += item.number
                            updatePinDots()
                            // The fourth digit triggers the check at once, with no need to press
                            // next.
                            if (mPassword.length == 4) {
                                checkPin()
                            }
                        }
                    }

                    1 -> {
                        if (mPassword.isNotEmpty()) {
                            // Drops the last digit: "123" becomes "12" and the third dot empties.
                            mPassword = mPassword.substring(0, mPassword.length - 1)
                            updatePinDots()
                        }
                    }

                    // Next checks whatever has been typed, so a short entry is compared as it
                    // stands.
                    2 -> checkPin()
                }
            }
        }, true)
        // Each new PIN view starts empty, since mPassword outlives the view.
        mPassword = ""
        updatePinDots()
    }

    /**
     * The PIN, or with the current-time security type the time now as HHmm, opens the lock. A wrong
     * entry is cleared and the lock stays.
     */
    private fun checkPin() {
        val password = if (mSharePrefDB.isTypePin) {
            mSharePrefDB.pinLock
        } else {
            // Locale.US keeps the digits ASCII. At 09:05 the expected entry is "0905", and it
            // changes every minute.
            SimpleDateFormat("HHmm", Locale.US).format(Date())
        }
        if (mPassword == password) {
            openLock()
        } else {
            // A wrong entry empties all the dots again.
            mPassword = ""
            updatePinDots()
            showMessage(R.string.txt_incorrect)
        }
    }

    /**
     * Fills dots from the left: with "12" typed, dots one and two show the selected image and dots
     * three and four the unselected one. Without a theme the built-in drawables are used; with
     * one, Glide loads the theme's images.
     */
    private fun updatePinDots() {
        // There is nothing to draw when no overlay is shown.
        val view = mLockView ?: return
        for (i in mPinDotIds.indices) {
            // A layout without a given dot skips it.
            val imgPin = view.findViewById<ImageView>(mPinDotIds[i]) ?: continue
            val isSelected = i < mPassword.length
            if (Constants.themeCurrent == null) {
                imgPin.setImageResource(if (isSelected) R.drawable.ic_bg_number_pin_style_1 else R.drawable.ic_bg_unselected_pin_style_1)
            } else {
                Glide.with(applicationContext)
                    .load(if (isSelected) Constants.themeCurrent!!.bgStateSelectedPin(mContext) else Constants.themeCurrent!!.bgStateUnSelectedPin(mContext))
                    .into(imgPin)
            }
        }
    }

    private fun showPatternView() {
        val view = showView(R.layout.layout_pattern_view)
        val patternLockView = view.findViewById<PatternLockView>(R.id.patternLockView)
        // Without a theme the cells use the PIN dot drawables; with one, the line colour and both
        // cell images come from the theme.
        if (Constants.themeCurrent == null) {
            patternLockView.setRegularCellBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_bg_unselected_pin_style_1)!!)
            patternLockView.setSelectedCellBackground(ContextCompat.getDrawable(mContext, R.drawable.ic_bg_number_pin_style_1)!!)
        } else {
            patternLockView.setRegularLineColor(Color.parseColor(Constants.themeCurrent!!.colorPatternEdge))
            // Glide loads the theme images asynchronously, so each cell background is set whenever
            // its load ends, which may be after start has run.
            Glide.with(applicationContext).asDrawable()
                .load(Constants.themeCurrent!!.bgStateUnSelectedPattern(mContext))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        patternLockView.setRegularCellBackground(resource)
                    }
                })
            Glide.with(applicationContext).asDrawable()
                .load(Constants.themeCurrent!!.bgStateSelectedPattern(mContext))
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        patternLockView.setSelectedCellBackground(resource)
                    }
                })
        }
        patternLockView.start()
        patternLockView.setOnPatternListener(object : PatternLockView.OnPatternListener {
            override fun onComplete(ids: ArrayList<Int>): Boolean {
                // The pattern is stored as the cell ids joined in drawing order, e.g. "0125".
                if (ids.joinToString("") == mSharePrefDB.pattern) {
                    openLock()
                } else {
                    showMessage(R.string.txt_incorrect)
                }
                return true
            }
        })
    }

    private fun showForgotPasswordView() {
        val view = showView(R.layout.layout_forgot_password_view)
        view.findViewById<TextView>(R.id.tvCheckAnswer).setOnClickListener {
            val answer = view.findViewById<EditText>(R.id.edtRecoveryAnswer).text.toString().trim()
            // An empty entry never opens the lock, whatever is stored. Otherwise the trimmed
            // answer must match exactly, case included.
            if (answer.isNotEmpty() && answer == mSharePrefDB.getRecoveryPasscode()) {
                openLock()
            } else {
                showMessage(R.string.txt_wrong_answer)
            }
        }
    }

    /**************************************************************************************************/
    /********************************************* voice **********************************************/
    /**************************************************************************************************/

    private fun startSpeechToText() {
        // Any failure while creating or starting the recognizer is only logged, and the lock view
        // stays as it is.
        try {
            // Releases the previous recognizer, so repeated taps never leave two of them
            // listening.
            mSpeechRecognizer?.destroy()
            val speechRecognizer = SpeechRecognizer.createSpeechRecognizer(this)
            mSpeechRecognizer = speechRecognizer
            val speechRecognizerIntent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM
            )
            // Recognition uses the device's default locale.
            speechRecognizerIntent.putExtra(
                RecognizerIntent.EXTRA_LANGUAGE,
                Locale.getDefault().toLanguageTag()
            )
            speechRecognizer.setRecognitionListener(object : RecognitionListener {
                override fun onReadyForSpeech(params: Bundle?) {}
                override fun onBeginningOfSpeech() {}
                override fun onRmsChanged(rmsdB: Float) {}
                override fun onBufferReceived(buffer: ByteArray?) {}
                override fun onEndOfSpeech() {}

                override fun onError(error: Int) {
                    // Every error ends listening, so the hint is reset before the message is
                    // shown.
                    resetVoiceHint()
                    showMessage(R.string.txt_did_understand)
                }

                override fun onResults(bundle: Bundle) {
                    resetVoiceHint()
                    // Only the first result, the most likely one, is compared.
                    val data = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                    // Case does not matter, as when the voice password is changed.
                    if (data != null && data.isNotEmpty() &&
                        data[0].lowercase(Locale.ROOT) == mSharePrefDB.voicePassword.lowercase(Locale.ROOT)
                    ) {
                        openLock()
                    } else {
                        showMessage(R.string.txt_incorrect)
                    }
                }

                override fun onPartialResults(partialResults: Bundle) {}
                override fun onEvent(eventType: Int, params: Bundle?) {}
            })
            speechRecognizer.startListening(speechRecognizerIntent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun resetVoiceHint() {
        // Does nothing when the view has been removed or has no hint, as after a switch to another
        // lock view.
        mLockView?.findViewById<TextView>(R.id.tvTapOnMic)?.text = getString(R.string.txt_tap_on_mip)
    }

    private fun showMessage(stringId: Int) {
        Toast.makeText(mContext, getString(stringId), Toast.LENGTH_SHORT).show()
    }

    /**
     * Removes the lock view; where the remote flag says so, the welcome back screen follows.
     */
    private fun openLock() {
        // The recognizer is released before the overlay goes, so no listening is left running once
        // the lock is open.
        mSpeechRecognizer?.destroy()
        mSpeechRecognizer = null
        removeLockView()
        if (AdsManager.IS_OPEN_WELCOMEBACK_FROM_LOCK_VIEW) {
            val intent = Intent(this, WelcomeBackActivity::class.java)
            intent.putExtra(Constants.IS_OPEN_LOCK, true)
            // Starting an activity from a service needs a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        }
    }
}
