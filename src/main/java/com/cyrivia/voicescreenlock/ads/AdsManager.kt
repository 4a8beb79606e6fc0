/*
 * Holds process-wide ad settings as mutable fields and owns one interstitial at a time. loadAds
 * fetches an ad into mInterstitialAd. showAds adds a time-gap check before calling
 * showInterstitial, while showSplashAds goes straight to it. showInterstitial hands the ad out
 * once and clears the field. After the ad closes or fails to show, it reloads and calls the
 * listener, so callers always continue from onAdDismissed.
 */
package com.cyrivia.voicescreenlock.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

/**
 * Remote ad flags and types (filled by SplashActivity from remote config) and the interstitial ad,
 * also shown as the splash ad. Until the config is read no ad is allowed, while the intro and
 * permission screens are on, as the config defaults have them.
 */
object AdsManager {
    private const val TAG = "AdsManager"

    /** Time (ms) the last interstitial closed; 0 lets the next one show at once. */
    var lastTimeShowAds: Long = 0
    /** Seconds between two interstitials. */
    var distanceTimeShowSameAds = 0
    var distanceTimeShowOtherAds = 0

    /**
     * All placements start off, so nothing shows until the remote values are copied in.
     */
    var isShowNativeAds = false
    var isShowBannerAds = false
    var isShowInterAds = false
    var isShowOpenAds = false
    var isShowOpenLock = false
    var isShowRewardAds = false
    var isShowLoadingAds = false

    var isShowNativeHomeAds = false
    var isShowNativeHome = false
    var isShowNativeLanguageAds = false
    var isShowNativePermissionAds = false
    var isShowNativeNewPermissionAds = false
    var isShowNativeThemeAds = false
    var isShowNativeSetThemeAds = false
    var isShowNativeSettingAds = false
    var isShowNativeBackupPasswordAds = false
    var isShowNativeLockTypeAds = false
    var isShowNativeSecurityType = false
    var isShowNativeRecoveryAds = false
    var isShowNativeIntroAds = false
    var isShowNativeFakeIconAds = false
    var isShowBannerRecordVoicePassword = false

    var isAlwayShowLanguage = false
    /**
     * Starts as true, so the intro shows even before the config arrives.
     */
    var isShowIntroScreen = true
    var isAlwayShowNewPermission = true

    var isShowInterByTime = false
    var isShowInterByClick = false
    var numberOfClickButton = 0
    var maxAdClickEventCountForOneSessionPerUser = 0
    var ruleInter = 0

    var nativeHomeColor = ""

    var TYPE_NATIVE_LANGUAGE = 0
    var TYPE_NATIVE_BACKUP_PASSWORD = 0
    var TYPE_NATIVE_INTRO = 0
    var TYPE_NATIVE_NEW_PERMISSION = 0
    var TYPE_NATIVE_HOME = 0
    var TYPE_NATIVE_SETTINGS = 0
    var TYPE_ACTIVITY_NEW_PERMISSION = 1
    /**
     * Read by LockScreenServiceView when the lock opens.
     */
    var IS_OPEN_WELCOMEBACK_FROM_LOCK_VIEW = false

    /**
     * Only one loaded ad is held. It is cleared when shown, so the same ad never shows twice.
     */
    private var mInterstitialAd: InterstitialAd? = null

    fun loadAds(context: Context) {
        // Skips loading while an ad is already waiting.
        if (mInterstitialAd != null) return
        InterstitialAd.load(
            context,
            context.getString(R.string.ads_inters_id),
            AdRequest.Builder().build(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    mInterstitialAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d(TAG, "interstitial not loaded: ${loadAdError.message}")
                    // After a failure the field stays empty, and later show calls simply send
                    // onAdDismissed.
                    mInterstitialAd = null
                }
            })
    }

    /**
     * Shows the interstitial when one is loaded, allowed, and the distance since the last one has
     * passed; otherwise, and when it closes, [listener] gets onAdDismissed.
     */
    fun showAds(activity: Activity, listener: AdsListener) {
        // With a 30-second gap and the last ad closed 10 s ago, 10000 < 30000 and the ad is
        // skipped. With lastTimeShowAds at 0, the gap has always passed.
        if (System.currentTimeMillis() - lastTimeShowAds < distanceTimeShowSameAds * 1000L) {
            listener.onAdDismissed()
            return
        }
        showInterstitial(activity, listener)
    }

    /** The splash ad: the loaded interstitial, or onAdDismissed at once when there is none. */
    fun showSplashAds(activity: Activity, listener: AdsListener) {
        showInterstitial(activity, listener)
    }

    private fun showInterstitial(activity: Activity, listener: AdsListener) {
        val ad = mInterstitialAd
        // With no ad, ads turned off remotely, or a paid user, the caller continues at once.
        if (ad == null || !isShowInterAds || BillingClientSetup.isUpgraded(activity)) {
            listener.onAdDismissed()
            return
        }
        // Cleared before showing, so a second call while the ad is up finds none and moves on.
        mInterstitialAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                // Only a closed ad starts the gap; a failed show leaves the last time unchanged.
                lastTimeShowAds = System.currentTimeMillis()
                listener.onAdDismissed()
                // The next ad is preloaded with the application context, which outlives the
                // activity.
                loadAds(activity.applicationContext)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                listener.onAdDismissed()
                loadAds(activity.applicationContext)
            }
        }
        // The caller is told to wait only when the loading flag is on, and this happens before
        // show takes over the screen.
        if (isShowLoadingAds) listener.onWaitAds()
        ad.show(activity)
    }
}
