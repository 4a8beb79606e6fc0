/*
 * Runs the app's launch screen. It gathers ad consent through the User Messaging Platform, fetches
 * Firebase Remote Config, copies the values into global ad and app settings, loads the theme list
 * off the main thread, and then either shows a splash ad or moves on. Control flows onCreate →
 * requestConsentForm → fetchAndActivate → loadDataRemoteConfig → background theme load → showAds →
 * gotoNextScreen, and onAdDismissed closes the ad path. The Mobile Ads SDK is started from the
 * consent callbacks, once per activity instance. The consent callback can fire more than once, so
 * two flags stop ad initialization and navigation from repeating.
 */
package com.cyrivia.voicescreenlock.activity.splash

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.activity.home.Home2Activity
import com.cyrivia.voicescreenlock.activity.language.LanguageActivity
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.ads.AdsListener
import com.cyrivia.voicescreenlock.ads.AdsManager
import com.cyrivia.voicescreenlock.ads.RewardAdsManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.extension.executeAsyncTask
import com.cyrivia.voicescreenlock.extension.showUpdateVersionDialog
import com.cyrivia.voicescreenlock.model.Theme
import com.cyrivia.voicescreenlock.utils.CheckFirstOpenApp
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.cancel

/**
 * Acts as the AdsListener for the splash ad, so it is the dismissal of that ad that moves the user
 * on.
 */
class SplashActivity : AppCompatActivity(), AdsListener {
    /**
     * Assigned only inside the consent callback, before fetchAndActivate. loadDataRemoteConfig and
     * loadTheme run after that fetch completes, so they always find it set.
     */
    private lateinit var mFirebaseRemoteConfig: FirebaseRemoteConfig
    /**
     * getAndSet in initializeMobileAdsSdk flips this once, so of the consent paths that reach
     * initialization, only the first one starts the SDK.
     */
    private val isMobileAdsInitializeCalled = AtomicBoolean(false)

    /**
     * Set true by the first showAds call. Later calls return at once, so a second pass through the
     * consent and config chain cannot start a second ad or a second navigation.
     */
    var isLoadedConsentForm = false

