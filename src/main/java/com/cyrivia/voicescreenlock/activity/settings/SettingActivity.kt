/*
 * Shows the settings screen and sends each tap to another screen or to an outside app. onCreate
 * applies the app language first and then inflates the layout. It then sets the toolbar title and
 * the premium button animation, attaches the click listeners, colours the status bar, and decides
 * whether to show the native ad block. The menu rows open the language screen, the shop, the store
 * listing, a share sheet, a mail chooser or the privacy policy page. The activity keeps no state
 * of its own beyond its views.
 */
package com.cyrivia.voicescreenlock.activity.settings

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ShareCompat
import androidx.core.content.ContextCompat

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The language is set before setContentView so that strings in the inflated layout resolve
        // in the chosen locale.
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_setting)
        initData()
        handleEvents()
        setScreen()

        // The ad template is hidden unless the user has not upgraded and the native setting ads
        // flag is on. Only that case calls loadAds.
        if(!BillingClientSetup.isUpgraded(this)){
            if(AdsManager.isShowNativeSettingAds){
                loadAds()
            }
            else{
                findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
            }
        }else {
            findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
        }
    }

    private fun setScreen(){
        window?.apply {
            // statusBarColor only takes effect when the window draws the system bar backgrounds,
            // so this flag is added first.
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(context, R.color.color_bg)
        }
    }
    private fun loadAds() {
        val typeNativeSettings = AdsManager.TYPE_NATIVE_SETTINGS
        val templateView = findViewById<TemplateView>(R.id.my_template)
        // The template layout is chosen before Utils.loadNativeAds, so the ad is rendered into
        // that layout.
        changeViewNativeAdsSettingScreen(typeNativeSettings, templateView)
        Utils.loadNativeAds(
            this,
            templateView,
            R.string.ads_native_setting_id,
            AdsManager.isShowNativeSettingAds
        )
    }

    /**
     * A type of 1 or 2 selects the same medium template. Any other value leaves the layout the
     * template already has.
     */
    private fun changeViewNativeAdsSettingScreen(type: Int, myTemp: TemplateView) {
        if (type == 1) {
            myTemp.setTemplateType(R.layout.gnt_medium_template_backup_password)
        }
        if (type == 2) {
            myTemp.setTemplateType(R.layout.gnt_medium_template_backup_password)
        }
    }

    private fun initData() {
        findViewById<TextView>(R.id.tvTitleToolbar).text = getString(R.string.txt_setting)
        val fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        // The fade animation is started once when the screen is created.
        findViewById<ImageView>(R.id.btnPremium).startAnimation(fadeOut)
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            onBackPressed()
        }

        findViewById<LinearLayout>(R.id.btnLanguage).setOnClickListener {
            val intent = Intent(this, LanguageActivity::class.java)
            // Constants.FROM_HOME is passed as true for LanguageActivity to read.
            intent.putExtra(Constants.FROM_HOME, true)
            startActivity(intent)
        }

        findViewById<LinearLayout>(R.id.btnItemMenuHelpAndFeedback).setOnClickListener {
            feedback()
        }

        findViewById<LinearLayout>(R.id.btnItemMenuShare).setOnClickListener {
            shareApp()
        }

        findViewById<LinearLayout>(R.id.btnItemMenuPrivacyPolicy).setOnClickListener {
            policy()
        }

        findViewById<LinearLayout>(R.id.btnItemMenuRateApp).setOnClickListener {
            val intent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            )
            // NO_HISTORY keeps the store page off the back stack. NEW_DOCUMENT together with
            // MULTIPLE_TASK opens it as a separate task.
            intent.addFlags(
                Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK or Intent.FLAG_ACTIVITY_NEW_DOCUMENT
            )

            // Fall back to the web store page when no market app is installed
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=$packageName")
                    )
                )
            }
        }

        // The premium icon and the premium menu row both open ShopActivity.
        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.btnItemPremium).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }
    }

    private fun policy() {
        // Any exception is caught and printed, so a missing browser does not crash the screen. One
        // example is ActivityNotFoundException.
        try {
            val policyUrl = getString(R.string.link_privacy_policy)
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(policyUrl)
            startActivity(intent)
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    private fun shareApp() {
        // The text shared is a store link built from this app's packageName, offered through the
        // system chooser.
        ShareCompat.IntentBuilder.from(this)
            .setType("text/plain")
            .setChooserTitle("Chooser title")
            .setText("http://play.google.com/store/apps/details?id=" + packageName)
            .startChooser()
    }

    private fun feedback() {
        // With ACTION_SENDTO and a mailto URI, only email apps can handle the intent. The chooser
        // lets the user pick one.
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"))
        intent.putExtra(
            Intent.EXTRA_SUBJECT,
            "FeedBack Voice Lock Screen"
        )
        startActivity(Intent.createChooser(intent, "Send FeedBack"))
    }
}
