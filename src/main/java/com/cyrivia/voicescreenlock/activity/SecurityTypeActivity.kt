/*
 * Lets the user choose between PIN lock and current-time lock, then saves the choice. onCreate
 * sets the language, inflates the layout, colors the status bar and shows or hides the native ad.
 * It then creates the preferences, loads the stored type into isTypePinSelected and attaches the
 * listeners. Tapping a row changes only that in-memory choice and the two select icons. Apply
 * saves the choice: PIN closes the screen at once, while current time first shows a dialog whose
 * OK button closes it.
 */
package com.cyrivia.voicescreenlock.activity

import android.app.Dialog
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.cbr.gradienttextview.GradientTextView
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Utils

class SecurityTypeActivity : AppCompatActivity() {

    /**
     * This holds the choice that Apply will save. It is set from preferences before the listeners
     * exist, so the null check in Apply only matters if that order changes.
     */
    var isTypePinSelected: Boolean? = null
    /**
     * This is assigned in initView; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var mSharePrefDB: SharePrefDB
    /**
     * This is assigned only when the current-time dialog is built.
     */
    private lateinit var mDialogCurrentTime: Dialog

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is set before setContentView so the inflated layout uses its strings.
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_security_type)
        setScreen()
        // The native ad loads only for users who have not upgraded and only while its flag is on;
        // otherwise the template is hidden.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowNativeSecurityType) {
            loadNativeAds()
        } else {
            findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
        }
        initView()
        // This must come after initView, which creates mSharePrefDB.
        isTypePinSelected = mSharePrefDB.isTypePin
        handlerEvents()
    }

    private fun setScreen() {
        window?.let {
            // The status bar color below takes effect only while this flag is set.
            it.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            it.statusBarColor = ContextCompat.getColor(it.context, R.color.color_bg)
        }
    }

    private fun initView() {
        findViewById<TextView>(R.id.tvTitleToolbar).text =
            getString(R.string.txt_security_type)

        mSharePrefDB = SharePrefDB(this)
        // The icons act as a pair of radio buttons: the stored type gets ic_select and the other
        // gets ic_unselect.
        if (mSharePrefDB.isTypePin) {
            findViewById<ImageView>(R.id.ivCurrenTime).setImageResource(R.drawable.ic_unselect)
            findViewById<ImageView>(R.id.ivPinLock).setImageResource(R.drawable.ic_select)
        } else {
            findViewById<ImageView>(R.id.ivCurrenTime).setImageResource(R.drawable.ic_select)
            findViewById<ImageView>(R.id.ivPinLock).setImageResource(R.drawable.ic_unselect)
        }
        //animation
        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        findViewById<ImageView>(R.id.btnPremium).startAnimation(animation)
    }

    private fun loadNativeAds() {
        val adTemplateView = findViewById<TemplateView>(R.id.my_template)
        Utils.loadNativeAds(
            this,
            adTemplateView,
            R.string.voice_lock_ads_native_security_type,
            AdsManager.isShowNativeSecurityType
        )
    }

    private fun handlerEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }
        // Nothing is saved here; the choice lasts only until Apply or until the activity closes.
        findViewById<LinearLayout>(R.id.lnSecurityPinLock).setOnClickListener {
            isTypePinSelected = true
            findViewById<ImageView>(R.id.ivCurrenTime).setImageResource(R.drawable.ic_unselect)
            findViewById<ImageView>(R.id.ivPinLock).setImageResource(R.drawable.ic_select)
        }
        findViewById<LinearLayout>(R.id.lnSecurityCurrentTime).setOnClickListener {
            isTypePinSelected = false
            findViewById<ImageView>(R.id.ivCurrenTime).setImageResource(R.drawable.ic_select)
            findViewById<ImageView>(R.id.ivPinLock).setImageResource(R.drawable.ic_unselect)
        }
        findViewById<GradientTextView>(R.id.tvApplySecurityType).setOnClickListener {
            isTypePinSelected?.let {
                if (it) {
                    mSharePrefDB.setIsTypePin(true)
                    finish()
                } else {
                    mSharePrefDB.setIsTypePin(false)
                    // The current-time path does not finish here; the dialog's OK button does.
                    dialogCurrentTime()
                }
            }
        }
    }

    private fun dialogCurrentTime() {
        mDialogCurrentTime = Dialog(this)
        mDialogCurrentTime.setContentView(R.layout.dialog_current_time)
        // Because the dialog cannot be cancelled, OK is the only way out, and it also closes the
        // activity.
        mDialogCurrentTime.setCancelable(false)
        mDialogCurrentTime.window?.setBackgroundDrawableResource(android.R.color.transparent)
        // The dialog fills the width and is only as tall as its content.
        mDialogCurrentTime.window?.setLayout(
            WindowManager.LayoutParams.MATCH_PARENT,
            WindowManager.LayoutParams.WRAP_CONTENT
        )
        mDialogCurrentTime.findViewById<TextView>(R.id.btnOkCurrentTime)?.setOnClickListener {
            mDialogCurrentTime.dismiss()
            finish()
        }
        // Set text for the description
        val text = getString(R.string.txt_if_your_current_time_is)
        val spannable = SpannableString(text)
        // Each literal is made bold at its first place in the localized text. indexOf returns -1
        // when a translation lacks it, and such entries are skipped. For example, "12:00" found at
        // index 10 is bold over 10 to 15.
        val boldTexts = arrayOf("12:00", "1200", "03:10", "0310")
        // These indices line up with boldTexts by position, which is how forEachIndexed finds each
        // span's length.
        val startIndices = boldTexts.map { text.indexOf(it) }.toIntArray()

        startIndices.forEachIndexed { index, startIndex ->
            if (startIndex >= 0) {
                spannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    startIndex,
                    startIndex + boldTexts[index].length,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // The safe call skips setting the text if the layout has no such view.
        mDialogCurrentTime.findViewById<TextView>(R.id.tvDescriptionCurrentTime)?.text = spannable
        mDialogCurrentTime.show()
    }
}
