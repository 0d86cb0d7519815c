package com.zalvovan.emailauth;

import android.net.Uri;

import com.zalvovan.uiview.common.CommonWebViewDeepLinkManager;

/**
 * The email-auth kit's deep links: the common ones (nm{gameCode}://{host}/... goes to the kit of that host, another
 * scheme to the activity that handles it), with "emailauth" as the kit that another kit closes.
 */
public class EmailAuthDeepLinkManager extends CommonWebViewDeepLinkManager {
    public static final String KIT_NAME = "emailauth";

    /**
     * The url with close=emailauth: the kit that opens it first closes the email-auth screen.
     */
    public static Uri appendClose(String url) {
        return appendClose(url, KIT_NAME);
    }
}
