/*
 * Runs a four-digit PIN screen that either creates a PIN or, when one is already stored, checks
 * the old PIN and then sets a new one, saving the result in SharePrefDB. Keypad taps from
 * NumberAdapter reach onItemNumberClick, which routes them to a small state machine held in
 * mIndexView with three steps: old PIN, new PIN and confirmation. mPassword holds the digits typed
 * so far, and the four pin indicator images mirror its length; resetView clears both together.
 * Before that flow starts, onCreate may open a recovery-passcode screen, and its result either
 * turns the lock service on or closes this screen. When Constants.themeCurrent is set, images come
 * from the theme through Glide; otherwise fixed drawables are used.
 */
package com.cyrivia.voicescreenlock.activity.pinlock

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.NestedScrollView

import com.bumptech.glide.Glide
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.lockstatus.recovery.RecoveryPasscodeActivity
import com.cyrivia.voicescreenlock.activity.widget.LockScreenServiceView
import com.cyrivia.voicescreenlock.adapter.NumberAdapter
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.ItemNumber
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

import kotlinx.android.synthetic.main.activity_pin_lock.*

class PinLockActivity : AppCompatActivity(), NumberAdapter.OnItemNumberLockListener {
    // Keypad entries in display order; the position handed to onItemNumberClick indexes into this
    // list.
    private lateinit var mItemNumbers: ArrayList<ItemNumber>
    // Read once in initData; decides whether the flow begins with the old-PIN check.
    private var mIsSetPin = false
    // Current step, one of the Constants.VIEW_ENTER_PIN_* values; handleNextClick advances it.
    private var mIndexView = 0
    // Digits typed in the current step, never longer than four because increasePassword stops
    // appending at four.
    private var mPassword = ""
    // First entry of the new PIN, kept so the confirmation entry can be compared against it.
    private var mOldPasswordNew = ""
    private lateinit var mSharePrefDB: SharePrefDB
    // Built only when recovery content is not set, so it stays null otherwise and is used through
    // safe calls.
    private var mDialogPassword: Dialog? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is applied before setContentView so the inflated layout picks up localized
        // strings.
        Utils.setLanguageForApp(this)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        setContentView(R.layout.activity_pin_lock)
        // This must run before initData, because it initializes the lateinit mSharePrefDB that
        // initData reads.
        checkRecoveryPasscode()
        initData()
        initView()
        handleEvents()
    }


    override fun onItemNumberClick(position: Int) {
        // Item types other than the three handled below are ignored.
        val itemNumber = mItemNumbers[position]
        when (itemNumber.type) {
            Constants.TYPE_NUMBER -> increasePassword(itemNumber.title)
            Constants.TYPE_CLEAR -> clearNumberPin()
            Constants.TYPE_NEXT -> handleNextClick()
        }
    }

    private fun checkRecoveryPasscode() {
        // mSharePrefDB is created here rather than in initData, which is why this method must come
        // first.
        mSharePrefDB = SharePrefDB(this)
        // The dialog is only prepared here; it is shown later in onActivityResult, and only after
        // the recovery screen returns RESULT_OK.
        if (!MyApplication.getInstance().isSetContentUndoLock(this)) {
            mDialogPassword = Dialog(this)
            mDialogPassword!!.setContentView(R.layout.layout_set_pin_dialog)
            mDialogPassword?.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            mDialogPassword?.window?.setBackgroundDrawableResource(android.R.color.transparent)
            val txtDefaultVoicePass = mDialogPassword?.findViewById<TextView>(R.id.txtDefaultVoicePass)
            // Displays the stored voice password and PIN values so the user can see the current
            // defaults.
            txtDefaultVoicePass?.text = "${getString(R.string.txt_default_voice_password)} : ${mSharePrefDB.voicePassword}"
            val txtDefaultPin = mDialogPassword?.findViewById<TextView>(R.id.txtDefaultPin)
            txtDefaultPin?.text = "${getString(R.string.txt_default_pin_is)} : ${mSharePrefDB.pinLock}"

            mDialogPassword?.findViewById<TextView>(R.id.btnSetPin)?.setOnClickListener {
                mDialogPassword?.dismiss()
            }

            // The result comes back to onActivityResult under CODE_RECOVERY_PASSCODE.
            startActivityForResult(Intent(this, RecoveryPasscodeActivity::class.java), Constants.CODE_RECOVERY_PASSCODE)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Other request codes fall straight through to super without any handling here.
        if (requestCode == Constants.CODE_RECOVERY_PASSCODE) {
            // RESULT_OK turns the lock on, restarts the service and shows the dialog; any other
            // result, including cancel, closes this screen.
            if (resultCode == Activity.RESULT_OK) {
                mSharePrefDB.isTurnOnLockScreen = true
                startServiceLock()
                mDialogPassword?.show()
            } else {
                finish()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun initData() {
        // Positions 0 to 8 hold digits 1 to 9, position 9 is clear, 10 is digit 0 and 11 is next.
        mItemNumbers = ArrayList()
        mItemNumbers.add(ItemNumber("1"))
        mItemNumbers.add(ItemNumber("2"))
        mItemNumbers.add(ItemNumber("3"))
        mItemNumbers.add(ItemNumber("4"))
        mItemNumbers.add(ItemNumber("5"))
        mItemNumbers.add(ItemNumber("6"))
        mItemNumbers.add(ItemNumber("7"))
        mItemNumbers.add(ItemNumber("8"))
        mItemNumbers.add(ItemNumber("9"))
        mItemNumbers.add(ItemNumber(getString(R.string.txt_clear), Constants.TYPE_CLEAR))
        mItemNumbers.add(ItemNumber("0"))
        mItemNumbers.add(ItemNumber(getString(R.string.txt_next), Constants.TYPE_NEXT))
        rvNumberLocks.adapter = NumberAdapter(this, mItemNumbers, this)
        // This is read after mSharePrefDB exists, and initView relies on it being set.
        mIsSetPin = mSharePrefDB.isSetPinLock
    }

    private fun initView() {
        // With no stored PIN, the old-PIN check is skipped and the prompt switches straight to
        // creating a new PIN.
        if (mIsSetPin) {
            mIndexView = Constants.VIEW_ENTER_PIN_OLD
        } else {
            mIndexView = Constants.VIEW_ENTER_PIN_NEW
            val txtState = findViewById<TextView>(R.id.txtStatePinLock)
            txtState.text = getString(R.string.txt_please_create_a_new_pin)
        }
        if (Constants.themeCurrent != null) {
            Utils.loadImages(this, Constants.themeCurrent!!.background(this), layoutMain)
            // The theme's fontName must have an entry in Constants.fontIds, because the !! throws
            // otherwise.
            txtTitle.typeface = ResourcesCompat.getFont(this, Constants.fontIds[Constants.themeCurrent!!.fontName]!!)
            txtStatePinLock.typeface = ResourcesCompat.getFont(this, Constants.fontIds[Constants.themeCurrent!!.fontName]!!)

            Glide.with(applicationContext).asDrawable()
                .load(Constants.themeCurrent!!.bgIconTopPin(this))
                .into(findViewById<ImageView>(R.id.imgBgLock))
            imgLock.setColorFilter(Color.parseColor(Constants.themeCurrent!!.colorIconTopPin))
        }

        resetView()

        // Posting delays the scroll until after layout, when the height of R.id.layout is known
        // and no longer 0.
        findViewById<NestedScrollView>(R.id.layoutScrollView).post {
            findViewById<NestedScrollView>(R.id.layoutScrollView).smoothScrollTo(0, findViewById<LinearLayoutCompat>(
                R.id.layout).height)
        }
    }

    // Empties all four indicators and the typed digits; it runs at start-up and after every
    // completed or rejected step.
    private fun resetView() {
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

        mPassword = ""
    }

    private fun increasePassword(number: String) {

        // Extra taps once four digits are entered are ignored.
        if (mPassword.length < 4) {
            mPassword += number
            updateUIPinCheck(mPassword.length)
            // The fourth digit submits automatically, for example "123" plus "4" fills imgPin4 and
            // then calls handleNextClick.
            if (mPassword.length == 4) {
                handleNextClick()
            }
        }
    }

    // index is the new length of mPassword, so 1 to 4 fill imgPin1 to imgPin4; any other value
    // changes nothing.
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
                1 -> Glide.with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin1)
                2 -> Glide.with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin2)
                3 -> Glide.with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin3)
                4 -> Glide.with(this)
                    .load(Constants.themeCurrent!!.bgStateSelectedPin(this))
                    .into(imgPin4)
            }
        }
    }

    private fun clearNumberPin() {
        // Clear on an empty entry does nothing.
        if (mPassword.isNotEmpty()) {
            mPassword = mPassword.substring(0, mPassword.length - 1)

            if (Constants.themeCurrent == null) {
                // The shortened length names the indicator to empty: "123" becomes "12", length 2,
                // so imgPin3 is cleared.
                when (mPassword.length) {
                    3 -> imgPin4.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    2 -> imgPin3.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    1 -> imgPin2.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                    0 -> imgPin1.setImageResource(R.drawable.ic_bg_unselected_pin_style_1)
                }
            } else {
                when (mPassword.length) {
                    3 -> Glide.with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin4)
                    2 -> Glide.with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin3)
                    1 -> Glide.with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin2)
                    0 -> Glide.with(this)
                        .load(Constants.themeCurrent!!.bgStateUnSelectedPin(this))
                        .into(imgPin1)
                }
            }
        }
    }

    private fun handleNextClick() {
            // Fewer than four digits only shows the incorrect toast; the typed digits are kept and
            // the step does not change.
            if (mPassword.length == 4) {
                when (mIndexView) {
                    Constants.VIEW_ENTER_PIN_OLD -> {
                        // A wrong old PIN resets the entry but stays on the old-PIN step, so the
                        // user can retry.
                        if (mSharePrefDB.pinLock == mPassword) {
                            mIndexView = Constants.VIEW_ENTER_PIN_NEW
                            val txtState = findViewById<TextView>(R.id.txtStatePinLock)
                            txtState.text = getString(R.string.txt_please_create_a_new_pin)
                            resetView()
                        } else {
                            resetView()
                            Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }
                    Constants.VIEW_ENTER_PIN_NEW -> {
                        mIndexView = Constants.VIEW_ENTER_PIN_NEW_AGAIN
                        val txtState = findViewById<TextView>(R.id.txtStatePinLock)
                        txtState.text = getString(R.string.txt_confirm_new_pin)
                        // The first entry is saved before resetView clears mPassword for the
                        // confirmation step.
                        mOldPasswordNew = mPassword
                        resetView()
                    }
                    Constants.VIEW_ENTER_PIN_NEW_AGAIN -> {
                        // On a mismatch, mIndexView stays on confirmation and mOldPasswordNew is
                        // kept, so the user retries only the confirmation, not the first entry.
                        if (mPassword == mOldPasswordNew) {
                            // All three preference writes happen before RESULT_OK is returned, so
                            // the caller can read the new PIN state.
                            mSharePrefDB.isSetPinLock = true
                            mSharePrefDB.pinLock = mPassword
                            mSharePrefDB.setValueBoolean(Constants.IS_HAS_SET_PIN_PASSWORD, true)
                            Toast.makeText(this, getString(R.string.txt_password_saved), Toast.LENGTH_SHORT).show()
                            setResult(Activity.RESULT_OK)
                            finish()
                        } else {
                            resetView()
                            Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                Toast.makeText(this, getString(R.string.txt_incorrect), Toast.LENGTH_SHORT).show()
            }

    }

    private fun handleEvents() {
        // The back button behaves exactly like the system back press.
        findViewById<ImageView>(R.id.btnBack).setOnClickListener {
            onBackPressed()
        }
    }

    private fun startServiceLock() {
        // Stopping first means the service is started fresh rather than left running with its
        // earlier state.
        stopServiceLock()
        val serviceLockScreen = Intent(this, LockScreenServiceView::class.java)
        serviceLockScreen.flags = (Intent.FLAG_ACTIVITY_NEW_TASK
                or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startService(serviceLockScreen)
    }


    private fun stopServiceLock() {
        // stopService is called only when Utils.isMyServiceRunning reports that the service is
        // active.
        if (Utils.isMyServiceRunning(this, LockScreenServiceView::class.java)) {
            val serviceLockScreen = Intent(this, LockScreenServiceView::class.java)
            stopService(serviceLockScreen)
        }
    }

}
