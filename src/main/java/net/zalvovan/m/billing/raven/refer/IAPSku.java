package net.zalvovan.m.billing.raven.refer;

import org.json.JSONObject;

import net.zalvovan.m.billing.raven.helper.Utility;

/**
 * A sellable item: the game's item id, the market product id, its kind ("P" subscription, "Y"
 * reward item, others in-app) and the price to show (the market's when it answered).
 */
public class IAPSku {
    private final JSONObject data;

    public IAPSku(JSONObject data) {
        this.data = data;
    }

    public String getItemId() {
        return data.optString("itemId");
    }

    public String getProductId() {
        return data.optString("productId");
    }

    public String getKindType() {
        return data.optString("kindType");
    }

    public String getDispAmount() {
        return data.optString("dispAmount");
    }

    public void setDispAmount(String dispAmount) {
        Utility.put(data, "dispAmount", dispAmount);
    }

    public JSONObject toJSON() {
        return data;
    }
}
