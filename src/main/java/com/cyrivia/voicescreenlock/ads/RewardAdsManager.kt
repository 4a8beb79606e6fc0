/*
 * Holds at most one rewarded ad for the whole process. loadRewardAds fills the slot. showRewardAds
 * takes the ad out, shows it, and after dismissal or show failure reloads through the application
 * context so the slot refills for the next call. The reward goes to the
 * OnUserEarnedRewardListener, separately from RewardAdsListener, which hears only how the ad
 * ended.
 */
package com.cyrivia.voicescreenlock.ads

import android.app.Activity
import android.content.Context
import android.util.Log
import com.cyrivia.voicescreenlock.R
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.OnUserEarnedRewardListener
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * The reward ad. With no reward ad loaded, or reward ads turned off, showRewardAds reports
 * onLoadFailOrShowFail at once.
 */
object RewardAdsManager {
    private var mRewardedAd: RewardedAd? = null

    fun loadRewardAds(context: Context) {
        // A cached ad makes the call do nothing, so the waiting ad is not replaced.
        if (mRewardedAd != null) return
        RewardedAd.load(
            context,
            context.getString(R.string.voice_lock_reward_ads_id),
            AdRequest.Builder().build(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    mRewardedAd = ad
                }

                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    Log.d("RewardAdsManager", "reward ad not loaded: ${loadAdError.message}")
                    mRewardedAd = null
                }
            })
    }

    fun showRewardAds(
        activity: Activity,
        listener: RewardAdsListener,
        onUserEarnedRewardListener: OnUserEarnedRewardListener
    ) {
        val ad = mRewardedAd
        if (ad == null || !AdsManager.isShowRewardAds) {
            listener.onLoadFailOrShowFail()
            // A miss also starts a load, so a later call can find an ad even when this one
            // reported failure.
            loadRewardAds(activity.applicationContext)
            return
        }
        // Cleared before showing so the same ad is never shown twice.
        mRewardedAd = null
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                listener.onRewardAdDismissed()
                // The application context is used so the reload does not depend on the activity
                // that showed the ad.
                loadRewardAds(activity.applicationContext)
            }

            override fun onAdFailedToShowFullScreenContent(adError: AdError) {
                listener.onLoadFailOrShowFail()
                loadRewardAds(activity.applicationContext)
            }
        }
        // Closing the ad without earning calls only onRewardAdDismissed; the reward listener is
        // not called.
        ad.show(activity, onUserEarnedRewardListener)
    }
}
