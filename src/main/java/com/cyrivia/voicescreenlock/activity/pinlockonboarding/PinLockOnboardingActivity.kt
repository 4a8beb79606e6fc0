/*
 * Drives a three-step PIN setup screen: verify the current PIN, enter a new four-digit PIN, then
 * confirm it. Digit, clear and next taps come from NumberPasswordAdapter into onItemNumberClicks.
 * Those taps build mPassword, light the four indicator slots, and at four digits call
 * handleNextClick. handleNextClick sends the entry to notHasPassword or hasPassword, which advance
 * mIndexView through the steps. A confirmed PIN is saved to SharePrefDB before opening
 * Home2Activity. A separate path handles the back button and an interstitial ad, using mIsFinish
 * to decide what happens when the ad is dismissed.
 */
package com.cyrivia.voicescreenlock.activity.pinlockonboarding

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.adapter.NumberPasswordAdapter
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.ItemNumberPassword
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import kotlinx.android.synthetic.main.activity_pin_lock_onboarding.*

class PinLockOnboardingActivity : AppCompatActivity(), NumberPasswordAdapter.OnItemNumberLockListeners,
    AdsListener {

    private val VIEW_ENTER_PIN_OLD = 0
    private val VIEW_ENTER_PIN_NEW = 1
    private val VIEW_ENTER_PIN_NEW_AGAIN = 2
    // Current step of the flow, one of the three VIEW_ENTER_PIN_ constants; it is read whenever a
    // four-digit entry is submitted.
    private var mIndexView = 0

    private lateinit var mItemNumbers: ArrayList<ItemNumberPassword>
    private var mDialogPassword: Dialog? = null
    private lateinit var mSharePrefDB: SharePrefDB
    private var mIsSetPin = false
    // Digits typed for the current step; resetView empties it after every step change or failed
    // check.
    private var mPassword: String = ""
    // Holds the first entry of the new PIN so the confirmation step can compare the second entry
    // against it.
    private var mOldPasswordNew: String = ""
    // Expected old PIN while no PIN has been set yet; it is filled only in that branch of
    // initData.
    private var mPasswordDefault: String = ""
    private var mIntent: Intent? = null
    // Tells onAdDismissed whether to close the screen (true) or open mIntent (false);
    // showFinishAds and showAds set it before an ad is shown.
    private var mIsFinish = true
    // Persisted flag that selects which check handleNextClick runs; it becomes true once a new PIN
    // has been confirmed.
    private var is_has_set_pin_password = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is applied before setContentView so that inflated text resolves in the
        // chosen locale.
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_pin_lock_onboarding)
        window.setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // This must be created before initData, which reads mSharePrefDB.isSetPinLock at its end.
        mSharePrefDB = SharePrefDB(this)

        initData()
        initView()
        handleEvents()
    }

    // The adapter reports a grid position, which indexes mItemNumbers in the same order initData
    // built it; item.number is read only for TYPE_NUMBER entries.
    override fun onItemNumberClicks(position: Int) {
        val item = mItemNumbers[position]
        when (item.type) {
            Constants.TYPE_NUMBER -> increasePassword(item.number.toString())
            Constants.TYPE_CLEAR -> clearNumberPin()
            Constants.TYPE_NEXT -> {
                handleNextClick()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // On a successful recovery the lock screen is switched on and its service restarted; the
        // safe call shows the dialog only if one exists. Any other result closes the screen.
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            if (resultCode == RESULT_OK) {
                mSharePrefDB.setIsTurnOnLockScreen(true)
                startServiceLock()
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        // Other request codes fall through to the default handling without touching the PIN state.
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initData() {
        is_has_set_pin_password = SharePrefDB(this).getValueBoolean(Constants.IS_HAS_SET_PIN_PASSWORD, false)

        // On a first run a fixed default PIN is stored and kept in mPasswordDefault, so the "old
        // PIN" step checks against that value.
        if (!is_has_set_pin_password) {
            SharePrefDB(this).pinLock = "1234"
            mPasswordDefault = SharePrefDB(this).pinLock
        } else {
            handleNextClick()
        }

        // Twelve keys fill a 3-column grid as four rows: 1–3, 4–6, 7–9, then next, 0, clear.
        // Reordering these entries changes which action each position triggers in
        // onItemNumberClicks.
        mItemNumbers = ArrayList()
        mItemNumbers.add(ItemNumberPassword(1))
        mItemNumbers.add(ItemNumberPassword(2))
        mItemNumbers.add(ItemNumberPassword(3))
        mItemNumbers.add(ItemNumberPassword(4))
        mItemNumbers.add(ItemNumberPassword(5))
        mItemNumbers.add(ItemNumberPassword(6))
        mItemNumbers.add(ItemNumberPassword(7))
        mItemNumbers.add(ItemNumberPassword(8))
        mItemNumbers.add(ItemNumberPassword(9))
        mItemNumbers.add(ItemNumberPassword(0, Constants.TYPE_NEXT))
        mItemNumbers.add(ItemNumberPassword(0))
        mItemNumbers.add(ItemNumberPassword(8, Constants.TYPE_CLEAR))

        val adapter = NumberPasswordAdapter(this, mItemNumbers, this)
        rvNumberLocks.layoutManager = GridLayoutManager(this, 3)
        rvNumberLocks.adapter = adapter
        mIsSetPin = mSharePrefDB.isSetPinLock
    }

    private fun initView() {
        // Both branches start at the old-PIN step; only the not-yet-set branch replaces the prompt
        // text here.
        if (mIsSetPin) {
            mIndexView = VIEW_ENTER_PIN_OLD
        } else {
            mIndexView = VIEW_ENTER_PIN_OLD
            txtStatePinLock.text = getString(R.string.txt_enter_old_pin)
        }

        // With a theme active, its background and font replace the layout defaults; the font
        // lookup asserts non-null, so a theme fontName missing from Constants.fontIds would throw
        // here.
        if (Constants.themeCurrent != null) {
            Utils.loadImages(this, Constants.themeCurrent!!.background(this), layoutMain)

            txtStatePinLock.typeface = ResourcesCompat.getFont(this, Constants.fontIds[Constants.themeCurrent!!.fontName]!!)
        }
        resetView()
        // Posting delays the scroll until after layout, when layout.height has a real value;
        // scrolling to that height moves the view to its bottom.
        layoutScrollView.post {
            layoutScrollView.smoothScrollTo(0, layout.height)
        }
    }

    private fun resetView() {
        // The same null check as updateUIPinCheck and clearNumberPin decides between built-in
        // drawables and theme images loaded with Glide.
        if (Constants.themeCurrent == null) {
            imgPin1.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin2.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin3.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin4.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
        } else {
            Glide.with(this)
                .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                .into(imgPin1)

            Glide.with(this)
                .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                .into(imgPin2)

            Glide.with(this)
                .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                .into(imgPin3)

            Glide.with(this)
                .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                .into(imgPin4)
        }
        // Clearing the entry here keeps the typed digits in step with the four blank slots just
        // drawn.
        mPassword = ""
    }

    private fun increasePassword(number: String) {
        // The fourth digit triggers handleNextClick immediately, so no separate tap on next is
        // needed. For example, typing 7, 3, 9, 1 lights slots one to four and then submits "7391".
        if (mPassword.length < 5) {
            mPassword += number
            updateUIPinCheck(mPassword.length)
            if (mPassword.length == 4) {
                handleNextClick()
            }
        }
    }

    // index is the entry length after the digit was added, so it names the slot to fill. Values
    // outside 1..4 match no branch and change nothing.
    private fun updateUIPinCheck(index: Int) {
        if (Constants.themeCurrent == null) {
            when (index) {
                1 -> imgPin1.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                2 -> imgPin2.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                3 -> imgPin3.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                4 -> imgPin4.setImageResource(R.drawable.ic_bg_number_pin_style_1)
            }
        } else {
            when (index) {
                1 -> Glide
                    .with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin1)

                2 -> Glide
                    .with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin2)

                3 -> Glide
                    .with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin3)

                4 -> Glide
                    .with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin4)
            }
        }
    }

    // After the last digit is removed, the new length L identifies slot L+1 to blank. For example,
    // "12" becomes "1" with length 1, so imgPin2 returns to unselected. Nothing happens on an
    // empty entry.
    private fun clearNumberPin() {
        if (mPassword.isNotEmpty()) {
            mPassword = mPassword.substring(0, mPassword.length - 1)
            if (Constants.themeCurrent == null) {
                when (mPassword.length) {
                    0 -> imgPin1.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    1 -> imgPin2.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    2 -> imgPin3.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    3 -> imgPin4.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                }
            } else {
                when (mPassword.length) {
                    0 -> Glide
                        .with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin1)

                    1 -> Glide
                        .with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin2)

                    2 -> Glide
                        .with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin3)

                    3 -> Glide
                        .with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin4)
                }
            }
        }
    }

    // Both branches run the same three-step flow. They differ only in where the old-PIN step reads
    // its expected value: mPasswordDefault or the stored pinLock.
    private fun handleNextClick() {
        if(!is_has_set_pin_password){
            notHasPassword()
            Log.d("PinLockOnboardingActivity", "notHasPassword: ")

        } else {
            hasPassword()
            Log.d("PinLockOnboardingActivity", "hasPassword: ")

        }
    }

    // Runs only on exactly four digits, so a next tap with a shorter entry does nothing.
    private fun notHasPassword() {
        if (mPassword.length == 4) {
            when (mIndexView) {
                VIEW_ENTER_PIN_OLD -> {
                    Log.d("PinLockOnboardingActivity", "VIEW_ENTER_PIN_OLD: ")
                    val pinOld = mPasswordDefault
                    Log.d("PinLockOnboardingActivity", "pinOld: ****  mPassword ****")
                    // A match moves to step two and lights the second step marker; a mismatch
                    // clears the slots and shows the incorrect message, staying on the old-PIN
                    // step.
                    if (pinOld == mPassword) {
                        ivNumber2.setImageResource(R.drawable.number2light)
                        mIndexView = VIEW_ENTER_PIN_NEW
                        txtStatePinLock.text = getString(R.string.txt_please_create_a_new_pin)
                        resetView()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                    }
                }

                VIEW_ENTER_PIN_NEW -> {
                    Log.d("PinLockOnboardingActivity", "VIEW_ENTER_PIN_NEW: ")
                    // Any four digits are accepted as the first new-PIN entry. They are stored in
                    // mOldPasswordNew and the screen moves to confirmation.
                    ivNumber3.setImageResource(R.drawable.number3light)
                    mIndexView = VIEW_ENTER_PIN_NEW_AGAIN
                    txtStatePinLock.text = getString(R.string.txt_confirm_new_pin)
                    lnSwitchPattern.visibility = View.GONE
                    tvReset.visibility = View.VISIBLE
                    mOldPasswordNew = mPassword
                    Log.d("PinLockOnboardingActivity", "mOldPasswordNew: ****  mPassword: ****")
                    resetView()
                    // The listener is set again each time this step completes, replacing the
                    // previous one. It sends the user back to entering a new PIN, and a later
                    // four-digit entry overwrites mOldPasswordNew.
                    tvReset.setOnClickListener {
                        ivNumber2.setImageResource(R.drawable.number2light)
                        ivNumber3.setImageResource(R.drawable.numbers3)
                        mIndexView = VIEW_ENTER_PIN_NEW
                        txtStatePinLock.text = getString(R.string.txt_please_create_a_new_pin)
                        resetView()
                    }
                }
                VIEW_ENTER_PIN_NEW_AGAIN -> {
                    Log.d("PinLockOnboardingActivity", "VIEW_ENTER_PIN_NEW_AGAIN: ")
                    // On a match, the set-PIN flag, the PIN itself and IS_HAS_SET_PIN_PASSWORD are
                    // all persisted before Home2Activity starts and this screen finishes. On a
                    // mismatch the confirmation step repeats with the stored first entry
                    // unchanged.
                    if (mPassword == mOldPasswordNew) {
                        ivNumber3.setImageResource(R.drawable.number3light)
                        mSharePrefDB.setIsSetPinLock(true)
                        mSharePrefDB.pinLock = mPassword
                        Toast.makeText(this, getString(R.string.txt_password_saved), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        val intent = Intent(this, Home2Activity::class.java)
                        is_has_set_pin_password = true
                        SharePrefDB(this).setValueBoolean(Constants.IS_HAS_SET_PIN_PASSWORD,is_has_set_pin_password)
                        startActivity(intent)
                        finish()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun hasPassword() {
        if (mPassword.length == 4) {
            when (mIndexView) {
                VIEW_ENTER_PIN_OLD -> {
                    // Reads the PIN saved by an earlier completed setup rather than the default
                    // value.
                    val pinOld = mSharePrefDB.pinLock
                    Log.d("PinLockOnboardingActivity", "pinOld: ****  mPassword ****")
                    if (pinOld == mPassword) {
                        ivNumber2.setImageResource(R.drawable.number2light)
                        mIndexView = VIEW_ENTER_PIN_NEW
                        txtStatePinLock.text = getString(R.string.txt_please_create_a_new_pin)
                        resetView()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                    }
                }

                VIEW_ENTER_PIN_NEW -> {
                    ivNumber3.setImageResource(R.drawable.number3light)
                    mIndexView = VIEW_ENTER_PIN_NEW_AGAIN
                    txtStatePinLock.text = getString(R.string.txt_confirm_new_pin)
                    lnSwitchPattern.visibility = View.GONE
                    tvReset.visibility = View.VISIBLE
                    mOldPasswordNew = mPassword
                    resetView()
                    // Same reset behaviour as in notHasPassword: it returns to the new-PIN step
                    // without re-checking the old PIN.
                    tvReset.setOnClickListener {
                        ivNumber2.setImageResource(R.drawable.number2light)
                        ivNumber3.setImageResource(R.drawable.numbers3)
                        mIndexView = VIEW_ENTER_PIN_NEW
                        txtStatePinLock.text = getString(R.string.txt_please_create_a_new_pin)
                        resetView()
                    }
                }

                VIEW_ENTER_PIN_NEW_AGAIN -> {
                    // Success here persists the same three values as the first-run path, so later
                    // launches keep taking the hasPassword route.
                    if (mPassword == mOldPasswordNew) {
                        ivNumber3.setImageResource(R.drawable.number3light)
                        mSharePrefDB.setIsSetPinLock(true)
                        mSharePrefDB.pinLock = mPassword
                        Toast.makeText(this, getString(R.string.txt_password_saved), Toast.LENGTH_SHORT).show()
                        setResult(RESULT_OK)
                        val intent = Intent(this, Home2Activity::class.java)
                        is_has_set_pin_password = true
                        SharePrefDB(this).setValueBoolean(Constants.IS_HAS_SET_PIN_PASSWORD,is_has_set_pin_password)
                        startActivity(intent)
                        finish()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                    }
                }
            }

        }
    }

    private fun handleEvents() {
        // The back icon goes through the ad path instead of closing directly.
        ivBack.setOnClickListener {
            showFinishAds()
        }
    }

    private fun startServiceLock() {
        // Stopping first makes startService launch a fresh instance rather than reuse a running
        // one.
        stopServiceLock()
        val intent = Intent(this, LockScreenServiceView::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        startService(intent)
    }

    private fun stopServiceLock() {
        // stopService is called only when Utils reports the service as running.
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            stopService(Intent(this, LockScreenServiceView::class.java))
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    private fun showFinishAds() {
        mIsFinish = true
        // Upgraded users, or sessions with interstitials turned off, close at once. Otherwise the
        // ad shows, and onAdDismissed finishes the screen because mIsFinish is true.
        if (BillingClientSetup.isUpgraded(this) || !AdsManager.isShowInterAds) {
            finish()
        } else {
            AdsManager.showAds(this, this)
        }
    }

    private fun showAds() {
        // Like showFinishAds, but with mIsFinish false, so dismissing the ad opens mIntent instead
        // of closing the screen.
        mIsFinish = false
        if (BillingClientSetup.isUpgraded(this) || !AdsManager.isShowInterAds) {
            startActivity(mIntent)
        } else {
            AdsManager.showAds(this, this)
        }
    }

    override fun onAdDismissed() {
        // The mIsFinish value set by whichever ad path ran decides the outcome. The loading
        // overlay shown by onWaitAds is hidden in either case.
        if (mIsFinish) {
            finish()
        } else {
            startActivity(mIntent)
        }
        layoutLoadingAds.visibility = View.GONE
    }

    override fun onWaitAds() {
        // Shows the loading overlay while AdsManager prepares the ad; onAdDismissed hides it
        // again.
        layoutLoadingAds.visibility = View.VISIBLE
    }
}
