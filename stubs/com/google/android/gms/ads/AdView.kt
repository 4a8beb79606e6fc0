// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdView), the banner view: it stays
// empty, and loadAd answers "no fill" to its AdListener.
package com.google.android.gms.ads

import android.content.Context
import android.widget.FrameLayout

class AdView(context: Context) : FrameLayout(context) {
    var adUnitId: String = ""
    var adListener: AdListener? = null
    /**
     * Drops the size, which the SDK's AdView stores and uses for its loads.
     */
    fun setAdSize(adSize: AdSize) {
    }

    fun loadAd(adRequest: AdRequest) {
        postNoFill { adListener?.onAdFailedToLoad(it) }
    }
}
