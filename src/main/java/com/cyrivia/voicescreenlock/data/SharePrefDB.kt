/*
 * Keeps the app's settings in a private SharedPreferences file named "VoiceScreenLock", read and
 * written through typed Int, String and Boolean helpers. Each property or setter below ties one
 * key to those helpers with its own default, so reads return a value even before anything is
 * saved. All writes go through one editor created at construction and are applied asynchronously.
 * A theme is split into seven entries under Constants keys and rebuilt from them on read.
 */
package com.cyrivia.voicescreenlock.data

import android.content.Context
import android.content.SharedPreferences

import com.cyrivia.voicescreenlock.model.Theme
import com.cyrivia.voicescreenlock.utils.Constants

class SharePrefDB(var context: Context) {
    private val mSharedPreferences: SharedPreferences =
        context.getSharedPreferences("VoiceScreenLock", Context.MODE_PRIVATE)
    /**
     * One editor is reused for every write, and each put is followed by apply(). apply() updates
     * the in-memory values at once, so a read straight after a write already sees the new value.
     */
    private val mEditor: SharedPreferences.Editor = mSharedPreferences.edit()
    private val KEY_IS_SET_PIN = "key_is_set_pin"
    private val KEY_IS_TYPE_PIN = "key_is_type_pin"
    private val KEY_IS_TURN_ON_LOCK = "key_is_turn_on_lock"
    private val KEY_IS_SET_CONTENT_UNDO_LOCK = "key_is_set_content_undo_lock"
    private val KEY_RECOVERY_PASSCODE = "key_recovery_passcode"
    private val KEY_PIN = "key_pin"
    private val KEY_ID_BG_WALLPAPER = "key_id_bg_wallpaper"
    private val KEY_VOICE_PASSWORD = "key_voice_password"
    private val KEY_PATTERN = "key_is_pattern"
    private val KEY_INDEX_BG_NUMBER = "key_index_bg_number"
    private val KEY_ID_THEME = "key_id_theme"
    fun setValueInt(key: String, value: Int) {
        mEditor.putInt(key, value).apply()
    }

    fun getValueInt(key: String, defValue: Int): Int {
        return mSharedPreferences.getInt(key, defValue)
    }

    fun setValueString(key: String, value: String) {
        mEditor.putString(key, value).apply()
    }

    fun getValueString(key: String, defValue: String): String {
        // getString is typed as nullable, and toString() makes it a String. A non-null default is
        // passed and setValueString only stores non-null text, so the result is either the stored
        // text or defValue.
        return mSharedPreferences.getString(key, defValue).toString()
    }

    fun setValueBoolean(key: String, value: Boolean) {
        mEditor.putBoolean(key, value).apply()
    }

    fun getValueBoolean(key: String, defValue: Boolean): Boolean {
        return mSharedPreferences.getBoolean(key, defValue)
    }

    //Set/Check Pin Lock
    var isSetPinLock: Boolean
        get() = getValueBoolean(KEY_IS_SET_PIN, false)
        set(isSet) = setIsSetPinLock(isSet)

    /**
     * Backing setter for isSetPinLock. Callers may use either form, since both write the same key.
     */
    fun setIsSetPinLock(isSet: Boolean) {
        setValueBoolean(KEY_IS_SET_PIN, isSet)
    }

    /**
     * isTypePin reads this key with a default of true. PIN therefore counts as the lock type until
     * false is written here.
     */
    fun setIsTypePin(isTypePin: Boolean) {
        setValueBoolean(KEY_IS_TYPE_PIN, isTypePin)
    }

    //Type of Lock secure
    val isTypePin: Boolean
        get() = getValueBoolean(KEY_IS_TYPE_PIN, true)

    //Turn on/off Lock Screen
    var isTurnOnLockScreen: Boolean
        get() = getValueBoolean(KEY_IS_TURN_ON_LOCK, false)
        set(isTurnOn) = setIsTurnOnLockScreen(isTurnOn)

    fun setIsTurnOnLockScreen(isTurnOn: Boolean) {
        setValueBoolean(KEY_IS_TURN_ON_LOCK, isTurnOn)
    }

    //Set/Check Content of Undo Lock
    val isSetContentUndoLock: Boolean
        get() = getValueBoolean(KEY_IS_SET_CONTENT_UNDO_LOCK, false)

