/*
 * Shows a native ad's headline, body and call-to-action text in an inflated layout. The template
 * id and the button colour are stored by their setters and read only inside setNativeAd. They must
 * therefore be set before the ad arrives to take effect.
 */
package com.cyrivia.voicescreenlock.ads

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.cyrivia.voicescreenlock.R
import com.google.android.gms.ads.nativead.NativeAd

/**
 * Holds a native ad in a template layout: the `gnt_template_type` attribute, or the one given to
 * setTemplateType. It stays empty and hidden until setNativeAd hands it an ad.
 */
class TemplateView(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private var templateType: Int
    private var callToActionBackgroundColor: Int? = null

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.TemplateView, 0, 0)
        // Without the attribute, the medium template layout is used.
        templateType = a.getResourceId(R.styleable.TemplateView_gnt_template_type, R.layout.gnt_medium_template_view)
        a.recycle()
        visibility = View.GONE
    }

    fun setTemplateType(layoutId: Int) {
        templateType = layoutId
    }

    fun setCallToActionViewBackground(color: Int) {
        callToActionBackgroundColor = color
    }

    fun setNativeAd(nativeAd: NativeAd) {
        // Views from a previous ad are removed so repeated calls do not stack templates.
        removeAllViews()
        LayoutInflater.from(context).inflate(templateType, this)
        // Every view is looked up optionally: a template without one of these ids leaves that text
        // out instead of failing.
        findViewById<TextView>(R.id.primary)?.text = nativeAd.headline
        findViewById<TextView>(R.id.body)?.text = nativeAd.body
        findViewById<TextView>(R.id.cta)?.let { cta ->
            cta.text = nativeAd.callToAction
            // Without a colour set, the template's own button background stays.
            callToActionBackgroundColor?.let { cta.setBackgroundColor(it) }
        }
        visibility = View.VISIBLE
    }
}
