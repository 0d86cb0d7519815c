/*
 * Keeps a dialog's content above the soft keyboard and reads or sets status and navigation bar
 * visibility, where each Pair is (status bar, navigation bar). applyAdjustResize chooses by API
 * level: on Android 11 and later it pads the content view by the IME inset. Below that it uses the
 * window's adjust-resize soft input mode when both bars are visible, and otherwise installs a
 * global-layout listener that sizes the content to the visible display frame. A listener returned
 * by applyAdjustResize or applyForcedAdjustResize should be passed to releaseForcedAdjustSize,
 * which removes it and restores MATCH_PARENT height.
 */
package com.zalvovan.uiview.internal.util

import android.app.Dialog
import android.content.res.Resources
import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager

import com.zalvovan.Log

internal object ViewUtil {
  private val TAG = ViewUtil::class.java.getName()

  /**
   * Uses the system display density, not the dialog's resources, and truncates; e.g. 100 px at
   * density 2.625 gives 38 dp.
   */
  fun pixelToDp(pixel: Int): Int {
    val dpiDensity = Resources.getSystem().displayMetrics.density
    return (pixel / dpiDensity).toInt()
  }

  /**
   * adjust_resize
   */
  @Suppress("DEPRECATION")
  fun applyAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
    val contentView: View? = dialog.findViewById(android.R.id.content)
    // The inset path needs nothing released later, so this branch returns null, while the pre-R
    // forced path returns its listener.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android 11 adjust_resize
      if (contentView == null) {
        Log.d(TAG, "contentView is null")
        return null
      }
      // This replaces any inset listener already set on the content view. The padding also zeroes
      // left, top and right padding. The insets are returned unchanged, so they keep flowing to
      // the view's children.
      contentView.setOnApplyWindowInsetsListener { v, insets ->
        val inset = insets?.getInsets(WindowInsets.Type.ime())
        if (inset != null) {
          Log.d(TAG, "adjustResize bottom : ${inset.bottom}")
          v.setPadding(0, 0, 0, inset.bottom)
        } else {
          Log.d(TAG, "inset is null")
        }
        insets
      }
      null
    } else {
      val systemBarsVisibility = getSystemBarsVisibility(dialog.window)
      // The window's adjust-resize mode is used only when both bars are visible; if either is
      // hidden, the forced listener sizes the content instead.
      if (systemBarsVisibility.first && systemBarsVisibility.second) {
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        null
      } else {
        applyForcedAdjustResize(dialog.window, contentView)
      }
    }
  }

  @Suppress("DEPRECATION")
  fun setSystemBarsVisibility(window: Window?, systemBarsVisibility: Pair<Boolean, Boolean>) {
    window?.let {
      // Full screen means both bars hidden. Below R, any other pair resets systemUiVisibility to
      // View.VISIBLE (0), clearing every flag, so hiding a single bar takes effect only on R and
      // later.
      val isFullScreen = !systemBarsVisibility.first && !systemBarsVisibility.second
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val windowInsetsController = it.decorView.windowInsetsController
        if (systemBarsVisibility.first) {
          windowInsetsController?.show(WindowInsets.Type.statusBars())
        } else {
          windowInsetsController?.hide(WindowInsets.Type.statusBars())
        }
        if (systemBarsVisibility.second) {
          windowInsetsController?.show(WindowInsets.Type.navigationBars())
        } else {
          windowInsetsController?.hide(WindowInsets.Type.navigationBars())
        }
        // In full screen, swiping from an edge brings the bars back for a short time rather than
        // showing them for good.
        if (isFullScreen) {
          it.setDecorFitsSystemWindows(false)
          windowInsetsController?.systemBarsBehavior =
            WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
      } else {
        if (isFullScreen) {
          it.decorView.systemUiVisibility =
            (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
              or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
              or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
              or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
              or View.SYSTEM_UI_FLAG_FULLSCREEN)
        } else {
          it.decorView.systemUiVisibility = View.VISIBLE
        }
      }
    }
  }

  @Suppress("DEPRECATION")
  fun getSystemBarsVisibility(window: Window?): Pair<Boolean, Boolean> {
    window?.let {
      val decorView = it.decorView
      if (decorView != null) {
        // On R and later, each bar is read separately. Below R, only the layout-fullscreen flag is
        // checked, so both values are always equal.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
          val rootWindowInsets = decorView.rootWindowInsets
          if (rootWindowInsets != null) {
            Pair(
              rootWindowInsets.isVisible(WindowInsets.Type.statusBars()),
              rootWindowInsets.isVisible(WindowInsets.Type.navigationBars())
            )
          } else {
            // Root insets are null before the decor view is attached, so the bars are assumed
            // visible.
            Pair(true, true)
          }
        } else {
          // Both bars are treated as hidden when the layout-fullscreen flag is set.
          val fullScreen =
            decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN != 0
          Pair(!fullScreen, !fullScreen)
        }
      }
    }
    // A null window also counts as both bars visible.
    return Pair(true, true)
  }

  @Suppress("DEPRECATION")
  fun applyForcedAdjustResize(dialog: Dialog): ViewTreeObserver.OnGlobalLayoutListener? {
    return applyForcedAdjustResize(
      dialog.window,
      dialog.findViewById(android.R.id.content)
    )
  }

  @Suppress("DEPRECATION")
  fun applyForcedAdjustResize(
    window: Window?,
    contentView: View?
  ): ViewTreeObserver.OnGlobalLayoutListener? {

    if (contentView == null) {
      Log.w(TAG, "rootView is null")
      return null
    }
    // Resizes the content view to the visible area above the soft keyboard.
    val listener = object : ViewTreeObserver.OnGlobalLayoutListener {
      override fun onGlobalLayout() {
        // This runs on every layout pass. The height is written and a layout requested only when
        // it changed, which keeps the requested layout from triggering endless passes.
        val height = getAdjustResizeContentHeight(window, contentView)
        if (contentView.layoutParams.height != height) {
          contentView.layoutParams.height = height
          contentView.requestLayout()
        }
      }
    }
    contentView.viewTreeObserver?.addOnGlobalLayoutListener(listener)
    return listener
  }

  fun releaseForcedAdjustSize(
    dialog: Dialog,
    onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?
  ) {
    releaseForcedAdjustSize(dialog.findViewById(android.R.id.content), onGlobalLayoutListener)
  }

  private fun releaseForcedAdjustSize(
    contentView: View?, onGlobalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener?
  ) {
    Log.d(TAG, "releaseForcedAdjustSize")
    // With no listener, the content height is left as it is and not reset to MATCH_PARENT.
    if (onGlobalLayoutListener == null) {
      Log.d(TAG, "onGlobalLayoutListener == null")
      return
    }
    contentView?.let {
      it.viewTreeObserver.removeOnGlobalLayoutListener(onGlobalLayoutListener)
      it.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
      it.requestLayout()
    }
  }

  @Suppress("DEPRECATION")
  fun getAdjustResizeContentHeight(dialog: Dialog): Int {
    return getAdjustResizeContentHeight(
      dialog.window,
      dialog.findViewById(android.R.id.content)
    )
  }

  @Suppress("DEPRECATION")
  fun getAdjustResizeContentHeight(window: Window?, contentView: View?): Int {
    window?.let {
      val decorView = it.decorView
      if (decorView != null) {
        val rect = Rect()
        decorView.getWindowVisibleDisplayFrame(rect)

        val location = IntArray(2)
        contentView?.getLocationOnScreen(location)

        // The height is the visible frame's bottom minus the content view's top on screen; e.g.
        // bottom 1500 and top 80 give 1420. With a null content view the location stays 0, so the
        // result is rect.bottom. With no window the method returns 0.
        return rect.bottom - location[1]
      }
    }
    return 0
  }
}
