/*
 * Keeps one purchase as a JSON object, and each getter reads it with an opt method, so a missing
 * key gives 0, false or an empty string instead of an error. The market constructor copies the
 * billing library's purchase, with its original JSON base64-encoded as purchaseData. The request
 * constructor stores only the two ids. The setters fill in the server and market fields later, and
 * fromJSONString reads back whatever toJSONString wrote.
 */
package net.zalvovan.m.billing.raven.impl;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;

/**
 * A purchase as the market reported it (or only its request: transaction id and product id),
 * with the server transaction id, item type and market price added. It is stored as JSON.
 */
public class PurchaseImpl implements Purchase {
    /**
     * This object is the purchase's only state: setters overwrite keys in place and toJSONString
     * writes out the whole object, so any key added here is persisted with the purchase.
     */
    private final JSONObject data;

    public PurchaseImpl(long transactionId, String productId) {
        data = new JSONObject();
        put("transactionId", transactionId);
        put("productId", productId);
    }

    public PurchaseImpl(com.android.billingclient.api.Purchase purchase) {
        // The transaction id starts at 0 until the server's id is set, and only the first SKU of
        // the market purchase becomes productId.
        this(0, purchase.getSkus().get(0));
        put("token", purchase.getPurchaseToken());
        // NO_WRAP keeps the base64 text on one line, so it travels as a single JSON string value.
        put("purchaseData", Base64.encodeToString(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        put("signature", purchase.getSignature());
        put("purchaseState", purchase.getPurchaseState());
        put("acknowledged", purchase.isAcknowledged());
        put("developerPayload", purchase.getDeveloperPayload());
        put("orderId", purchase.getOrderId());
    }

    private PurchaseImpl(JSONObject data) {
        this.data = data;
    }

    /** Reads a purchase written by toJSONString; null if the text is not one. */
    public static PurchaseImpl fromJSONString(String json) {
        try {
            // The parsed object is wrapped as is, so keys this class never reads still survive a
            // store-and-load round trip.
            return new PurchaseImpl(new JSONObject(json));
        } catch (JSONException e) {
            return null;
        }
    }

    private void put(String key, Object value) {
        // With org.json a null value removes the key, so for example a null order id later reads
        // back as an empty string through optString.
        Utility.put(data, key, value);
    }

    @Override
    public long getTransactionId() {
        // optLong gives 0 when the key is missing, which is also the "no server id yet" value the
        // market constructor sets.
        return data.optLong("transactionId");
    }

    @Override
    public void setTransactionId(long transactionId) {
        put("transactionId", transactionId);
    }

    @Override
    public String getProductId() {
        return data.optString("productId");
    }

    @Override
    public String getToken() {
        return data.optString("token");
    }

    public void setToken(String token) {
        put("token", token);
    }

    @Override
    public String getItemType() {
        return data.optString("itemType");
    }

    public void setItemType(String itemType) {
        put("itemType", itemType);
    }

    @Override
    public String getPurchaseData() {
        return data.optString("purchaseData");
    }

    @Override
    public String getSignature() {
        return data.optString("signature");
    }

    public void setCurrencyCodeOnMarket(String currencyCode) {
        put("currencyCodeOnMarket", currencyCode);
    }

    public void setAmountMicrosOnMarket(long amountMicros) {
        put("amountMicrosOnMarket", amountMicros);
    }

    /** A market purchase state (PURCHASED = 1, PENDING = 2); 0 when the market gave none. */
    public int getPurchaseState() {
        // optInt gives 0 when the key is missing, for example for a purchase built from the
        // request constructor.
        return data.optInt("purchaseState");
    }

    public boolean isAcknowledged() {
        return data.optBoolean("acknowledged");
    }

    public String getDeveloperPayload() {
        return data.optString("developerPayload");
    }

    @Override
    public String toJSONString() {
        return data.toString();
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
