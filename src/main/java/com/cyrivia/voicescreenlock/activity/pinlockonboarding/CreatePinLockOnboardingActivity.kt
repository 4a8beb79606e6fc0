/*
 * Guides the user through creating a four-digit PIN on an on-screen keypad and saves it once two
 * entries match. Keypad taps reach onItemNumberClicks, which adds a digit, deletes the last one or
 * moves on. Each change repaints one of four dot images, using built-in drawables or, when
 * Constants.themeCurrent is set, theme images loaded with Glide. mPassword (digits so far) and
 * mIndexView (current step) are shared state: handleNextClick reads both and moves from old PIN to
 * new PIN to confirmation, and resetView clears the digits between steps. A matching confirmation
 * stores the PIN, opens Home2Activity and finishes.
 */
package com.cyrivia.voicescreenlock.activity.pinlockonboarding

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.patternlockboarding.PatternLockBoardingActivity
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.adapter.NumberPasswordAdapter
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.ItemNumberPassword
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

import de.hdodenhof.circleimageview.CircleImageView

class CreatePinLockOnboardingActivity : AppCompatActivity(),
    NumberPasswordAdapter.OnItemNumberLockListeners {

    /**
     * Digits typed for the current step, from zero to four characters; resetView empties it and
     * increasePassword stops adding at four.
     */
    private var mPassword: String = ""
    /**
     * Chooses the first step in initView: true starts by asking for the stored PIN, false goes
     * straight to choosing a new one.
     */
    private var mIsSetPin: Boolean = false
    /**
     * Current step of the flow, one of Constants.VIEW_ENTER_PIN_OLD, VIEW_ENTER_PIN_NEW or
     * VIEW_ENTER_PIN_NEW_AGAIN; handleNextClick branches on it and advances it.
     */
    private var mIndexView: Int = 0
    /**
     * First new PIN, kept while the user retypes it so the confirmation step can compare the two.
     */
    private var mOldPasswordNew: String = ""
    /**
     * Keypad cells in grid order; the adapter position passed to onItemNumberClicks indexes this
     * list directly.
     */
    private lateinit var mItemNumbers: ArrayList<ItemNumberPassword>
    /**
     * Mirrors the IS_HAS_SET_PIN_PASSWORD preference; read in initData and written as true after a
     * successful confirmation.
     */
    private var is_has_set_pin_password = false
    /**
     * Stays null unless checkRecoveryPasscode builds it, so the safe calls on it do nothing in
     * that case.
     */
    private var mDialogPassword: Dialog? = null
    /**
     * Assigned in checkRecoveryPasscode; handleNextClick and onActivityResult read it, and reading
     * it earlier would throw because it is lateinit.
     */
    private lateinit var mSharePrefDB: SharePrefDB
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applies the app language before the layout is inflated, so strings in the layout use it.
        Utils.setLanguageForApp(this)
        // Must come before the setup calls below, since they all look up views in this layout.
        setContentView(R.layout.activity_create_pin_lock_onboarding)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        // Runs first because it assigns mSharePrefDB. initData comes next, because it may call
        // handleNextClick and it builds the keypad. initView then picks the starting step.
        checkRecoveryPasscode()
        initData()
        initView()
        handleEvents()
    }

    private fun handleEvents() {

    }

    override fun onItemNumberClicks(position: Int) {
        // The position is trusted to be inside the 12-item list that the adapter shows.
        val itemNumberPassword = mItemNumbers[position]
        // 0: digit, 1: delete, 2: next
        when (itemNumberPassword.type) {
            Constants.TYPE_NUMBER -> {
                increasePassword(itemNumberPassword.number.toString())
            }

            Constants.TYPE_CLEAR -> {
                clearNumberPin()
            }

            Constants.TYPE_NEXT -> {
                handleNextClick()
            }
        }
    }

    /**
     * Builds a dialog showing the stored default voice password and PIN, only when MyApplication
     * reports the undo-lock content as not set; onActivityResult shows it later.
     */
    private fun checkRecoveryPasscode() {
        mSharePrefDB = SharePrefDB(this)
        if (!MyApplication.getInstance().isSetContentUndoLock(this)) {
            mDialogPassword = Dialog(this)
            mDialogPassword?.setContentView(R.layout.layout_set_pin_dialog)
            mDialogPassword?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mDialogPassword?.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val txtDefaultVoice = mDialogPassword?.findViewById<TextView>(R.id.txtDefaultVoicePass)
            txtDefaultVoice?.text =
                getString(R.string.txt_default_voice_password) + " : " + mSharePrefDB.voicePassword
            val txtDefaultPin = mDialogPassword?.findViewById<TextView>(R.id.txtDefaultPin)
            txtDefaultPin?.text = getString(R.string.txt_default_pin_is) + " : " + mSharePrefDB.pinLock
            val btnSetPin = mDialogPassword?.findViewById<TextView>(R.id.btnSetPin)
            // The button only closes the dialog and stores nothing.
            btnSetPin?.setOnClickListener {
                mDialogPassword?.dismiss()
            }
        }
    }

    /**
     * On RESULT_OK for the recovery request, turns the lock screen flag on, restarts the lock
     * service and shows the dialog. Any other result for that request closes this screen.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            if (resultCode == Activity.RESULT_OK) {
                mSharePrefDB.setIsTurnOnLockScreen(true)
                startServiceLock()
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initData() {
        val sharePrefDB = SharePrefDB(this)
        // When a PIN was already saved, handleNextClick runs at once. mPassword is still empty at
        // that point, so it takes its fewer-than-four-digits branch.
        is_has_set_pin_password = sharePrefDB.getValueBoolean(Constants.IS_HAS_SET_PIN_PASSWORD, false)
        if (is_has_set_pin_password) {
            handleNextClick()
        }
        val lnSwitchPattern = findViewById<LinearLayout>(R.id.lnSwitchPattern)
        // Leaves for pattern setup and finishes this screen, so Back does not return to PIN entry.
        lnSwitchPattern.setOnClickListener {
            val intent = Intent(this, PatternLockBoardingActivity::class.java)
            startActivity(intent)
            finish()
        }

        // With three columns the 12 cells form rows 1-2-3, 4-5-6, 7-8-9, then next, 0, delete. The
        // number given to the next and delete cells is never added to the PIN, because
        // onItemNumberClicks branches on type.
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
        // create adapter number lock
        val numberPasswordAdapter = NumberPasswordAdapter(this, mItemNumbers, this)
        val rvNumberLocks = findViewById<RecyclerView>(R.id.rvNumberLocks)
        rvNumberLocks.layoutManager = GridLayoutManager(this, 3)
        rvNumberLocks.adapter = numberPasswordAdapter
    }

    /**
     * Sets the starting step from mIsSetPin; in the new-PIN case it also sets the hint shown with
     * that step.
     */
    private fun initView() {
        if (mIsSetPin) {
            mIndexView = Constants.VIEW_ENTER_PIN_OLD
        } else {
            mIndexView = Constants.VIEW_ENTER_PIN_NEW
            val txtStatePinLock = findViewById<TextView>(R.id.txtStatePinLock)
            txtStatePinLock.text = getString(R.string.txt_you_can_open_lock_with_this_password_also)
        }
        resetView()
        val layoutScrollView = findViewById<NestedScrollView>(R.id.layoutScrollView)
        // Posted so it runs after layout, when the container height is measured. Scrolling by that
        // height brings the keypad area into view.
        layoutScrollView.post {
            layoutScrollView.smoothScrollTo(
                0, findViewById<LinearLayoutCompat>(R.id.layout).height
            )
        }
    }

    /**
     * Turns all four dots back to unselected and empties mPassword. Every step change and every
     * failed check calls it, so each step starts from zero digits.
     */
    private fun resetView() {
        if (Constants.themeCurrent == null) {
            val imgPin1 = findViewById<CircleImageView>(R.id.imgPin1)
            val imgPin2 = findViewById<CircleImageView>(R.id.imgPin2)
            val imgPin3 = findViewById<CircleImageView>(R.id.imgPin3)
            val imgPin4 = findViewById<CircleImageView>(R.id.imgPin4)
            imgPin1.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin2.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin3.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
            imgPin4.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
        } else {
            val imgPin1 = findViewById<CircleImageView>(R.id.imgPin1)
            val imgPin2 = findViewById<CircleImageView>(R.id.imgPin2)
            val imgPin3 = findViewById<CircleImageView>(R.id.imgPin3)
            val imgPin4 = findViewById<CircleImageView>(R.id.imgPin4)
            Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this)).into(imgPin1)
            Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this)).into(imgPin2)
            Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this)).into(imgPin3)
            Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this)).into(imgPin4)
        }
        mPassword = ""
    }

    /**
     * Extra taps after four digits are ignored. For example, "123" plus "4" becomes "1234", fills
     * dot 4, and calls handleNextClick at once, so the user never has to press the next key.
     */
    private fun increasePassword(number: String) {
        if (mPassword.length < 4) {
            mPassword += number
            updateUIPinCheck(mPassword.length)
            if (mPassword.length == 4) {
                handleNextClick()

            }
        }
    }

    /**
     * index is the new length of mPassword, so only the dot for the digit just added is filled;
     * values outside 1 to 4 change nothing.
     */
    private fun updateUIPinCheck(index: Int) {
        if (Constants.themeCurrent == null) {
            when (index) {
                1 -> {
                    val imgPin1 = findViewById<CircleImageView>(R.id.imgPin1)
                    imgPin1.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                }

                2 -> {
                    val imgPin2 = findViewById<CircleImageView>(R.id.imgPin2)
                    imgPin2.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                }

                3 -> {
                    val imgPin3 = findViewById<CircleImageView>(R.id.imgPin3)
                    imgPin3.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                }

                4 -> {
                    val imgPin4 = findViewById<CircleImageView>(R.id.imgPin4)
                    imgPin4.setImageResource(R.drawable.ic_bg_number_pin_style_1)
                }
            }
        } else {
            when (index) {
                1 -> {
                    val imgPin1 = findViewById<CircleImageView>(R.id.imgPin1)
                    Glide.with(this).load(Constants.themeCurrent!!.bgStateSelectedPin(this)).into(imgPin1)
                }

                2 -> {
                    val imgPin2 = findViewById<CircleImageView>(R.id.imgPin2)
                    Glide.with(this).load(Constants.themeCurrent!!.bgStateSelectedPin(this)).into(imgPin2)
                }

                3 -> {
                    val imgPin3 = findViewById<CircleImageView>(R.id.imgPin3)
                    Glide.with(this).load(Constants.themeCurrent!!.bgStateSelectedPin(this)).into(imgPin3)
                }

                4 -> {
                    val imgPin4 = findViewById<CircleImageView>(R.id.imgPin4)
                    Glide.with(this).load(Constants.themeCurrent!!.bgStateSelectedPin(this)).into(imgPin4)
                }
            }
        }
    }


    /**
     * Drops the last digit and then unfills the dot at the new length plus one. For example, "123"
     * becomes "12" (length 2), so imgPin3 is cleared. An empty PIN is left as is.
     */
    private fun clearNumberPin() {
        if (mPassword.isNotEmpty()) {
            mPassword = mPassword.substring(0, mPassword.length - 1)
            if (Constants.themeCurrent == null) {
                when (mPassword.length) {
                    0 -> {
                        val imgPin1 = findViewById<CircleImageView>(R.id.imgPin1)
                        imgPin1.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    }

                    1 -> {
                        val imgPin2 = findViewById<CircleImageView>(R.id.imgPin2)
                        imgPin2.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    }

                    2 -> {
                        val imgPin3 = findViewById<CircleImageView>(R.id.imgPin3)
                        imgPin3.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    }

                    3 -> {
                        val imgPin4 = findViewById<CircleImageView>(R.id.imgPin4)
                        imgPin4.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    }
                }
            } else {
                when (mPassword.length) {
                    0 -> {
                        Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                            .into(findViewById<CircleImageView>(R.id.imgPin1))
                    }

                    1 -> {
                        Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                            .into(findViewById<CircleImageView>(R.id.imgPin2))
                    }

                    2 -> {
                        Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                            .into(findViewById<CircleImageView>(R.id.imgPin3))
                    }

                    3 -> {
                        Glide.with(this).load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                            .into(findViewById<CircleImageView>(R.id.imgPin4))
                    }
                }
            }
        }
    }

    /**
     * Moves between steps once four digits are entered; with fewer digits it only shows the
     * incorrect message and keeps the step and digits.
     */
    private fun handleNextClick() {

        if (mPassword.length == 4) {
            when (mIndexView) {
                Constants.VIEW_ENTER_PIN_OLD -> {
                    val ivNumber2 = findViewById<ImageView>(R.id.ivNumber2)
                    ivNumber2.setImageResource(R.drawable.number2light)
                    // A wrong old PIN clears the digits but stays in this step, so the user can
                    // try again without limit.
                    if (mSharePrefDB.pinLock == mPassword) {
                        mIndexView = Constants.VIEW_ENTER_PIN_NEW
                        val txtStatePinLock = findViewById<TextView>(R.id.txtStatePinLock)
                        txtStatePinLock.text = getString(R.string.txt_please_create_a_new_pin)
                        resetView()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT)
                            .show()
                    }
                }

                // The first new entry needs no check: it is saved in mOldPasswordNew, and the
                // screen moves to confirmation. Switching to pattern is hidden there, and the
                // reset link is shown.
                Constants.VIEW_ENTER_PIN_NEW -> {
                    val ivNumber3 = findViewById<ImageView>(R.id.ivNumber3)
                    ivNumber3.setImageResource(R.drawable.number3light)
                    mIndexView = Constants.VIEW_ENTER_PIN_NEW_AGAIN
                    val tvBackupPassword = findViewById<TextView>(R.id.tvBackupPassword)
                    tvBackupPassword.text = getString(R.string.txt_confirm_your_pin)
                    findViewById<LinearLayout>(R.id.lnSwitchPattern).visibility = View.GONE
                    val tvReset = findViewById<TextView>(R.id.tvReset)
                    tvReset.visibility = View.VISIBLE
                    mOldPasswordNew = mPassword
                    resetView()
                    // Setting the listener again each time this step completes replaces the
                    // previous one. Reset returns to the new-PIN step with its indicators and hint
                    // restored, and the stored first entry is replaced on the next pass.
                    tvReset.setOnClickListener {
                        val tvBackupPassword = findViewById<TextView>(R.id.tvBackupPassword)
                        tvBackupPassword.text = getString(R.string.txt_backup_password)
                        val ivNumber2 = findViewById<ImageView>(R.id.ivNumber2)
                        ivNumber2.setImageResource(R.drawable.number2light)
                        val ivNumber3 = findViewById<ImageView>(R.id.ivNumber3)
                        ivNumber3.setImageResource(R.drawable.numbers3)
                        findViewById<LinearLayout>(R.id.lnSwitchPattern).visibility = View.VISIBLE
                        tvReset.visibility = View.GONE
                        mIndexView = Constants.VIEW_ENTER_PIN_NEW
                        val txtStatePinLock = findViewById<TextView>(R.id.txtStatePinLock)
                        txtStatePinLock.text =
                            getString(R.string.txt_you_can_open_lock_with_this_password_also)
                        resetView()
                    }
                }

                Constants.VIEW_ENTER_PIN_NEW_AGAIN -> {
                    val ivNumber3 = findViewById<ImageView>(R.id.ivNumber3)
                    ivNumber3.setImageResource(R.drawable.number3light)
                    // On a mismatch, mOldPasswordNew is kept and the step stays at confirmation,
                    // so only the retyped PIN must be entered again.
                    if (mPassword == mOldPasswordNew) {
                        // Saves the PIN and sets both the user-set and PIN-set flags before
                        // finishing. initData reads the PIN-set flag on later launches.
                        mSharePrefDB.setIsSetPinLock(true)
                        mSharePrefDB.pinLock = mPassword
                        Toast.makeText(this, getString(R.string.txt_password_saved), Toast.LENGTH_SHORT)
                            .show()
                        setResult(Activity.RESULT_OK)
                        mSharePrefDB.setValueBoolean(Constants.IS_HAS_SET_PASSWORD_BY_USER, true)
                        startActivity(Intent(this, Home2Activity::class.java))
                        is_has_set_pin_password = true
                        val sharePrefDB = SharePrefDB(this)
                        sharePrefDB.setValueBoolean(
                            Constants.IS_HAS_SET_PIN_PASSWORD, is_has_set_pin_password
                        )
                        finish()
                    } else {
                        resetView()
                        Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT)
                            .show()
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Stops any running LockScreenServiceView first, so the start below always begins a fresh
     * instance.
     */
    private fun startServiceLock() {
        stopServiceLock()
        val intent = Intent(this, LockScreenServiceView::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startService(intent)
    }

    private fun stopServiceLock() {
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            val intent = Intent(this, LockScreenServiceView::class.java)
            stopService(intent)
        }
    }
}
