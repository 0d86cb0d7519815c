/*
 * Static helpers that keep, per channel name, the id of the linked channel account and that
 * channel's token in a private SharedPreferences file. Each key is a prefix plus the channel name,
 * so every channel has its own pair of entries. Setting either value to null deletes its key, and
 * the getters return null both for a missing key and for a null context.
 */
package com.zalvovan.storage;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps, per channel name, the channel's user id and token after a channel sign-in (null removes).
 */
public class ChannelDataManager {
    private static final String SETTING_FILENAME = "ZalvovanS.Channel";
    private static final String KEY_CONNECTED_CHANNEL_ID = "connectedChannelID.";
    private static final String KEY_CHANNEL_TOKEN = "channelToken.";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SETTING_FILENAME, Context.MODE_PRIVATE);
    }

    private static void put(Context context, String key, String value) {
        // A null value removes the key, so a later get returns its null default instead of a
        // stored value.
        if (value == null) {
            getSharedPreferences(context).edit().remove(key).apply();
        } else {
            getSharedPreferences(context).edit().putString(key, value).apply();
        }
    }

    public static String getConnectedChannelID(Context context, String channelName) {
        // Example: the channel "twitter" reads the key "connectedChannelID.twitter"; a null
        // context returns null without touching storage.
        return context == null ? null : getSharedPreferences(context).getString(KEY_CONNECTED_CHANNEL_ID + channelName, null);
    }

    public static void setConnectedChannelID(Context context, String channelName, String channelID) {
        put(context, KEY_CONNECTED_CHANNEL_ID + channelName, channelID);
    }

    public static String getChannelToken(Context context, String channelName) {
        return context == null ? null : getSharedPreferences(context).getString(KEY_CHANNEL_TOKEN + channelName, null);
    }

    public static void setChannelToken(Context context, String channelName, String token) {
        // Writes go through apply, so they return at once and reach the disk in the background.
        put(context, KEY_CHANNEL_TOKEN + channelName, token);
    }
}
