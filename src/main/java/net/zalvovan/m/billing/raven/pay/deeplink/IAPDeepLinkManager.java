/*
 * Builds purchase-result and reward links in the game's scheme and dispatches links. The scheme is
 * "nm" plus the configured game code, and it is read on every call, so the routing check and every
 * builder use the same value. A link in that scheme is passed to the SDK's activity manager as a
 * new intent and does not go to the system. Any other link is started from the current activity,
 * if there is one. The string overload rebuilds a link from its parts and filters query keys
 * before sending it through the same routing.
 */
package net.zalvovan.m.billing.raven.pay.deeplink;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;

import java.util.Set;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** Builds and opens the deep links of the game's own scheme nm<gameCode>:// that the plugin sends. */
public class IAPDeepLinkManager {
    private static final String TAG = "IAPDeepLinkManager";

    /**
     * Built fresh on each call from the configuration. For example, game code "abc" gives the
     * scheme "nmabc".
     */
    private static String scheme() {
        return "nm" + ConfigurationImpl.getInstance().getGameCode();
    }

    /** Links of the game's own scheme go to the SDK's deep-link routing; others to the system. */
    public static void startDeepLink(Uri uri) {
        Log.d(TAG, "startDeepLink: " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (scheme().equals(uri.getScheme())) {
            ActivityManager.getInstance().onNewIntent(intent);
            return;
        }
        // When there is no current activity, the link is dropped. A failing start, such as no app
        // handling the link, is only printed.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity != null) {
            try {
                activity.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Opens nm<gameCode>://host/path?query, leaving out the query keys in dropKeys. */
    public static void startDeepLink(String host, String path, String query, Set<String> dropKeys) {
        // Parsing the joined string and then rebuilding it re-encodes every kept parameter. A
        // repeated key keeps all its values in their order, so "a=1&b=2&a=3" with dropKeys {b}
        // becomes "a=1&a=3". A null dropKeys keeps everything.
        Uri given = Uri.parse(scheme() + "://" + host + "/" + path + "?" + query);
        Uri.Builder builder = given.buildUpon().clearQuery();
        for (String key : given.getQueryParameterNames()) {
            if (dropKeys == null || !dropKeys.contains(key)) {
                for (String value : given.getQueryParameters(key)) {
                    builder.appendQueryParameter(key, value);
                }
            }
        }
        startDeepLink(builder.build());
    }

    /** nm<gameCode>://<target>/purchaseResult?resultCode=&resultMessage=&productCode= */
    public static Uri getPurchaseResultUri(String target, IAPResult result, String productCode) {
        // resultCode takes the result's response code, not its detail code. A null product code
        // becomes an empty value, so the productCode key is always present.
        return new Uri.Builder().scheme(scheme()).authority(target).path("purchaseResult")
                .appendQueryParameter("resultCode", String.valueOf(result.getResponse()))
                .appendQueryParameter("resultMessage", result.getMessage())
                .appendQueryParameter("productCode", productCode == null ? "" : productCode)
                .build();
    }

    /** nm<gameCode>://app.event.manager/purchase?resultCode=0, the reward link of a paid purchase. */
    public static Uri getRewardUri() {
        return new Uri.Builder().scheme(scheme()).authority("app.event.manager").path("purchase")
                .appendQueryParameter("resultCode", "0").build();
    }
}
