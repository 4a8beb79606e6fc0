/*
 * Shows a lock screen preview with no state of its own; tapping either the back icon or the
 * preview area closes it through finish.
 */
package com.cyrivia.voicescreenlock.activity

import android.os.Bundle
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.cyrivia.voicescreenlock.R

class PreviewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preview)
        handlerEvent()
    }

    private fun handlerEvent() {
        findViewById<ImageView>(R.id.ivBack).setOnClickListener { finish() }
        findViewById<LinearLayout>(R.id.lnScreenPreview).setOnClickListener { finish() }
    }
}
