package net.zalvovan.m.billing.raven.helper;

import android.app.Activity;

import com.zalvovan.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

public class Utility {
    private static volatile String adid = "";

    /** Puts key/value pairs into json and returns it. */
    public static JSONObject put(JSONObject json, Object... pairs) {
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public static String mapToJsonString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /** Fetches the advertising id once in the background; the logs read it through getADID(). */
    public static void initADID(Activity activity) {
        String cached = Utils.getAdvertisingId(activity, new Utils.AdvertisingIdCallback() {
            @Override
            public void onReceived(String id) {
                adid = id == null ? "" : id;
            }
        });
        if (cached != null && !cached.isEmpty()) {
            adid = cached;
        }
    }

    public static String getADID() {
        return adid;
    }

    /**
     * A local transaction id for a purchase that the server never registered: the prefix digit,
     * the time in milliseconds and four random digits (18 digits, below Long.MAX_VALUE).
     */
    public static long generateTransactionId(int prefix) {
        return Long.parseLong(prefix + String.valueOf(System.currentTimeMillis())
                + String.format("%04d", ThreadLocalRandom.current().nextInt(10000)));
    }
}
