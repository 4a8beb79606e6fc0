package com.cyrivia.voicescreenlock.model

/**
 * One key of the NumberPasswordAdapter keypad: type 0 is a digit, 1 deletes, 2 submits.
 */
data class ItemNumberPassword(
    var number: Int,
    var type: Int = 0
)
