// Stand-in for Google's User Messaging Platform (com.google.android.ump.ConsentDebugSettings):
// the debug settings change nothing, since no consent form is ever required here.
package com.google.android.ump

import android.content.Context

class ConsentDebugSettings private constructor() {
    class Builder(context: Context) {
        fun setDebugGeography(debugGeography: Int): Builder = this

        fun build(): ConsentDebugSettings = ConsentDebugSettings()
    }

    object DebugGeography {
        const val DEBUG_GEOGRAPHY_EEA = 1
    }
}
