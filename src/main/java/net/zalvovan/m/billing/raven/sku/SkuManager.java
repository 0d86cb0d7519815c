/*
 * Fetches the SKU list in two stages. First, the billing server's reply is parsed into IAPSku
 * items, and their product ids are grouped by market type: subscription for kind "P", in-app for
 * every other kind. Then one market query per group runs as a concurrent work. Only after all of
 * them finish are the market prices copied into the items and the listener called with
 * RESPONSE_OK. The found details go into a concurrent map, because the works that fill it run
 * concurrently.
 */
package net.zalvovan.m.billing.raven.sku;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;
import net.zalvovan.m.billing.raven.refer.SkuData;

/**
 * The SKU list: the billing server's items, with the market's price as dispAmount where the market
 * knows the product (else the server's). A server code other than 0 is passed on (1000 = no SKUs).
 * The "ALL" list is kept as "skulist_signIn" for the reward-item check of remaining purchases.
 */
public class SkuManager {
    private final Context context;

    public SkuManager(Context context) {
        this.context = context;
    }

    public void querySkuList(final SkuData skuData, final OnSkuListener listener) {
        new Network().sendSkuList(skuData, (code, message, body) -> {
            // A transport or server error is passed on as the response code itself, such as 1000
            // for no SKUs, together with a null list.
            if (code != 0) {
                listener.onSkuList(new IAPResult(code, message), null);
                return;
            }
            final List<IAPSku> skus = new ArrayList<>();
            Map<String, List<String>> idsByType = new HashMap<>();
            try {
                JSONArray array = new JSONObject(body).getJSONObject("resultData").getJSONArray("skus");
                for (int i = 0; i < array.length(); i++) {
                    IAPSku sku = new IAPSku(array.getJSONObject(i));
                    skus.add(sku);
                    // For example, kinds "P", "Y" and "I" give two groups: SUBS holding the "P"
                    // product id, and INAPP holding the other two.
                    String type = "P".equals(sku.getKindType()) ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
                    if (!idsByType.containsKey(type)) {
                        idsByType.put(type, new ArrayList<String>());
                    }
                    idsByType.get(type).add(sku.getProductId());
                }
            } catch (JSONException e) {
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), null);
                return;
            }
            // The details are keyed by product id, so a product id listed twice in the server
            // reply is looked up once and priced the same way each time.
            final Map<String, SkuDetails> details = new ConcurrentHashMap<>();
            List<ConcurrentWork> works = new ArrayList<>();
            for (final Map.Entry<String, List<String>> e : idsByType.entrySet()) {
                works.add(new ConcurrentWork() {
                    @Override
                    public void run() {
                        // finish is called whether or not the market returned details, so a failed
                        // query still counts as done and does not hold back the others.
                        GooglePlayIAPImpl.getInstance().skuList(e.getValue(), e.getKey(), (result, found) -> {
                            if (found != null) {
                                details.putAll(found);
                            }
                            finish();
                        });
                    }
                });
            }
            ConcurrentWorkHelper.waitForAllDone(works, () -> {
                // Items whose product the market did not return keep the server's dispAmount. All
                // other items get the market's formatted price string.
                for (IAPSku sku : skus) {
                    SkuDetails market = details.get(sku.getProductId());
                    if (market != null) {
                        sku.setDispAmount(market.getPrice());
                    }
                }
                // Only a request whose kind is exactly "ALL" is cached. A request with no kind,
                // which also means every kind, is not saved.
                if ("ALL".equals(skuData.getKindType())) {
                    CacheManager.saveSkuList(context, "skulist_signIn", "googleplay", skus);
                }
                listener.onSkuList(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), skus);
            });
        });
    }
}
