package com.cyrivia.voicescreenlock.model

/**
 * One key of the PinLockActivity keypad: type 0 is a digit, 1 is Clear and 2 is Next.
 */
data class ItemNumber(
    var title: String,
    var type: Int = 0
)
