// Stand-in for Google's User Messaging Platform (com.google.android.ump.UserMessagingPlatform):
// one ConsentInformation per process; no consent form is ever required, so
// loadAndShowConsentFormIfRequired reports a dismissal without error at once.
package com.google.android.ump

import android.app.Activity
import android.content.Context

object UserMessagingPlatform {
    private val consentInformation = ConsentInformation()

    @JvmStatic
    fun getConsentInformation(context: Context): ConsentInformation = consentInformation

    @JvmStatic
    fun loadAndShowConsentFormIfRequired(
        activity: Activity,
        onConsentFormDismissedListener: ConsentForm.OnConsentFormDismissedListener
    ) {
        // Calls the listener inside this call, before it returns, while the SDK answers later,
        // after loading the form or finding none needed.
        onConsentFormDismissedListener.onConsentFormDismissed(null)
    }
}
