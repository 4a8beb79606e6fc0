// Stand-in for the GradientTextView library (com.cbr.gradienttextview.GradientTextView): a text
// view whose text is painted with a left-to-right linear gradient. The two colours come from the
// framework attributes android:startColor and android:endColor on the view in the layout; either
// one left out is the view's text colour.
package com.cbr.gradienttextview

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

class GradientTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {
    private val startColor: Int
    private val endColor: Int

    init {
        // obtainStyledAttributes needs the attribute ids in ascending order: startColor < endColor.
        val a = context.obtainStyledAttributes(attrs, intArrayOf(android.R.attr.startColor, android.R.attr.endColor))
        startColor = a.getColor(0, currentTextColor)
        endColor = a.getColor(1, currentTextColor)
        a.recycle()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        paint.shader = LinearGradient(0f, 0f, w.toFloat(), 0f, startColor, endColor, Shader.TileMode.CLAMP)
    }
}
