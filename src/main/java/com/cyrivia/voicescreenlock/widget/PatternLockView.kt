/*
 * Touch events go to selectCellAt, which maps a point to a cell through cellAt and appends new ids
 * to mSelectedIds. onDraw reads that list to paint cell backgrounds, the lines between selected
 * cells, and a trailing line to the finger. Cell geometry is recomputed from the current size and
 * padding on every call, so there is no layout cache to keep in step. Styling comes from XML
 * attributes, and each setter replaces one value and redraws.
 */
package com.cyrivia.voicescreenlock.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

import com.cyrivia.voicescreenlock.R

/**
 * A 3x3 grid the user draws a pattern on. Cells are numbered 0 to 8 row by row; when the finger
 * lifts, the listener gets the ids of the touched cells in drawing order.
 */
class PatternLockView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Called once per finished drawing with a copy of the ids, so the receiver may keep or change
     * the list.
     */
    interface OnPatternListener {
        /**
         * Returning true clears the drawing at once; false leaves it shown until the next touch.
         */
        fun onComplete(ids: ArrayList<Int>): Boolean
    }

    /**
     * When a background is null, a plain dot is drawn for that cell instead.
     */
    private var mRegularCellBackground: Drawable? = null
    private var mSelectedCellBackground: Drawable? = null
    /**
     * Cells in the order they were entered; selectCellAt keeps out duplicates.
     */
    private val mSelectedIds = ArrayList<Int>()
    private var mListener: OnPatternListener? = null
    /**
     * Last touch point; the trailing line ends here while drawing.
     */
    private var mTouchX = 0f
    private var mTouchY = 0f
    /**
     * True only between ACTION_DOWN and ACTION_UP or ACTION_CANCEL.
     */
    private var mIsDrawing = false

    private val mLinePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    /**
     * Paint for the fallback dots when a cell background drawable is missing.
     */
    private val mDotPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    init {
        val a = context.obtainStyledAttributes(attrs, R.styleable.PatternLockView, defStyleAttr, 0)
        mRegularCellBackground = a.getDrawable(R.styleable.PatternLockView_plv_regularCellBackground)
        mSelectedCellBackground = a.getDrawable(R.styleable.PatternLockView_plv_selectedCellBackground)
        mLinePaint.color = a.getColor(R.styleable.PatternLockView_plv_regularLineColor, Color.WHITE)
        // The default is 4 dp in pixels; for example, density 2.0 gives a width of 8.
        mLinePaint.strokeWidth = a.getDimension(
            R.styleable.PatternLockView_plv_lineWidth, 4 * resources.displayMetrics.density
        )
        a.recycle()
    }

    fun setOnPatternListener(listener: OnPatternListener) {
        mListener = listener
    }

    fun setRegularCellBackground(drawable: Drawable) {
        mRegularCellBackground = drawable
        invalidate()
    }

    fun setSelectedCellBackground(drawable: Drawable) {
        mSelectedCellBackground = drawable
        invalidate()
    }

    fun setRegularLineColor(color: Int) {
        mLinePaint.color = color
        invalidate()
    }

    /**
     * Starts a fresh drawing with the current backgrounds and colours.
     */
    fun start() {
        mSelectedIds.clear()
        // The listener is kept; only the drawing state is reset.
        mIsDrawing = false
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = getDefaultSize(suggestedMinimumWidth, widthMeasureSpec)
        val height = getDefaultSize(suggestedMinimumHeight, heightMeasureSpec)
        // Always square: for example, 400 by 600 is measured as 400 by 400.
        val size = minOf(width, height)
        setMeasuredDimension(size, size)
    }

    /**
     * For example, a width of 300 with 30 of padding on each side gives cells 80 wide.
     */
    private fun cellWidth() = (width - paddingLeft - paddingRight) / 3f

    private fun cellHeight() = (height - paddingTop - paddingBottom) / 3f

    /**
     * id % 3 is the column and id / 3 the row. For example, id 5 with 100-pixel cells and no
     * padding has its centre at (250, 150).
     */
    private fun centerX(id: Int) = paddingLeft + cellWidth() * (id % 3 + 0.5f)

    private fun centerY(id: Int) = paddingTop + cellHeight() * (id / 3 + 0.5f)

    /**
     * A touch hits a cell when it is within 40% of the cell size from the cell's centre, so a
     * finger passing between two cells selects neither.
     */
    private fun cellAt(x: Float, y: Float): Int {
        // For example, 100-pixel cells give a radius of 40, leaving a 20-pixel gap between
        // neighbouring hit circles.
        val radius = minOf(cellWidth(), cellHeight()) * 0.4f
        // The radius is under half the cell size, so the circles never overlap and at most one
        // cell matches.
        for (id in 0 until 9) {
            val dx = x - centerX(id)
            val dy = y - centerY(id)
            if (dx * dx + dy * dy <= radius * radius) {
                return id
            }
        }
        return -1
    }

    private fun selectCellAt(x: Float, y: Float) {
        val id = cellAt(x, y)
        // A cell already taken is skipped. Passing over a cell adds it only if some sampled touch
        // point falls within its radius.
        if (id != -1 && !mSelectedIds.contains(id)) {
            mSelectedIds.add(id)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                // A new touch also clears a drawing left on screen after the listener returned
                // false.
                mSelectedIds.clear()
                mIsDrawing = true
                selectCellAt(event.x, event.y)
            }

            MotionEvent.ACTION_MOVE -> {
                if (mIsDrawing) {
                    // Historical points are checked so a fast swipe between frames does not skip
                    // cells.
                    for (i in 0 until event.historySize) {
                        selectCellAt(event.getHistoricalX(i), event.getHistoricalY(i))
                    }
                    selectCellAt(event.x, event.y)
                }
            }

            MotionEvent.ACTION_UP -> {
                if (mIsDrawing) {
                    // The lift point is sampled too, so a cell reached only at the end still
                    // counts.
                    selectCellAt(event.x, event.y)
                    mIsDrawing = false
                    // A gesture that touched no cell ends without calling the listener.
                    if (mSelectedIds.isNotEmpty()) {
                        // Receives a copy, so clearing mSelectedIds afterwards does not change
                        // what the listener holds.
                        val clear = mListener?.onComplete(ArrayList(mSelectedIds)) ?: true
                        if (clear) {
                            mSelectedIds.clear()
                        }
                    }
                }
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled gesture is discarded without reporting.
                mIsDrawing = false
                mSelectedIds.clear()
            }
        }
        // Stored for every action but used only while mIsDrawing is true.
        mTouchX = event.x
        mTouchY = event.y
        invalidate()
        // True claims the whole gesture so move and up events keep arriving. A disabled view
        // returns false and gets none.
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // For example, 100-pixel cells give drawables 60 pixels square, and fallback dots of
        // radius 15.
        val half = minOf(cellWidth(), cellHeight()) * 0.3f
        for (id in 0 until 9) {
            val cx = centerX(id)
            val cy = centerY(id)
            val background = if (mSelectedIds.contains(id)) mSelectedCellBackground else mRegularCellBackground
            if (background != null) {
                background.setBounds((cx - half).toInt(), (cy - half).toInt(), (cx + half).toInt(), (cy + half).toInt())
                background.draw(canvas)
            } else {
                // Selected fallback dots take the line colour; unselected ones are light grey.
                mDotPaint.color = if (mSelectedIds.contains(id)) mLinePaint.color else Color.LTGRAY
                canvas.drawCircle(cx, cy, half / 2, mDotPaint)
            }
        }
        // Lines join the cells in selection order, so the same set of cells drawn in another order
        // looks different.
        for (i in 1 until mSelectedIds.size) {
            canvas.drawLine(
                centerX(mSelectedIds[i - 1]), centerY(mSelectedIds[i - 1]),
                centerX(mSelectedIds[i]), centerY(mSelectedIds[i]), mLinePaint
            )
        }
        // The trailing line shows only during a drawing, from the last selected cell to the
        // finger.
        if (mIsDrawing && mSelectedIds.isNotEmpty()) {
            val last = mSelectedIds[mSelectedIds.size - 1]
            canvas.drawLine(centerX(last), centerY(last), mTouchX, mTouchY, mLinePaint)
        }
    }
}
