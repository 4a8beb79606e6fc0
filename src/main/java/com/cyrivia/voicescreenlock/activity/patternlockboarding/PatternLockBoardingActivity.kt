/*
 * Guides the user through creating or replacing an unlock pattern and stores it through
 * SharePrefDB. mIndexView drives a small state machine: an old-pattern step (entered only when a
 * pattern already exists), then a new-pattern step, then a confirm step. Each completed pattern of
 * at least four points is encoded and passed to handleNextPattern. That method picks one of two
 * step handlers based on is_has_set_pattern_password. A confirmed match saves the pattern,
 * persists the flag and opens Home2Activity, while Glide callbacks set the wallpaper and cell
 * drawables and the back icon goes through the ad flow.
 */
package com.cyrivia.voicescreenlock.activity.patternlockboarding

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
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
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import com.cyrivia.voicescreenlock.widget.PatternLockView

/**
 * Listens for ad callbacks so that leaving the screen can wait for an interstitial to close.
 */
class PatternLockBoardingActivity : AppCompatActivity(), AdsListener {

    /**
     * Read from preferences in initData and used by handleNextPattern to pick a handler. It
     * becomes true, and is written back, only after a new pattern is confirmed.
     */
    private var is_has_set_pattern_password: Boolean = false
    private lateinit var mIntent: Intent

    private lateinit var mSharePrefDB: SharePrefDB
    /**
     * Always compared against the Constants VIEW_ENTER_PIN_* values rather than against the raw
     * numbers.
     */
    private var mIndexView: Int = 0 // 0: enter old pattern | 1: create new pattern | 2: confirm new pattern
    private var mIsSetPattern: Boolean = false
    private var mDialogPassword: Dialog? = null

