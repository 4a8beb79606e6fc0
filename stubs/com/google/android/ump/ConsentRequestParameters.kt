// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentRequestParameters).
package com.google.android.ump

class ConsentRequestParameters private constructor() {
    class Builder {
        /**
         * The flag is ignored, while the SDK sends it with the consent request.
         */
        fun setTagForUnderAgeOfConsent(tagForUnderAgeOfConsent: Boolean): Builder = this

        fun build(): ConsentRequestParameters = ConsentRequestParameters()
    }
}
