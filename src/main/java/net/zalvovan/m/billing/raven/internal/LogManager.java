/*
 * Each IAP log goes through send. send adds the result's code, detail code and message when a
 * result is given, adds the advertising id, and posts the log under log id 20. The detail ids used
 * here are 1 remain, 2 purchase request, 3 purchase response, 4 consume and 5 subscription
 * replacement request. The version log and crash-report entries take their own paths.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import com.zalvovan.core.LogImpl;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

/**
 * The plugin's platform logs (log id 20, one detail id per step; version logs are 6/1 like the
 * other kits') and its crash-report entries, which go through the crash reporter when it is built
 * in.
 */
public class LogManager {
    /**
     * Log id shared by every IAP step. The detail id passed to send tells the steps apart.
     */
    private static final int IAP_LOG = 20;

    private static void send(int detailId, IAPResult result, Map<String, Object> desc) {
        if (result != null) {
            // Request logs pass a null result, so they carry no result keys.
            desc.put("resultCode", result.getResponse());
            desc.put("detailCode", result.getDetailCode());
            desc.put("resultMessage", result.getMessage());
        }
        // This stays an empty string until Utility.initADID has received an id.
        desc.put("adid", Utility.getADID());
        LogImpl.getInstance().sendPlatformLog(IAP_LOG, detailId, desc);
    }

    /**
     * A null purchase gives an empty map, so the response log still goes out with just the result
     * fields.
     */
    private static Map<String, Object> purchase(Purchase purchase) {
        Map<String, Object> desc = new HashMap<>();
        if (purchase != null) {
            desc.put("transactionId", purchase.getTransactionId());
            desc.put("productId", purchase.getProductId());
            desc.put("purchaseToken", purchase.getToken());
            desc.put("itemType", purchase.getItemType());
        }
        return desc;
    }

    /**
     * A null list gives an empty id list, which toString turns into "[]". Ids 101 and 102 become
     * "[101, 102]".
     */
    private static List<Long> transactionIds(List<Purchase> purchases) {
        List<Long> ids = new ArrayList<>();
        for (Purchase p : purchases == null ? new ArrayList<Purchase>() : purchases) {
            ids.add(p.getTransactionId());
        }
        return ids;
    }

    public static void sendGetRemainLog(Context context, IAPResult result, List<Purchase> purchases) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("transactionIds", transactionIds(purchases).toString());
        send(1, result, desc);
    }

    public static void sendPurchaseRequestLog(Context context, PurchaseData purchaseData, String type) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("type", type);
        desc.put("transactionId", purchaseData.getTransactionId());
        desc.put("productId", purchaseData.getProductId());
        send(2, null, desc);
    }

    public static void sendPurchaseResponseLog(Context context, IAPResult result, Purchase purchase, PurchaseData purchaseData) {
        Map<String, Object> desc = purchase(purchase);
        if (purchaseData != null) {
            // itemId is added only when purchase data came with the response.
            desc.put("itemId", purchaseData.getItemId());
        }
        send(3, result, desc);
    }

    public static void sendConsumeLog(Context context, IAPResult result, List<Purchase> purchases, ConsumeData consumeData) {
        Map<String, Object> desc = new HashMap<>();
        desc.put("transactionIds", transactionIds(purchases).toString());
        // consumeData is read without a null check, so callers must always pass one.
        desc.put("serverResult", consumeData.getResult());
        send(4, result, desc);
    }

    public static void sendReplaceSubscriptionsRequestLog(Context context, String requestId, String oldProductId, String newProductId) {
        Map<String, Object> desc = new HashMap<>();
        // The replacement's request id is logged under the transactionId key, so it lines up with
        // the other request logs.
        desc.put("transactionId", requestId);
        desc.put("oldProductId", oldProductId);
        desc.put("productId", newProductId);
        send(5, null, desc);
    }

    public static void sendVersionLog(Context context, String kitName, String version, String gameCode) {
        Map<String, String> desc = new HashMap<>();
        desc.put("kitName", kitName);
        desc.put("version", version);
        desc.put("gameCode", gameCode);
        // Sent directly rather than through send, so this log has no result fields and no
        // advertising id.
        LogImpl.getInstance().sendPlatformLog(6, 1, desc);
    }

    /** Reported only when the crash reporter is in the app. */
    public static void sendCrashreportPlatformLog(String category, int code, String message) {
        try {
            // The crash reporter is found by reflection. If the class or method is absent, or the
            // call throws, the exception is swallowed and nothing is reported. The method must be
            // static, taking (String, String, int, String), and gets the fixed domain
            // "IAP_DOMAIN".
            Class<?> crashClass = Class.forName("net.zalvovan.crash.CrashReporter");
            Method method = crashClass.getDeclaredMethod("reportPlatformLog", String.class, String.class, int.class, String.class);
            method.invoke(null, category, "IAP_DOMAIN", code, message);
        } catch (Exception e) {
        }
    }
}
