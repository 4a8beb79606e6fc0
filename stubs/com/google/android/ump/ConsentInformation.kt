// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentInformation).
// No consent form is required here: requestConsentInfoUpdate reports success on the main thread
// (as the real SDK answers later, not within the call). canRequestAds is true once the latest
// requestConsentInfoUpdate has reported its success and the user has not declined ads (only a
// test's own call sets isAdsDeclined); a new request is pending until it does.
package com.google.android.ump

import android.app.Activity
import android.os.Handler
import android.os.Looper

class ConsentInformation internal constructor() {
    private var isUpdated = false
    var isAdsDeclined = false

    fun requestConsentInfoUpdate(
        activity: Activity,
        params: ConsentRequestParameters,
        onConsentInfoUpdateSuccessListener: OnConsentInfoUpdateSuccessListener,
        onConsentInfoUpdateFailureListener: OnConsentInfoUpdateFailureListener
    ) {
        isUpdated = false
        // The failure listener is never called, and the activity and parameters are ignored, while
        // the SDK can report a FormError through that listener.
        Handler(Looper.getMainLooper()).post {
            isUpdated = true
            onConsentInfoUpdateSuccessListener.onConsentInfoUpdateSuccess()
        }
    }

    fun canRequestAds(): Boolean = isUpdated && !isAdsDeclined

    fun interface OnConsentInfoUpdateSuccessListener {
        fun onConsentInfoUpdateSuccess()
    }

    fun interface OnConsentInfoUpdateFailureListener {
        fun onConsentInfoUpdateFailure(formError: FormError)
    }
}
