// Stand-in for Google Mobile Ads (com.google.android.gms.ads.AdRequest). Every ad load of this
// stand-in answers "no fill" (ERROR_CODE_NO_FILL) on the main thread, so the app goes on as with no ad.
package com.google.android.gms.ads

import android.os.Handler
import android.os.Looper

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

/** Reports "no fill" to [onFailed] on the main thread, as every load of this stand-in ends. */
internal fun postNoFill(onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post {
        onFailed(LoadAdError(AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"))
    }
}
