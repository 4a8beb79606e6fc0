/*
 * Holds the app's shared constants: intent and preference keys, permission request codes, keypad
 * button types and ad placement names. It also holds mutable process-wide values such as theme
 * lists, ad timing and version thresholds. These vars live only in memory and start from the
 * values shown on each process start. Anything that changes them affects every reader in the
 * process.
 */
package com.cyrivia.voicescreenlock.utils

import com.cyrivia.voicescreenlock.R
import com.cyrivia.voicescreenlock.model.Theme

object Constants {
    /**
     * Three PIN entry steps, in order: old PIN, new PIN, then confirm the new PIN.
     */
    const val VIEW_ENTER_PIN_OLD = 0
    const val VIEW_ENTER_PIN_NEW = 1
    const val VIEW_ENTER_PIN_NEW_AGAIN = 2
    const val IS_OPEN_LOCK = "isOpenLock"
    const val IS_OPEN_BACKUP = "isOpenBackup"
    const val NUMBERS = "Numbers"
    const val Id = "id"
    /**
     * Request codes 100 to 105 are distinct, so one result callback can tell them apart.
     */
    const val CODE_OVERLAY_PERMISSION = 100
    const val CODE_NOTIFICATION_PERMISSION = 101
    const val CODE_RECOVERY_PASSCODE = 102
    const val CODE_REQUEST_AUDIO = 103
    const val CODE_REQUEST_STORAGE = 104
    const val CODE_PERMISSION = 105
    /**
     * Keypad key types, from 0 to 3.
     */
    const val TYPE_NUMBER = 0
    const val TYPE_CLEAR = 1
    const val TYPE_NEXT = 2
    const val TYPE_OKE = 3
    var mDomainPath: String = "https://storage.voicelock.example/app/voicelock/"

    /**
     * Ad timing values, kept as vars so they can be replaced at runtime.
     */
    var DISTANCE_TIME_SHOW_OTHER_ADS: Long = 5
    var INSTANCE_TIME_SHOW_ADS: Long = 5
    const val TYPE_ADS_OPEN = 0
    const val TYPE_ADS_INTER = 1

    const val NATIVE = "native"
    const val BANNER = "banner"
    const val COLLAPSIBLE_BANNER = "collapsible_banner"
    const val INTER = "inter"
    const val REWARD = "reward"
    const val OPEN = "open"
    const val REWARD_INTER = "reward_inter"
    /**
     * Same value as BANNER, so the two compare equal.
     */
    const val Banner = "banner"
    /**
     * Shared, unsynchronized lists. Writers and readers on different threads must coordinate.
     */
    var themes = ArrayList<Theme>()
    var banners = ArrayList<String>()
    var themeCurrent: Theme? = null

    const val FontName = "fontName"
    const val ColorNumberPin = "colorNumberPin"
    const val ColorIconTopPin = "colorIconTopPin"
    const val ShapeWaveVoice = "shapeWaveVoice"
    const val ColorEffectVoice = "colorEffectVoice"
    const val ColorPatternEdge = "colorPatternEdge"
    var IS_SHOW_ADS_NATIVE_THEME = true

    // Application info
    const val APP_NAME = "VoiceScreenLock"
    /**
     * Also used by Settings as its preferences file name.
     */
    const val APP_DB = "VoiceScreenLock"

    /**
     * Not the same numbers as the CODE_* request codes above.
     */
    const val TYPE_NOTIFICATION_PERMISSION = 1
    const val TYPE_OVERLAY_PERMISSION = 0
    const val IS_PERMISSION = "is_permission"
    const val IS_OVERLAY = "is_overlay"

    /**
     * Looking up a key not listed here returns null.
     */
    val fontIds = hashMapOf(
        "sf_pro" to R.font.sfpro_regular,
        "risque" to R.font.risque,
        "snap_itc" to R.font.snap_itc
    )
    var URL_VIDEO_GUIDE = ""
    const val FROM_HOME = "FROM_HOME"
    const val FROM_ONBOARDING = "FROM_ONBOARDING"

    const val IS_SET_LANG = "isSetLang"
    const val KEY_LANG = "keyLang"
    const val APPLIED_THEME_INDEX = "APPLIED_THEME_INDEX"
    const val IS_HAS_SET_PATTERN_PASSWORD = "IS_HAS_SET_PATTERN_PASSWORD"
    const val IS_HAS_SET_PIN_PASSWORD = "IS_HAS_SET_PIN_PASSWORD"
    const val IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT = "IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT"
    const val IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT_BACKUP = "IS_HAS_SHOW_DIALOG_PASSWORD_DEFAULT_BACKUP"
    const val IS_HAS_SHOW_ONBOARDING_VOICE = "IS_HAS_SHOW_ONBOARDING_VOICE"
    const val SHOW_INTRO_SCREEN = "SHOW_INTRO_SCREEN"
    const val INDEX_THEME = "INDEX_THEME"
    const val ICON = "ICON"

    const val IS_HAS_SET_PASSWORD_BY_USER = "IS_HAS_SET_PASSWORD_BY_USER"
    const val STATE_LOCK = "StateLock"
    /**
     * Prefix, meant to have a suffix appended.
     */
    const val EVENT_CLICK = "event_click_"
    const val TURN_ON = "TurnOn"
    const val KEY_COUNTRY = "KEY_COUNTRY"
    const val RATING_EXIT = "RATING_EXIT"
    const val KEY_IS_RATING = "KEY_IS_RATING"

    var MAX_TIME_AT_SPLASH: Long = 5000
    const val ENABLE_ADS = "ENABLE_ADS"

    /**
     * Compared with MINIMUM_VERSION_CODE elsewhere.
     */
    var CURERENT_VERSION_CODE: Long = 3
    var MINIMUM_VERSION_CODE: Long = 5
    var RATING_EXIT_TIMES: Long = 1
}
