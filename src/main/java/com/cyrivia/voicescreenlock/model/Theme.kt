/*
 * Carries one theme's colour strings, font, banner and id. Seven image getters map each part of
 * the lock screen to a file path built from that id. The paths are only computed here; nothing
 * checks that the files exist.
 */
package com.cyrivia.voicescreenlock.model

import android.content.Context

/**
 * One lock screen theme, parsed by Gson from the remote "themes" JSON array. Every parameter has
 * a default, so Gson builds it through the no-argument constructor and missing keys keep them.
 * The image getters give the local files ThemeLockActivity downloads for this theme:
 * <external files>/VoiceScreenLock/<name>_<id>.jpg.
 */
data class Theme(
    var id: Int = 0,
    var colorIconTopPin: String = "",
    var colorNumberPin: String = "",
    var colorPatternEdge: String = "",
    var colorEffectVoice: String = "",
    var shapeWaveVoice: String = "",
    var fontName: String = "",
    var banner: String = ""
) {
    fun background(context: Context) = imagePath(context, "background")

    fun bgIconTopPin(context: Context) = imagePath(context, "bg_icon_top_pin")

    fun bgStateUnSelectedPin(context: Context) = imagePath(context, "bg_state_unselected_pin")

    fun bgStateSelectedPin(context: Context) = imagePath(context, "bg_state_selected_pin")

    fun bgNumberPin(context: Context) = imagePath(context, "bg_number_pin")

    fun bgStateUnSelectedPattern(context: Context) = imagePath(context, "bg_state_unselected_pattern")

    fun bgStateSelectedPattern(context: Context) = imagePath(context, "bg_state_selected_pattern")

    /**
     * For example, id 7 and name "background" give <external
     * files>/VoiceScreenLock/background_7.jpg. All seven files of a theme share the same id
     * suffix.
     */
    private fun imagePath(context: Context, name: String): String {
        return context.getExternalFilesDir(null)?.absoluteFile?.absolutePath +
                "/VoiceScreenLock/" + name + "_" + id + ".jpg"
    }
}
