/*
 * Stateless static helpers. The only exception is the cached advertising id, which a pool thread
 * fills in and callers read.
 */
package com.zalvovan.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zalvovan.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Helpers of the SDK: resources by name, device and app facts, JSON.
 */
public class Utils {
    public interface AdvertisingIdCallback {
        void onReceived(String advertisingId);
    }

    public static int getResourceId(Context context, String type, String name) {
        // Looks the name up in the app's own package. A null context or name gives 0, the same
        // value getIdentifier returns for an unknown name, so callers must check for 0.
        if (context == null || name == null) return 0;
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getViewId(Context context, String name) {
        return getResourceId(context, "id", name);
    }

    public static int getStringId(Context context, String name) {
        return getResourceId(context, "string", name);
    }

    public static int getLayoutId(Context context, String name) {
        return getResourceId(context, "layout", name);
    }

    public static int getDrawableId(Context context, String name) {
        return getResourceId(context, "drawable", name);
    }

    public static int dpToPixel(float dp, Context context) {
        // The float result is truncated: 1.5 dp at density 2.0 gives 3, and 0.7 dp at density 1.0
        // gives 0.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static long getCurrentTimeMillis() {
        return System.currentTimeMillis();
    }

    /**
     * Takes a web view out of its parent and destroys it; a null view is left alone.
     */
    public static void destroyWebView(WebView webView) {
        if (webView == null) {
            return;
        }
        // The view leaves its parent before destroy, because destroy expects a web view that is no
        // longer in a view hierarchy.
        if (webView.getParent() instanceof ViewGroup) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    /**
     * Whether a page's callback is a plain JavaScript function name, dotted or not, that may be run
     * as "javascript:name(...)".
     */
    public static boolean isCallbackName(String callback) {
        // Each dotted segment starts with a letter, "_" or "$" and goes on with letters, digits,
        // "_" or "$". So "app.onDone" passes, while "a(1)", "a..b", "1a" or an empty string fail,
        // and nothing beyond a name goes into the javascript: URL.
        return callback != null && callback.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    /**
     * Whether a URL that a page hands on is an http or https page, the only kind loaded into a web
     * view.
     */
    public static boolean isWebUrl(String url) {
        String scheme = url == null || url.isEmpty() ? null : Uri.parse(url).getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * Whether a page's URL is on the host of the URL that its web view was opened with.
     */
    public static boolean isSameHost(String pageUrl, String openedUrl) {
        // A page URL with no host never matches; this covers a relative path and a null or empty
        // URL. An opened URL with no host never matches either, because equalsIgnoreCase(null) is
        // false.
        String host = pageUrl == null || pageUrl.isEmpty() ? null : Uri.parse(pageUrl).getHost();
        return host != null && openedUrl != null && host.equalsIgnoreCase(Uri.parse(openedUrl).getHost());
    }

    /**
     * The text on the clipboard, or "" when there is none.
     */
    public static String getClipData(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = clipboard == null ? null : clipboard.getPrimaryClip();
        // Only the first item is read. A missing service, an empty clip or a first item without
        // text all give "".
        if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
            return "";
        }
        return clip.getItemAt(0).getText().toString();
    }

    public static String getAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives "".
            return "";
        }
    }

    /**
     * The device's ANDROID_ID, or "" when there is none.
     */
    @SuppressLint("HardwareIds")
    public static String getAndroidID(Context context) {
        // A null context gives "", just like a device that has no id.
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }

    /**
     * The last id a fetch produced. It is volatile so that callers on other threads see what the
     * pool thread wrote, and it stays "" until the first fetch finishes.
     */
    private static volatile String advertisingId = "";

    /**
     * The advertising id from Play services, asked on a pool thread; the callback gets it on the
     * main thread, or "" when it can't be had (no Play services, any failure). Returns the id known
     * so far ("" before the first answer).
     */
    public static String getAdvertisingId(final Context context, final AdvertisingIdCallback callback) {
        // getAdvertisingIdInfo blocks and must not run on the main thread, so it runs on the
        // shared pool. This method returns the cached value at once, which makes the first call
        // return "".
        ThreadPoolManager.getInstance().getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String id = "";
                try {
                    AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    if (info.getId() != null) id = info.getId();
                } catch (Exception e) {
                    Log.w("Utils", "getAdvertisingId: " + e);
                }
                // A failed fetch also stores "", replacing any id that an earlier call had
                // fetched.
                advertisingId = id;
                final String answer = id;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback may be null; the fetch then only refreshes the cache.
                        if (callback != null) callback.onReceived(answer);
                    }
                });
            }
        });
        return advertisingId;
    }

    public static String getDeviceModelName() {
        return Build.MODEL;
    }

    public static String getTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * The zone's current offset from UTC, e.g. "+09:00".
     */
    public static String getTimeZoneOnLog() {
        // The offset is taken at the current instant, so daylight saving counts, and the
        // milliseconds are cut to whole minutes. For example, -12600000 ms gives -210 minutes,
        // then 3 hours and 30 minutes, so "-03:30". The English locale keeps the digits ASCII.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return String.format(java.util.Locale.ENGLISH, "%s%02d:%02d", minutes < 0 ? "-" : "+",
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * Converts the whole tree: nested objects become maps and arrays become lists, through
     * toValue.
     */
    public static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) return toMap((JSONObject) value);
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(toValue(array.get(i)));
            return list;
        }
        // JSONObject.NULL is org.json's marker for a JSON null. It becomes Java null so that
        // readers of the map see a plain null, and every other value is kept as it is.
        return value == JSONObject.NULL ? null : value;
    }

    private static Bundle getMetaData(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // metaData is null when the manifest declares no meta-data, and both readers below
            // treat that as absent.
            return info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getMetaDataString(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // Bundle.get returns the value's parsed type, so a number comes back as its text (123 as
        // "123"). A missing key gives null.
        Object value = metaData == null ? null : metaData.get(key);
        return value == null ? null : value.toString();
    }

    public static int getMetaDataInteger(Context context, String key) {
        Bundle metaData = getMetaData(context);
        // A missing bundle, a missing key or a value of another type all give 0.
        return metaData == null ? 0 : metaData.getInt(key, 0);
    }

    public static boolean isInstalledPackage(Context context, String packageName) {
        try {
            // An uninstalled package makes getPackageInfo throw NameNotFoundException, which is
            // turned into false.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isAvailableIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // True when at least one activity answers a VIEW intent for the URL.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
