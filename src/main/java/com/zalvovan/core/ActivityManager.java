/*
 * Lazily created singleton holding the current activity and its application context, deep link
 * handlers keyed by host, and lifecycle callbacks. onNewIntent checks a link's scheme against "nm"
 * plus the configured game code and posts the link to the handler for its host on the main thread.
 * Each lifecycle method passes its event to every registered callback in registration order.
 * Registration is package-private, so only classes in this package add handlers and callbacks.
 */
package com.zalvovan.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.zalvovan.Log;
import com.zalvovan.plugin.IDeepLink;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the game's activity, routes deep links nm{gameCode}://{host}/... to the kit registered for
 * the host, and hands the activity's lifecycle events to the kits.
 */
public class ActivityManager {
    private static final String TAG = "ActivityManager";

    /**
     * Made on the first getInstance; the synchronized getter stops two threads from each creating
     * one.
     */
    private static ActivityManager instance;

    /**
     * volatile, so a value set on one thread is seen by threads that read it without a lock.
     */
    private volatile Activity activity;
    private volatile Context applicationContext;
    /**
     * One handler per host: a second addDeepLink for the same host replaces the first.
     */
    private final Map<String, IDeepLink> deepLinks = new ConcurrentHashMap<>();
    /**
     * Copy-on-write, so a callback added during dispatch causes no
     * ConcurrentModificationException; each loop sees the list as it was when the loop began.
     */
    private final List<ApplicationCallback> applicationCallbacks = new CopyOnWriteArrayList<>();

    public static synchronized ActivityManager getInstance() {
        if (instance == null) {
            instance = new ActivityManager();
        }
        return instance;
    }

    private ActivityManager() {
    }

    public Activity getActivity() {
        return activity;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    void setActivity(Activity activity) {
        this.activity = activity;
        // activity must be non-null here, or getApplicationContext throws NullPointerException.
        setApplicationContext(activity.getApplicationContext());
    }

    void setApplicationContext(Context context) {
        // A null context is ignored and the previous value kept. Otherwise the application context
        // is stored, or the given context itself when it has none.
        if (context != null) {
            applicationContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    void addDeepLink(String host, IDeepLink deepLink) {
        deepLinks.put(host, deepLink);
    }

    void addApplicationCallback(ApplicationCallback callback) {
        // contains uses equals, so adding an equal callback again does nothing.
        if (!applicationCallbacks.contains(callback)) {
            applicationCallbacks.add(callback);
        }
    }

    /**
     * Hands a deep link of this game's scheme to the kit of its host, on the main thread; other
     * links are ignored.
     *
     * @return true when a kit takes the link
     */
    public boolean onNewIntent(Intent intent) {
        final Uri uri = intent == null ? null : intent.getData();
        Log.d(TAG, "onNewIntent: " + uri);
        if (uri == null || !("nm" + ConfigurationImpl.getInstance().getGameCode()).equals(uri.getScheme())
                || uri.getHost() == null) {
            return false;
        }
        final IDeepLink deepLink = deepLinks.get(uri.getHost());
        // A host with no handler is logged and returns false, the same as a link from another
        // scheme.
        if (deepLink == null) {
            Log.w(TAG, "no kit for deep link host: " + uri.getHost());
            return false;
        }
        // The handler runs later on the main thread, so true means a kit was found, not that it
        // has handled the link.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deepLink.onDeepLink(uri);
            }
        });
        return true;
    }

    /**
     * Callbacks run on the caller's thread, in registration order.
     */
    public void onResume() {
        for (ApplicationCallback callback : applicationCallbacks) callback.onResume();
    }

    public void onPause() {
        for (ApplicationCallback callback : applicationCallbacks) callback.onPause();
    }

    public void onStop() {
        for (ApplicationCallback callback : applicationCallbacks) callback.onStop();
    }

    public void onDestroy() {
        for (ApplicationCallback callback : applicationCallbacks) callback.onDestroy();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ApplicationCallback callback : applicationCallbacks) callback.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ApplicationCallback callback : applicationCallbacks) {
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        for (ApplicationCallback callback : applicationCallbacks) callback.onConfigurationChanged(newConfig);
    }
}
