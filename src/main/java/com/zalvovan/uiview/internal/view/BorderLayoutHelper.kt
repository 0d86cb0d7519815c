package com.zalvovan.uiview.internal.view

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.os.Build
import android.os.Handler
import android.util.AttributeSet
import android.util.SparseBooleanArray
import android.util.SparseIntArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import androidx.annotation.RequiresApi
import com.zalvovan.webview.R

/**
 *
 * Helper of layout which has border line
 */

class BorderLayoutHelper {

    var borderRadius: Float = 0.0f
        set(value) {
            field = value
            layout?.let { onSizeChanged(it.width, it.height) }
            layout?.invalidate()
        }

    var borderWidth: Float = 0.0f
        set(value) {
            field = value
            layout?.invalidate()
        }

    var borderColor: Int = 0
        set(value) {
            field = value
            layout?.invalidate()
        }

    private var layout: ViewGroup? = null
    private var canvasSave: Int = 0
    private val path = Path()
    private val rect = RectF()
    private val paint = Paint()
    private val borderVisible = SparseBooleanArray()
    private val paddingOriginal = SparseIntArray()

    /**
     * Constructor of border layout helper instance
     */
    constructor(layout: ViewGroup, attrs: AttributeSet?, defStyle: Int) {
        this.initialize(layout, attrs, defStyle)
    }