    /**
     * Saves the current process id so onCreate can tell whether a restore happens in the same
     * process.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        val myPid = android.os.Process.myPid()
        outState.putInt("my_pid", myPid)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only a restore has saved state. If the stored pid is 1234 and myPid is still 1234, the
        // process survived. If the process was recreated with pid 5678, or no pid was stored (-1),
        // the splash is relaunched in a fresh task that clears the restored stack.
        if (savedInstanceState != null) {
            val myPid = android.os.Process.myPid()
            if (savedInstanceState.getInt("my_pid", -1) == myPid) {
                Log.d("SplashActivity", "app was not killed")
            } else {
                Log.d("SplashActivity", "app was killed")
                val intent = Intent(this, SplashActivity::class.java)
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            }
        }

        Utils.isReadyShowOpenAds = false

        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_splash)


        // Everything after consent lives in this callback. It can run twice (first for stored
        // consent, then from the update callback), which starts a second fetch and a second pass
        // through loadDataRemoteConfig.
        requestConsentForm(this@SplashActivity) {
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
            // With a 10-second minimum interval, a relaunch within 10 s of the last fetch is
            // served from the cached config instead of the network.
            val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(10)
                .build()
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings)
            // The XML resource supplies values for any key the fetched config lacks, or for every
            // key when nothing was fetched.
            mFirebaseRemoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)
            // The complete listener fires on success and on failure, so the app goes on even
            // offline, using the last activated values or the defaults. Binding it to this
            // activity detaches it when the activity stops.
            mFirebaseRemoteConfig.fetchAndActivate()
                .addOnCompleteListener(this) {
                    loadDataRemoteConfig()
                }
        }


    }

    /**
     * Calls onConsentLoaded from three paths: consent already usable, consent form finished (with
     * ads allowed or not), or the consent request failed. Ads are initialized only where allowed.
     */
    private fun requestConsentForm(activity: Activity, onConsentLoaded: () -> Unit) {
        // Khoi tao ConsentDebugSettings.Builder
        val debugSettings = ConsentDebugSettings.Builder(activity)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .build()

        // The under-age flag is false, so users are not tagged as under the age of consent.
        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .build()

        val consentInformation = UserMessagingPlatform.getConsentInformation(activity)


        // The update is asynchronous. Its callbacks run later, after the canRequestAds check at
        // the end of this method has already run.
        consentInformation.requestConsentInfoUpdate(
            activity,
            params,
            {
                // The form is shown only when consent is required. Either way this callback runs,
                // with a null error when nothing failed.
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity) { loadAndShowError ->
                    Log.w(
                        "SplashActivity",
                        "loadAndShowConsentFormIfRequired:  ${
                            String.format(
                                "%s: %s",
                                loadAndShowError?.errorCode,
                                loadAndShowError?.message
                            )
                        }"
                    )
                    // Consent has been gathered. The app goes on whether or not ads were allowed.
                    onConsentLoaded()
                    // Ads start only if the user's answer allows them. A refusal still leads on
                    // through onConsentLoaded.
                    if (consentInformation.canRequestAds()) {
                        initializeMobileAdsSdk()
                    }
                }

            },
            { requestConsentError ->
                Log.w(
                    "SplashActivity",
                    "requestConsentError:  ${
                        String.format(
                            "%s: %s",
                            requestConsentError.errorCode,
                            requestConsentError.message
                        )
                    }" + "   ${consentInformation.canRequestAds()}"
                )
                // Consent gathering failed
                onConsentLoaded()
            }
        )

        // Check if you can initialize the Google Mobile Ads SDK in parallel
        // while checking for new consent information. Consent obtained in
        // the previous session can be used to request ads.
        if (consentInformation.canRequestAds()) {
            // Consent stored from an earlier session lets the flow start now instead of waiting
            // for the update. The update callback then calls onConsentLoaded again later.
            onConsentLoaded()
            initializeMobileAdsSdk()
        }
    }

    /**
     * Reached from up to two consent paths per launch. The atomic flag lets only the first call
     * through.
     */
    private fun initializeMobileAdsSdk() {
        // Check if the initialization has been called or not
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return
        }

        Log.d("SplashActivity", "loadadss")
        initData()
    }

    private fun initData() {
        AdsManager.lastTimeShowAds = 0
        // Ad loading waits for this callback, so ads are requested only after the SDK reports that
        // initialization has completed.
        MobileAds.initialize(this@SplashActivity) { initializationStatus ->
            val statusMap = initializationStatus.adapterStatusMap

            for (adapterClass in statusMap.keys) {
                // The key comes from the map's own key set, so the lookup is never null.
                val status = statusMap[adapterClass]!!

                val log = String.format(
                    "Adapter name: %s, Description: %s, Latency: %d",
                    adapterClass,
                    status.description,
                    status.latency
                )
                Log.d("SplashActivity", log)
            }

            // Ad loads start here, during the splash, only after the SDK is up.
            AdsManager.loadAds(applicationContext) // pre-load ads when splash

            MyApplication.appOpenManager?.fetchAd() // get ads open
            MyApplication.appOpenLockManager?.fetchAd() // get ads open lock
            RewardAdsManager.loadRewardAds(this@SplashActivity)

            // The tracking event is sent only from the initialization callback, so it fires at
            // most once per activity instance.
            Utils.setTrackEventByAdjust("g6xcci")
        }
    }

    /**
     * Copies remote values into static fields of AdsManager and Constants that other screens read
     * later. A key missing from both the fetched config and the XML defaults gets the Firebase
     * static default (false for booleans, 0 for numbers). getLong(...).toInt() keeps the low 32
     * bits, so 30 stays 30 but a value above Int.MAX_VALUE wraps. The method ends by starting the
     * theme load, whose completion leads to showAds.
     */
    private fun loadDataRemoteConfig() {
        AdsManager.distanceTimeShowSameAds =
            mFirebaseRemoteConfig.getLong("distance_time_show_same_ads").toInt()
        AdsManager.distanceTimeShowOtherAds =
            mFirebaseRemoteConfig.getLong("distance_time_show_other_ads").toInt()
        AdsManager.isShowNativeAds = mFirebaseRemoteConfig.getBoolean("is_show_native_ads")
        AdsManager.isShowBannerAds = mFirebaseRemoteConfig.getBoolean("is_show_banner_ads")
        AdsManager.isShowInterAds = mFirebaseRemoteConfig.getBoolean("is_show_inter_ads")
        AdsManager.isShowOpenAds = mFirebaseRemoteConfig.getBoolean("is_show_open_ads")
        Constants.URL_VIDEO_GUIDE = mFirebaseRemoteConfig.getString("url_video_guide")
        AdsManager.isShowOpenLock = mFirebaseRemoteConfig.getBoolean("is_show_open_lock")


        Log.d("SplashActivity", "loadDataRemoteConfig: ${AdsManager.isShowNativeAds}")
        AdsManager.isShowNativeHomeAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_home_ads")
        AdsManager.isShowNativeLanguageAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_language_ads")
        AdsManager.isShowNativePermissionAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_permission_ads")
        AdsManager.isShowNativeThemeAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_theme_ads")
        AdsManager.isShowNativeSettingAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_setting_ads")
        AdsManager.isShowNativeBackupPasswordAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_backup_password_ads")
        AdsManager.isShowNativeLockTypeAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_locktype_ads")
        AdsManager.isShowNativeRecoveryAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_recovery_ads")
        AdsManager.isShowLoadingAds =
            mFirebaseRemoteConfig.getBoolean("is_show_loading_ads")
        AdsManager.isAlwayShowLanguage =
            mFirebaseRemoteConfig.getBoolean("is_alway_show_language")
        AdsManager.isShowIntroScreen =
            mFirebaseRemoteConfig.getBoolean("is_show_intro_screen")
        AdsManager.isAlwayShowNewPermission =
            mFirebaseRemoteConfig.getBoolean("is_show_permission_screen")


        Constants.mDomainPath = mFirebaseRemoteConfig.getString("linkDomain")
        Log.d("linkDomain", "loadDataRemoteConfig: " + Constants.mDomainPath)

        // These version numbers are stored before the background task starts, so
        // showUpdateVersionDialog in onPostExecute sees the fetched values.
        Constants.CURERENT_VERSION_CODE = mFirebaseRemoteConfig.getLong("current_version")
        Constants.MINIMUM_VERSION_CODE = mFirebaseRemoteConfig.getLong("minimum_version")
        Constants.MAX_TIME_AT_SPLASH = mFirebaseRemoteConfig.getLong("max_time_at_splash")

        AdsManager.nativeHomeColor =
            mFirebaseRemoteConfig.getString("native_home_color")

        Constants.RATING_EXIT_TIMES =
            mFirebaseRemoteConfig.getLong("show_rating_when_exit_app_times")


        AdsManager.TYPE_NATIVE_LANGUAGE =
            mFirebaseRemoteConfig.getLong("typeNativeLanguage").toInt()
        Log.d(
            "SplashActivity",
            "typeNativeLanguage: ${mFirebaseRemoteConfig.getLong("typeNativeLanguage")}"
        )

        AdsManager.TYPE_NATIVE_BACKUP_PASSWORD =
            mFirebaseRemoteConfig.getLong("typeNativeBackupPassword").toInt()

        Constants.IS_SHOW_ADS_NATIVE_THEME = mFirebaseRemoteConfig.getBoolean("is_show_ads_native_theme")

        AdsManager.TYPE_ACTIVITY_NEW_PERMISSION =
            mFirebaseRemoteConfig.getLong("typeActivityRequestPermission").toInt()
        Log.d(
            "SplashActivity",
            "typeActivityRequestPermission: ${mFirebaseRemoteConfig.getLong("typeActivityRequestPermission")}"
        )

        AdsManager.IS_OPEN_WELCOMEBACK_FROM_LOCK_VIEW =
            mFirebaseRemoteConfig.getBoolean("is_open_welcomeback_from_lock_view")
        Log.d(
            "SplashActivity",
            "start_app_or_home_phone: ${mFirebaseRemoteConfig.getLong("start_app_or_home_phone")}"
        )
        // record password
        AdsManager.isShowBannerRecordVoicePassword =
            mFirebaseRemoteConfig.getBoolean("is_show_banner_record_voice_password")

        AdsManager.isShowInterByTime =
            mFirebaseRemoteConfig.getBoolean("is_show_inter_by_time")
        AdsManager.isShowInterByClick =
            mFirebaseRemoteConfig.getBoolean("is_show_inter_by_click")
        AdsManager.numberOfClickButton =
            mFirebaseRemoteConfig.getLong("number_of_click_on_button").toInt()


        // intro fragment
        AdsManager.TYPE_NATIVE_INTRO =
            mFirebaseRemoteConfig.getLong("typeNativeIntro").toInt()
        AdsManager.isShowNativeIntroAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_intro_ads")

        // permission activity
        AdsManager.TYPE_NATIVE_NEW_PERMISSION =
            mFirebaseRemoteConfig.getLong("typeNativeNewPermission").toInt()
        AdsManager.isShowNativeNewPermissionAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_new_permission_ads")

        // home
        AdsManager.TYPE_NATIVE_HOME =
            mFirebaseRemoteConfig.getLong("typeNativeHome").toInt()
        AdsManager.isShowNativeHome =
            mFirebaseRemoteConfig.getBoolean("is_show_native_home")

        // setting
        AdsManager.TYPE_NATIVE_SETTINGS =
            mFirebaseRemoteConfig.getLong("typeNativeSettings").toInt()
        AdsManager.isShowNativeBackupPasswordAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_backup_password_ads")
        AdsManager.isShowNativeSecurityType =
            mFirebaseRemoteConfig.getBoolean("is_show_native_security_type_ads")


        AdsManager.maxAdClickEventCountForOneSessionPerUser =
            mFirebaseRemoteConfig.getLong("max_ad_click_event_count_for_one_session_per_user")
                .toInt()

        AdsManager.ruleInter =
            mFirebaseRemoteConfig.getLong("rule_inter").toInt()

        AdsManager.isShowRewardAds =
            mFirebaseRemoteConfig.getBoolean("is_show_reward_ads")

        AdsManager.isShowNativeSetThemeAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_set_theme")
        AdsManager.isShowNativeFakeIconAds =
            mFirebaseRemoteConfig.getBoolean("is_show_native_fake_icon")


        // The task runs in lifecycleScope, so onDestroy's cancel stops it. doInBackground catches
        // its own exceptions, so a failed theme parse still reaches onPostExecute and the launch
        // goes on.
        executeAsyncTask(
            lifecycleScope,
            onPreExecute = {
            },
            doInBackground = {
                // Perform task in background thread
                try {
                    loadTheme()
                    // Skipped when loadTheme throws, which leaves themeCurrent at its previous
                    // value.
                    Constants.themeCurrent = SharePrefDB(this).theme
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            },
            onPostExecute = { result ->

                showUpdateVersionDialog {
                    // showAds is passed as the dialog's continuation, so navigation waits on that
                    // extension's callback.
                    showAds()
                }

            },
        )
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels pending work in the scope, so a task still running when the activity is
        // destroyed does not go on to call showAds.
        lifecycleScope.cancel()
    }

    /**
     * Chooses Home2Activity when Utils.isGetLanguage reports true, otherwise LanguageActivity.
     */
    private fun gotoNextScreen() {

        val intent: Intent
        if (Utils.isGetLanguage(applicationContext)) { // get language from setting
            Log.d("SplashActivity", "gotoNextScreen: Home2Activity")

            intent = Intent(this, Home2Activity::class.java)
        } else {
            intent = Intent(this, LanguageActivity::class.java)
        }
        // Clearing the task removes the splash from the back stack, so pressing Back on the next
        // screen does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    /**
     * Parsing happens before either list is cleared. If the JSON is malformed or null, the
     * exception leaves banners and themes unchanged. Both lists are rebuilt from the same array,
     * so banners[i] belongs to themes[i]. The consent callback can run twice, so two background
     * loads may overlap: they run one at a time.
     */
    @Synchronized
    private fun loadTheme() {
        val gson = Gson()
        val themes = gson.fromJson(
            mFirebaseRemoteConfig.getValue("themes").asString,
            Array<Theme>::class.java
        )
        Constants.banners.clear()
        Constants.banners.addAll(
            themes.toList().map {
                it.banner
            }
        )

        Constants.themes.clear()
        Constants.themes.addAll(themes.toList())

    }

    /**
     * Proceeds only once per activity, guarded by isLoadedConsentForm. A splash ad is tried only
     * when CheckFirstOpenApp's isShowSplashAds is true and the user has not upgraded. Otherwise
     * navigation is immediate.
     */
    fun showAds() {
        if (isLoadedConsentForm)
            return
        val checkFirstOpenApp = CheckFirstOpenApp(this)
        if (checkFirstOpenApp.isShowSplashAds
            && !BillingClientSetup.isUpgraded(this)
        ) {
            // The ad is shown after a 1000 ms delay on the main looper. AdsManager gets this
            // activity as both context and listener, so onAdDismissed then navigates.
            Handler(Looper.getMainLooper()).postDelayed({
                Log.d("SplashActivity", "show ads")

                AdsManager.showSplashAds(
                    this@SplashActivity, this@SplashActivity
                )
            }, 1000)

        } else {
            gotoNextScreen()
        }
        // Written as true whichever branch was taken.
        checkFirstOpenApp.setIsShowSplashAds(true)
        isLoadedConsentForm = true
    }

    /**
     * Ends the ad path: closing the splash ad sends the user to the next screen, just as the no-ad
     * path does.
     */
    override fun onAdDismissed() {
        gotoNextScreen()
    }

    /**
     * Nothing is done while an ad is pending. Navigation waits for onAdDismissed.
     */
    override fun onWaitAds() {
    }

}
