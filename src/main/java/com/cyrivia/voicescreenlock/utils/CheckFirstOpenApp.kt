/*
 * Stores one boolean under a fixed key through SharePrefDB. The getter reads it on every access
 * and returns false before anything is written.
 */
package com.cyrivia.voicescreenlock.utils

import android.content.Context
import com.cyrivia.voicescreenlock.data.SharePrefDB

/**
 * Remembers across launches whether the splash ad may be shown: false until the first splash
 * has passed.
 */
class CheckFirstOpenApp(context: Context) {
    private val mSharePrefDB = SharePrefDB(context)
    private val KEY_IS_SHOW_SPLASH_ADS = "IS_SHOW_SPLASH_ADS"

    val isShowSplashAds: Boolean
        get() = mSharePrefDB.getValueBoolean(KEY_IS_SHOW_SPLASH_ADS, false)

    fun setIsShowSplashAds(isShow: Boolean) {
        mSharePrefDB.setValueBoolean(KEY_IS_SHOW_SPLASH_ADS, isShow)
    }
}
