/*
 * Each request method builds a JSON body and hands it to post. post reads the base URL, sets the
 * JSON and session headers, adds storeType and runs an HttpAsyncTask. It then reduces the reply to
 * a result code, a message and the raw body for the callback. The subscription methods pass their
 * typed callbacks as method references, since their signatures match OnResponseCallback.
 */
package net.zalvovan.m.billing.raven.network;

import com.zalvovan.Result;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.network.HttpAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import static net.zalvovan.m.billing.raven.helper.Utility.put;
import net.zalvovan.m.billing.raven.network.callback.OnResponseCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.SkuData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * Client of the billing server at the session setting "iapUrl": JSON POSTs carrying the game code,
 * the player id and the game token; replies are {"resultCode","resultMessage","resultData"}.
 */
public class Network {
    /**
     * Written into every request body as storeType.
     */
    private static final String STORE_TYPE = "googleplay";

    private void post(String path, JSONObject body, final OnResponseCallback callback) {
        // Read on every call, so a URL the session gets later is used from then on.
        String base = SessionImpl.getInstance().getUrl("iapUrl");
        if (base == null) {
            // the gateway served no billing server (yet): the step fails instead of the session
            callback.onResponse(-999, "iapUrl is not set.", null);
            return;
        }
        // Paths start with a slash and are appended to the base as they are.
        HttpAsyncTask task = new HttpAsyncTask(base + path, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("GameCode", ConfigurationImpl.getInstance().getGameCode());
        task.addHeader("PlayerId", SessionImpl.getInstance().getPlayerID());
        task.addHeader("GameToken", SessionImpl.getInstance().getGameToken());
        // put changes the body in place and overwrites any storeType the caller already set.
        task.execute(put(body, "storeType", STORE_TYPE), new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                try {
                    // A null body is parsed as "", which throws and goes to the fallback below. A
                    // JSON reply without resultCode gives -999, for example {"resultMessage":"x"}.
                    JSONObject reply = new JSONObject(response == null ? "" : response);
                    callback.onResponse(reply.optInt("resultCode", -999), reply.optString("resultMessage"), response);
                } catch (JSONException e) {
                    // A reply that is not JSON gives -999 when the transport succeeded. Otherwise
                    // the transport's own code and message are passed on, along with the raw body.
                    if (result.isSuccess()) {
                        callback.onResponse(-999, "Reply is not JSON.", response);
                    } else {
                        callback.onResponse(result.getCode(), result.getMessage(), response);
                    }
                }
            }
        });
    }

    public void sendSubscriptionStatus(String filter, final OnSubscriptionStatusCallback callback) {
        // The method reference adapts the typed callback to OnResponseCallback.
        post("/subscriptions/status", put(new JSONObject(), "filter", filter), callback::onSubscriptionStatus);
    }

    public void sendSubscriptionVerify(JSONArray subscriptions, final OnSubscriptionVerifyCallback callback) {
        post("/googleplay/verify", put(new JSONObject(), "subscriptions", subscriptions), callback::onSubscriptionVerify);
    }

    public void sendSkuList(SkuData skuData, OnResponseCallback callback) {
        try {
            // The SKU data goes through its string form to become a JSONObject. If it fails to
            // parse, -999 goes to the callback and no request is sent.
            post("/skus", new JSONObject(skuData.toJSONString()), callback);
        } catch (JSONException e) {
            callback.onResponse(-999, e.getMessage(), null);
        }
    }

    public void sendTransaction(TransactionData transactionData, char payMode, OnResponseCallback callback) {
        // payMode is sent as a one-character string.
        post("/transactions", put(transactionData.toJSON(), "payMode", String.valueOf(payMode)), callback);
    }

    public void sendFraud(TransactionData transactionData, OnResponseCallback callback) {
        post("/fraud", transactionData.toJSON(), callback);
    }

    /** The market receipt of one purchase, checked by the server against the store. */
    public void sendReceipt(Purchase purchase, OnResponseCallback callback) {
        // purchaseData is the base64 of the market's original JSON that PurchaseImpl stored, sent
        // with the signature so the server can check them.
        post("/googleplay/receipt", put(new JSONObject(), "transactionId", purchase.getTransactionId(),
                "productId", purchase.getProductId(), "purchaseToken", purchase.getToken(),
                "purchaseData", purchase.getPurchaseData(), "signature", purchase.getSignature()), callback);
    }

    /** Asks the server to deliver the verified purchases to the player. */
    public void sendConsume(List<Purchase> purchases, OnResponseCallback callback) {
        JSONArray transactions = new JSONArray();
        for (Purchase purchase : purchases) {
            // Each entry carries only the id, product and token. The receipt fields were already
            // sent by sendReceipt.
            transactions.put(put(new JSONObject(), "transactionId", purchase.getTransactionId(),
                    "productId", purchase.getProductId(), "purchaseToken", purchase.getToken()));
        }
        post("/transactions/consume", put(new JSONObject(), "transactions", transactions), callback);
    }
}
