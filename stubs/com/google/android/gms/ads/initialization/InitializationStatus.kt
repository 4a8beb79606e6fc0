// Stand-in for Google Mobile Ads initialisation types (com.google.android.gms.ads.initialization):
// InitializationStatus, AdapterStatus and OnInitializationCompleteListener.
package com.google.android.gms.ads.initialization

interface InitializationStatus {
    val adapterStatusMap: Map<String, AdapterStatus>
}

/**
 * Has no initializationState, which the SDK's AdapterStatus reports beside description and
 * latency.
 */
interface AdapterStatus {
    val description: String
    val latency: Int
}

fun interface OnInitializationCompleteListener {
    fun onInitializationComplete(initializationStatus: InitializationStatus)
}
