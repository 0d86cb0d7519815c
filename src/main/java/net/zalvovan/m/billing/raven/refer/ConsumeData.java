package net.zalvovan.m.billing.raven.refer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

/**
 * The billing server's reply to delivering purchased items: an overall result (0 delivered, -7/-8
 * nothing to consume) and one entry per transaction {transactionId, productId, purchaseToken,
 * result}. The delivered transactions are removed from the stored ones by consumeItems.
 */
public class ConsumeData {
    public static class Result {
        public String transactionId;
        public int result;
    }

    private int result;
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<Result> results = new ArrayList<>();

    public ConsumeData(String serverResponse) {
        if (serverResponse == null) {
            result = -9000;
            return;
        }
        try {
            JSONObject data = new JSONObject(serverResponse);
            result = data.getInt("result");
            JSONArray transactions = data.optJSONArray("transactions");
            for (int i = 0; transactions != null && i < transactions.length(); i++) {
                JSONObject t = transactions.getJSONObject(i);
                Result r = new Result();
                r.transactionId = t.getString("transactionId");
                r.result = t.getInt("result");
                results.add(r);
                PurchaseImpl purchase = new PurchaseImpl(Long.parseLong(r.transactionId), t.optString("productId"));
                purchase.setToken(t.optString("purchaseToken"));
                purchases.add(purchase);
            }
        } catch (JSONException | NumberFormatException e) {
            result = -9999;
        }
    }

    /** Always true: this data is the reply for purchased items, so its result is checked first. */
    public boolean isPurchase() {
        return true;
    }

    public int getResult() {
        return result;
    }

    public List<Purchase> getConsumeData() {
        return purchases;
    }

    public List<Result> getResults() {
        return results;
    }
}
