/*
 * Lets the user pick a lock-screen theme from a list and apply it. The adapter reports taps
 * through onItemThemeClick, which only records mIndexSelected. The apply button then branches on
 * that index: index 0 is saved at once, odd indices open a dialog offering a rewarded ad or the
 * shop, and other indices run ApplyThemes. ApplyThemes downloads the theme's images into mDir on a
 * background thread, then stores the theme in SharePrefDB, Settings and Constants.themeCurrent and
 * closes the screen. The rewarded-ad callbacks also start ApplyThemes, so the ad path ends in the
 * same download-and-save step.
 */
package com.cyrivia.voicescreenlock.activity.theme

import android.app.Dialog
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.os.Process
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cbr.gradienttextview.GradientTextView
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardItem
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.activity.premium.ShopActivity
import com.cyrivia.voicescreenlock.activity.splash.SplashActivity
import com.cyrivia.voicescreenlock.adapter.ThemeAdapter
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.RewardAdsListener
import com.cyrivia.voicescreenlock.ads.RewardAdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.model.Theme
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Settings
import com.cyrivia.voicescreenlock.utils.Utils
import java.io.File

class ThemeLockActivity : AppCompatActivity(), ThemeAdapter.OnThemeListener,
    AdsListener, RewardAdsListener, OnUserEarnedRewardListener {

    /**
     * Position of the chosen theme in the adapter's list; it starts from Settings.indexTheme, is
     * overwritten on every item tap, and is read by both the apply button and ApplyThemes.
     */
    private var mIndexSelected: Int = 0
    /**
     * Non-cancelable progress dialog that ApplyThemes shows while the images download; every use
     * goes through safe calls.
     */
    private var mWaitApplyThemeDialog: Dialog? = null

    /**
     * Folder under the app's external files directory that receives the downloaded theme images;
     * it is created in initData.
     */
    private lateinit var mDir : File
    private lateinit var mApplyThemeDialog: Dialog
    private lateinit var mSharePrefDB: SharePrefDB
    /**
     * Rebuilt on each call of showDialogWatchAdsOrPremiumTheme, so it always refers to the most
     * recent dialog.
     */
    private lateinit var mDialogWatchAdsOrPremiumTheme: Dialog

    private var mIntent: Intent?= null

    /**
     * Saves the pid that onCreate compares against when the activity is recreated from this
     * bundle.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("my_pid", Process.myPid())
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        // A different pid means the process was killed; restart from the splash screen
        if (savedInstanceState != null) {
            // The default of -1 never equals a real pid, so a bundle without the key is handled
            // like the killed case.
            if (savedInstanceState.getInt("my_pid", -1) == Process.myPid()) {
                Log.d("ThemeLockActivity", "app was not killed")
            } else {
                Log.d("ThemeLockActivity", "app was killed")
                val intent = Intent(this, SplashActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                // Starting the splash screen does not finish this activity; setup below still
                // runs.
                startActivity(intent)
            }
        }

        // Layout must be set before any findViewById, and init must run before initData and
        // handleEvents so mIndexSelected already holds the saved theme index.
        setContentView(R.layout.activity_theme_lock)
        init()
        setScreen()
        initData()
        handleEvents()
        // The native ad slot is filled only for users who have not upgraded and only while
        // AdsManager.isShowNativeSetThemeAds is on; otherwise the template is hidden.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowNativeSetThemeAds) {
            loadAds()
        }
        else{
            findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
        }
    }

    private fun init() {
        // Settings.init is called first so that Settings.indexTheme can be read.
        Settings.init(this)
        mIndexSelected = Settings.indexTheme
    }

    private fun loadAds() {
        // The template layout is set before the ad is loaded into it.
        findViewById<TemplateView>(R.id.my_template).setTemplateType(R.layout.gnt_small_template_backup_password)
        Utils.loadNativeAds(this, findViewById(R.id.my_template), R.string.voice_lock_ads_native_theme_lock, AdsManager.isShowNativeSetThemeAds)
    }

    private fun setScreen() {
        val window = this.window
        if (window != null) {
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is required for statusBarColor to take effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            window.statusBarColor = ContextCompat.getColor(window.context, R.color.color_bg)
        }
    }

    /**
     * Nothing is applied here; the theme changes only when the apply button is pressed.
     */
    override fun onItemThemeClick(position: Int) {
        Utils.setTrackEvent(this,"event_click_on_item_theme","event_click_on_item_theme")
        mIndexSelected = position
    }

    private fun initData() {
        mSharePrefDB = SharePrefDB(this)

        // The adapter receives the stored theme id, which the apply paths set to the list position
        // rather than Theme.id.
        val themeAdapter =
            ThemeAdapter(this, Constants.banners, this, mSharePrefDB.getIdTheme())
        Log.d("ThemeLockActivity", "initData:  Constants.Banners ${Constants.banners.size}  mSharePrefDB.getIdTheme() ${mSharePrefDB.getIdTheme()}")
        findViewById<RecyclerView>(R.id.rvThemes).adapter = themeAdapter
        findViewById<TextView>(R.id.tvTitleToolbar).text = getString(R.string.txt_set_theme)

        mApplyThemeDialog = Dialog(this)
        mApplyThemeDialog.setContentView(R.layout.layout_apply_theme_dialog)
        mApplyThemeDialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mApplyThemeDialog.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mApplyThemeDialog.window?.setGravity(Gravity.BOTTOM)

        // setCancelable(false) keeps the user from closing the wait dialog during the download;
        // only onPostExecute or onDestroy dismiss it.
        mWaitApplyThemeDialog = Dialog(this)
        mWaitApplyThemeDialog?.setContentView(R.layout.layout_wating_apply)
        mWaitApplyThemeDialog?.setCancelable(false)
        mWaitApplyThemeDialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mWaitApplyThemeDialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        mWaitApplyThemeDialog?.window?.setGravity(Gravity.BOTTOM)

        mDir = File(this.getExternalFilesDir(null)?.absoluteFile?.absolutePath +"/VoiceScreenLock/")
        // mkdir creates only the last folder and simply returns false when it already exists, as
        // on repeat visits.
        mDir.mkdir()

        val animation = AnimationUtils.loadAnimation(this, R.anim.fade_out_shop)
        findViewById<ImageView>(R.id.btnPremium).startAnimation(animation)
    }


    private fun handleEvents() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener {
            // The toolbar back arrow goes through showFinishAds, so an interstitial may appear
            // before the screen closes.
            showFinishAds()
        }

        findViewById<ImageView>(R.id.btnPremium).setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
        }

        findViewById<GradientTextView>(R.id.btnApplyThemes).setOnClickListener {
            Log.d("ThemeLockActivity","Constants.Banners.size: "+Constants.banners.size+" mIndexSelected  " + mIndexSelected)
            if(Constants.banners.size >= mIndexSelected)
                // Odd positions are locked themes: watch an ad or go premium
                if(mIndexSelected % 2 == 1) {
                    Log.d("ThemeLockActivity", "onItemThemeClick: if $mIndexSelected")
                    showDialogWatchAdsOrPremiumTheme()
                }
                else if(mIndexSelected == 0){
                    Log.d("ThemeLockActivity", "onItemThemeClick: else if $mIndexSelected")
                    mSharePrefDB.setTheme(Theme(0))
                    mSharePrefDB.setIdTheme(0)
                    Toast.makeText(applicationContext, getString(R.string.txt_theme_set_successfully), Toast.LENGTH_SHORT).show()
                    Settings.indexTheme = mIndexSelected
                    Constants.themeCurrent = null
                    finish()
                }
                else{
                    Log.d("ThemeLockActivity", "onItemThemeClick: else $mIndexSelected")
                    ApplyThemes().execute()
                }
        }
    }

    /**
     * Builds a fresh dialog each time. The premium link opens ShopActivity. The watch-ads row
     * shows a rewarded ad with this activity as every listener, and the theme is applied in
     * onRewardAdDismissed or onLoadFailOrShowFail, not in onUserEarnedReward.
     */
    private fun showDialogWatchAdsOrPremiumTheme() {
        mDialogWatchAdsOrPremiumTheme = Dialog(this)
        mDialogWatchAdsOrPremiumTheme.setContentView(R.layout.dialog_watch_ads_premium)
        mDialogWatchAdsOrPremiumTheme.setCancelable(true)

        mDialogWatchAdsOrPremiumTheme.window?.setBackgroundDrawableResource(android.R.color.transparent)
        mDialogWatchAdsOrPremiumTheme.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        mDialogWatchAdsOrPremiumTheme.findViewById<TextView>(R.id.btnOpenLock).text = getString(R.string.txt_get_it_now)
        mDialogWatchAdsOrPremiumTheme.findViewById<TextView>(R.id.tvPremium)?.setOnClickListener {
            startActivity(Intent(this, ShopActivity::class.java))
            mDialogWatchAdsOrPremiumTheme.dismiss()
        }

        mDialogWatchAdsOrPremiumTheme.findViewById<LinearLayout>(R.id.lnWatchAds).setOnClickListener {
            RewardAdsManager.showRewardAds(this, this, this)
            mDialogWatchAdsOrPremiumTheme.dismiss()
        }

        mDialogWatchAdsOrPremiumTheme.show()
    }

    /**
     * Dismissing the wait dialog before super.onDestroy keeps its window from outliving the
     * activity if it is destroyed mid-download.
     */
    override fun onDestroy() {
        mWaitApplyThemeDialog?.dismiss()
        super.onDestroy()
    }


    /**
     * An inner class, so it reads the activity's mIndexSelected, mDir and mSharePrefDB. The theme
     * is captured in onPreExecute on the main thread, the images are fetched in doInBackground,
     * and onPostExecute saves only while mThemeApply is still non-null.
     */
    inner class ApplyThemes : AsyncTask<Void, Void, Void>() {
        private var mThemeApply: Theme? = null

        override fun onPreExecute() {
            super.onPreExecute()
            if(Constants.banners.size >= mIndexSelected)
                // The theme list is offset by one from adapter positions because position 0 is the
                // built-in default: position 4 reads Constants.themes[3].
                mThemeApply = Constants.themes[mIndexSelected-1]
            Log.d("ThemeLockActivity", "onPreExecute: Banners.size  ${Constants.banners.size}  mIndexSelected  $mIndexSelected")
            // The dialog is not shown on a finishing activity, where showing a window can fail.
            if (!this@ThemeLockActivity.isFinishing) mWaitApplyThemeDialog?.show()
        }

        override fun onPostExecute(unused: Void?) {
            super.onPostExecute(unused)
            mWaitApplyThemeDialog?.dismiss()
            // A theme whose images did not all download is neither saved nor reported as set.
            if (mThemeApply == null) return
            mSharePrefDB.setTheme(mThemeApply!!)
            // The list position is stored, not Theme.id, so the adapter gets the position back on
            // the next visit.
            mSharePrefDB.setIdTheme(mIndexSelected)
            Settings.indexTheme = mIndexSelected
            Toast.makeText(
                applicationContext,
                getString(R.string.txt_theme_set_successfully),
                Toast.LENGTH_SHORT
            ).show()
            Constants.themeCurrent = mThemeApply

            finish()
        }

        override fun doInBackground(vararg params: Void?): Void? {
            try {
                // If onPreExecute left mThemeApply null, the !! throws here and the catch below
                // keeps the result null.
                val id = mThemeApply!!.id
                // Each image is saved locally under a .jpg name while the server path ends in
                // .png; for id 5 this gives theme5/bg_number_pin_5.png saved as
                // bg_number_pin_5.jpg.
                var picName = "bg_number_pin_$id.jpg"
                var imagePath = "theme$id/bg_number_pin_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)


                picName = "bg_state_unselected_pin_$id.jpg"
                imagePath = "theme$id/bg_state_unselected_pin_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)


                picName = "bg_state_selected_pin_$id.jpg"
                imagePath = "theme$id/bg_state_selected_pin_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "bg_icon_top_pin_$id.jpg"
                imagePath = "theme$id/bg_icon_top_pin_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)


                picName = "bg_icon_top_pattern_$id.jpg"
                imagePath = "theme$id/bg_icon_top_pattern_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "bg_state_unselected_pattern_$id.jpg"
                imagePath = "theme$id/bg_state_unselected_pattern_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "bg_state_unselected_pattern_$id.jpg"
                imagePath = "theme$id/bg_state_unselected_pattern_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "bg_state_selected_pattern_$id.jpg"
                imagePath = "theme$id/bg_state_selected_pattern_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "bg_icon_voice_$id.jpg"
                imagePath = "theme$id/bg_icon_voice_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)

                picName = "background_$id.jpg"
                imagePath = "theme$id/background_$id.png"
                Utils.downloadImage(picName, mDir.absolutePath, Constants.mDomainPath + imagePath)
                Log.d("ThemeLockActivity", "doInBackground: " + Constants.mDomainPath + imagePath)
            } catch (e: Exception) {
                e.printStackTrace()
                mThemeApply = null
            }
            return null
        }
    }



    /**
     * System back closes the screen without the interstitial that the toolbar arrow may show.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * mIsFinish is set before the ad is shown so onAdDismissed knows to finish; when no ad is due,
     * the activity finishes at once.
     */
    private fun showFinishAds() {
        mIsFinish = true
        if(!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds)
            AdsManager.showAds(this, this)
        else finish()
    }

    private fun showAds() {
        mIsFinish = false
        if(!BillingClientSetup.isUpgraded(this) && AdsManager.isShowInterAds)
            AdsManager.showAds(this, this)
        else
            startActivity(mIntent)
    }

    /**
     * Chooses what onAdDismissed does after an interstitial: true finishes the activity, false
     * starts mIntent.
     */
    private var mIsFinish = true
    override fun onAdDismissed() {
        if(mIsFinish) finish()
        else
            startActivity(mIntent)
        // Hides the loading overlay that onWaitAds showed while the interstitial was pending.
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
    }

    /**
     * Shown while the interstitial loads; it stays visible until onAdDismissed hides it.
     */
    override fun onWaitAds() {
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

    /**
     * Closing the rewarded ad leads into the same download-and-save step as an unlocked theme,
     * using the current mIndexSelected.
     */
    override fun onRewardAdDismissed() {
        Log.d("ThemeLockActivity", "onRewardAdDismissed: ")
        ApplyThemes().execute()
    }

    /**
     * A rewarded ad that fails to load or show still runs ApplyThemes, so the theme is applied
     * without an ad.
     */
    override fun onLoadFailOrShowFail() {
        Log.d("ThemeLockActivity", "onLoadFailOrShowFail: ")
        ApplyThemes().execute()
    }

    override fun showNativeAds(templateView: TemplateView) {
    }

    /**
     * Left empty: applying the theme depends on the dismiss and failure callbacks instead.
     */
    override fun onUserEarnedReward(rewardItem: RewardItem) {
    }

}
