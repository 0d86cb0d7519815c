/*
 * Builds a listener that runs a state-specific callback from a map, then forwards every event to
 * an optional outer listener. The map lookup comes first, so the outer listener always sees an
 * event only after that state's registered action has run.
 */
package com.zalvovan.uiview

import com.zalvovan.uiview.WebViewState.CLOSED
import com.zalvovan.uiview.WebViewState.FAILED
import com.zalvovan.uiview.WebViewState.OPENED
import com.zalvovan.uiview.WebViewState.REWARDED

interface OnWebViewEventListener {
    fun onEvent(state: WebViewState, result: WebViewResult)

    companion object {
        /**
         * WebView 종료나 보상 지급 등 특정 상태 관련 동작을 미리 등록할 수 있다.
         */
        @JvmSynthetic
        internal fun addCallback(
            listener: OnWebViewEventListener?,
            callbackMap: HashMap<WebViewState, () -> Unit>
        ) = object : OnWebViewEventListener {
            override fun onEvent(state: WebViewState, result: WebViewResult) {
                // States without a map entry, or outside these four, run no callback but are still
                // forwarded below.
                when (state) {
                    WebViewState.CLOSED -> {
                        callbackMap[CLOSED]?.invoke()
                    }
                    WebViewState.OPENED -> {
                        callbackMap[OPENED]?.invoke()
                    }
                    WebViewState.REWARDED -> {
                        callbackMap[REWARDED]?.invoke()
                    }
                    WebViewState.FAILED -> {
                        callbackMap[FAILED]?.invoke()
                    }
                    else -> {}
                }

                // Runs even when the map had no callback for this state; a null listener skips
                // forwarding.
                listener?.onEvent(state, result)
            }
        }
    }
}
