/*
 * Shared helpers: language preference storage and applying it to resources, event logging, native
 * and banner ad loading, a running-service check, downloading a file, and loading an image as a
 * view background. Language state lives in SharePrefDB under Constants keys. setIsoCountryData
 * stores the codes, but setLanguageForApp applies them only after isSetLanguage has been called.
 * The two mutable flags live for the process only and start at their initial values on each
 * launch.
 */
package com.cyrivia.voicescreenlock.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import android.util.Log
import android.view.View
import android.widget.FrameLayout

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustEvent
import com.bumptech.glide.Glide
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition
import com.cyrivia.voicescreenlock.activity.premium.BillingClientSetup
import com.cyrivia.voicescreenlock.ads.TemplateView
import com.cyrivia.voicescreenlock.data.SharePrefDB
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.LoadAdError

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale

object Utils {
    /**
     * Set false by the splash while it starts.
     */
    var isReadyShowOpenAds = false

    /**
     * Cleared when the user comes back from a system settings screen.
     */
    var onShow = true

    /**
     * Applies the language chosen on the language screen to this context's resources, so the
     * strings it loads afterwards are in that language. Before a choice the device language stays.
     * The default Locale is left alone.
     */
    fun setLanguageForApp(context: Context) {
        if (!isGetLanguage(context)) return
        // For example, "pt" with "BR" gives pt-BR, while "en" with "" gives plain English without
        // a region.
        val locale = Locale(getIsoCountryData(context), getIsoCountryCode(context))
        val resources = context.resources
        // Works on a copy of the current configuration, so only the locale differs when it is
        // written back.
        val configuration = Configuration(resources.configuration)
        configuration.setLocale(locale)
        // Strings loaded after this call use the new locale; views already inflated keep their
        // text.
        resources.updateConfiguration(configuration, resources.displayMetrics)
    }

    /**
     * True once a language has been chosen.
     */
    fun isGetLanguage(context: Context): Boolean {
        return SharePrefDB(context).getValueBoolean(Constants.IS_SET_LANG, false)
    }

    fun isSetLanguage(context: Context) {
        // Without this flag, setLanguageForApp ignores whatever codes setIsoCountryData stored.
        SharePrefDB(context).setValueBoolean(Constants.IS_SET_LANG, true)
    }

    fun setIsoCountryData(locale: String, country: String, context: Context) {
        // Each write makes a fresh SharePrefDB for the same context.
        SharePrefDB(context).setValueString(Constants.KEY_LANG, locale)
        SharePrefDB(context).setValueString(Constants.KEY_COUNTRY, country)
    }

    /**
     * The chosen language code; English until one is chosen.
     */
    fun getIsoCountryData(context: Context): String {
        return SharePrefDB(context).getValueString(Constants.KEY_LANG, "en")
    }

    /**
     * The chosen country code, empty when the language has no country.
     */
    fun getIsoCountryCode(context: Context): String {
        return SharePrefDB(context).getValueString(Constants.KEY_COUNTRY, "")
    }

    /**
     * Records that the intro has been shown.
     */
    fun setShowIntroScreen(context: Context) {
        SharePrefDB(context).setValueBoolean(Constants.SHOW_INTRO_SCREEN, true)
    }

    /**
     * Firebase Analytics is not in this build, so the event is only logged.
     */
    fun setTrackEvent(context: Context, eventName: String, value: String) {
        Log.d("TrackEvent", "${context.javaClass.simpleName}: $eventName = $value")
    }

    fun setTrackEventByAdjust(eventToken: String) {
        Adjust.trackEvent(AdjustEvent(eventToken))
    }

    /**
     * Loads a native ad into templateView, which shows itself when it gets one. When ads are off
     * for this place, or no ad comes, the template stays hidden. Callers skip upgraded users.
     */
    fun loadNativeAds(context: Context, templateView: TemplateView, adUnitResId: Int, isShow: Boolean) {
        // With ads off for this place, the view is hidden at once and no request is made.
        if (!isShow) {
            templateView.visibility = View.GONE
            return
        }
        AdLoader.Builder(context, context.getString(adUnitResId))
            .forNativeAd { nativeAd -> templateView.setNativeAd(nativeAd) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    // A failure hides the view even if it still holds an earlier ad.
                    templateView.visibility = View.GONE
                }
            })
            .build()
            .loadAd(AdRequest.Builder().build())
    }

    /**
     * Puts a banner ad in frameLayout; the container is hidden when the user has upgraded or no ad
     * comes.
     */
    fun loadBannerAds(activity: Activity, frameLayout: FrameLayout, adId: String) {
        // The upgrade check happens here, unlike loadNativeAds, where callers do it.
        if (BillingClientSetup.isUpgraded(activity)) {
            frameLayout.visibility = View.GONE
            return
        }
        val adView = AdView(activity)
        adView.setAdSize(AdSize.BANNER)
        adView.adUnitId = adId
        adView.adListener = object : AdListener() {
            override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                frameLayout.visibility = View.GONE
            }
        }
        // The previous banner is removed, so repeated calls keep one AdView in the container.
        frameLayout.removeAllViews()
        frameLayout.addView(adView)
        adView.loadAd(AdRequest.Builder().build())
    }

    @Suppress("DEPRECATION")
    fun isMyServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Int.MAX_VALUE)) {
            // Matches on the fully qualified class name alone.
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }

    /**
     * Fetches url with an HTTP GET into dir/fileName. Throws IOException when the server does not
     * answer 200 or the transfer fails, so the caller's catch sees the failure.
     */
    fun downloadImage(fileName: String, dir: String, url: String) {
        // The request runs on the calling thread, so it must not be called on the main thread,
        // where Android forbids network access.
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                throw IOException("HTTP ${connection.responseCode} for $url")
            }
            // use closes both streams even when copyTo throws. An interrupted copy leaves the
            // partly written file in place.
            connection.inputStream.use { input ->
                File(dir, fileName).outputStream().use { output ->
                    input.copyTo(output)
                }
            }
        } finally {
            // Runs after success and after the non-200 throw alike, so the connection is always
            // released.
            connection.disconnect()
        }
    }

    /**
     * Loads the image file at path with Glide and sets it as view's background.
     */
    fun loadImages(context: Context, path: String, view: View) {
        // CustomViewTarget ties the request to view, so Glide manages it with that view.
        Glide.with(context).load(path).into(object : CustomViewTarget<View, Drawable>(view) {
            override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
                view.background = resource
            }

            // A failed load leaves the view's current background as it is.
            override fun onLoadFailed(errorDrawable: Drawable?) {
            }

            // Clearing the request also leaves the drawable already set as the background.
            override fun onResourceCleared(placeholder: Drawable?) {
            }
        })
    }
}
