package com.zalvovan.uiview.internal.util

import android.annotation.TargetApi
import android.view.DisplayCutout
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import java.util.WeakHashMap

/**
 * Saves and restores a view's margins (left, top, right, bottom): the origin margins, taken before
 * any cutout inset, and the current ones, taken before the keyboard changes them.
 */
internal class MarginHelper private constructor(private val view: View) {
    private class Saved {
        var origin: IntArray? = null
        var current: IntArray? = null
    }

    private val saved: Saved get() = SAVED.getOrPut(view) { Saved() }

    private val params: ViewGroup.MarginLayoutParams?
        get() = view.layoutParams as? ViewGroup.MarginLayoutParams

    private fun read(): IntArray? = params?.let { intArrayOf(it.leftMargin, it.topMargin, it.rightMargin, it.bottomMargin) }

    private fun write(margins: IntArray?) {
        val p = params ?: return
        margins ?: return
        p.setMargins(margins[0], margins[1], margins[2], margins[3])
        view.layoutParams = p
    }

    fun saveOriginMargin() {
        saved.origin = read()
    }

    /** With no origin saved yet, the margins as they are now become the origin. */
    fun restoreOriginMargin() {
        if (saved.origin == null) saveOriginMargin() else write(saved.origin)
    }

    fun saveCurrentMargin() {
        saved.current = read()
    }

    fun restoreCurrentMargin() {
        write(saved.current)
    }

    fun addMargin(left: Int, top: Int, right: Int, bottom: Int) {
        read()?.let { write(intArrayOf(it[0] + left, it[1] + top, it[2] + right, it[3] + bottom)) }
    }

    /** Back to the origin margins, plus the cutout's safe inset on each given side. */
    @TargetApi(28)
    fun onChangedCutout(cutout: DisplayCutout, vararg gravity: Int) {
        restoreOriginMargin()
        addMargin(
            if (Gravity.LEFT in gravity) cutout.safeInsetLeft else 0,
            if (Gravity.TOP in gravity) cutout.safeInsetTop else 0,
            if (Gravity.RIGHT in gravity) cutout.safeInsetRight else 0,
            if (Gravity.BOTTOM in gravity) cutout.safeInsetBottom else 0
        )
    }

    companion object {
        private val SAVED = WeakHashMap<View, Saved>()

        fun with(view: View) = MarginHelper(view)
    }
}
