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
    private static final String STORE_TYPE = "googleplay";

    private void post(String path, JSONObject body, final OnResponseCallback callback) {
        String base = SessionImpl.getInstance().getUrl("iapUrl");
        HttpAsyncTask task = new HttpAsyncTask(base == null ? null : base + path, "POST");
        task.addHeader("Accept", "application/json");
        task.addHeader("Content-Type", "application/json");
        task.addHeader("GameCode", ConfigurationImpl.getInstance().getGameCode());
        task.addHeader("PlayerId", SessionImpl.getInstance().getPlayerID());
        task.addHeader("GameToken", SessionImpl.getInstance().getGameToken());
        try {
            body.put("storeType", STORE_TYPE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        task.execute(body, new HttpAsyncTask.HttpAsyncTaskListener() {
            @Override
            public void onReceive(Result result, String response) {
                try {
                    JSONObject reply = new JSONObject(response == null ? "" : response);
                    callback.onResponse(reply.optInt("resultCode", -999), reply.optString("resultMessage"), response);
                } catch (JSONException e) {
                    if (result.isSuccess()) {
                        callback.onResponse(-999, "Reply is not JSON.", response);
                    } else {
                        callback.onResponse(result.getCode(), result.getMessage(), response);
                    }
                }
            }
        });
    }

    private static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public void sendSubscriptionStatus(String filter, final OnSubscriptionStatusCallback callback) {
        JSONObject body = json("{}");
        try {
            body.put("filter", filter);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/subscriptions/status", body, new OnResponseCallback() {
            @Override
            public void onResponse(int resultCode, String resultMessage, String resultData) {
                callback.onSubscriptionStatus(resultCode, resultMessage, resultData);
            }
        });
    }

    public void sendSubscriptionVerify(JSONArray subscriptions, final OnSubscriptionVerifyCallback callback) {
        JSONObject body = json("{}");
        try {
            body.put("subscriptions", subscriptions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/googleplay/verify", body, new OnResponseCallback() {
            @Override
            public void onResponse(int resultCode, String resultMessage, String resultData) {
                callback.onSubscriptionVerify(resultCode, resultMessage, resultData);
            }
        });
    }

    public void sendSkuList(SkuData skuData, OnResponseCallback callback) {
        post("/skus", json(skuData.toJSONString()), callback);
    }

    public void sendTransaction(TransactionData transactionData, char payMode, OnResponseCallback callback) {
        JSONObject body = transactionData.toJSON();
        try {
            body.put("payMode", String.valueOf(payMode));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/transactions", body, callback);
    }

    public void sendFraud(TransactionData transactionData, OnResponseCallback callback) {
        post("/fraud", transactionData.toJSON(), callback);
    }

    /** The market receipt of one purchase, checked by the server against the store. */
    public void sendReceipt(Purchase purchase, OnResponseCallback callback) {
        JSONObject body = json("{}");
        try {
            body.put("transactionId", purchase.getTransactionId());
            body.put("productId", purchase.getProductId());
            body.put("purchaseToken", purchase.getToken());
            body.put("purchaseData", purchase.getPurchaseData());
            body.put("signature", purchase.getSignature());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/googleplay/receipt", body, callback);
    }

    /** Asks the server to deliver the verified purchases to the player. */
    public void sendConsume(List<Purchase> purchases, OnResponseCallback callback) {
        JSONArray transactions = new JSONArray();
        for (Purchase purchase : purchases) {
            try {
                transactions.put(new JSONObject().put("transactionId", purchase.getTransactionId())
                        .put("productId", purchase.getProductId()).put("purchaseToken", purchase.getToken()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        JSONObject body = json("{}");
        try {
            body.put("transactions", transactions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        post("/transactions/consume", body, callback);
    }
}
