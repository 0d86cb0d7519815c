package com.zalvovan.uiview

/**
 * The events a WebView screen reports to its [OnWebViewEventListener].
 */
enum class WebViewState {
    OPENED,
    CLOSED,
    FAILED,
    REWARDED
}