    /**
     * Constructor of border layout helper instance
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    constructor(layout: ViewGroup, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) {
        this.initialize(layout, attrs, defStyleAttr)
    }

    private fun initialize(layout: ViewGroup, attrs: AttributeSet?, defStyle: Int) {
        // Use a software layer below API 18
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            layout.setLayerType(View.LAYER_TYPE_SOFTWARE, null)
        }

        // Initial border directions
        borderVisible.put(Gravity.LEFT, true)
        borderVisible.put(Gravity.TOP, true)
        borderVisible.put(Gravity.RIGHT, true)
        borderVisible.put(Gravity.BOTTOM, true)

        this.paddingOriginal.put(Gravity.LEFT, layout.paddingLeft)
        this.paddingOriginal.put(Gravity.TOP, layout.paddingTop)
        this.paddingOriginal.put(Gravity.RIGHT, layout.paddingRight)
        this.paddingOriginal.put(Gravity.BOTTOM, layout.paddingBottom)

        this.layout = layout
        // Padding is reapplied on a later main-loop pass so the border insets are added once the
        // helper is attached; during construction the layout's setPadding override ran before the
        // helper existed.
        Handler().post { refreshPadding() }

        // Read border attributes only when defined in XML
        if (attrs != null) {
            val attr = layout.context.obtainStyledAttributes(
                attrs, R.styleable.BorderRelativeLayout, defStyle, 0)

            this.borderRadius = attr.getDimension(R.styleable.BorderRelativeLayout_borderRadius, 0f)
            this.borderWidth = attr.getDimension(R.styleable.BorderRelativeLayout_borderWidth, 0f)
            this.borderColor = attr.getColor(R.styleable.BorderRelativeLayout_borderColor, 0)

            attr.recycle()
        }
    }

    private fun refreshPadding() {
        this.layout?.setPadding(
            this.paddingOriginal.get(Gravity.LEFT, 0),
            this.paddingOriginal.get(Gravity.TOP, 0),
            this.paddingOriginal.get(Gravity.RIGHT, 0),
            this.paddingOriginal.get(Gravity.BOTTOM, 0));
    }

    /**
     * Interface method of custom layout for calculate padding of border before dispatch to child of it
     */
    fun calculatePadding(left: Int, top: Int, right: Int, bottom: Int): IntArray {
        // The caller's padding is stored so that a later refreshPadding or visibility change can
        // recompute the insets from it without adding the border twice.
        this.paddingOriginal.put(Gravity.LEFT, left)
        this.paddingOriginal.put(Gravity.TOP, top)
        this.paddingOriginal.put(Gravity.RIGHT, right)
        this.paddingOriginal.put(Gravity.BOTTOM, bottom)

        // On API 16 and below the border padding is a third of the border width
        var borderSize = borderWidth.toInt()
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            borderSize /= 3
        }
        // Each visible side adds the border size to its padding, e.g. left 8 with a 6px border
        // gives 14, or 10 on API 16 and below, where the size is 6 / 3 = 2.
        return intArrayOf(left + (if (isBorderVisible(Gravity.LEFT)) borderSize else 0),
            top + (if (isBorderVisible(Gravity.TOP)) borderSize else 0),
            right + (if (isBorderVisible(Gravity.RIGHT)) borderSize else 0),
            bottom + (if (isBorderVisible(Gravity.BOTTOM)) borderSize else 0))
    }

    /**
     * Interface method of custom layout for eliminate the size of border, then reforming drawing path with rounded corner size
     */
    fun onSizeChanged(w: Int, h: Int) {
        this.path.reset()
        // The stroke is centred on the rect edge, so insetting by half the width keeps the whole
        // line inside the view; e.g. a width of 5 insets by 2 after truncation.
        val borderHalf = (this.borderWidth / 2).toInt()
        // Hidden sides are pushed 10000px outside the view so that edge, and its rounded corners,
        // fall outside the clip and the stroke.
        this.rect.set(
            (if (isBorderVisible(Gravity.LEFT)) borderHalf else -10000).toFloat(),
            (if (isBorderVisible(Gravity.TOP)) borderHalf else -10000).toFloat(),
            (if (isBorderVisible(Gravity.RIGHT)) w - borderHalf else w + 10000).toFloat(),
            (if (isBorderVisible(Gravity.BOTTOM)) h - borderHalf else h + 10000).toFloat())
        // Corners are rounded only when this runs; changing borderRadius or visibility calls it
        // again with the current size.
        this.path.addRoundRect(rect, borderRadius, borderRadius, Path.Direction.CW)
        this.path.close()
    }

    /**
     * Interface method of custom layout to handle border layout drawing before dispatch to its child work with, including clip dash-corner in round corner
     */
    fun onPreDispatchDraw(canvas: Canvas) {
        // The save count is kept so onPostDispatchDraw can undo the clip. The two calls must be
        // paired on the same canvas.
        this.canvasSave = canvas.save()
        // Children are clipped to the rounded rect so their content does not show past the rounded
        // corners.
        canvas.clipPath(this.path)
    }

    /**
     * Interface method of custom layout to handle border layout drawing after dispatch to its child work with, including ROUND BORDER drawing
     */
    fun onPostDispatchDraw(canvas: Canvas) {
        this.paint.style = Paint.Style.STROKE
        this.paint.strokeWidth = this.borderWidth
        this.paint.color = this.borderColor
        this.paint.flags = Paint.ANTI_ALIAS_FLAG

        // The stroke is drawn while the clip is still active, so only its half inside the path
        // edge is visible.
        canvas.drawRoundRect(this.rect, this.borderRadius, this.borderRadius, this.paint)
        canvas.restoreToCount(this.canvasSave)
    }

    /**
     * Each side of screen border visible setting
     *
     * @param gravity: Gravity value
     * @param visible: flag of border visible
     */
    fun setBorderVisible(gravity: Int, visible: Boolean) {
        // The padding is refreshed because a side's inset depends on whether its border is
        // visible.
        this.borderVisible.put(gravity, visible)
        this.layout?.let { onSizeChanged(it.width, it.height) }
        this.refreshPadding()
        this.layout?.invalidate()
    }

    /**
     * Each side of screen border visible querying
     *
     * @param gravity: Gravity value
     * @return flag of border visible
     */
    fun isBorderVisible(gravity: Int): Boolean {
        // Sides never set, including values that are not single Gravity sides, count as visible.
        return this.borderVisible.get(gravity, true)
    }


    companion object {
        /**
         * Tag for debugging of this class
         */
        private val TAG: String = BorderLayoutHelper::class.java.name

    }
}
