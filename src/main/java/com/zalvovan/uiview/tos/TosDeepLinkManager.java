package com.zalvovan.uiview.tos;

import android.net.Uri;

import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/**
 * The terms-of-service kit's deep links: the common ones, with "termsofservice" as the kit that another kit closes.
 */
public class TosDeepLinkManager extends CommonWebViewDeepLinkManager {
    public static Uri appendClose(String url) {
        return appendClose(url, "termsofservice");
    }
}
