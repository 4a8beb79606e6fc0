package com.cyrivia.voicescreenlock.model

/**
 * A language row: locale is the language code, country tells apart two entries of one language.
 */
data class Country(
    var flagResId: Int,
    var name: String,
    var locale: String,
    var country: String = ""
)
