// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfig): a
// small replacement of the config server, kept in this process.
//
// - Defaults come from setDefaultsAsync(xmlResId): the res/xml file
//   <defaultsMap><entry><key>..</key><value>..</value></entry>...</defaultsMap>, read with the
//   application's resources (the application is found through ActivityThread.currentApplication(),
//   as no context is handed to getInstance()).
// - The server's values are whatever a test (or a run) puts there with
//   FirebaseRemoteConfig.setServerValues(mapOf("linkDomain" to "http://127.0.0.1:8080/", ...));
//   none are held until then. fetchAndActivate() takes the server's values at that moment and makes
//   them the active ones; active values win over the defaults.
// - A key that is neither active nor a default reads 0 (getLong), false (getBoolean), "" (getString).
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {
    private val defaults = HashMap<String, String>()
    private var activated: Map<String, String> = emptyMap()
    /**
     * Ignores the settings, which the SDK applies to later fetches.
     */
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        return Tasks.forResult(null)
    }

    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val values = HashMap<String, String>()
        val parser = applicationContext().resources.getXml(resourceId)
        try {
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> tag = parser.name
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text
                        "value" -> value = parser.text
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry" && key != null) {
                            values[key] = value ?: ""
                            key = null
                            value = null
                        }
                        tag = null
                    }
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        synchronized(this) {
            defaults.clear()
            defaults.putAll(values)
        }
        return Tasks.forResult(null)
    }

    /** Activates the server's current values; the task's result tells whether they changed. */
    fun fetchAndActivate(): Task<Boolean> {
        val fetched = synchronized(serverValues) { HashMap(serverValues) }
        val changed: Boolean
        synchronized(this) {
            changed = fetched != activated
            activated = fetched
        }
        return Tasks.forResult(changed)
    }

    fun getValue(key: String): FirebaseRemoteConfigValue = FirebaseRemoteConfigValue(rawValue(key))

    fun getString(key: String): String = getValue(key).asString

    /**
     * A stored value that is not a whole number throws here through asLong, while the SDK's
     * getLong falls back to the default and then to 0.
     */
    fun getLong(key: String): Long = getValue(key).asLong()

    /**
     * A stored value that is not a boolean word throws here through asBoolean, while the SDK's
     * getBoolean falls back to the default and then to false.
     */
    fun getBoolean(key: String): Boolean = getValue(key).asBoolean()

    @Synchronized
    private fun rawValue(key: String): String? = activated[key] ?: defaults[key]

    private fun applicationContext(): Context =
        Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context

    companion object {
        private val instance = FirebaseRemoteConfig()
        private val serverValues = HashMap<String, String>()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance

        /** Replaces what the config server holds; the next fetchAndActivate() makes it active. */
        @JvmStatic
        fun setServerValues(values: Map<String, String>) {
            synchronized(serverValues) {
                serverValues.clear()
                serverValues.putAll(values)
            }
        }
    }
}
