// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentForm): only its
// dismissed listener is used; no form is ever shown by this stand-in.
package com.google.android.ump

interface ConsentForm {
    fun interface OnConsentFormDismissedListener {
        /** [formError] is null when the form was dismissed (or not needed) without error. */
        fun onConsentFormDismissed(formError: FormError?)
    }
}
