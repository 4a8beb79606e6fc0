package com.cyrivia.voicescreenlock.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Remembers across launches whether the splash ad may be shown: false until the first splash
 * has passed.
 */
class CheckFirstOpenApp(context: Context) {
    private val mSharedPreferences: SharedPreferences =
        context.getSharedPreferences(Constants.APP_DB, Context.MODE_PRIVATE)
    private val KEY_IS_SHOW_SPLASH_ADS = "IS_SHOW_SPLASH_ADS"

    val isShowSplashAds: Boolean
        get() = mSharedPreferences.getBoolean(KEY_IS_SHOW_SPLASH_ADS, false)

    fun setIsShowSplashAds(isShow: Boolean) {
        mSharedPreferences.edit().putBoolean(KEY_IS_SHOW_SPLASH_ADS, isShow).apply()
    }
}
