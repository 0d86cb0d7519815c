package com.zalvovan.uiview.internal.view

import android.content.Context
import android.graphics.Canvas
import android.os.Build
import android.util.AttributeSet
import android.widget.RelativeLayout
import androidx.annotation.RequiresApi

/**
 *
 * Layout which using relative layout with border draw feature
 */

class BorderRelativeLayout: com.zalvovan.uiview.internal.view.BorderLayout, RelativeLayout {

    /**
     * This is null until the three- or four-argument constructor body runs, so calls made during
     * super construction fall back to the defaults below.
     */
    private var helper: BorderLayoutHelper? = null

    override var borderRadius: Float
        set(value) {
            this.helper?.borderRadius = value
        }
        get() {
            return if (this.helper != null) this.helper!!.borderRadius else 0f
        }

    override var borderWidth: Float
        set(value) {
            this.helper?.borderWidth = value
        }
        get() {
            return if (this.helper != null) this.helper!!.borderWidth else 0f
        }

    override var borderColor: Int
        set(value) {
            this.helper?.borderColor = value
        }
        get() {
            return if (this.helper != null) this.helper!!.borderColor else 0
        }

    /**
     * Constructor of border relative layout instance
     */
    constructor(context: Context) : this(context, null)

    /**
     * Constructor of border relative layout instance
     */
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs,0)

    /**
     * Constructor of border relative layout instance
     */
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        this.helper = BorderLayoutHelper(this, attrs, defStyle)
    }

    /**
     * Constructor of border relative layout instance
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        this.helper = BorderLayoutHelper(this, attrs, defStyleAttr, defStyleRes)
    }

    /**
     * Any padding set on this view, including the padding from XML, gets the border insets on top.
     * Reading the padding back returns the inflated values.
     */
    override fun setPadding(left: Int, top: Int, right: Int, bottom: Int) {
        // Without a helper, which happens during super construction, the padding is passed through
        // unchanged.
        val paddingLeftRightBottom = this.helper?.calculatePadding(left, top, right, bottom) ?:
            intArrayOf(left, top, right, bottom)

        super.setPadding(paddingLeftRightBottom[0], paddingLeftRightBottom[1], paddingLeftRightBottom[2], paddingLeftRightBottom[3])
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        this.helper?.onSizeChanged(w, h)
    }

    override fun dispatchDraw(canvas: Canvas) {
        // Order matters: the clip is set before the children draw and removed after the border is
        // drawn on top of them.
        this.helper?.onPreDispatchDraw(canvas)
        super.dispatchDraw(canvas)
        this.helper?.onPostDispatchDraw(canvas)
    }

    /** The radius from XML, kept so that squared corners can be rounded again. */
    private var roundRadius: Float? = null

    /**
     * Rounds the corners with the XML radius, or squares them.
     */
    fun setRound(round: Boolean) {
        val helper = this.helper ?: return
        val radius = roundRadius ?: helper.borderRadius.also { roundRadius = it }
        helper.borderRadius = if (round) radius else 0f
        helper.onSizeChanged(width, height)
    }

    /**
     * Each side of screen border visible setting
     *
     * @param gravity: Gravity value
     * @param visible: flag of border visible
     */
    override fun setBorderVisible(gravity: Int, visible: Boolean) {
        this.helper?.setBorderVisible(gravity, visible)
    }

    /**
     * Each side of screen border visible querying
     *
     * @param gravity: Gravity value
     * @return flag of border visible
     */
    override fun isBorderVisible(gravity: Int): Boolean {
        // This defaults to visible, matching the helper's default for sides that were never set.
        return this.helper?.isBorderVisible(gravity) ?: true
    }
}
