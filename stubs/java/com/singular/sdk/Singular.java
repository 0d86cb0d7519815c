// Stand-in for the Singular attribution SDK (com.singular.sdk), which no registry serves: called members only.
// It keeps the session and resolves the launch link itself; events are logged (tag "Singular") instead of being sent.
package com.singular.sdk;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public final class Singular {
    private static String sessionId;

    private Singular() {
    }

    public static void init(Context context, SingularConfig config) {
        sessionId = UUID.randomUUID().toString();
        Log.i("Singular", "init " + config.apiKey + " session " + sessionId);
        Uri link = config.linkIntent == null ? null : config.linkIntent.getData();
        if (link != null && config.linkHandler != null) {
            config.linkHandler.onResolved(new SingularLinkParams(link.toString(), link.getQueryParameter("passthrough"), false));
        }
    }

    public static String getSessionId() {
        return sessionId;
    }

    /** Attributes come as name, value pairs. */
    public static void event(String name, Object... attributes) {
        if (attributes.length % 2 != 0) {
            throw new IllegalArgumentException("attributes must be name/value pairs");
        }
        Map<Object, Object> pairs = new LinkedHashMap<>();
        for (int i = 0; i < attributes.length; i += 2) {
            pairs.put(attributes[i], attributes[i + 1]);
        }
        Log.i("Singular", "event " + name + " " + pairs);
    }
}
