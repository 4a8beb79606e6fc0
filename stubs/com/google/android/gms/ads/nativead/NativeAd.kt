// Stand-in for Google Mobile Ads (com.google.android.gms.ads.nativead.NativeAd): AdLoader answers
// "no fill", so no instance is ever handed out.
package com.google.android.gms.ads.nativead

/**
 * Only three text fields here, while the SDK's NativeAd also gives images, icon, price, store and
 * more.
 */
abstract class NativeAd {
    abstract val headline: String?
    abstract val body: String?
    abstract val callToAction: String?

    fun interface OnNativeAdLoadedListener {
        fun onNativeAdLoaded(nativeAd: NativeAd)
    }
}
