/*
 * Reuses AppOpenManager's load-and-show cycle; only the ad unit string and the show flag differ.
 */
package com.cyrivia.voicescreenlock.ads

import android.app.Application
import com.cyrivia.voicescreenlock.R

/**
 * The app-open ad shown when the lock screen opens, with its own ad unit and remote flag.
 */
class LockAppOpenManager(application: Application) : AppOpenManager(application) {
    override val adUnitId: Int
        get() = R.string.ads_open_lock_id

    override val isShowAllowed: Boolean
        get() = AdsManager.isShowOpenLock
}