    fun setIsSetContentUndoLock(isSetContent: Boolean) {
        setValueBoolean(KEY_IS_SET_CONTENT_UNDO_LOCK, isSetContent)
    }

    //Recovery Pass
    fun setRecoveryPasscode(recoveryPasscode: String) {
        setValueString(KEY_RECOVERY_PASSCODE, recoveryPasscode)
    }

    /**
     * Returns an empty string when no recovery passcode has been stored.
     */
    fun getRecoveryPasscode() = getValueString(KEY_RECOVERY_PASSCODE, "")

    //Pin password
    var pinLock: String
        get() = getValueString(KEY_PIN, "1234")
        set(pin) = setValueString(KEY_PIN, pin)

    //Wallpaper path
    fun setPathBgWallpaper(path: String) {
        setValueString(KEY_ID_BG_WALLPAPER, path)
    }

    val pathBgWallpaper: String
        get() = getValueString(KEY_ID_BG_WALLPAPER, "")

    /**
     * Falls back to "Hello" when no voice password is stored. In the same way, pinLock falls back
     * to "1234".
     */
    var voicePassword: String
        get() = getValueString(KEY_VOICE_PASSWORD, "Hello")
        set(pass) = setValueString(KEY_VOICE_PASSWORD, pass)

    fun setPattern(pattern: String) {
        setValueString(KEY_PATTERN, pattern)
    }

    val pattern: String
        get() = getValueString(KEY_PATTERN, "")

    /**
     * True whenever any non-empty pattern is stored. Calling setPattern("") makes it false again.
     */
    val isPattern: Boolean
        get() = pattern != ""

    fun setIndexBgNumber(index: Int) {
        setValueInt(KEY_INDEX_BG_NUMBER, index)
    }

    /**
     * Returns index 0 when none has been saved.
     */
    fun getIndexBgNumber(): Int {
        return getValueInt(KEY_INDEX_BG_NUMBER, 0)
    }

    fun setIdTheme(id: Int) {
        setValueInt(KEY_ID_THEME, id)
    }

    fun getIdTheme(): Int {
        return getValueInt(KEY_ID_THEME, 0)
    }

    /**
     * Writes seven separate entries, each with its own apply(). The theme id goes under
     * Constants.Id, a different key from KEY_ID_THEME used by setIdTheme/getIdTheme.
     */
    fun setTheme(theme: Theme) {
        setValueInt(Constants.Id, theme.id)
        setValueString(Constants.ColorIconTopPin, theme.colorIconTopPin)
        setValueString(Constants.ColorNumberPin, theme.colorNumberPin)
        setValueString(Constants.ColorPatternEdge, theme.colorPatternEdge)
        setValueString(Constants.ColorEffectVoice, theme.colorEffectVoice)
        setValueString(Constants.ShapeWaveVoice, theme.shapeWaveVoice)
        setValueString(Constants.FontName, theme.fontName)
    }

    // Returns null when no theme has been saved (id 0)
    val theme: Theme?
        get() {
            val id = getValueInt(Constants.Id, 0)
            // Id 0 marks "no saved theme", so a Theme saved with id 0 also reads back as null.
            if (id == 0) return null
            // Any field that is missing comes back as an empty string, not null.
            val colorIconTopPin = getValueString(Constants.ColorIconTopPin, "")
            val colorNumberPin = getValueString(Constants.ColorNumberPin, "")
            val colorPatternEdge = getValueString(Constants.ColorPatternEdge, "")
            val colorEffectVoice = getValueString(Constants.ColorEffectVoice, "")
            val shapeWaveVoice = getValueString(Constants.ShapeWaveVoice, "")
            val fontName = getValueString(Constants.FontName, "")
            return Theme(
                id,
                colorIconTopPin,
                colorNumberPin,
                colorPatternEdge,
                colorEffectVoice,
                shapeWaveVoice,
                fontName
            )
        }

    /**
     * Reads false until setFirstTurnOn is called. No method here sets it back.
     */
    fun isFirstTurnOn(): Boolean {
        return getValueBoolean("TurnOn", false)
    }

    fun setFirstTurnOn() {
        setValueBoolean("TurnOn", true)
    }

    /**
     * This flag is inverted: isFirstInstall reads true until this call stores false, and nothing
     * here restores true.
     */
    fun setFirstInstall() {
        setValueBoolean("install", false)
    }

    fun isFirstInstall(): Boolean {
        return getValueBoolean("install", true)
    }
}
