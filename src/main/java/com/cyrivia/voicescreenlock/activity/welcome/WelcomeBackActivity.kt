/*
 * Shows a welcome screen that plays an app-open ad and closes itself once the ad flow reports
 * back. The IS_OPEN_LOCK intent flag picks which of the two managers held in MyApplication is
 * used. The finish listener is registered before showAdIfAvailable, so the callback is in place
 * before any ad is shown.
 */
package com.cyrivia.voicescreenlock.activity.welcome

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.activity.MyApplication
import com.cyrivia.voicescreenlock.ads.AppOpenManager
import com.cyrivia.voicescreenlock.ads.LockAppOpenManager
import com.cyrivia.voicescreenlock.utils.Constants
import com.cyrivia.voicescreenlock.utils.Utils

class WelcomeBackActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Utils.setLanguageForApp(this)
        setContentView(R.layout.activity_welcome_back)
        try {
            // The extra defaults to false, so an intent without it uses appOpenManager.
            if (intent.getBooleanExtra(Constants.IS_OPEN_LOCK, false)) {
                MyApplication.appOpenLockManager?.setOpenAdsListener {
                    finish()
                }
                MyApplication.appOpenLockManager?.showAdIfAvailable()
            } else {
                MyApplication.appOpenManager?.setOpenAdsListener {
                    finish()
                }
                MyApplication.appOpenManager?.showAdIfAvailable()
            }
        } catch (e: Exception) {
            // Any exception while setting up the ad closes the screen instead of leaving it open
            // with no ad.
            finish()
        }
    }

    /**
     * Back simply finishes the screen.
     */
    override fun onBackPressed() {
        finish()
    }
}