    /**
     * Latest completed pattern as concatenated cell ids, replaced on every accepted onComplete.
     */
    private var mPassword = ""
    /**
     * First entry of the new pattern, kept so the confirm step can compare the second entry
     * against it.
     */
    private var mOldPasswordNew = ""
    private var mPasswordPatternDefault = ""
    /**
     * Tells onAdDismissed whether to close the screen (true) or open mIntent (false).
     */
    private var mIsFinish: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_pattern_lock_boarding)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)

        // Shared preferences wrapper for most reads and writes, although some lines build a fresh
        // SharePrefDB(this) instead.
        mSharePrefDB = SharePrefDB(this)

        // initData must run before initView, because initView reads mIsSetPattern, which initData
        // sets.
        initData()
        initView()
        handleEvents()
    }

    private fun initData() {
        // Defaults to false, so a first run takes the create-and-confirm path with no old-pattern
        // step.
        is_has_set_pattern_password = SharePrefDB(this).getValueBoolean(Constants.IS_HAS_SET_PATTERN_PASSWORD, false)

        /***
         * Set default Password If dont set pattern password
         */
        if (!is_has_set_pattern_password) {
            // With no pattern set yet, the stored pattern is cleared to an empty string before
            // reading it back.
            SharePrefDB(this).setPattern("")
            mPasswordPatternDefault = SharePrefDB(this).pattern
        } else {
            // if (has set password)
            handleNextPattern()

        }
        // This separate isPattern preference, not IS_HAS_SET_PATTERN_PASSWORD, decides the
        // starting step in initView.
        mIsSetPattern = mSharePrefDB.isPattern

        // set background
        val pathBgWallpaper = mSharePrefDB.pathBgWallpaper
        // The stored wallpaper path becomes the screen background, and bg1 is used if loading
        // fails.
        Glide.with(applicationContext).asDrawable()
                .load(pathBgWallpaper)
                .error(R.drawable.bg1)
                .into(object : SimpleTarget<Drawable>() {
                    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                        findViewById<ConstraintLayout>(R.id.layoutMain).background = resource
                    }
                })
    }

    private fun initView() {
        // check_if_had_set_pattern_password
        if (mIsSetPattern) {
            findViewById<LinearLayout>(R.id.lnScreenNumber).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.lnScreenNumber2).visibility = View.GONE

            mIndexView = Constants.VIEW_ENTER_PIN_OLD
            findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_enter_old_pattern) // set hint

        } else {
            findViewById<LinearLayout>(R.id.lnScreenNumber).visibility = View.GONE
            findViewById<LinearLayout>(R.id.lnScreenNumber2).visibility = View.VISIBLE

            mIndexView = Constants.VIEW_ENTER_PIN_NEW
            findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_create_new_pattern) // set hint
        }

        // set bg cell pattern
        if (Constants.themeCurrent == null) {
            // The loads are chained: the selected-cell drawable is requested only once the regular
            // one is ready. start() runs only after both are set, so the view never starts with a
            // missing background.
            Glide.with(applicationContext).asDrawable()
                    .load(R.drawable.ic_bg_number_pin_style_1)
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            // post defers the update to the view's message queue, and the safe
                            // call skips it if the view is not found.
                            findViewById<PatternLockView>(R.id.patternLockView)?.post {
                                findViewById<PatternLockView>(R.id.patternLockView)
                                        .setRegularCellBackground(resource)
                            }

                            Glide.with(applicationContext).asDrawable()
                                    .load(R.drawable.ic_bg_number_pin_style_1)
                                    .into(object : SimpleTarget<Drawable>() {
                                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                            findViewById<PatternLockView>(R.id.patternLockView)?.post {
                                                findViewById<PatternLockView>(R.id.patternLockView)
                                                        .setSelectedCellBackground(resource)
                                                findViewById<PatternLockView>(R.id.patternLockView).start()
                                            }

                                        }
                                    })
                        }
                    })
        } else {
            // A selected theme supplies the screen background, both cell drawables and the edge
            // color.
            Utils.loadImages(this, Constants.themeCurrent!!.background(this), findViewById<ConstraintLayout>(R.id.layoutMain))

            // load bgUnSelectedPattern
            Glide.with(applicationContext).asDrawable()
                    .load(Constants.themeCurrent!!.bgStateUnSelectedPattern(this))
                    .into(object : SimpleTarget<Drawable>() {
                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                            findViewById<PatternLockView>(R.id.patternLockView)?.post {
                                findViewById<PatternLockView>(R.id.patternLockView)
                                        .setRegularCellBackground(resource)
                            }

                            // load bgSelectedPattern
                            Glide.with(applicationContext).asDrawable()
                                    .load(Constants.themeCurrent!!.bgStateSelectedPattern(this@PatternLockBoardingActivity))
                                    .into(object : SimpleTarget<Drawable>() {
                                        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                                            findViewById<PatternLockView>(R.id.patternLockView)?.post {
                                                findViewById<PatternLockView>(R.id.patternLockView)
                                                        .setSelectedCellBackground(resource)
                                                // The theme's edge color string is parsed here, and
                                                // Color.parseColor throws IllegalArgumentException
                                                // for a string it cannot read.
                                                findViewById<PatternLockView>(R.id.patternLockView).setRegularLineColor(Color.parseColor(Constants.themeCurrent!!.colorPatternEdge))
                                                findViewById<PatternLockView>(R.id.patternLockView).start()
                                            }

                                        }
                                    })
                        }
                    })
        }
    }

    private fun handleEvents() {
        // The back icon goes through the ad path, unlike the system back key in onBackPressed.
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            showFinishAds()
        }

        //PATTERN
        findViewById<PatternLockView>(R.id.patternLockView).setOnPatternListener(object : PatternLockView.OnPatternListener {
            override fun onComplete(ids: ArrayList<Int>): Boolean {

                // Patterns with fewer than four cells only show a toast and leave the current step
                // unchanged. onComplete returns true in both cases.
                if (ids.size >= 4) { // Check Lenght
                    mPassword = getPatternCode(ids)
                    handleNextPattern()
                } else {
                    Toast.makeText(applicationContext, getString(R.string.txt_please_connect_more_than_4_points), Toast.LENGTH_SHORT).show()
                }
                return true
            }
        })
    }

    /**
     * Joins the cell ids with no separator, so ids [0, 1, 2, 5] give "0125". The result is what
     * gets stored and compared.
     */
    private fun getPatternCode(ids: ArrayList<Int>): String {
        var pass = ""
        for (id in ids) {
            pass += "" + id
        }
        return pass
    }

    /**
     * The same call serves both flows, and the current mIndexView decides what a new pattern means
     * within each one.
     */
    private fun handleNextPattern() {
        if (!is_has_set_pattern_password) {
            notHasPatternPassword()
            Log.d("PatternLockBoardingActivity", "notHasPatternPassword: ")

        } else {
            hasPatternPassword()
            Log.d("PatternLockBoardingActivity", "hasPatternPassword: ")
        }
    }

    /**
     * Two-step flow used when no pattern has been set: enter a new pattern, then confirm it.
     */
    private fun notHasPatternPassword() {
        when (mIndexView) {

            // Keeps the first entry in mOldPasswordNew, lights indicator 2 and moves to the
            // confirm step. It also swaps the switch-to-PIN link for the reset link.
            Constants.VIEW_ENTER_PIN_NEW -> {
                findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_confirm_new_pattern)
                Log.d("PatternLockBoardingActivity", "not VIEW_ENTER_PIN_NEW: ")

                findViewById<ImageView>(R.id.ivNumber2s).setImageResource(R.drawable.number2light)
                mIndexView = Constants.VIEW_ENTER_PIN_NEW_AGAIN
                mOldPasswordNew = mPassword

                findViewById<LinearLayout>(R.id.lnSwitchToPins).visibility = View.GONE
                findViewById<TextView>(R.id.tvResetPattern).visibility = View.VISIBLE

                // Reset goes back to the new-pattern step and restores the indicators. Because
                // setOnClickListener replaces any earlier listener, re-entering this branch leaves
                // exactly one listener.
                findViewById<TextView>(R.id.tvResetPattern).setOnClickListener {
                    // back to creating a new pattern
                    findViewById<ImageView>(R.id.ivNumber1s).setImageResource(R.drawable.number1light)
                    findViewById<ImageView>(R.id.ivNumber2s).setImageResource(R.drawable.numbers2)

                    mIndexView = Constants.VIEW_ENTER_PIN_NEW
                    findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_create_new_pattern)

                }

            }

            // On a match, the pattern is saved, the flag is persisted and Home2Activity is opened
            // before this screen finishes. On a mismatch, only a toast is shown, and the user
            // stays on the confirm step to retry or reset.
            Constants.VIEW_ENTER_PIN_NEW_AGAIN -> {
                findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_confirm_new_pattern)
                Log.d("PatternLockBoardingActivity", "not VIEW_ENTER_PIN_NEW_AGAIN: ")

                findViewById<ImageView>(R.id.ivNumber2s).setImageResource(R.drawable.number2light)

                if (mOldPasswordNew == mPassword) {
                    mSharePrefDB.setPattern(mPassword)
                    Toast.makeText(this, getString(R.string.txt_pattern_saved), Toast.LENGTH_SHORT).show()

                    // startHome
                    val intent = Intent(this, Home2Activity::class.java)
                    is_has_set_pattern_password = true
                    SharePrefDB(this).setValueBoolean(Constants.IS_HAS_SET_PATTERN_PASSWORD, is_has_set_pattern_password)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Three-step flow used when a pattern already exists: verify the old pattern, enter a new one,
     * then confirm it.
     */
    private fun hasPatternPassword() {
        when (mIndexView) {
            Constants.VIEW_ENTER_PIN_OLD -> {
                Log.d("PatternLockBoardingActivity", "has VIEW_ENTER_PIN_OLD: ")

                // Only an exact match with the stored code moves the flow forward. A wrong pattern
                // leaves mIndexView unchanged and shows no message.
                if (mSharePrefDB.pattern == mPassword) {

                    findViewById<ImageView>(R.id.ivNumber2).setImageResource(R.drawable.number2light)
                    findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_create_new_pattern)
                    mIndexView = Constants.VIEW_ENTER_PIN_NEW
                }
            }

            // Same as the first step of the two-step flow, but it updates indicators 2 and 3 of
            // the three-step layout.
            Constants.VIEW_ENTER_PIN_NEW -> {
                Log.d("PatternLockBoardingActivity", "has VIEW_ENTER_PIN_NEW: ")
                findViewById<ImageView>(R.id.ivNumber3).setImageResource(R.drawable.number3light)
                mIndexView = Constants.VIEW_ENTER_PIN_NEW_AGAIN
                mOldPasswordNew = mPassword
                findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_confirm_new_pattern)

                findViewById<LinearLayout>(R.id.lnSwitchToPins).visibility = View.GONE
                findViewById<TextView>(R.id.tvResetPattern).visibility = View.VISIBLE

                // Reset returns to the new-pattern step and sets indicator 3 back to its unlit
                // image. The old pattern does not need to be entered again.
                findViewById<TextView>(R.id.tvResetPattern).setOnClickListener {
                    // back to creating a new pattern
                    findViewById<ImageView>(R.id.ivNumber2).setImageResource(R.drawable.number2light)
                    findViewById<ImageView>(R.id.ivNumber3).setImageResource(R.drawable.numbers3)

                    mIndexView = Constants.VIEW_ENTER_PIN_NEW
                    findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_create_new_pattern)

                }
            }

            // Compares against the entry saved at the new-pattern step. A match saves the pattern,
            // persists the flag and opens home, and a mismatch shows a toast and stays on this
            // step.
            Constants.VIEW_ENTER_PIN_NEW_AGAIN -> {
                Log.d("PatternLockBoardingActivity", "has VIEW_ENTER_PIN_NEW_AGAIN: ")
                findViewById<ImageView>(R.id.ivNumber3).setImageResource(R.drawable.number3light)
                findViewById<TextView>(R.id.txtStatePatternLock).text = getString(R.string.txt_please_confirm_new_pattern)

                if (mOldPasswordNew == mPassword) {
                    mSharePrefDB.setPattern(mPassword)
                    Toast.makeText(this, getString(R.string.txt_pattern_saved), Toast.LENGTH_SHORT).show()

                    // startHome
                    val intent = Intent(this, Home2Activity::class.java)
                    is_has_set_pattern_password = true
                    SharePrefDB(this).setValueBoolean(Constants.IS_HAS_SET_PATTERN_PASSWORD, is_has_set_pattern_password)
                    startActivity(intent)
                    finish()
                } else {
                    Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                }
            }

        }
    }


    /**************************************************************************************************/

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only the recovery request is handled here. Success turns the lock screen on and restarts
        // the service, while any other result closes this screen.
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            if (resultCode == Activity.RESULT_OK) {
                mSharePrefDB.setIsTurnOnLockScreen(true)
                startServiceLock()
                // The safe call means nothing is shown while mDialogPassword is null.
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**************************************************************************************************/
    /***************************************** method handle service **********************************/
    /**************************************************************************************************/
    private fun startServiceLock() {
        // Any running instance is stopped first, so each call starts a fresh service.
        stopServiceLock()
        val intent = Intent(this, LockScreenServiceView::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startService(intent)
    }

    private fun stopServiceLock() {
        // stopService is called only when Utils reports that the service is running.
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            stopService(Intent(this, LockScreenServiceView::class.java))
        }
    }

    /**
     * The system back key closes the screen directly, without going through the ad flow.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }


    /**************************************************************************************************/
    /***********************************************Ads************************************************/
    /**************************************************************************************************/

    private fun showFinishAds() {
        // Set before the ad is shown, so that onAdDismissed closes the screen afterwards.
        mIsFinish = true
        // The interstitial is shown only when the user has not upgraded and AdsManager allows it.
        // Otherwise the screen closes at once.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else {
            finish()
        }
    }

    private fun showAds() {
        // Setting this to false makes onAdDismissed open mIntent instead of finishing.
        mIsFinish = false
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else {
            startActivity(mIntent)
        }
    }


    /**
     * Completes whichever action the ad was shown for, using mIsFinish as set by showFinishAds or
     * showAds.
     */
    override fun onAdDismissed() {
        if (mIsFinish) {
            finish()
        } else {
            startActivity(mIntent)
        }
        // Hides the loading overlay that onWaitAds showed while the ad was being prepared.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
    }

    override fun onWaitAds() {
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}
