// Stand-in for Google Mobile Ads (com.google.android.gms.ads.FullScreenContentCallback).
package com.google.android.gms.ads

/**
 * Only these two callbacks exist here, while the SDK's class also has onAdShowedFullScreenContent,
 * onAdImpression and onAdClicked.
 */
abstract class FullScreenContentCallback {
    open fun onAdDismissedFullScreenContent() {}
    open fun onAdFailedToShowFullScreenContent(adError: AdError) {}
}
