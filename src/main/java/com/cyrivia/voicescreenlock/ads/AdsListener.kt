/*
 * Declares two no-argument callbacks that every implementer must provide together.
 */
package com.cyrivia.voicescreenlock.ads

interface AdsListener {
    fun onAdDismissed()
    fun onWaitAds()
}
