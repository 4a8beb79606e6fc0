/*
 * Holds an intro page's image resource id and title text.
 */
package com.cyrivia.voicescreenlock.model

data class Intro(
    var image: Int,
    var title: String
)
