/*
 * Each stored value is JSON text under one key of a single preferences file. "transactions" is an
 * array of purchase JSON strings. "subscriptionStatus.<playerId>" is an array of subscription
 * objects. "exclude.<playerId>" maps tokens to purchase JSON strings, and "inappPending" maps
 * tokens to transaction ids. Reads with a null context or corrupt text give an empty result, and
 * writes with a null context are dropped. Every update reads the whole value, changes it and
 * writes it back.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;

/**
 * What the plugin keeps on the device, as JSON in one preferences file: the purchases not yet
 * delivered (transactions), each player's subscription status from the server, the subscriptions
 * already delivered (excluded by token), and the transaction ids of pending in-app purchases.
 */
public class DataManager {
    private static final String FILE = "ZalvovanS.IAP.Data";
    private static final String TRANSACTIONS = "transactions";
    private static final String PENDING = "inappPending";

    /**
     * A null context reads the same as a key that was never written.
     */
    private static String read(Context context, String key) {
        return context == null ? null : PreferencesManager.read(context, FILE, key);
    }

    private static void write(Context context, String key, String value) {
        if (context != null) {
            PreferencesManager.update(context, FILE, key, value);
        }
    }

    /**
     * Corrupt stored text reads as an empty array, and the next save on the same key then replaces
     * it.
     */
    private static JSONArray readArray(Context context, String key) {
        try {
            String saved = read(context, key);
            return saved == null ? new JSONArray() : new JSONArray(saved);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static JSONObject readObject(Context context, String key) {
        try {
            String saved = read(context, key);
            return saved == null ? new JSONObject() : new JSONObject(saved);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    public static List<Purchase> loadTransactions(Context context) {
        List<Purchase> list = new ArrayList<>();
        JSONArray array = readArray(context, TRANSACTIONS);
        for (int i = 0; i < array.length(); i++) {
            // Entries are stored as JSON strings inside the array rather than as nested objects,
            // and an entry that does not parse is skipped.
            PurchaseImpl purchase = PurchaseImpl.fromJSONString(array.optString(i));
            if (purchase != null) {
                list.add(purchase);
            }
        }
        return list;
    }

    public static void saveTransaction(Context context, Purchase purchase) {
        JSONArray array = readArray(context, TRANSACTIONS);
        // Appends without checking for duplicates, so saving the same purchase twice stores it
        // twice.
        array.put(purchase.toJSONString());
        write(context, TRANSACTIONS, array.toString());
    }

    /**
     * Removes the stored purchases that match one of the given ones by transaction id or by token,
     * and returns the stored entries that were removed.
     */
    public static List<Purchase> removeTransactions(Context context, List<Purchase> purchases) {
        List<Purchase> removed = new ArrayList<>();
        JSONArray kept = new JSONArray();
        // A stored purchase matches when a given purchase has the same nonzero transaction id or
        // the same non-empty token. For example, a given purchase with id 0 and token "t" matches
        // a stored one with token "t", whatever its id.
        for (Purchase saved : loadTransactions(context)) {
            boolean match = false;
            // A null list matches nothing, but the kept list is still written back below.
            for (Purchase p : purchases == null ? new ArrayList<Purchase>() : purchases) {
                match |= (p.getTransactionId() != 0 && p.getTransactionId() == saved.getTransactionId())
                        || (!TextUtils.isEmpty(p.getToken()) && p.getToken().equals(saved.getToken()));
            }
            if (match) {
                removed.add(saved);
            } else {
                kept.put(saved.toJSONString());
            }
        }
        // The array is rewritten even when nothing matched, which also drops the stored entries
        // that loadTransactions could not parse.
        write(context, TRANSACTIONS, kept.toString());
        return removed;
    }

    /** The player's subscriptions as last stored; null when none were stored or the last query failed. */
    public static List<JSONObject> loadSubscriptionStatus(Context context, String playerId) {
        // Tells "never stored or cleared" (null) apart from a stored empty array, which gives an
        // empty list.
        String saved = read(context, "subscriptionStatus." + playerId);
        if (saved == null) {
            return null;
        }
        List<JSONObject> list = new ArrayList<>();
        // If the stored text is corrupt, the result is an empty list, not null.
        JSONArray array = readArray(context, "subscriptionStatus." + playerId);
        for (int i = 0; i < array.length(); i++) {
            // optJSONObject gives null for an element that is not an object, so the list can hold
            // nulls.
            list.add(array.optJSONObject(i));
        }
        return list;
    }

    public static void saveSubscriptionStatus(Context context, String playerId, List<Map<String, Object>> subscriptions) {
        if (context == null) {
            return;
        }
        if (subscriptions == null) {
            // A null list removes the key, so loadSubscriptionStatus returns null until a list is
            // saved again.
            context.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().remove("subscriptionStatus." + playerId).apply();
            return;
        }
        JSONArray array = new JSONArray();
        for (Map<String, Object> map : subscriptions) {
            array.put(new JSONObject(map));
        }
        write(context, "subscriptionStatus." + playerId, array.toString());
    }

    /** Subscriptions already delivered to the player, by purchase token. */
    public static Map<String, Purchase> loadExcludeSubscriptions(Context context, String playerId) {
        Map<String, Purchase> map = new HashMap<>();
        JSONObject saved = readObject(context, "exclude." + playerId);
        for (Iterator<String> keys = saved.keys(); keys.hasNext(); ) {
            String token = keys.next();
            // Values are purchase JSON strings keyed by token, and a value that does not parse is
            // left out of the map.
            PurchaseImpl purchase = PurchaseImpl.fromJSONString(saved.optString(token));
            if (purchase != null) {
                map.put(token, purchase);
            }
        }
        return map;
    }

    /** Adds the given subscriptions to the player's excluded ones. */
    public static void saveExcludeSubscriptions(Context context, String playerId, Map<String, Purchase> purchases) {
        JSONObject saved = readObject(context, "exclude." + playerId);
        for (Map.Entry<String, Purchase> e : purchases.entrySet()) {
            // Merges with what is stored: a token already present gets the new purchase, and all
            // other tokens stay.
            Utility.put(saved, e.getKey(), e.getValue().toJSONString());
        }
        write(context, "exclude." + playerId, saved.toString());
    }

    public static void removeExcludeSubscription(Context context, String playerId, String productId) {
        JSONObject saved = readObject(context, "exclude." + playerId);
        // Removes every token whose purchase has this product id. An entry that does not parse is
        // absent from the loaded map, so it stays in the saved object.
        for (Map.Entry<String, Purchase> e : loadExcludeSubscriptions(context, playerId).entrySet()) {
            if (e.getValue().getProductId().equals(productId)) {
                saved.remove(e.getKey());
            }
        }
        write(context, "exclude." + playerId, saved.toString());
    }

    public static void addInappPendingPurchase(Context context, PurchaseImpl purchase) {
        // Keyed by the purchase token, and a second purchase with the same token overwrites the
        // stored id.
        write(context, PENDING, Utility.put(readObject(context, PENDING), purchase.getToken(), purchase.getTransactionId()).toString());
    }

    /** The transaction id stored for a pending in-app purchase token, or 0. */
    public static long findInappPendingPurchase(Context context, String token) {
        // A null token is looked up as the empty key, and an unknown token gives optLong's default
        // of 0.
        return readObject(context, PENDING).optLong(token == null ? "" : token);
    }

    /** Replaces the stored pending in-app purchases with the given token-to-id map. */
    public static void saveInappPendingPurchases(Context context, Map<String, Long> pending) {
        // The whole stored object is replaced, so tokens missing from the map are dropped.
        write(context, PENDING, new JSONObject(pending).toString());
    }
}
