/*
 * Keeps every setting as a string in one map guarded by the instance lock, and the typed getters
 * convert each value on read. The xml load writes only keys that are still absent, while setters
 * always overwrite. The language is the only setting also mirrored into GameDetails, which
 * getLanguage prefers.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;
import com.zalvovan.base.GameDetails;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's settings. initWithXml reads res/xml/nmconfiguration.xml, whose root element holds one
 * element per setting (gameCode, zone, market, language, useLog, gatewayUrl, localizedLevel);
 * a value given through a setter before or after it wins over the file.
 */
public class ConfigurationImpl {
    private static final String TAG = "ConfigurationImpl";
    private static final String XML_NAME = "nmconfiguration";

    private static ConfigurationImpl instance;

    /**
     * Shared by the xml load and the setters, and touched only through the synchronized put and
     * get.
     */
    private final Map<String, String> values = new HashMap<>();

    public static synchronized ConfigurationImpl getInstance() {
        if (instance == null) {
            instance = new ConfigurationImpl();
        }
        return instance;
    }

    private ConfigurationImpl() {
    }

    public void initWithXml() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without an application context nothing is read, and the map keeps only setter values.
        if (context == null) {
            Log.w(TAG, "initWithXml: no application context");
            return;
        }
        // getIdentifier answers 0 when the app has no such resource, so a missing file is logged
        // and skipped rather than treated as an error.
        int id = context.getResources().getIdentifier(XML_NAME, "xml", context.getPackageName());
        if (id == 0) {
            Log.w(TAG, "initWithXml: xml/" + XML_NAME + " not found");
            return;
        }
        XmlResourceParser parser = context.getResources().getXml(id);
        try {
            String name = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    // Only children of the root, at depth 2, name a setting; root or deeper tags
                    // clear the name so their text is ignored. For
                    // <config><zone>kr</zone></config>, zone gets "kr".
                    name = parser.getDepth() == 2 ? parser.getName() : null;
                } else if (event == XmlPullParser.TEXT && name != null) {
                    // Text is trimmed, and put without override keeps any value a setter stored
                    // before this load.
                    put(name, parser.getText().trim(), false);
                } else if (event == XmlPullParser.END_TAG) {
                    // Clearing the name on each end tag keeps the whitespace between sibling
                    // elements from being taken as a value.
                    name = null;
                }
            }
        } catch (Exception e) {
            // A parse error stops the load, and keys read before it stay.
            Log.e(TAG, "initWithXml: " + e);
        } finally {
            // The parser is closed whether or not parsing failed.
            parser.close();
        }
        Log.d(TAG, "initWithXml: " + values);
    }

    private synchronized void put(String key, String value, boolean override) {
        // With override false an existing key stays as it is, even when its value is null.
        if (override || !values.containsKey(key)) {
            values.put(key, value);
        }
    }

    private synchronized String get(String key) {
        return values.get(key);
    }

    public String getGameCode() {
        return get("gameCode");
    }

    public void setGameCode(String gameCode) {
        put("gameCode", gameCode, true);
    }

    public String getZone() {
        return get("zone");
    }

    public void setZone(String zone) {
        put("zone", zone, true);
    }

    public String getMarket() {
        return get("market");
    }

    public void setMarket(String market) {
        put("market", market, true);
    }

    /**
     * The game's language: the one kept in GameDetails (whose listeners hear each change), else the
     * configured one.
     */
    public String getLanguage() {
        Context context = ActivityManager.getInstance().getApplicationContext();
        // GameDetails' stored language wins over the map, so the configured value is only a
        // fallback.
        String language = context == null ? null : GameDetails.INSTANCE.get(context, GameDetails.KEY_LANGUAGE);
        return language != null ? language : get("language");
    }

    public void setLanguage(String language) {
        put("language", language, true);
        // Without a context the language lives only in the map, and getLanguage falls back to it.
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            GameDetails.INSTANCE.set(context, GameDetails.KEY_LANGUAGE, language);
        }
    }

    public String getGatewayUrl() {
        String url = get("gatewayUrl");
        // Returns "" rather than null when unset.
        return url == null ? "" : url;
    }

    public void setGatewayUrl(String gatewayUrl) {
        put("gatewayUrl", gatewayUrl, true);
    }

    public boolean getUseLog() {
        // Per Boolean.parseBoolean, an unset value or any text other than "true" (case ignored)
        // reads as false.
        return Boolean.parseBoolean(get("useLog"));
    }

    public void setUseLog(boolean useLog) {
        put("useLog", String.valueOf(useLog), true);
    }

    public String getLocalizedLevel() {
        String level = get("localizedLevel");
        return level == null ? "" : level;
    }
}
