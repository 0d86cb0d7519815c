package com.zalvovan.emailauth;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

/**
 * The email-auth kit's deep links: nm{gameCode}://{host}/... goes to the kit of that host,
 * another scheme to the activity that handles it.
 */
public class EmailAuthDeepLinkManager {
    private static final String TAG = EmailAuthDeepLinkManager.class.getName();
    public static final String KIT_NAME = "emailauth";

    public static String getScheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    public static void startDeepLink(Uri uri) {
        Log.v(TAG, "deeplink : " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (getScheme().equalsIgnoreCase(uri.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
            return;
        }
        Activity activity = ActivityManager.getInstance().getActivity();
        try {
            if (activity != null) {
                activity.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The url with close=emailauth: the kit that opens it first closes the email-auth screen.
     */
    public static Uri appendClose(String url) {
        return Uri.parse(url).buildUpon().appendQueryParameter("close", KIT_NAME).build();
    }

    /**
     * The url with callback={kitName}: the kit that opens it calls that kit back when it closes.
     */
    public static Uri appendCallback(String url, String kitName) {
        return Uri.parse(url).buildUpon().appendQueryParameter("callback", kitName).build();
    }
}
