package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

import net.zalvovan.m.billing.raven.helper.Utility;

/** Which SKUs to ask the billing server for: a kind type ("ALL" or none = every kind), a world and a character. */
public class SkuData {
    private final JSONObject data = new JSONObject();

    public void setKindType(String kindType) {
        put("kindType", kindType);
    }

    public void setWorldId(String worldId) {
        put("worldId", worldId);
    }

    public void setCharacterId(String characterId) {
        put("characterId", characterId);
    }

    public String getKindType() {
        return data.optString("kindType");
    }

    private void put(String key, String value) {
        Utility.put(data, key, value);
    }

    public String toJSONString() {
        return data.toString();
    }
}
