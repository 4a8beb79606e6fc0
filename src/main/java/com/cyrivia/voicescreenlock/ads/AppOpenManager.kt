/*
 * Keeps at most one loaded app-open ad and shows it over the app's foreground activity. The
 * constructor registers the instance for activity lifecycle callbacks, and those callbacks keep
 * currentActivity up to date. fetchAd fills the appOpenAd slot. showAdIfAvailable empties the
 * slot, shows the ad, and on dismissal or show failure calls the listener and starts the next
 * load. A subclass changes only the ad unit and the show flag, through the two open properties. If
 * no load has finished before showAdIfAvailable runs, the call falls straight through to the
 * listener.
 */
package com.cyrivia.voicescreenlock.ads

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.appopen.AppOpenAd

/**
 * The app-open ad. It is shown over the activity created or resumed last; the listener set with
 * setOpenAdsListener is called when the ad closes, or at once when there is no ad to show.
 */
open class AppOpenManager(private val application: Application) : Application.ActivityLifecycleCallbacks {
    /**
     * Null when no load has finished yet, or when the last ad was taken by showAdIfAvailable.
     */
    private var appOpenAd: AppOpenAd? = null
    /**
     * Set on every create and resume, so it follows the activity most recently brought forward.
     */
    private var currentActivity: Activity? = null
    private var openAdsListener: (() -> Unit)? = null

    /**
     * A string resource id, resolved with getString on each load.
     */
    protected open val adUnitId: Int
        get() = R.string.ads_open_id

    /**
     * Read on every show, so a change to the flag applies from the next call.
     */
    protected open val isShowAllowed: Boolean
        get() = AdsManager.isShowOpenAds

    init {
        // The instance receives callbacks for the application's whole life. An activity already
        // running at construction is seen only once it resumes again.
        application.registerActivityLifecycleCallbacks(this)
    }

    fun setOpenAdsListener(listener: () -> Unit) {
        // A single slot: a later call replaces the earlier listener.
        openAdsListener = listener
    }

    fun fetchAd() {
        // A cached ad makes the call do nothing, so repeated calls do not replace an ad that is
        // waiting to be shown.
        if (appOpenAd != null) return
        AppOpenAd.load(
            application,
            application.getString(adUnitId),
            AdRequest.Builder().build(),
            object : AppOpenAd.AppOpenAdLoadCallback() {
                override fun onAdLoaded(ad: AppOpenAd) {
                    appOpenAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // The slot stays null and no retry is scheduled; the next fetchAd call tries
                    // again.
                    Log.d("AppOpenManager", "open ad not loaded: ${loadAdError.message}")
                }
            })
    }

    fun showAdIfAvailable() {
        val ad = appOpenAd
        val activity = currentActivity
        // Any missing piece, or an upgraded user, still runs the listener, so the caller's flow
        // always continues with or without an ad.
        if (ad == null || activity == null || !isShowAllowed || BillingClientSetup.isUpgraded(application)) {
            openAdsListener?.invoke()
            return
        }
        // Cleared before showing, so a second call while this ad is up finds nothing. Each loaded
        // ad is shown at most once.
        appOpenAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            // Dismissal and show failure end the same way: the caller continues and the next ad
            // starts loading.
            override fun onAdDismissedFullScreenContent() {
                openAdsListener?.invoke()
                fetchAd()
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                openAdsListener?.invoke()
                fetchAd()
            }
        }
        ad.show(activity)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        currentActivity = activity
    }

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityDestroyed(activity: Activity) {
        // Only the tracked activity clears the reference. Destroying an older activity behind it
        // changes nothing.
        if (currentActivity == activity) currentActivity = null
    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityPaused(activity: Activity) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }
}
