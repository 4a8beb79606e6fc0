/*
 * Onboarding screen where the user either taps the mic to open voice password setup or cancels to
 * skip it. The first cancel, judged by a flag kept in shared preferences, shows a dialog with the
 * default voice password and PIN and stores the flag. Closing that dialog in any way goes to the
 * home screen. Later cancels go straight home. The isShowPass field is loaded from preferences in
 * onCreate and flipped when the dialog is shown.
 */
package com.cyrivia.voicescreenlock.activity.onboarding

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.SetVoicePasswordActivity
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

class BoardingSetPasswordActivity : AppCompatActivity() {

    /**
     * True once the default-credentials dialog has been shown, in which case cancel skips the
     * dialog.
     */
    var isShowPass: Boolean = false

    private var mDialogPassWordDefault: Dialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_onboarding_set_password)
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        initData()
        handleEvents()
    }

    private fun initData() {
        // Falls back to false when the key was never written, so the first cancel shows the
        // dialog.
        isShowPass = SharePrefDB(this).getValueBoolean(
            Constants.IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT,
            false
        )
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.ivTapMic)?.setOnClickListener {
            // This activity is not finished here, so pressing back from voice setup returns to
            // onboarding.
            startActivity(Intent(this, SetVoicePasswordActivity::class.java))
        }
        findViewById<TextView>(R.id.btnCancel).setOnClickListener {
            if (!isShowPass) {
                dialogPasswordDefault()
            } else {
                goToHome()
            }
        }
    }

    fun goToHome() {
        startActivity(Intent(this, Home2Activity::class.java))
        finish()
    }

    private fun dialogPasswordDefault() {
        mDialogPassWordDefault = Dialog(this).apply {
            setContentView(R.layout.layout_set_pass_dialog)
        }
        mDialogPassWordDefault?.setCancelable(true)
        mDialogPassWordDefault?.window?.setGravity(Gravity.CENTER)
        mDialogPassWordDefault?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mDialogPassWordDefault?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        val txtDefaultVoicePass =
            mDialogPassWordDefault?.findViewById<TextView>(R.id.txtDefaultVoicePass)
        txtDefaultVoicePass?.text =
            getString(R.string.txt_default_voice_password) + " : Hello"
        mDialogPassWordDefault?.findViewById<TextView>(R.id.txtCancel)?.setOnClickListener {
            mDialogPassWordDefault?.dismiss()
        }
        // Because the dialog is cancelable, the Cancel text, back and an outside touch all end
        // here, so every close path leads home.
        mDialogPassWordDefault?.setOnDismissListener {
            goToHome()
        }
        val txtDefaultPin = mDialogPassWordDefault?.findViewById<TextView>(R.id.txtDefaultPin)
        txtDefaultPin?.text =
            getString(R.string.txt_default_pin_is) + " : 1234"
        mDialogPassWordDefault?.show()
        // The flag is saved as soon as the dialog is shown, not when it closes, so it won't appear
        // again even if the app is killed while it is open.
        isShowPass = true
        SharePrefDB(this).setValueBoolean(
            Constants.IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT,
            isShowPass
        )
    }
}
