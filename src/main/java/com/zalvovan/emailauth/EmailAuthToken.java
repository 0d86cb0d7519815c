package com.zalvovan.emailauth;

import android.text.TextUtils;

import com.zalvovan.util.Utils;

/**
 * The signed-in email account's token; expiresIn is the expiry time in seconds since the epoch.
 */
public class EmailAuthToken {
    public String accessToken = "";
    public String userKey = "";
    public long expiresIn;

    /**
     * An access token and a user key that have not expired.
     */
    public boolean isSessionValid() {
        return !TextUtils.isEmpty(accessToken) && !TextUtils.isEmpty(userKey)
                && Utils.getCurrentTimeMillis() / 1000L < expiresIn;
    }
}
