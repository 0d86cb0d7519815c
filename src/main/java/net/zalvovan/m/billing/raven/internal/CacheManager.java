/*
 * Saves and restores lists of IAPSku as a JSON array string in their own preferences file, under
 * the key name.market. Loading with no context or nothing saved gives an empty list, and a bad
 * entry stops parsing while the SKUs read before it are kept.
 */
package net.zalvovan.m.billing.raven.internal;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

import net.zalvovan.m.billing.raven.refer.IAPSku;

/** SKU lists kept per name and market, for example the one fetched at sign-in ("skulist_signIn"). */
public class CacheManager {
    private static final String FILE = "ZalvovanS.IAP.Cache";

    public static List<IAPSku> loadSkuList(Context context, String name, String market) {
        List<IAPSku> list = new ArrayList<>();
        // The key joins name and market with a dot: the name skulist_signIn and a market M give
        // the key skulist_signIn.M.
        String saved = context == null ? null : PreferencesManager.read(context, FILE, name + "." + market);
        try {
            JSONArray array = new JSONArray(saved == null ? "[]" : saved);
            for (int i = 0; i < array.length(); i++) {
                list.add(new IAPSku(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    public static void saveSkuList(Context context, String name, String market, List<IAPSku> skuList) {
        JSONArray array = new JSONArray();
        for (IAPSku sku : skuList) {
            array.put(sku.toJSON());
        }
        // The whole list replaces the stored value, so saving an empty list stores "[]".
        PreferencesManager.update(context, FILE, name + "." + market, array.toString());
    }
}
