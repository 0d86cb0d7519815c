package com.zalvovan.core;

import android.content.Context;

import com.zalvovan.Log;
import com.zalvovan.plugin.IChannel;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.IUIView;

import java.util.HashSet;
import java.util.Set;

/**
 * Registers the kits: each kit class of the table that is in the build is taken through its static
 * getInstance() and registered by what it implements (UI view ids, deep-link hosts, transfer kit
 * name, channel, session and application callbacks). A kit class that is not in the build is
 * skipped.
 */
public class ClassLoader {
    private static final String TAG = "ClassLoader";

    /**
     * A kit: its class, its UI view id range (lower 0: none) and its deep-link hosts.
     */
    private static class Kit {
        final String className;
        final int lower;
        final int upper;
        final String[] hosts;

        Kit(String className, int lower, int upper, String... hosts) {
            this.className = className;
            this.lower = lower;
            this.upper = upper;
            this.hosts = hosts;
        }
    }

    private static final Kit[] KITS = {
            new Kit("com.zalvovan.uiview.WebViewPlugin", 0, 0, "commonwebview", "gameguide", "selfcertification",
                    "channelconnect", "coupon", "customersupport", "forum", "promotion", "chinarnauth", "notice"),
            new Kit("com.zalvovan.uiview.Exit", 13001, 13001, "exit"),
            new Kit("com.zalvovan.uiview.GameReview", 14001, 14001, "gamereview"),
            // Host "commonwebview" belongs to the web-view kit; this older kit keeps only its UI view id.
            new Kit("com.zalvovan.uiview.CommonWebView", 15001, 15001),
            new Kit("com.zalvovan.uiview.TermsOfService", 11001, 11099, "termsofservice"),
            new Kit("net.zalvovan.m.billing.raven.refer.IAP", 0, 0, "iap"),
            new Kit("com.zalvovan.log.impl.LogManager", 0, 0),
            new Kit("com.zalvovan.log.impl.CommonLogManager", 0, 0),
            new Kit("com.zalvovan.twitter.TwitterImpl", 0, 0),
            new Kit("com.zalvovan.emailauth.EmailAuthV2Impl", 0, 0, "emailauth"),
    };

    private static ClassLoader instance;

    private final Set<String> registered = new HashSet<>();
    private final Set<String> sessionRegistered = new HashSet<>();

    public static synchronized ClassLoader getInstance() {
        if (instance == null) {
            instance = new ClassLoader();
        }
        return instance;
    }

    private ClassLoader() {
    }

    /**
     * Registers the kits without session or application events (a process without the game's
     * activity, e.g. a push).
     */
    public void loadOnlyPluginClass(Context context) {
        load(context, false);
    }

    /**
     * Registers the kits, and hands them the session and application events.
     */
    public void loadPluginClass(Context context) {
        load(context, true);
    }

    private synchronized void load(Context context, boolean withCallbacks) {
        ActivityManager.getInstance().setApplicationContext(context);
        for (Kit kit : KITS) {
            Object plugin;
            try {
                plugin = Class.forName(kit.className).getMethod("getInstance").invoke(null);
            } catch (ClassNotFoundException e) {
                Log.d(TAG, "not in the build: " + kit.className);
                continue;
            } catch (Exception | LinkageError e) {
                Log.e(TAG, "cannot load " + kit.className + " : " + e);
                continue;
            }
            if (registered.add(kit.className)) {
                register(kit, plugin);
            }
            if (withCallbacks && sessionRegistered.add(kit.className)) {
                if (plugin instanceof SessionCallback) {
                    SessionImpl.getInstance().addSessionCallback((SessionCallback) plugin);
                }
                if (plugin instanceof ApplicationCallback) {
                    ActivityManager.getInstance().addApplicationCallback((ApplicationCallback) plugin);
                }
            }
        }
    }

    @SuppressWarnings("deprecation")
    private void register(Kit kit, Object plugin) {
        Log.d(TAG, "register " + kit.className);
        if (plugin instanceof IUIView && kit.lower > 0) {
            UIViewManager.getInstance().addUIView(kit.lower, kit.upper, (IUIView) plugin);
            ((IUIView) plugin).setLocation(kit.lower, 0);
        }
        if (plugin instanceof IDeepLink) {
            for (String host : kit.hosts) {
                ActivityManager.getInstance().addDeepLink(host, (IDeepLink) plugin);
            }
        }
        if (plugin instanceof ITransfer) {
            TransferManager.getInstance().addTransfer((ITransfer) plugin);
        }
        if (plugin instanceof IChannel) {
            IChannel channel = (IChannel) plugin;
            if (channel.checkConfiguration()) {
                ChannelManager.getInstance().addChannel(channel);
                channel.initialize();
            }
        }
    }
}
