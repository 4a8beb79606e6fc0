/*
 * Holds a guide page's title text and image resource id.
 */
package com.cyrivia.voicescreenlock.model

data class Guide(
    var title: String,
    var idImage: Int
)
