/*
 * Fakes a Play Billing client in which every query and action reports OK. Product details are
 * built from whatever SKU ids are requested. A billing flow records a purchase of the product
 * queried last and reports it to the listener on the main looper. The maps owned and types are
 * keyed by the same purchase token: owned holds the purchases and types holds the SKU type that
 * queryPurchases filters on. Tests can seed purchases with own and choose the token of the next
 * bought purchase through nextToken.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Test double of the Play store client, in the tests alone: it says the player paid. Every product
 * costs 1.99 USD; each billing flow buys the last queried product with the token nextToken.
 */
final class PaidBillingClient extends BillingClient {
  /**
   * Receives each purchase made by launchBillingFlow, through a task posted to the main looper
   * rather than inside the launch call.
   */
  private final PurchasesUpdatedListener listener;
  /** Owned purchases by token, with their SKU type. */
  final Map<String, Purchase> owned = new ConcurrentHashMap<>();
  /**
   * SKU type per token, as passed to own; queryPurchases keeps only the purchases whose type here
   * equals the asked type.
   */
  final Map<String, String> types = new ConcurrentHashMap<>();
  /**
   * Token given to the next billing flow; a second flow with the same token replaces the first
   * purchase in owned, so tests change it between buys.
   */
  volatile String nextToken = "token-1";
  /**
   * Detail built last by querySkuDetailsAsync; it stays null until the first query, and
   * launchBillingFlow reads it.
   */
  private volatile SkuDetails last;

  PaidBillingClient(PurchasesUpdatedListener listener) {
    this.listener = listener;
  }

  /**
   * All responses of this double are built here, each with the same debug message.
   */
  static BillingResult result(int code) {
    return BillingResult.newBuilder().setResponseCode(code).setDebugMessage("double").build();
  }

  /**
   * Stores a purchased Purchase (purchaseState 0) under token and replaces any earlier one with
   * that token; acknowledgePurchase relies on this to swap in an acknowledged copy. The order id
   * is "GPA." plus the token, so token-1 gives GPA.token-1.
   */
  void own(String productId, String type, String token, boolean acknowledged) throws Exception {
    owned.put(token, new Purchase(new JSONObject().put("orderId", "GPA." + token).put("packageName", "com.zalvovan.bnsmasia")
        .put("productId", productId).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
        .put("purchaseToken", token).put("acknowledged", acknowledged).toString(), "signature"));
    types.put(token, type);
  }

  @Override
  public void startConnection(BillingClientStateListener l) {
    // Setup finishes synchronously, before this method returns.
    l.onBillingSetupFinished(result(BillingResponseCode.OK));
  }

  @Override
  public boolean isReady() {
    return true;
  }

  @Override
  public int getConnectionState() {
    return ConnectionState.CONNECTED;
  }

  @Override
  public void endConnection() {
  }

  @Override
  public BillingResult isFeatureSupported(String feature) {
    return result(BillingResponseCode.OK);
  }

  @Override
  public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener l) {
    List<SkuDetails> list = new ArrayList<>();
    try {
      // Gives one detail per requested SKU, in request order; for skus a then b, last ends as b,
      // so the next flow buys b. The 1990000 micros are 1.99 in millionths.
      for (String sku : params.getSkusList()) {
        last = new SkuDetails(new JSONObject().put("productId", sku).put("type", params.getSkuType()).put("price", "$1.99")
            .put("price_amount_micros", 1990000).put("price_currency_code", "USD").put("title", sku).toString());
        list.add(last);
      }
    } catch (Exception e) {
      // A JSON error fails the test here instead of reaching the listener.
      throw new AssertionError(e);
    }
    l.onSkuDetailsResponse(result(BillingResponseCode.OK), list);
  }

  @Override
  public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
    try {
      // The flow params are not read; the bought product is the last queried one, and the purchase
      // starts unacknowledged.
      own(last.getSku(), last.getType(), nextToken, false);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    List<Purchase> bought = List.of(owned.get(nextToken));
    // The listener runs only once the main looper processes this task, after OK has already been
    // returned.
    new Handler(Looper.getMainLooper()).post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.OK), bought));
    return result(BillingResponseCode.OK);
  }

  @Override
  public Purchase.PurchasesResult queryPurchases(String type) {
    List<Purchase> list = new ArrayList<>();
    for (Map.Entry<String, Purchase> e : owned.entrySet()) {
      // A token with no entry in types gives null, which never equals type, so that purchase is
      // left out.
      if (type.equals(types.get(e.getKey()))) {
        list.add(e.getValue());
      }
    }
    return new Purchase.PurchasesResult(result(BillingResponseCode.OK), list);
  }

  @Override
  public void consumeAsync(ConsumeParams params, ConsumeResponseListener l) {
    // Consuming removes the purchase from owned, so later queries leave it out. The token is
    // passed back even if nothing was owned under it.
    owned.remove(params.getPurchaseToken());
    l.onConsumeResponse(result(BillingResponseCode.OK), params.getPurchaseToken());
  }

  @Override
  public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener l) {
    // The token must be owned; otherwise p is null and p.getSkus() throws.
    Purchase p = owned.get(params.getPurchaseToken());
    try {
      // Re-stores the purchase under the same token with acknowledged true, its first SKU and its
      // stored type; purchaseTime becomes the current time.
      own(p.getSkus().get(0), types.get(params.getPurchaseToken()), params.getPurchaseToken(), true);
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    l.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
  }

  @Override
  public void queryPurchasesAsync(String type, PurchasesResponseListener l) {
    // Answers synchronously with the same filtered list that queryPurchases gives.
    l.onQueryPurchasesResponse(result(BillingResponseCode.OK), queryPurchases(type).getPurchasesList());
  }

  @Override
  public void queryPurchaseHistoryAsync(String type, PurchaseHistoryResponseListener l) {
    // The history is always empty, whatever is owned.
    l.onPurchaseHistoryResponse(result(BillingResponseCode.OK), new ArrayList<>());
  }

  @Override
  public void launchPriceChangeConfirmationFlow(Activity a, PriceChangeFlowParams p, PriceChangeConfirmationListener l) {
  }
}
