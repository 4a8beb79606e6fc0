/*
 * Keeps the ads flag in a preferences file named after the package. isEnableAds returns true until
 * setEnableAds has run. The setter only ever writes false.
 */
package com.cyrivia.voicescreenlock.utils

import android.content.Context

object SharePref {
    fun setEnableAds(context: Context) {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putBoolean(Constants.ENABLE_ADS, false)
        editor.apply()
    }

    fun isEnableAds(context: Context): Boolean {
        val sharedPref = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        return sharedPref.getBoolean(Constants.ENABLE_ADS, true)
    }
}
