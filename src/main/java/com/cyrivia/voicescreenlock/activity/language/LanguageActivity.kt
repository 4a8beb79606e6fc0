/*
 * Shows a fixed list of app languages, preselects one from saved settings, and on confirmation
 * saves the choice and opens the next screen. onCreate applies the saved language before inflating
 * the layout, builds the list and adapter in initData, shows or hides a native ad, then wires the
 * confirm button. The activity passes itself to the adapter as the listener, and
 * onItemLanguageClick records the tapped index in mPosCheck. The confirm handler reads that same
 * index to decide what to save.
 */
package com.cyrivia.voicescreenlock.activity.language

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.intro.IntroActivity
import com.cyrivia.voicescreenlock.activity.permission.NewPermissionActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.adapter.LanguageAdapter
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.model.Country
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import java.util.Locale

class LanguageActivity : AppCompatActivity(), LanguageAdapter.OnItemLanguageListener {
    private lateinit var mItemLanguageAdapter: LanguageAdapter
    private lateinit var mLanguages: ArrayList<Country>
    /**
     * Index into mLanguages of the selected entry, shared by the click callback and the confirm
     * handler; it indexes the list after reordering.
     */
    var mPosCheck = 0
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Runs before setContentView so any language it applies is in effect when the layout
        // inflates and initData reads string resources.
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_language)

        // The light-status-bar flag gives dark icons, which keeps them readable on the white
        // status bar set next.
        window?.decorView?.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        window?.statusBarColor = ContextCompat.getColor(this, R.color.white)

        initData()
        // The ad loads only for users who are not upgraded and when native language ads are
        // enabled; otherwise its container is removed from layout.
        if (!BillingClientSetup.isUpgraded(this) && AdsManager.isShowNativeLanguageAds) {
            loadAds()
        } else {
            findViewById<TemplateView>(R.id.my_template).visibility = View.GONE
        }

        handleEvents()
    }

    private fun loadAds() {
        val templateView = findViewById<TemplateView>(R.id.my_template)
        Utils.loadNativeAds(
            this,
            templateView,
            R.string.ads_native_language_id,
            AdsManager.isShowNativeLanguageAds
        )
    }

    override fun onItemLanguageClick(position: Int) {
        mPosCheck = position
        // Refreshes every row so both the old and new selections redraw.
        mItemLanguageAdapter.notifyDataSetChanged()
    }

    /**
     * Order matters: the list is reordered before mPosCheck is computed, so the stored index
     * matches the positions the adapter shows.
     */
    private fun initData() {

        mLanguages = ArrayList()
        mLanguages.add(Country(R.drawable.ic_flag_english, getString(R.string.english), "en"))

        mLanguages.add(
            Country(R.drawable.ic_flag_spain, getString(R.string.spain), "es")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_france, getString(R.string.french), "fr")
        )
        mLanguages.add(Country(R.drawable.ic_flag_india, getString(R.string.india), "hi"))
        mLanguages.add(
            Country(R.drawable.ic_flag_vietnam, getString(R.string.vietnamese), "vi")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_germany, getString(R.string.german), "de")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_portugal, getString(R.string.portugal), "pt", "PT")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_italy, getString(R.string.italy), "it")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_japan, getString(R.string.japan), "ja")
        )
        mLanguages.add(Country(R.drawable.ic_flag_uae, getString(R.string.uae), "ar"))
        mLanguages.add(
            Country(R.drawable.ic_flag_israel, getString(R.string.israel), "iw")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_korea, getString(R.string.korea), "ko")
        )
        mLanguages.add(
            Country(R.drawable.ic_flag_nederland, getString(R.string.dutch), "nl")
        )
        mLanguages.add(Country(R.drawable.ic_flag_nigeria, getString(R.string.nigeria), "ha"))
        mLanguages.add(
            Country(R.drawable.ic_flag_brazil, getString(R.string.portugal), "pt", "BR")
        )
        mLanguages.add(
            Country(
                R.drawable.ic_flag_africa,
                getString(R.string.sounth_african),
                "zu"
            )
        )

        // Move the device's language (unless English) to the third place
        val language = mLanguages.firstOrNull { it.locale == Locale.getDefault().language }
        // Example: with device language "de", the German entry leaves index 5 and is inserted at
        // index 2, giving en, es, de, fr, hi and so on.
        language?.let {
            Log.d("LanguageActivity", it.locale)
            if (it.locale != "en") {
                mLanguages.remove(it)
                mLanguages.add(2, it)
            }
        }

        // A saved language matches the first entry with that code, so "pt" alone resolves to the
        // Portugal entry.
        mPosCheck =
            mLanguages.indexOf(mLanguages.find { it.locale == Utils.getIsoCountryData(applicationContext) })

        val isoCountryCode = Utils.getIsoCountryCode(applicationContext)
        // A non-empty saved country code overrides the language match, which is how the Brazil
        // entry can be reselected.
        if (isoCountryCode != "") {
            mPosCheck = mLanguages.indexOf(mLanguages.find { it.country == isoCountryCode })
        }

        Log.d("LanguageActivity", "$mPosCheck")

        mItemLanguageAdapter = LanguageAdapter(this, mLanguages, this)
        findViewById<RecyclerView>(R.id.rvLanguage).adapter = mItemLanguageAdapter
    }

    private fun handleEvents() {
        findViewById<ImageView>(R.id.btnTickLanguage).setOnClickListener {
            // Saves the language and country of the entry at mPosCheck.
            Utils.isSetLanguage(this)
            Utils.setIsoCountryData(
                mLanguages[mPosCheck].locale,
                mLanguages[mPosCheck].country,
                this
            )

            // Goes home when intro screens are enabled and this screen was opened from home; with
            // intros disabled it goes to the permission screen; otherwise to the intro.
            val intent = if (AdsManager.isShowIntroScreen && this@LanguageActivity.intent.getBooleanExtra(
                    Constants.FROM_HOME,
                    false
                )
            ) {
                Log.d("LanguageActivity", "handleEvents: 1")
                Intent(this, Home2Activity::class.java)
            } else if (!AdsManager.isShowIntroScreen) {
                Log.d("LanguageActivity", "handleEvents: 2")
                Intent(this, NewPermissionActivity::class.java)
            } else {
                Log.d("LanguageActivity", "handleEvents: 3")
                Intent(this, IntroActivity::class.java)
            }
            // NEW_TASK with CLEAR_TASK removes the existing task, so the next screen becomes its
            // only activity and Back cannot return here.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or
                    Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(intent)
            finish()
        }
    }
}
