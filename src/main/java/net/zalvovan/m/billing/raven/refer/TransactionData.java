/*
 * Collects the top-level transaction fields and the free-form parameters in two separate JSON
 * objects, and merges them only when toJSON is called.
 */
package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

import net.zalvovan.m.billing.raven.helper.Utility;

/** The transaction to register with the billing server: item, mode flag, world and extra parameters. */
public class TransactionData {
    private final JSONObject data = new JSONObject();
    private final JSONObject params = new JSONObject();

    public void setItemId(String itemId) {
        Utility.put(data, "itemId", itemId);
    }

    public void setModeFlag(String modeFlag) {
        Utility.put(data, "modeFlag", modeFlag);
    }

    public void setWorldId(String worldId) {
        Utility.put(data, "worldId", worldId);
    }

    public void addParam(String key, String value) {
        Utility.put(params, key, value);
    }

    public JSONObject toJSON() {
        // Each call builds a new top-level object. It first puts params under "params", then
        // copies every field set through the setters beside it. For example, itemId "a" with param
        // x=1 gives {"params":{"x":"1"},"itemId":"a"}.
        JSONObject json = Utility.put(new JSONObject(), "params", params);
        for (java.util.Iterator<String> keys = data.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Utility.put(json, key, data.opt(key));
        }
        return json;
    }
}
