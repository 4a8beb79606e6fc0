package com.cyrivia.voicescreenlock.callback

import com.cyrivia.voicescreenlock.ads.TemplateView

/**
 * This interface care item click and show Native Ads.
 * */
interface OnItemListener {
    fun onItemClick(position: Int)
    /**
     * The view may be null, so implementations must check it before use.
     */
    fun showNativeAds(templateView: TemplateView?)
}
