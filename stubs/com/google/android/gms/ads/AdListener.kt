// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdListener), the listener of native
// and banner loads.
package com.google.android.gms.ads

/**
 * Only onAdLoaded and onAdFailedToLoad are declared here, while the SDK's AdListener also has
 * onAdClicked, onAdClosed, onAdOpened and onAdImpression.
 */
abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(loadAdError: LoadAdError) {}
}
