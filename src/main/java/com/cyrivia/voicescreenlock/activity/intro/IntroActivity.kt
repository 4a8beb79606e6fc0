/*
 * Runs the two-page intro, then hands off to either the home screen or the permission screen. The
 * Next button steps the ViewPager2 forward, and on the last page it calls AdsManager.showAds with
 * this activity as listener. onWaitAds shows a loading overlay, while onAdDismissed calls
 * Utils.setShowIntroScreen, picks the next screen from AdsManager.isAlwayShowNewPermission and
 * finishes. A page-change callback keeps the two dot indicators in step with the selected page,
 * whether it was reached by the button or by swiping. The native ad is loaded only for users who
 * are not upgraded and only when that placement is enabled.
 */
package com.cyrivia.voicescreenlock.activity.intro

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.permission.NewPermissionActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.adapter.IntroSliderAdapter
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.model.Intro
import com.cyrivia.voicescreenlock.utils.Utils

class IntroActivity : AppCompatActivity(), AdsListener {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_intro)
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowNativeIntroAds) {
            loadAds()
        } else {
            findViewById<TemplateView>(R.id.myTemplate).visibility = View.GONE
        }
        initView()
        handleEvent()
        fullScreen()
    }

    private fun loadAds() {
        val myTemplate = findViewById<TemplateView>(R.id.myTemplate)
        changeViewNativeAdsIntroScreen(AdsManager.TYPE_NATIVE_INTRO, myTemplate)
        Utils.loadNativeAds(this, myTemplate, R.string.ads_native_intro_id, AdsManager.isShowNativeIntroAds)
    }

    /**
     * Type 1 picks the layout with its button at the bottom, and type 2 the plain intro layout.
     * Other values leave the template as it is.
     */
    private fun changeViewNativeAdsIntroScreen(type: Int, myTemplateFullView: TemplateView) {
        if (type == 1) {
            myTemplateFullView.setTemplateType(R.layout.gnt_small_template_intro_view_button_bottom)
        }
        if (type == 2) {
            myTemplateFullView.setTemplateType(R.layout.gnt_small_template_intro_view)
        }
    }

    /**
     * Lets content draw under the status bar while keeping a stable layout, and tints the bar with
     * color_splash.
     */
    private fun fullScreen() {
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
        window.statusBarColor = resources.getColor(R.color.color_splash)
    }

    private fun initView() {
        val listIntros: List<Intro> = listOf(
            Intro(R.drawable.img_intro1, getString(R.string.txt_title_intro_1)),
            Intro(R.drawable.img_intro2, getString(R.string.txt_title_intro_2))
        )
        val introSliderAdapter = IntroSliderAdapter(this, listIntros)
        findViewById<ViewPager2>(R.id.viewPager2).adapter = introSliderAdapter
    }

    private fun handleEvent() {
        findViewById<TextView>(R.id.tvNext).setOnClickListener {
            val viewPager2 = findViewById<ViewPager2>(R.id.viewPager2)
            // Index 1 is the last of the two pages. From page 0, Next moves to page 1; on page 1
            // it starts the interstitial step instead, and the move to the next screen waits for
            // onAdDismissed.
            if (viewPager2.currentItem < 1) {
                viewPager2.currentItem = viewPager2.currentItem + 1
            } else {
                AdsManager.showAds(this, this)
            }
        }
        findViewById<ViewPager2>(R.id.viewPager2).registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                // Both branches set the same label; only the indicators differ, with the
                // highlighted dot following the selected page.
                if (position == 1) {
                    findViewById<TextView>(R.id.tvNext).text = getString(R.string.txt_next)
                    setIndicator2()
                } else {
                    findViewById<TextView>(R.id.tvNext).text = getString(R.string.txt_next)
                    setIndicator1()
                }
            }
        })
    }

    /**
     * With page 0 active, the first dot gets ic_dot1 and the second ic_dot2; setIndicator2 swaps
     * them.
     */
    fun setIndicator1() {
        findViewById<ImageView>(R.id.ivIndicator1).setImageResource(R.drawable.ic_dot1)
        findViewById<ImageView>(R.id.ivIndicator2).setImageResource(R.drawable.ic_dot2)
    }

    fun setIndicator2() {
        findViewById<ImageView>(R.id.ivIndicator1).setImageResource(R.drawable.ic_dot2)
        findViewById<ImageView>(R.id.ivIndicator2).setImageResource(R.drawable.ic_dot1)
    }


    /**
     * Finishes after starting the next screen, so back does not return to the intro.
     */
    override fun onAdDismissed() {
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.GONE
        Utils.setShowIntroScreen(applicationContext)
        val isShowPermissionScreen = AdsManager.isAlwayShowNewPermission
        val intent = if (!isShowPermissionScreen) {
            Intent(this, Home2Activity::class.java)
        } else {
            Intent(this, NewPermissionActivity::class.java)
        }
        startActivity(intent)
        finish()
    }

    override fun onWaitAds() {
        findViewById<View>(R.id.layoutLoadingAds).visibility = View.VISIBLE
    }

}
