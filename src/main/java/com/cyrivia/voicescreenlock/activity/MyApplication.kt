/*
 * Sets up app-wide services when the process starts and offers permission and preference checks.
 * onCreate builds the two app-open ad managers, records this instance in the companion object and
 * starts Adjust tracking. A lifecycle callback then passes every activity resume and pause to
 * Adjust. The check methods combine system permission queries with flags read through SharePrefDB,
 * and isEnableLockScreenStatus needs all four of its conditions to be true. The companion fields
 * stay null until onCreate has run.
 */
package com.cyrivia.voicescreenlock.activity

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustConfig
import com.adjust.sdk.LogLevel
import com.cyrivia.voicescreenlock.ads.AppOpenManager
import com.cyrivia.voicescreenlock.ads.LockAppOpenManager
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.cyrivia.voicescreenlock.utils.Constants
import android.content.Context

class MyApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The whole setup shares one catch, so if an earlier line throws, the later fields and the
        // Adjust setup are skipped and the app keeps running.
        try {
            appOpenManager = AppOpenManager(this)
            appOpenLockManager = LockAppOpenManager(this)
            // Once this runs, getInstance returns the instance Android created.
            myApplication = this

            val config =
                AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN", AdjustConfig.ENVIRONMENT_PRODUCTION)
            config.setLogLevel(LogLevel.VERBOSE)
            config.setPreinstallTrackingEnabled(true)
            Adjust.onCreate(config)
            // Only the resume and pause callbacks do any work; Adjust uses them to measure
            // sessions.
            registerActivityLifecycleCallbacks(AdjustLifecycleCallbacks())
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    /**
     * Overlay permission became a runtime setting in API 23, so older devices report true.
     */
    fun isOverlayPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Settings.canDrawOverlays(context)
        } else {
            true
        }
    }

    /**
     * This is true only when this package is in the list of enabled notification listeners; below
     * API 23 it returns true without checking.
     */
    fun isNotificationPermission(context: Context): Boolean {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val pkgNames = NotificationManagerCompat.getEnabledListenerPackages(context)
            pkgNames.contains(context.packageName)
        } else {
            true
        }
    }

    fun isSetContentUndoLock(context: Context): Boolean {
        return SharePrefDB(context).isSetContentUndoLock
    }

    /**
     * The && chain stops at the first false, so SharePrefDB is read only after both system checks
     * pass. For example, overlay granted but listener off gives false with no preference read.
     */
    fun isEnableLockScreenStatus(context: Context): Boolean {
        return isNotificationPermission(context) && isOverlayPermission(context) &&
                isSetContentUndoLock(context) && SharePrefDB(context).isTurnOnLockScreen
    }


    fun isRecordAudioPermission(context: Context): Boolean {
        val permission: Int = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * context must be an Activity or the cast throws ClassCastException; the result comes back to
     * that activity with Constants.CODE_REQUEST_AUDIO.
     */
    fun requestAudioRecordPermission(context: Context) {
        val permission = arrayOf(Manifest.permission.RECORD_AUDIO)
        ActivityCompat.requestPermissions(
            context as Activity,
            permission,
            Constants.CODE_REQUEST_AUDIO
        )
    }

    fun isStoragePermission(context: Context): Boolean {
        val permission: Int = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        return permission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * This has the same Activity requirement as the audio request; the result comes back with
     * Constants.CODE_REQUEST_STORAGE.
     */
    fun requestStoragePermission(context: Context) {
        val permission = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ActivityCompat.requestPermissions(
            context as Activity,
            permission,
            Constants.CODE_REQUEST_STORAGE
        )
    }

    /**
     * Unlike isEnableLockScreenStatus, this includes the microphone and leaves out both stored
     * flags.
     */
    fun isAllPermission(context: Context): Boolean {
        return isOverlayPermission(context) && isRecordAudioPermission(context) && isNotificationPermission(
            context
        )
    }

    fun isMicroPhone(context: Context): Boolean {
        return isRecordAudioPermission(context)
    }

    private class AdjustLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
        override fun onActivityResumed(activity: Activity) {
            Adjust.onResume()
        }

        override fun onActivityPaused(activity: Activity) {
            Adjust.onPause()
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        }

        override fun onActivityStarted(activity: Activity) {
        }

        override fun onActivityStopped(activity: Activity) {
        }

        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
        }

        override fun onActivityDestroyed(activity: Activity) {
        }
    }

    companion object {
        var appOpenManager: AppOpenManager? = null
        var appOpenLockManager: LockAppOpenManager? = null
        var myApplication: MyApplication? = null

        /**
         * This returns the instance stored in onCreate; before that, it builds and caches a plain
         * MyApplication.
         */
        fun getInstance(): MyApplication {
            if (myApplication == null) {
                myApplication = MyApplication()
            }
            return myApplication!!
        }
    }
}
