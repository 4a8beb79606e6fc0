/*
 * Shows the backup password screen, where the user picks PIN lock, pattern lock or recovery
 * passcode setup, or leaves. Each choice passes an interstitial gate. showAds or showFinishAds
 * sets mIsFinish, then either hands off to AdsManager with this activity as listener (for users
 * who are not upgraded while interstitials are on) or acts at once. onAdDismissed reads mIsFinish
 * and mIntent to finish or start the chosen screen, so both must be set before an ad may show. A
 * native ad is loaded only for users who are not upgraded and only when that placement is enabled.
 */
package com.cyrivia.voicescreenlock.activity.backuppassword

import android.app.Dialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.lockstatus.recovery.RecoveryPasscodeActivity
import com.cyrivia.voicescreenlock.activity.patternlockboarding.PatternLockBoardingActivity
import com.cyrivia.voicescreenlock.activity.pinlockonboarding.PinLockOnboardingActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Utils

class BackupPasswordActivity : AppCompatActivity(), AdsListener {
    /**
     * Target screen of the latest list choice. It is lateinit, so it may only be read after one of
     * the three list clicks has set it.
     */
    private lateinit var mIntent: Intent
    private var mDialogPinLock: Dialog? = null
    /**
     * True means the pending interstitial closes this screen, and false means it opens mIntent.
     * showFinishAds and showAds set it just before an ad may show.
     */
    private var mIsFinish = true
    private var mSharePrefDB: SharePrefDB? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_backup_password)
        mSharePrefDB = SharePrefDB(this)
        setScreen()
        handlerEvents()
        // When no native ad is to be loaded, the template view is hidden rather than left empty.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowNativeBackupPasswordAds) {
            loadNativeAds()
        } else {
            findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
        }
    }

    private fun setScreen() {
        val window: Window? = window
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(window.context, R.color.color_bg)
        }
    }

    private fun loadNativeAds() {
        val templateView = findViewById<TemplateView>(R.id.my_template)
        templateView.setCallToActionViewBackground(ContextCompat.getColor(this, R.color.color_language))
        val type = AdsManager.TYPE_NATIVE_BACKUP_PASSWORD
        changeViewNativeAdsBackupPasswordScreen(type, templateView)
        Utils.loadNativeAds(
            this, templateView,
            R.string.voice_lock_ads_native_backup_password,
            AdsManager.isShowNativeBackupPasswordAds
        )
    }
    /**
     * Types 1 and 2 both pick the same small layout. Any other value leaves the template's type as
     * it is.
     */
    private fun changeViewNativeAdsBackupPasswordScreen(type: Int, myTemplateFullView: TemplateView) {
        if (type == 1) {
            myTemplateFullView.setTemplateType(R.layout.gnt_small_template_backup_password)
        }
        if (type == 2) {
            myTemplateFullView.setTemplateType(R.layout.gnt_small_template_backup_password)
        }
    }

    private fun handlerEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            showFinishAds()
        }
        val ani = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        findViewById<ImageView>(R.id.btnPremium).startAnimation(ani)
        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {
            val intent = Intent(this, ShopActivity::class.java)
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.lnPinLock).setOnClickListener {
            mIntent = Intent(this, PinLockOnboardingActivity::class.java)
            showAds()
        }
        findViewById<LinearLayout>(R.id.lnPatternLock).setOnClickListener {
            mIntent = Intent(this, PatternLockBoardingActivity::class.java)
            showAds()
        }
        findViewById<LinearLayout>(R.id.lnChangeSecurityType).setOnClickListener {
            mIntent = Intent(this, RecoveryPasscodeActivity::class.java)
            showAds()
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * Path of the back arrow: with no interstitial due, the screen closes at once; otherwise
     * onAdDismissed closes it, because mIsFinish is true.
     */
    private fun showFinishAds() {
        mIsFinish = true
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else {
            finish()
        }
    }

    private fun showAds() {
        mIsFinish = false
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds) {
            AdsManager.showAds(this, this)
        } else {
            startActivity(mIntent)
        }
    }

    /**
     * Acts on the choice recorded in mIsFinish, then hides the loading overlay that onWaitAds
     * showed.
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
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }
}
