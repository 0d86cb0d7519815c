package com.zalvovan.analytics;

import android.net.Uri;

/**
 * Builds store links that carry the launching game's command code as install referrer.
 */
public class ReferralReceiver {
    /**
     * Adds referrer=cmdCode=N to the url when cmdCode is not 0.
     */
    public static String makeReferralUrl(String url, int cmdCode) {
        if (cmdCode == 0) {
            return url;
        }
        return Uri.parse(url).buildUpon().appendQueryParameter("referrer", "cmdCode=" + cmdCode).build().toString();
    }
}
