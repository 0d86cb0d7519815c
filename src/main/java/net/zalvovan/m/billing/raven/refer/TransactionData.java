package net.zalvovan.m.billing.raven.refer;

import org.json.JSONException;
import org.json.JSONObject;

/** The transaction to register with the billing server: item, mode flag, world and extra parameters. */
public class TransactionData {
    private final JSONObject data = new JSONObject();
    private final JSONObject params = new JSONObject();

    public void setItemId(String itemId) {
        put(data, "itemId", itemId);
    }

    public void setModeFlag(String modeFlag) {
        put(data, "modeFlag", modeFlag);
    }

    public void setWorldId(String worldId) {
        put(data, "worldId", worldId);
    }

    public void addParam(String key, String value) {
        put(params, key, value);
    }

    private static void put(JSONObject json, String key, String value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public JSONObject toJSON() {
        try {
            return new JSONObject(data.toString()).put("params", params);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }
}
