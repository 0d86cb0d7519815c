package net.zalvovan.m.billing.raven.refer;

import android.content.Context;
import android.text.TextUtils;

import com.zalvovan.core.ActivityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase the game asks for, built from the billing server's transaction registration reply
 * (resCode, applicationId, transactionId, productId, itemId, kindType and, for subscriptions "P",
 * groupId and groupLevel). getResult() is 0 when the reply is usable, the server's resCode when it
 * refused, or a -9xxx code naming what is missing.
 */
public class PurchaseData {
    private int result;
    private JSONObject data = new JSONObject();

    public PurchaseData(String serverResponse) {
        if (serverResponse == null) {
            result = -9000;
            return;
        }
        try {
            data = new JSONObject(serverResponse);
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (!data.has("resCode")) {
                result = -9001;
            } else if (data.getInt("resCode") != 0) {
                result = data.getInt("resCode");
            } else if (context == null || !context.getPackageName().equals(data.optString("applicationId"))) {
                result = -9003;
            } else if (TextUtils.isEmpty(getProductId())) {
                result = -9005;
            } else if ("P".equals(getKindType()) && TextUtils.isEmpty(getSubscriptionGroupId())) {
                result = -9006;
            }
        } catch (JSONException e) {
            result = -9999;
        }
    }

    public int getResult() {
        return result;
    }

    public long getTransactionId() {
        return data.optLong("transactionId");
    }

    public String getProductId() {
        return data.optString("productId");
    }

    public String getItemId() {
        return data.optString("itemId");
    }

    public String getKindType() {
        return data.optString("kindType");
    }

    public String getSubscriptionGroupId() {
        return data.optString("groupId");
    }

    public int getSubscriptionGroupLevel() {
        return data.optInt("groupLevel");
    }

    public String toJSONString() {
        return data.toString();
    }
}
