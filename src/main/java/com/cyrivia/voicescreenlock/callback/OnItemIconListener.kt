/*
 * One-method callback interface; implementers receive row taps from an icon list.
 */
package com.cyrivia.voicescreenlock.callback

/**
 * Reports a tap on a fake icon row: the icon resource, its app name and the row position.
 */
interface OnItemIconListener {
    fun onItemIconClick(idApp: Int, appName: String, position: Int)
}
