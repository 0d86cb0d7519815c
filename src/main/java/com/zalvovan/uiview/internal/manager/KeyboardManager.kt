package com.zalvovan.uiview.internal.manager

import android.app.Dialog
import android.graphics.Rect
import android.view.ViewTreeObserver
import com.zalvovan.uiview.internal.util.ViewUtil

/**
 * Watches the dialog's visible frame and reports when the soft keyboard shows or hides.
 */
internal class KeyboardManager(private val dialog: Dialog) {
    /** Hides the system bars again after each change, when the dialog started in immersive mode. */
    var keepImmersiveMode = false

    private var layoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    private var keyboardShowing = false

    fun register(onChanged: (Boolean) -> Unit) {
        unregister()
        val decorView = dialog.window?.decorView ?: return
        val listener = ViewTreeObserver.OnGlobalLayoutListener {
            val frame = Rect()
            decorView.getWindowVisibleDisplayFrame(frame)
            val height = decorView.rootView.height
            // The keyboard counts as shown when the visible frame is more than 15% shorter.
            val showing = height > 0 && height - frame.bottom > height * 0.15
            if (showing != keyboardShowing) {
                keyboardShowing = showing
                if (keepImmersiveMode) {
                    ViewUtil.setSystemBarsVisibility(dialog.window, Pair(false, false))
                }
                onChanged(showing)
            }
        }
        decorView.viewTreeObserver.addOnGlobalLayoutListener(listener)
        layoutListener = listener
    }

    fun unregister() {
        layoutListener?.let { dialog.window?.decorView?.viewTreeObserver?.removeOnGlobalLayoutListener(it) }
        layoutListener = null
    }
}
