// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig.FirebaseRemoteConfigValue):
// one value as the config holds it (null when neither the server nor the defaults have the key).
package com.google.firebase.remoteconfig

class FirebaseRemoteConfigValue internal constructor(private val value: String?) {
    val asString: String
        get() = value ?: ""

    fun asLong(): Long {
        if (value == null) return 0L
        // The value is parsed untrimmed, so spaces around a number throw here, while the SDK trims
        // it first.
        return value.toLongOrNull()
            ?: throw IllegalArgumentException("[Value: $value] cannot be converted to a long.")
    }

    fun asBoolean(): Boolean {
        if (value == null) return false
        return when (value.lowercase()) {
            "1", "true", "t", "yes", "y", "on" -> true
            "0", "false", "f", "no", "n", "off", "" -> false
            else -> throw IllegalArgumentException("[Value: $value] cannot be interpreted as a boolean.")
        }
    }
}
