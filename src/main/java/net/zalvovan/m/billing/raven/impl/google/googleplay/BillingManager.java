/*
 * Connects an app to the Play Store through the Play Billing client to load product details, run
 * purchases and subscription replacements, and recover purchases that were never finished,
 * reporting each outcome to a listener as an IAPResult. A purchase or replacement stores its
 * listener and its request JSON in shared fields and then launches the billing flow. The library
 * later calls onPurchasesUpdated, which matches the returned purchases against that JSON, saves
 * each one as a local transaction, and consumes or acknowledges it before it reports. Every public
 * request runs through executeServiceRequest, which connects first when the client is not ready.
 * Product details fetched along the way are kept in an in-memory map and used to attach the market
 * price and currency to purchases.
 */
package net.zalvovan.m.billing.raven.impl.google.googleplay;

import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.EXCEPTION_OCCURE;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.ITEM_INVALIDATE;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.MARKET_ERROR;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_OK;
import static net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse.RESPONSE_PENDING;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.CacheManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPSku;

import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles all the interactions with Play Store (via Billing library), maintains connection to
 * it through BillingClient and caches temporary states/data if needed
 */

public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Response code of the last connection attempt, or -1 after a disconnect. Requests that find
     * the client not ready report it as the detail code, and getErrorMessageFromGoogle turns it
     * into text.
     */
    private int mConnectErrorCode;
    private BillingClient mBillingClient = null;
    /**
     * Product details keyed by sku, filled by skuList and by purchase and read to add market price
     * and currency to purchases. A later entry for the same sku replaces the earlier one, and this
     * class never clears the map.
     */
    private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    /**
     * Listener of the purchase request in progress. It is set by purchase, used from
     * onPurchasesUpdated, and cleared by resetPurchase or by a failed update.
     */
    private PurchaseListener purchaseListener = null;
    private ReplaceSubscriptionsListener replaceSubscriptionsListener = null;
    /**
     * Request JSON of the purchase or replacement in progress, holding keys such as productId,
     * transactionId, kindType and oldSku. The empty string means no request, and
     * onPurchasesUpdated routes purchases to a listener only while this is non-empty.
     */
    private String purchaseInfo = "";

    /**
     * Builds the client with pending purchases enabled and this object as the purchases listener,
     * then starts connecting with no follow-up task. A request made before setup finishes finds
     * the client not ready and connects again through executeServiceRequest.
     */
    public BillingManager(Context context) {
        if (mBillingClient == null) {
            mBillingClient = BillingClient.newBuilder(context)
                    .enablePendingPurchases()
                    .setListener(this)
                    .build();
        }

        if (!mBillingClient.isReady()) {
            startServiceConnection(null);
        }
    }

    /**
     * Closes the client's connection to the Play Store service.
     */
    public void endConnection() {
        mBillingClient.endConnection();
    }

    /**
     * Drops the request in progress. With both listeners null and purchaseInfo empty, later
     * updates save only purchases that lack an order id; the others are not matched to any
     * request.
     */
    public void resetPurchase() {
        Log.d(TAG, "resetPurchase");
        purchaseListener = null;
        purchaseInfo = "";
        replaceSubscriptionsListener = null;
    }

    /**
     * Library callback after a billing flow or an out-of-app purchase. It takes one of three
     * paths. On OK with purchases, each purchase is saved as an extra purchase or matched to the
     * request. On OK with no purchases, owned in-app purchases and then subscriptions are queried
     * again and matched. On any other code, the request fails with MARKET_ERROR carrying the
     * library code and message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        Log.d(TAG, "onPurchasesUpdated : " + billingResult.getResponseCode() + ", " + billingResult.getDebugMessage());
        // Holds the last PurchaseImpl returned by a responder. It is checked only on the
        // no-purchases path, where null after both loops means nothing matched the request.
        PurchaseImpl purchaseChk = null;
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (null != purchases && purchases.size() != 0) {
                Log.d(TAG, "purchases.size : " + purchases.size());
                for (Purchase purchase : purchases) {
                    // A purchase with no order id is treated as promotional: it is saved without
                    // telling any listener, and the continue keeps it from being matched to the
                    // request.
                    if (TextUtils.isEmpty(purchase.getOrderId())) {
                        Log.d(TAG, "Google Promo - There is no orderId");
                        saveExtraPurchase(purchase);
                        continue;
                    }
                    // The two checks are independent. If both listeners were set, each responder
                    // would see the purchase, and purchaseChk would keep the result of the
                    // purchase responder, which runs second.
                    if (replaceSubscriptionsListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        purchaseChk = responseReplaceSubs(billingResult.getResponseCode(), purchase);
                    }

                    if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
                        purchaseChk = responsePurchase(billingResult.getResponseCode(), purchase);
                    }
                }
            } else {
                // OK with an empty or null list: the owned purchases are fetched synchronously
                // from the client so the request can still be matched.
                Purchase.PurchasesResult purchasesResult1 = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
                Purchase.PurchasesResult purchasesResult2 = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                // In-app purchases are tried first. Subscriptions are tried below only when no
                // in-app purchase matched.
                if (null != purchasesResult1 && null != purchasesResult1.getPurchasesList() && purchasesResult1.getPurchasesList().size() > 0) {
                    for (Purchase purchase : purchasesResult1.getPurchasesList()) {
                        if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo))
                            purchaseChk = responsePurchase(billingResult.getResponseCode(), purchase);
                    }
                }

                if (purchaseChk == null && purchasesResult2 != null) {
                    List<Purchase> purchaseList = purchasesResult2.getPurchasesList();
                    if (null != purchaseList && purchaseList.size() > 0) {
                        for (Purchase purchase : purchasesResult2.getPurchasesList()) {
                            // On this path the replace responder runs without the purchaseInfo
                            // check. An empty purchaseInfo makes its JSON parse throw, which it
                            // catches, and it returns null.
                            if (replaceSubscriptionsListener != null)
                                purchaseChk = responseReplaceSubs(billingResult.getResponseCode(), purchase);
                            if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo))
                                purchaseChk = responsePurchase(billingResult.getResponseCode(), purchase);
                        }
                    }
                }

                // Nothing matched, so each active listener gets an error result with a null
                // purchase. Unlike the failure path below, the listeners and purchaseInfo are left
                // as they are.
                if (purchaseChk == null) {
                    if (purchaseListener != null) {
                        IAPResult result = new IAPResult(-8610104, "PurchaseResult is null.");
                        purchaseListener.onPurchase(result, null);
                    }

                    if (replaceSubscriptionsListener != null) {
                        IAPResult result = new IAPResult(-8623104, "ReplaceResult is null.");
                        replaceSubscriptionsListener.onReplaceSubscriptions(result, null);
                    }
                }
            }

        } else {
            Log.d(TAG, "purchases.size : null");
            // Failure path. The request JSON is parsed only to build a minimal purchase from its
            // transactionId and productId; missing keys give 0 and "". If purchaseInfo is empty,
            // the parse throws and no listener is called.
            try {
                JSONObject itemInfo = new JSONObject(purchaseInfo);
                PurchaseImpl purchaseImpl = new PurchaseImpl(itemInfo.optLong("transactionId"), itemInfo.optString("productId"));
                if (purchaseListener != null) {
                    Log.d(TAG, "purchase product - fail");
                    // The message is the library's debug message when it is non-empty, and
                    // otherwise the fixed text for the response code.
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    purchaseListener.onPurchase(result, purchaseImpl);
                    // Clearing the listener and the JSON ends the request, so later updates cannot
                    // report to it again.
                    purchaseListener = null;
                    purchaseInfo = "";
                }

                if (replaceSubscriptionsListener != null) {
                    Log.d(TAG, "replace subscriptions - fail");
                    IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                    replaceSubscriptionsListener.onReplaceSubscriptions(result, purchaseImpl);
                    replaceSubscriptionsListener = null;
                    purchaseInfo = "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles one purchase for the active purchase request. It matches only when the request's
     * productId equals the purchase's first sku. On a match it builds a PurchaseImpl carrying the
     * request's transactionId, type and cached price, then branches on purchase state. A mismatch
     * is saved as an extra purchase. It returns the matched PurchaseImpl, or null on a mismatch or
     * an unparsable purchaseInfo.
     */
    private PurchaseImpl responsePurchase(int responseCode, Purchase purchase) {
        PurchaseImpl tempPurchaseImpl = null;

        try {
            JSONObject itemInfo = new JSONObject(purchaseInfo);
            // Only the first sku of the purchase is compared, and the purchase must have at least
            // one sku.
            if (itemInfo.optString("productId").equals(purchase.getSkus().get(0))) {
                Log.d(TAG, "purchase product");
                /* 구글 스펙에 따라 getPurchaseState = PURCHASED / PENDING / UNSPECIFIED_STATE 에 따라 분기한다. */
                PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);

                // transactionId 저장
                purchaseImpl.setTransactionId(itemInfo.optLong("transactionId"));

                // purchase type 저장
                if (itemInfo.optString("kindType", "D").equals("P")) {
                    // kindType "P" selects SUBS. Any other value, or a missing one through the "D"
                    // default, selects INAPP.
                    purchaseImpl.setItemType(BillingClient.SkuType.SUBS);
                } else {
                    purchaseImpl.setItemType(BillingClient.SkuType.INAPP);
                }

                // The price fields come from details that purchase cached before it launched the
                // flow. If nothing is cached for this sku, they stay unset.
                final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
                if (skuDetails != null) {
                    purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                    purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                }
                Logger.d("responsePurchase: " + purchaseImpl.toJSONString());

                final PurchaseImpl finalImpl = purchaseImpl;
                // PURCHASED saves the transaction and consumes or acknowledges it before reporting
                // OK. PENDING reports pending without saving. Any other state reports
                // MARKET_ERROR.
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        // saveTransaction returns false only when the app context or the purchase
                        // is null, and in that case no consume or acknowledge is queued.
                        List<ConcurrentWork> taskList1 = new ArrayList<ConcurrentWork>();
                        // In-app items are consumed so they can be bought again, while
                        // subscriptions are only acknowledged. The kindType test here has no
                        // default, but "" is still not "P".
                        if (!itemInfo.optString("kindType").equals("P")) {
                            // item (product type)
                            if (saveTransaction(finalImpl)) taskList1.add(getConsumeWork(finalImpl));
                        } else {
                            // subscriptions (subscription type)
                            if (saveTransaction(finalImpl)) taskList1.add(getAcknowledgeWork(finalImpl));
                        }
                        // OK is reported only after the queued consume or acknowledge calls back.
                        // Both of them call back even when the market call fails, so the listener
                        // gets OK either way.
                        ConcurrentWorkHelper.waitForAllDone(taskList1, new ConcurrentWorkHelper.FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d(TAG, "purchase consumes/acknowledge done.");
                                IAPResult result = new IAPResult(RESPONSE_OK);
                                purchaseListener.onPurchase(result, finalImpl);
                            }
                        });
                        break;

                    case Purchase.PurchaseState.PENDING:
                        if (!itemInfo.optString("kindType").equals("P")) {
                            // item (product type)
                            long transactionId = finalImpl.getTransactionId();
                            // A pending in-app purchase is stored with its transaction id so a
                            // later remaining-transactions query can reuse the id. An id of 0, or
                            // one whose decimal text starts with "9", is not stored: 4123 is
                            // stored and 9123 is not.
                            if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                                DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), finalImpl);
                            }
                        }
                        // A pending purchase is neither saved as a transaction nor consumed here;
                        // that happens when it reaches PURCHASED.
                        IAPResult pendingResult = new IAPResult(RESPONSE_PENDING);
                        purchaseListener.onPurchase(pendingResult, finalImpl);
                        break;

                    // UNSPECIFIED_STATE and unknown state values report MARKET_ERROR without
                    // saving anything.
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    default:
                        IAPResult result = new IAPResult(MARKET_ERROR);
                        purchaseListener.onPurchase(result, finalImpl);
                        break;
                }

                tempPurchaseImpl = finalImpl;
            } else {
                // A purchase for a different product than the one requested is saved as an extra
                // purchase. It is not reported, and the method returns null.
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempPurchaseImpl;
    }

    /**
     * Handles one purchase for the active replacement request. It matches when the first sku
     * equals either the request's new productId or its oldSku. A matched purchase is always
     * treated as a subscription: it is acknowledged when PURCHASED and reported pending or as an
     * error otherwise. Returns the PurchaseImpl, or null on a mismatch or a parse failure.
     */
    private PurchaseImpl responseReplaceSubs(int responseCode, Purchase purchase) {
        PurchaseImpl tempPurchaseImpl = null;
        try {
            JSONObject itemInfo = new JSONObject(purchaseInfo);
            // Matching the old sku as well means an update that carries the previous subscription
            // is also reported to the replacement listener.
            if (purchase.getSkus().get(0).equals(itemInfo.optString("productId"))
                    || purchase.getSkus().get(0).equals(itemInfo.optString("oldSku"))) {
                Log.d(TAG, "replace subscription");
                /* 구글 스펙에 따라 getPurchaseState = PURCHASED / PENDING / UNSPECIFIED_STATE 에 따라 분기한다. */
                PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);

                // transactionId 저장
                purchaseImpl.setTransactionId(itemInfo.optLong("transactionId"));
                // The type is fixed to SUBS whatever the request's kindType says.
                purchaseImpl.setItemType(BillingClient.SkuType.SUBS);

                final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
                if (skuDetails != null) {
                    purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                    purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                }

                final PurchaseImpl finalImpl = purchaseImpl;
                switch (purchase.getPurchaseState()) {
                    case Purchase.PurchaseState.PURCHASED:
                        // Subscriptions are acknowledged, never consumed, and only after
                        // saveTransaction has succeeded.
                        List<ConcurrentWork> taskList1 = new ArrayList<ConcurrentWork>();
                        // subscriptions (subscription type)
                        if (saveTransaction(finalImpl)) taskList1.add(getAcknowledgeWork(finalImpl));
                        // OK is sent only after the acknowledge callback, which runs after a
                        // success or a failure.
                        ConcurrentWorkHelper.waitForAllDone(taskList1, new ConcurrentWorkHelper.FinishAllListener() {
                            @Override
                            public void onFinishAll() {
                                Log.d(TAG, "replaceSubs acknowledge done.");
                                IAPResult result = new IAPResult(RESPONSE_OK);
                                replaceSubscriptionsListener.onReplaceSubscriptions(result, finalImpl);
                            }
                        });
                        break;

                    // Unlike in-app purchases, pending replacements are not written to the
                    // pending-purchase store.
                    case Purchase.PurchaseState.PENDING:
                        IAPResult pendingResult = new IAPResult(RESPONSE_PENDING);
                        replaceSubscriptionsListener.onReplaceSubscriptions(pendingResult, finalImpl);
                        break;

                    // UNSPECIFIED_STATE and unknown states report MARKET_ERROR with the built
                    // purchase.
                    case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    default:
                        IAPResult result = new IAPResult(MARKET_ERROR);
                        replaceSubscriptionsListener.onReplaceSubscriptions(result, finalImpl);
                        break;
                }

                tempPurchaseImpl = finalImpl;
            } else {
                Log.d(TAG, "Google promo - Product is different from request");
                saveExtraPurchase(purchase);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return tempPurchaseImpl;
    }

    /**
     * Records a purchase that is not tied to the active request, such as one with no order id or
     * one for another product. Nothing happens unless details for its first sku are cached. The
     * type comes from those details, and no listener is told about the outcome.
     */
    private void saveExtraPurchase(Purchase purchase) {
        Log.d(TAG, purchase.getSkus().get(0));
        final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));

        if (null != skuDetails) {
            final PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            // A missing id is filled from the developer payload, then from a stored pending id,
            // then from a newly generated one.
            if (purchaseImpl.getTransactionId() == 0)
                purchaseImpl.setTransactionId(retriveTransactionID(purchaseImpl));

            purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
            purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());

            final String itemType;
            // Only a details type equal to SUBS gives SUBS. A null, empty or other type gives
            // INAPP.
            if (null != skuDetails.getType() && !TextUtils.isEmpty(skuDetails.getType()) && skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
                itemType = BillingClient.SkuType.SUBS;
            } else {
                itemType = BillingClient.SkuType.INAPP;
            }
            purchaseImpl.setItemType("" + itemType);
            Logger.d("saveExtraPurchase: " + purchaseImpl.toJSONString());

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    List<ConcurrentWork> taskList = new ArrayList<ConcurrentWork>();

                    if (!itemType.equals(BillingClient.SkuType.SUBS)) {
                        // item (product type)
                        String skuKind = getSkuTypeMap().get(purchase.getSkus().get(0));
                        if (skuKind != null && skuKind.equals("Y")) {
                            // YoutubeReward item: no saved transaction, transactionId 0
                            Log.d(TAG, "YoutubeReward item is skipped.");
                            // A kind "Y" item is consumed only when it is already acknowledged.
                            // Otherwise nothing is queued and the purchase stays owned on the
                            // market.
                            if (purchase.isAcknowledged()) {
                                Log.d(TAG, "YoutubeReward item market consume.");
                                taskList.add(getConsumeWork(purchaseImpl));
                            }
                            // The id is reset to 0 before the OK response log is sent, so the log
                            // carries no id even when one was found above.
                            purchaseImpl.setTransactionId(0);
                            IAPResult result = new IAPResult(RESPONSE_OK);
                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchaseImpl, null);
                        } else {
                            // Every other in-app kind is saved first and consumed only when the
                            // save reports success.
                            if (saveTransaction(purchaseImpl)) taskList.add(getConsumeWork(purchaseImpl));
                        }
                    } else {
                        // subscriptions (subscription type)
                        if (saveTransaction(purchaseImpl)) taskList.add(getAcknowledgeWork(purchaseImpl));
                    }

                    // There is no listener to notify here; the callback only logs that the queued
                    // work has finished.
                    ConcurrentWorkHelper.waitForAllDone(taskList, new ConcurrentWorkHelper.FinishAllListener() {
                        @Override
                        public void onFinishAll() {
                            Log.d(TAG, "saveExtraPurchase consume/acknowledge done.");
                        }
                    });
                    break;

                case Purchase.PurchaseState.PENDING:
                    if (!itemType.equals(BillingClient.SkuType.SUBS)) {
                        // item (product type)
                        long transactionId = purchaseImpl.getTransactionId();
                        // Same rule as for requested purchases: only a non-zero id whose decimal
                        // text does not start with "9" is stored for the pending purchase.
                        if (transactionId != 0 && !Long.toString(transactionId).startsWith("9")) {
                            DataManager.addInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseImpl);
                        }
                    }
                    break;

                // Other states are ignored; the purchase is neither saved nor consumed.
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    break;
            }
        }
    }

    /**
     * True only when isFeatureSupported returns OK. Any other code is logged and gives false.
     */
    private boolean isSupported(String billingClientFeature) {
        BillingResult billingResult = mBillingClient.isFeatureSupported(billingClientFeature);
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK)
            Log.i(TAG, "isSupported() got an error response: " + billingResult);
        return billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK;
    }

    /**
     * Starts connecting and runs the optional follow-up after setup, whether setup succeeded or
     * failed, and also after a disconnect. A follow-up must therefore check the client state
     * itself, which the runnables passed here do through isReady or isSupported.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        Log.d(TAG, "[BillingManager] startServiceConnection");
        mBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NotNull final BillingResult billingResult) {
                // Stored before the follow-up runs, so a not-ready check inside the follow-up
                // reports this code.
                mConnectErrorCode = billingResult.getResponseCode();
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "onBillingSetupFinished - Success");
                } else {
                    Log.d(TAG, "onBillingSetupFinished - " + billingResult);
                }

                if (null != executeOnSuccess) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mConnectErrorCode = -1;
                // On disconnect the follow-up runs too. Its readiness check then fails and reports
                // the -1 stored just above.
                if (null != executeOnSuccess) executeOnSuccess.run();
            }
        });
    }

    /**
     * Runs the request at once, on the caller's thread, when the client is ready. Otherwise the
     * request runs from the connection callback once the attempt ends, which is why each request
     * body starts with its own readiness check.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mBillingClient.isReady()) {
            runnable.run();
        } else {
            // Not connected: connect first, the request runs once the connection attempt ends.
            startServiceConnection(runnable);
        }
    }

    /**
     * Loads details for the given skus, caches each one, and returns them keyed by sku. Only a
     * client that is not ready gives MARKET_ERROR. A failed query is logged and still reports
     * RESPONSE_OK, with an empty map.
     */
    public void skuList(final List<String> skuList, final String skuType, final SkuListener listener) {
        Runnable skuListTask = new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onSku(result, null);
                    return;
                }

                String billingType = BillingClient.SkuType.INAPP;
                // Any skuType other than SUBS, including an unknown string, queries INAPP. A null
                // skuType throws here.
                if (skuType.equals(BillingClient.SkuType.SUBS)) {
                    billingType = BillingClient.SkuType.SUBS;
                }
                // Shadows the parameter with the normalized type, so the failure log below records
                // the type that was actually queried.
                final String skuType = billingType;

                SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(skuType);
                mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NotNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            Log.e(TAG, "querySkuDetailsAsync fail");
                            // Failure attributes carry the library code, its debug message, the
                            // queried type and the skus joined by commas.
                            HashMap<String, Object> attributeMap = new HashMap<String, Object>();
                            attributeMap.put("resultCode", billingResult.getResponseCode());
                            attributeMap.put("resultMessage", billingResult.getDebugMessage());
                            attributeMap.put("skuType", skuType);
                            attributeMap.put("skus", TextUtils.join(",", skuList));
                            Logger.e("[skuList] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attributeMap);
                        }

                        Map<String, SkuDetails> simpleSkuList = new HashMap<String, SkuDetails>();
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                                Log.d(TAG, "[skuList] " + skuDetails.toString());
                                // Every returned detail goes into the shared cache as well as into
                                // the map returned to this caller.
                                addSkuDetails(skuDetails);
                                simpleSkuList.put(skuDetails.getSku(), skuDetails);
                            }
                        }

                        IAPResult result = new IAPResult(RESPONSE_OK);
                        listener.onSku(result, simpleSkuList);
                    }
                });
            }
        };
        executeServiceRequest(skuListTask);
    }

    /**
     * Starts a purchase from the request JSON. It checks subscription support for kindType "P",
     * stores the listener and the JSON, queries details for the single product, and launches the
     * billing flow. The final result arrives later through onPurchasesUpdated. Errors that occur
     * before the flow is launched go directly to the given listener.
     */
    public void purchase(final Activity activity, final String itemInfo, final PurchaseListener listener) {
        Log.d(TAG, "[BillingManager] purchase");
        Runnable purchaseRunnable = new Runnable() {
            @Override
            public void run() {
                Log.d(TAG, "run purchaseRunnable");
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");

                    // The failure still names the requested item by building a purchase from the
                    // JSON. If the JSON itself cannot be parsed, the listener gets a null
                    // purchase.
                    try {
                        JSONObject purchaseJson = new JSONObject(itemInfo);
                        PurchaseImpl purchaseImpl = new PurchaseImpl(purchaseJson.optLong("transactionId"), purchaseJson.optString("productId"));
                        IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(result, purchaseImpl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                        listener.onPurchase(result, null);
                    }

                    return;
                }

                try {
                    final JSONObject purchaseJson = new JSONObject(itemInfo);

                    String itemType = BillingClient.SkuType.INAPP;
                    // getString throws when kindType or productId is missing, which ends in the
                    // EXCEPTION_OCCURE catch below. responsePurchase instead defaults a missing
                    // kindType.
                    if (purchaseJson.getString("kindType").equals("P")) {
                        if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                            Log.e(TAG, "not supported subscriptions");
                            PurchaseImpl purchaseImpl = new PurchaseImpl(purchaseJson.optLong("transactionId"), purchaseJson.optString("productId"));
                            IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                            listener.onPurchase(result, purchaseImpl);
                            return;
                        } else {
                            itemType = BillingClient.SkuType.SUBS;
                        }
                    }

                    // These are stored only after the checks above pass, so a request rejected
                    // earlier leaves the previous listener and JSON in place.
                    purchaseListener = listener;
                    purchaseInfo = itemInfo;

                    final String productId = purchaseJson.getString("productId");
                    final List<String> productIdList = new ArrayList<String>();
                    productIdList.add(purchaseJson.getString("productId"));

                    final String skuType = itemType;
                    final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(productIdList).setType(skuType);
                    mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NotNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            // Built up front so that each failure reported from this callback
                            // names the requested transaction and product.
                            PurchaseImpl purchaseImpl = new PurchaseImpl(purchaseJson.optLong("transactionId"), purchaseJson.optString("productId"));

                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "querySkuDetailsAsync fail");
                                HashMap<String, Object> attributeMap = new HashMap<String, Object>();
                                attributeMap.put("resultCode", billingResult.getResponseCode());
                                attributeMap.put("resultMessage", billingResult.getDebugMessage());
                                attributeMap.put("skuType", skuType);
                                attributeMap.put("skus", TextUtils.join(",", productIdList));
                                Logger.e("[purchase] querySkuDetailsAsync fail - " + billingResult.getResponseCode(), "IAP_SKU_MARKET_ERROR", attributeMap);
                                IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode()));
                                listener.onPurchase(result, purchaseImpl);
                                return;
                            }

                            // Every returned detail is cached, but only the one whose sku equals
                            // productId launches the flow.
                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.d(TAG, "[purchase] " + skuDetails.toString());
                                    addSkuDetails(skuDetails);
                                    if (skuDetails.getSku().equals(productId)) {
                                        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder().setSkuDetails(skuDetails);
                                        // 1. 회원인증 (encrypted player id)
                                        final String player_id = SessionImpl.getInstance().getPlayerID();
                                        // The encrypted player id is attached only when it is
                                        // non-empty and under 65 characters; otherwise the flow
                                        // goes ahead without it. For example, a player id of up to
                                        // 47 bytes encrypts to 48 bytes, which is 64 Base64
                                        // characters, while 48 bytes become 88 characters and are
                                        // left off.
                                        final String encryptPlayerId = encrypt(player_id);
                                        if (!TextUtils.isEmpty(encryptPlayerId) && encryptPlayerId.length() < 65)
                                            builder.setObfuscatedAccountId(encryptPlayerId);

                                        // 2. 캐릭터 (SHA-256 of character id)
                                        final String character_id = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if (!TextUtils.isEmpty(character_id)) {
                                            // A SHA-256 hex digest is always 64 characters, so a
                                            // non-empty character id always passes the length
                                            // check.
                                            final String digestCharacterId = digestSha256(character_id);
                                            if (!TextUtils.isEmpty(digestCharacterId) && digestCharacterId.length() < 65)
                                                builder.setObfuscatedProfileId(digestCharacterId);
                                        }

                                        // 3. purchase
                                        mBillingClient.launchBillingFlow(activity, builder.build());
                                        // The flow has been launched; its result comes through
                                        // onPurchasesUpdated, not through this callback.
                                        return;
                                    }
                                }
                            }

                            // Reached when the list is null or empty, or when no detail matches
                            // productId.
                            IAPResult result = new IAPResult(ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                            listener.onPurchase(result, purchaseImpl);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A JSON failure before the details query reports EXCEPTION_OCCURE with a null
                    // purchase.
                    IAPResult result = new IAPResult(EXCEPTION_OCCURE);
                    listener.onPurchase(result, null);
                }
            }
        };

        executeServiceRequest(purchaseRunnable);
    }

    /**
     * Recovers purchases that are owned but not yet processed. It runs the subscription query and
     * the in-app query as two concurrent works and merges what they save. pendingResult decides
     * whether purchases that are not PURCHASED are included or only logged.
     */
    public void getRemainTransactions(final boolean pendingResult, final QueryPurchasesFinishedListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                // A client that is still not ready ends the request with MARKET_ERROR, the connect
                // code as detail, and a null list.
                if (!mBillingClient.isReady()) {
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), getErrorMessageFromGoogle(mConnectErrorCode));
                    result.setDetailCode(mConnectErrorCode);
                    Log.e(TAG, "Can not connect service.");
                    listener.onQueryPurchasesFinished(result, null);
                    return;
                }

                // Collects the purchases saved by both queries. A null or empty result from a
                // query adds nothing.
                final List<net.zalvovan.m.billing.raven.Purchase> skippedUntreatedPurchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                List<ConcurrentWork> taskList = new ArrayList<ConcurrentWork>();

                taskList.add(new ConcurrentWork() {
                    @Override
                    public void run() {
                        queryPurchasesSubscriptions(pendingResult, new QueryPurchasesFinishedListener() {
                            @Override
                            public void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchases) {
                                if (null != purchases && !purchases.isEmpty())
                                    skippedUntreatedPurchases.addAll(purchases);
                                // Each work calls finish() from its query callback whatever the
                                // result, so the final listener is not held back by an empty
                                // query.
                                finish();
                            }
                        });
                    }
                });

                taskList.add(new ConcurrentWork() {
                    @Override
                    public void run() {
                        queryPurchasesInapp(pendingResult, new QueryPurchasesFinishedListener() {
                            @Override
                            public void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchases) {
                                if (null != purchases && !purchases.isEmpty())
                                    skippedUntreatedPurchases.addAll(purchases);
                                finish();
                            }
                        });
                    }
                });

                // The final result is always RESPONSE_OK with the merged list, which may be empty.
                ConcurrentWorkHelper.waitForAllDone(taskList, 30, new ConcurrentWorkHelper.FinishAllListener() {
                    @Override
                    public void onFinishAll() {
                        Log.d(TAG, "queryPurchases subs/inapp done.");
                        IAPResult result = new IAPResult(RESPONSE_OK);
                        listener.onQueryPurchasesFinished(result, skippedUntreatedPurchases);
                    }
                });

            }
        });
    }

    /**
     * Queries owned subscriptions synchronously. It removes those whose token has a saved
     * subscription status for the current player, then those in the player's excluded
     * subscriptions. Each remaining purchase that passes the state check is saved and
     * acknowledged. The listener gets RESPONSE_OK with the saved purchases, or null when a step
     * leaves nothing.
     */
    private void queryPurchasesSubscriptions(final boolean pendingResult, final QueryPurchasesFinishedListener listener) {
        // The elapsed time is measured only for the log line below.
        long start = System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        long duration = System.currentTimeMillis() - start;
        Log.i(TAG, "Querying purchases (type:SUBS) elapsed time: " + duration + "ms");

        if (null == purchasesResult) {
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        final List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        if (null == purchaseList || purchaseList.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        // First filter: tokens that already have a saved subscription status are dropped.
        final List<Purchase> purchasesSubsExcluded = excludeSubscriptionsStatus(purchaseList);
        if (null == purchasesSubsExcluded || purchasesSubsExcluded.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        // Second filter: tokens listed in the player's excluded subscriptions are dropped.
        final List<Purchase> purchasesVerifyExcluded = excludeVerifyPU(purchasesSubsExcluded);
        if (null == purchasesVerifyExcluded || purchasesVerifyExcluded.isEmpty()) {
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        final List<net.zalvovan.m.billing.raven.Purchase> purchaseListResult = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
        final List<ConcurrentWork> taskList = new ArrayList<ConcurrentWork>();
        for (Purchase purchase : purchasesVerifyExcluded) {
            Log.d(TAG, purchase.getSkus().get(0));
            Log.d(TAG, purchase.getOriginalJson());
            PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            purchaseImpl.setItemType(BillingClient.SkuType.SUBS);

            final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    break;

                case Purchase.PurchaseState.PENDING:
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());
                    // With pendingResult false, a purchase that is not PURCHASED is logged as
                    // untreated and skipped. With true it falls through and is saved, but
                    // acknowledge then skips it because of its state.
                    if (!pendingResult) {
                        Log.d(TAG, "Pending transaction is skipped.");
                        IAPResult notProcessedPendingResult = new IAPResult(RESPONSE_OK);
                        List<net.zalvovan.m.billing.raven.Purchase> l = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                        l.add(purchaseImpl);
                        Context context = ActivityManager.getInstance().getApplicationContext();
                        LogManager.sendGetRemainLog(context, notProcessedPendingResult, l);
                        continue;
                    }
                    break;
            }

            // transactionId 생성, 0일 경우
            if (purchaseImpl.getTransactionId() == 0)
                purchaseImpl.setTransactionId(Utility.generateTransactionId(9));

            // A subscription still without an id above got a newly generated one, without the
            // payload and pending-store lookups used for in-app purchases.
            final PurchaseImpl finalImpl = purchaseImpl;
            // Only saved purchases are acknowledged and returned.
            if (saveTransaction(finalImpl)) {
                taskList.add(getAcknowledgeWork(finalImpl));
                purchaseListResult.add(finalImpl);
            }
        }

        // The listener is called after every acknowledge has called back, including failed ones.
        ConcurrentWorkHelper.waitForAllDone(taskList, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                Log.d(TAG, "queryPurchases:subs consumes done.");
                IAPResult result = new IAPResult(RESPONSE_OK);
                listener.onQueryPurchasesFinished(result, purchaseListResult);
            }
        });
    }

    /**
     * Returns a copy of the list without the purchases whose token has a saved subscription status
     * for the current player; the input list is not changed. Status entries with an empty
     * purchaseToken are ignored. For example, three owned purchases with one token found give a
     * list of two.
     */
    private List<Purchase> excludeSubscriptionsStatus(List<Purchase> purchaseList) {
        List<Purchase> newList = new ArrayList<Purchase>(purchaseList);

        // purchaseToken를 키로 가지며 subStatus(subscription, JSONObject)를 값으로 가지는 Map
        Map<String, JSONObject> subStatusMap = new HashMap<String, JSONObject>();

        List<JSONObject> list = DataManager.loadSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());

        if (null != list && list.size() > 0) {
            for (JSONObject subscription : list) {
                String purchaseToken = subscription.optString("purchaseToken");
                if (!TextUtils.isEmpty(purchaseToken))
                    subStatusMap.put(purchaseToken, subscription);
            }

            if (subStatusMap.size() > 0) {
                for (Purchase purchase : purchaseList) {
                    // skip purchases whose token has a saved subscription status
                    if (subStatusMap.containsKey(purchase.getPurchaseToken())) {
                        Log.v(TAG, "subStatusMap.containsKey : " + purchase.getOriginalJson());
                        // Removing from the copy while looping over the original avoids changing
                        // the list that is being iterated.
                        newList.remove(purchase);
                    }
                }
            }
        }

        return newList;
    }

    /**
     * Returns a copy of the list without the purchases whose token is a key in the current
     * player's excluded subscriptions. With no map, or an empty one, the copy equals the input.
     */
    private List<Purchase> excludeVerifyPU(List<Purchase> purchaseList) {
        List<Purchase> newList = new ArrayList<Purchase>(purchaseList);

        Map<String, net.zalvovan.m.billing.raven.Purchase> map = DataManager.loadExcludeSubscriptions(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());

        if (null != map && map.size() > 0) {
            for (Purchase purchase : purchaseList) {
                // skip purchases whose token is in the excluded subscriptions
                if (map.containsKey(purchase.getPurchaseToken())) {
                    Log.v(TAG, "verifyMap.containsKey : " + purchase.getOriginalJson());
                    newList.remove(purchase);
                }
            }
        }

        return newList;
    }

    /**
     * Queries owned in-app purchases synchronously and handles each one. It adds the cached price,
     * applies the pending rule, skips kind "Y" items after an optional consume, resolves a missing
     * transaction id, and saves and consumes the rest. Pending ids found along the way are written
     * back in one call, and the listener gets the saved purchases after all consumes call back.
     */
    private void queryPurchasesInapp(final boolean pendingResult, final QueryPurchasesFinishedListener listener) {
        long start = System.currentTimeMillis();
        Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        long duration = System.currentTimeMillis() - start;
        Log.i(TAG, "Querying purchases (type:INAPP) elapsed time: " + duration + "ms");

        if (null == purchasesResult) {
            Log.d(TAG, "PurchasesResult is null.");
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        final List<Purchase> purchaseList = purchasesResult.getPurchasesList();
        if (null == purchaseList || purchaseList.isEmpty()) {
            Log.d(TAG, "purchaseList is null or empty.");
            listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), null);
            return;
        }

        Log.d(TAG, "purchaseList size : " + purchaseList.size());
        final Context context = ActivityManager.getInstance().getApplicationContext();
        final List<net.zalvovan.m.billing.raven.Purchase> purchaseListResult = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
        final List<ConcurrentWork> taskList = new ArrayList<ConcurrentWork>();
        Map<String, Long> transactionIdMap = new HashMap<String, Long>();   // purchaseToken -> saved pending transactionId

        for (Purchase purchase : purchaseList) {
            Log.d(TAG, purchase.getOriginalJson());
            PurchaseImpl purchaseImpl = new PurchaseImpl(purchase);
            purchaseImpl.setItemType(BillingClient.SkuType.INAPP);

            final SkuDetails skuDetails = getSkuDetails(purchase.getSkus().get(0));
            if (skuDetails != null) {
                purchaseImpl.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                purchaseImpl.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
            }

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    break;

                case Purchase.PurchaseState.PENDING:
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                default:
                    Log.d(TAG, "purchaseState is not PURCHASED. state: " + purchase.getPurchaseState());
                    // For a purchase that is not PURCHASED, a pending id stored earlier for its
                    // token is looked up; a non-zero result is kept for the write-back after the
                    // loop. This happens before the skip below, so skipped purchases keep their id
                    // too.
                    long l = DataManager.findInappPendingPurchase(context, purchaseImpl.getToken());
                    if (l != 0)
                        transactionIdMap.put(purchaseImpl.getToken(), l);

                    // With pendingResult false the purchase is only logged. With true it is saved
                    // below, but consume skips it because of its state, so it stays owned on the
                    // market.
                    if (!pendingResult) {
                        Log.d(TAG, "Pending transaction is skipped.");
                        IAPResult notProcessedPendingResult = new IAPResult(RESPONSE_OK);
                        List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                        purchases.add(purchaseImpl);
                        LogManager.sendGetRemainLog(context, notProcessedPendingResult, purchases);
                        continue;
                    }
                    break;
            }
            String skuKind = getSkuTypeMap().get(purchase.getSkus().get(0));
            // Kind "Y" items are never saved or returned. They are consumed only when already
            // acknowledged, and they are logged as OK.
            if (skuKind != null && skuKind.equals("Y")) {
                // YoutubeReward item: consumed on the market only, not saved as a transaction
                Log.d(TAG, "YoutubeReward item is skipped.");
                if (purchase.isAcknowledged()) {
                    Log.d(TAG, "YoutubeReward item market consume.");
                    taskList.add(getConsumeWork(purchaseImpl));
                }
                IAPResult youtubeResult = new IAPResult(RESPONSE_OK);
                List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
                purchases.add(purchaseImpl);
                LogManager.sendGetRemainLog(context, youtubeResult, purchases);
                continue;
            }

            // transactionId 생성, 0일 경우
            if (purchaseImpl.getTransactionId() == 0)
                purchaseImpl.setTransactionId(retriveTransactionID(purchaseImpl));

            // An id still 0 above was resolved by retriveTransactionID: the payload first, then
            // the stored pending id, then a generated one.
            final PurchaseImpl finalImpl = purchaseImpl;
            Logger.d("queryPurchasesInapp: " + finalImpl.toJSONString());
            // A purchase is returned and consumed only after it has been saved.
            if (saveTransaction(finalImpl)) {
                purchaseListResult.add(finalImpl);
                taskList.add(getConsumeWork(finalImpl));
            }
        }

        // Writes back the token-to-id pairs gathered for non-PURCHASED purchases in a single call,
        // even when the map is empty.
        DataManager.saveInappPendingPurchases(context, transactionIdMap);

        // The result waits for every queued consume, and each consume calls back whether it
        // succeeded or not.
        ConcurrentWorkHelper.waitForAllDone(taskList, new ConcurrentWorkHelper.FinishAllListener() {
            @Override
            public void onFinishAll() {
                Log.d(TAG, "queryPurchases:inapp consumes done.");
                listener.onQueryPurchasesFinished(new IAPResult(RESPONSE_OK), purchaseListResult);
            }
        });
    }

    /**
     * Lists each owned subscription as a JSON object holding productId and purchaseToken, without
     * the status or exclusion filters used by the remaining-transactions query. Not ready and
     * subscriptions not supported both report an empty array with MARKET_ERROR.
     */
    public void restoreSubscriptions(final QuerySubscriptionsFinishedListener listener) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (!mBillingClient.isReady()) {
                    Log.e(TAG, "Can not connect service.");
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), mConnectErrorCode, getErrorMessageFromGoogle(mConnectErrorCode));
                    listener.onQuerySubscriptionsFinished(result, new JSONArray());
                    return;
                }

                // Check that subscriptions are supported
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onQuerySubscriptionsFinished(result, new JSONArray());
                    return;
                }

                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
                JSONArray subscriptions = new JSONArray();
                if (null != purchasesResult) {
                    List<Purchase> purchaseList = purchasesResult.getPurchasesList();
                    if (null != purchaseList && purchaseList.size() > 0) {
                        // A JSON failure drops only that one entry; the loop goes on with the
                        // rest.
                        for (Purchase purchase : purchaseList) {
                            Log.d(TAG, purchase.getSkus().get(0));
                            JSONObject subscription = new JSONObject();
                            try {
                                subscription.put("productId", purchase.getSkus().get(0));
                                subscription.put("purchaseToken", purchase.getPurchaseToken());
                                subscriptions.put(subscription);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }

                // The query's own response code decides between OK and MARKET_ERROR, and the
                // collected array is passed in both cases.
                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    IAPResult result = new IAPResult(RESPONSE_OK);
                    listener.onQuerySubscriptionsFinished(result, subscriptions);
                } else {
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), purchasesResult.getResponseCode(), getErrorMessageFromGoogle(purchasesResult.getResponseCode()));
                    listener.onQuerySubscriptionsFinished(result, subscriptions);
                }
            }
        });
    }

    /**
     * Wraps a consume as a ConcurrentWork that calls finish() when the consume calls back, so
     * waitForAllDone can wait on it.
     */
    private ConcurrentWork getConsumeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                consume(purchase, new ConsumeListener() {
                    @Override
                    public void onConsumed() {
                        finish();
                    }
                });
            }
        };
    }

    private interface ConsumeListener {
        void onConsumed();
    }

    /**
     * Consumes a purchase on the market. A purchase that is not PURCHASED is skipped and reported
     * as done at once. A failure is logged with its code, message, transaction id and token, and
     * the listener is called in every case, so waiting never depends on the consume succeeding.
     */
    private void consume(net.zalvovan.m.billing.raven.impl.PurchaseImpl purchase, ConsumeListener listener) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // pending할 경우 consume하지 않음
            Log.d(TAG, "pending transaction. skip market consume.");
            listener.onConsumed();
            return;
        }

        Log.d(TAG, "market consume - " + purchase.getToken());
        ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase.getToken()).build();
        mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(@NotNull BillingResult billingResult, @NotNull String token) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market consume success");
                } else {
                    Log.d(TAG, "market consume fail - " + billingResult);
                    HashMap<String, Object> attributeMap = new HashMap<String, Object>();
                    attributeMap.put("resultCode", billingResult.getResponseCode());
                    attributeMap.put("resultMessage", billingResult.getDebugMessage());
                    attributeMap.put("transactionId", purchase.getTransactionId());
                    attributeMap.put("purchaseToken", purchase.getToken());
                    Logger.e("market consume fail - " + billingResult, "IAP_CONSUME_MARKET_ERROR", attributeMap);
                }
                listener.onConsumed();
            }
        });
    }

    /**
     * Wraps an acknowledge as a ConcurrentWork that calls finish() when the acknowledge calls
     * back.
     */
    private ConcurrentWork getAcknowledgeWork(final PurchaseImpl purchase) {
        return new ConcurrentWork() {
            @Override
            public void run() {
                acknowledge(purchase, new AcknowledgeListener() {
                    @Override
                    public void onAcknowledged() {
                        finish();
                    }
                });
            }
        };
    }

    private interface AcknowledgeListener {
        void onAcknowledged();
    }

    /**
     * Acknowledges a subscription on the market. It skips purchases that are not PURCHASED and
     * those already acknowledged, and calls back after a success or a failure alike.
     */
    private void acknowledge(final PurchaseImpl purchase, AcknowledgeListener listener) {
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            // pending할 경우 acknowledge하지 않음
            Log.d(TAG, "pending transaction. skip market acknowledge.");
            listener.onAcknowledged();
            return;
        }

        // Acknowledging a second time is skipped, so recovered subscriptions that were handled
        // before cost no market call.
        if (purchase.isAcknowledged()) {
            Log.d(TAG, "already acknowledged.");
            listener.onAcknowledged();
            return;
        }

        Log.d(TAG, "market acknowledge - " + purchase.getToken());
        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getToken())
                .build();

        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "market acknowledge success");
                } else {
                    // A failure is logged with its code, message, transaction id and token; the
                    // listener is still called below.
                    Log.d(TAG, "market acknowledge fail - " + billingResult.getResponseCode());
                    HashMap<String, Object> attributeMap = new HashMap<String, Object>();
                    attributeMap.put("resultCode", billingResult.getResponseCode());
                    attributeMap.put("resultMessage", billingResult.getDebugMessage());
                    attributeMap.put("transactionId", purchase.getTransactionId());
                    attributeMap.put("purchaseToken", purchase.getToken());
                    Logger.e("market acknowledge fail - " + billingResult, "IAP_ACKNOWLEDGE_MARKET_ERROR", attributeMap);
                }

                listener.onAcknowledged();
            }
        });
    }

    /**
     * Replaces an owned subscription with a new sku. It checks support for subscriptions and for
     * subscription updates, stores the listener and the request JSON, queries details for the new
     * sku, and launches a billing flow carrying the old purchase token and a proration mode. The
     * outcome arrives through onPurchasesUpdated and responseReplaceSubs.
     */
    public void replaceSubscriptions(final Activity activity, final String itemInfo, final ReplaceSubscriptionsListener listener) {
        Runnable replaceSubsRunnable = new Runnable() {
            @Override
            public void run() {
                // 대상 단말기가 Subscriptions를 지원하는지 확인
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                    Log.e(TAG, "not supported subscriptions");
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(result, null);
                    return;
                }

                // 대상 단말기가 구독 업그레이드를 지원하는지 확인
                if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)) {
                    Log.e(TAG, "not supported subscriptions update");
                    IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED, getErrorMessageFromGoogle(BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED));
                    listener.onReplaceSubscriptions(result, null);
                    return;
                }

                // The listener is stored before the JSON is parsed, while purchaseInfo is set only
                // after a successful parse.
                replaceSubscriptionsListener = listener;

                try {
                    final JSONObject itemInfoJS = new JSONObject(itemInfo);

                    purchaseInfo = itemInfo;

                    Log.d(TAG, "replace subscriptions - " + itemInfo);

                    final String productId = itemInfoJS.optString("productId");
                    final List<String> productIdListToAdd = new ArrayList<String>();
                    productIdListToAdd.add(productId);

                    final SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder().setSkusList(productIdListToAdd).setType(BillingClient.SkuType.SUBS);
                    mBillingClient.querySkuDetailsAsync(builder.build(), new SkuDetailsResponseListener() {
                        @Override
                        public void onSkuDetailsResponse(@NotNull BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                            if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                Log.e(TAG, "querySkuDetailsAsync fail");
                                IAPResult result = new IAPResult(MARKET_ERROR.getResponse(), billingResult.getResponseCode(), getErrorMessageFromGoogle(billingResult.getResponseCode(), billingResult.getDebugMessage()));
                                PurchaseImpl purchaseImpl = new PurchaseImpl(itemInfoJS.optLong("transactionId"), itemInfoJS.optString("productId"));
                                listener.onReplaceSubscriptions(result, purchaseImpl);
                                return;
                            }

                            if (skuDetailsList != null && skuDetailsList.size() > 0) {
                                // The proration mode defaults to IMMEDIATE_WITH_TIME_PRORATION
                                // when the request has none; oldSku and oldPurchaseToken default
                                // to "".
                                int prorationMode = itemInfoJS.optInt("prorationMode", BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
                                String oldSkuString = itemInfoJS.optString("oldSku");
                                String oldPurchaseTokenString = itemInfoJS.optString("oldPurchaseToken");

                                for (SkuDetails skuDetails : skuDetailsList) {
                                    Log.d(TAG, "[replace] " + skuDetails.toString());
                                    if (skuDetails.getSku().equals(productId)) {
                                        final String player_id = SessionImpl.getInstance().getPlayerID();

                                        // 1. DEFERRED: drop the old sku from the excluded subscriptions
                                        if (prorationMode == BillingFlowParams.ProrationMode.DEFERRED) {
                                            // With DEFERRED, the old sku is removed from the
                                            // excluded subscriptions before the flow is launched,
                                            // so the removal happens whatever the flow's outcome.
                                            DataManager.removeExcludeSubscription(activity.getApplicationContext(), player_id, oldSkuString);
                                        }

                                        // 2. billing flow params for the replacement
                                        BillingFlowParams.Builder billingParam = BillingFlowParams.newBuilder().setSkuDetails(skuDetails)
                                                .setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                                                        .setOldSkuPurchaseToken(oldPurchaseTokenString)
                                                        .setReplaceSkusProrationMode(prorationMode).build());

                                        // 2-1. 회원인증 (encrypted player id)
                                        final String encryptPlayerId = encrypt(player_id);
                                        // Same size rule as in purchase: the encrypted id must be
                                        // non-empty and under 65 characters to be attached.
                                        if (!TextUtils.isEmpty(encryptPlayerId) && encryptPlayerId.length() < 65)
                                            billingParam.setObfuscatedAccountId(encryptPlayerId);

                                        // 2-2. 캐릭터 (SHA-256 of character id)
                                        final String character_id = NetworkExtensionCache.getInstance().get("NMCharacterID");
                                        if (!TextUtils.isEmpty(character_id)) {
                                            final String digestCharacterId = digestSha256(character_id);
                                            if (!TextUtils.isEmpty(digestCharacterId) && digestCharacterId.length() < 65)
                                                billingParam.setObfuscatedProfileId(digestCharacterId);
                                        }

                                        // 2-3. purchase
                                        mBillingClient.launchBillingFlow(activity, billingParam.build());
                                        // The flow has been launched; the result comes through
                                        // onPurchasesUpdated.
                                        return;
                                    }
                                }
                            }

                            // Reached when no returned detail matches the new productId, or when
                            // the list is empty.
                            IAPResult result = new IAPResult(ITEM_INVALIDATE.getResponse(), "The item is invalid.");
                            PurchaseImpl purchaseImpl = new PurchaseImpl(itemInfoJS.optLong("transactionId"), itemInfoJS.optString("productId"));
                            listener.onReplaceSubscriptions(result, purchaseImpl);
                        }
                    });
                } catch (JSONException e) {
                    Log.e(TAG, e.getMessage());
                    // A parse failure reports a fixed code with the parser message and a null
                    // purchase.
                    IAPResult result = new IAPResult(-8623004, e.getMessage() + " (purchase & replace json parsing)");
                    listener.onReplaceSubscriptions(result, null);
                }
            }
        };

        executeServiceRequest(replaceSubsRunnable);
    }

    /**
     * Stores the purchase as a local transaction. It first removes saved entries that carry the
     * same token and adopts their transaction id when that id is usable. Returns false only when
     * the app context or the purchase is null. It still returns true when the save throws a
     * NullPointerException, since that exception is caught.
     */
    private boolean saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        Context context = ActivityManager.getInstance().getApplicationContext();
        if (null == context || null == purchase) {
            Log.d(TAG, "fail to save transaction");
            return false;
        }

        // A saved purchase with the same token is replaced by the new one,
        // which takes over its valid transactionId.
        // 이어하기 리스트를 구한다.
        List<net.zalvovan.m.billing.raven.Purchase> list = DataManager.loadTransactions(context);
        if (null != list && list.size() > 0) {
            // 기존 저장되어있던 이어하기 리스트와 매칭되는 purchase만 제거하기 위한 리스트
            List<net.zalvovan.m.billing.raven.Purchase> removeList = new ArrayList<net.zalvovan.m.billing.raven.Purchase>();
            // 기존 저장되어있던 이어하기 리스트 중, 현재 들어온 purchase와 매칭되는 purchase가 있는지 탐색
            for (net.zalvovan.m.billing.raven.Purchase p : list) {
                // 이어하기 purchase는 getToken()에 토큰이 있는 케이스도 있고 없는 케이스도 있음
                // 토큰이 누락된 케이스는 PurchaseData에 Json형테로 토큰이 포함되어 있음
                String savedToken = p.getToken();
                if (TextUtils.isEmpty(savedToken)) {
                    savedToken = "";
                    try {
                        // Entries with no token field keep it inside Base64-encoded purchase data.
                        // Bad Base64 or bad JSON leaves savedToken empty.
                        String decodedString = new String(Base64.decode(p.getPurchaseData(), Base64.NO_WRAP));
                        savedToken = new JSONObject(decodedString).optString("purchaseToken");
                    } catch (IllegalArgumentException | JSONException e2) {
                    }
                }
                // 매칭되는 purchase를 찾았다면
                if (savedToken.equals(purchase.getToken())) {
                    Log.d(TAG, "already saved token: " + savedToken);
                    long savedTransactionId = p.getTransactionId();
                    // 히트된 purchase의 transactionId가 유효하다면 같은 트앤젝션ID를 현재 결제에 적용해준다.
                    if (savedTransactionId != 0 && !Long.toString(savedTransactionId).startsWith("9")) {
                        Log.d(TAG, "update transactionId from saved purchase transactionId: " + savedTransactionId);
                        purchase.setTransactionId(savedTransactionId);
                    }
                    //  매칭되는 purchase를 삭제하기 위해 일단 리스트에 넣어둔다.
                    removeList.add(p);
                }
            }
            //  매칭되는 purchase를 삭제한다.
            if (removeList.size() > 0) {
                // The matching old entries are removed before the save below, so they are not kept
                // beside the new one.
                DataManager.removeTransactions(context, removeList);
            }
        }

        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "save transaction");
        return true;
    }

    /**
     * Returns the cached details for the sku, or null when no query has loaded that sku yet.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /**
     * Package-private cache write; a second entry for the same sku replaces the first.
     */
    void addSkuDetails(SkuDetails skuDetails) {
        mSkuMap.put(skuDetails.getSku(), skuDetails);
    }

    /**
     * Prefers a non-empty debug message from the library, and otherwise falls back to the fixed
     * text for the code.
     */
    public String getErrorMessageFromGoogle(int code, String detailMessage) {
        if (!TextUtils.isEmpty(detailMessage)) return detailMessage;
        return getErrorMessageFromGoogle(code);
    }

    /**
     * Maps a billing response code to fixed English text. For example, 7 gives "Failure to
     * purchase since item is already owned", and any code outside -2 to 8 gives "Market error
     * occurred".
     */
    public String getErrorMessageFromGoogle(int code){
        String message = "";
        switch (code) {
            case -2:
                message = "Requested feature is not supported by Play Store on the current device.";
                break;
            case -1:
                message = "Play Store service is not connected now - potentially transient state.";
                break;
            case 0:
                message = "Success";
                break;
            case 1:
                message = "User cancelled";
                break;
            case 2:
                message = "Service unavailable";
                break;
            case 3:
                message = "Billing API version is not supported for the type requested";
                break;
            case 4:
                message = "Requested product is not available for purchase";
                break;
            case 5:
                message = "Invalid arguments provided to the API.";
                break;
            case 6:
                message = "Fatal error during the API action";
                break;
            case 7:
                message = "Failure to purchase since item is already owned";
                break;
            case 8:
                message = "Failure to consume since item is not owned";
                break;
            default:
                message = "Market error occurred";
                break;
        }

        return message;
    }

    /**
     * 1. 회원인증
     * AES/CBC with key and iv from the session settings (iapKey, iapIv)
     */
    private String encrypt(String plainText) {
        // Returns null for empty or null input, for a missing key or iv, or when any cipher step
        // throws. Callers then leave the account id off the flow.
        if (TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        // GMC2 정의
        final String key = SessionImpl.getInstance().getUrl("iapKey");
        final String iv = SessionImpl.getInstance().getUrl("iapIv");

        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(iv)) {
            Log.d(TAG, "Check GMC2 ( iapKey or iapIv )");
            return null;
        }

        try {
            // The key and iv are Base64-decoded. A key length other than 16, 24 or 32 bytes, or an
            // iv that is not 16 bytes, makes the cipher throw, and the method returns null.
            byte[] DecodedKey = Base64.decode(key, Base64.DEFAULT);
            byte[] iv2 = Base64.decode(iv, Base64.DEFAULT);
            SecretKeySpec skeySpec = new SecretKeySpec(DecodedKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv2));
            byte[] encrypted = cipher.doFinal(plainText.getBytes());
            // NO_WRAP keeps the output on one line. PKCS5 padding rounds the input up to 16-byte
            // blocks, so 16, 32, 48 and 64 bytes encode to 24, 44, 64 and 88 characters.
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 2. 캐릭터아이디
     * SHA-256
     */
    private String digestSha256(String plainText) {
        // Returns the SHA-256 of the UTF-8 bytes as 64 lowercase hex characters, or null for empty
        // input or a digest failure.
        if (TextUtils.isEmpty(plainText)) {
            Log.d(TAG, "plainText is Empty.");
            return null;
        }

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] md5ByteArray = md.digest(plainText.getBytes("UTF-8"));

            StringBuilder md5 = new StringBuilder();
            for (byte b : md5ByteArray) {
                // Adding 0x100 forces three hex digits and substring(1) drops the first, giving
                // two per byte: 0x0A becomes 266, then "10a", then "0a".
                md5.append(Integer.toString((b & 0xFF) + 0x100, 16).substring(1));
            }
            return md5.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Receives the loaded details keyed by sku. The map is empty when the query failed, and null
     * when the client was not ready.
     */
    public interface SkuListener {
        public void onSku(IAPResult result, Map<String, SkuDetails> list);
    }

    /**
     * Receives the result of a purchase request, possibly later through onPurchasesUpdated; the
     * purchase may be null on parse errors or when nothing matched.
     */
    public interface PurchaseListener {
        public void onPurchase(IAPResult result, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * Receives recovered purchases. Internal queries pass null when nothing was left to process.
     */
    public interface QueryPurchasesFinishedListener {
        public void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchases);
    }

    /**
     * Receives one JSON object per owned subscription, holding productId and purchaseToken.
     */
    public interface QuerySubscriptionsFinishedListener {
        public void onQuerySubscriptionsFinished(IAPResult result, JSONArray purchases);
    }

    /**
     * Receives the result of a subscription replacement. The purchase is null when support checks
     * fail, when parsing fails, or when nothing matched.
     */
    public interface ReplaceSubscriptionsListener {
        public void onReplaceSubscriptions(IAPResult result, net.zalvovan.m.billing.raven.Purchase purchase);
    }

    /**
     * Resolves a transaction id in three steps. A non-empty developer payload is parsed as a long,
     * and a non-numeric payload throws NumberFormatException out of this method. Otherwise the
     * stored pending id for the token is used, and when that is 0 a new id is generated. A null
     * purchase gives 0.
     */
    private long retriveTransactionID(PurchaseImpl purchaseImpl) {
        if (null != purchaseImpl) {
            String x = purchaseImpl.getDeveloperPayload();
            if (!TextUtils.isEmpty(x)) {
                return Long.parseLong(x);
            } else {
                long ldb = DataManager.findInappPendingPurchase(ActivityManager.getInstance().getApplicationContext(), purchaseImpl.getToken());
                if (ldb == 0)
                    return Utility.generateTransactionId(9);
                else
                    return ldb;
            }
        }
        return 0;
    }

    /**
     * Builds a fresh map from productId to kind type on each call, using the sku list cached at
     * sign-in. A repeated productId keeps the last entry. The map is empty when nothing is cached,
     * so the kind "Y" checks then never match.
     */
    private Map<String, String> getSkuTypeMap() {
        Map<String, String> skuKindMap = new HashMap<String, String>();
        List<IAPSku> skuList = CacheManager.loadSkuList(ActivityManager.getInstance().getApplicationContext(), "skulist_signIn", "googleplay");
        if (null != skuList && skuList.size() > 0) {
            for (IAPSku sku : skuList) {
                skuKindMap.put(sku.getProductId(), sku.getKindType());
            }
        }
        return skuKindMap;
    }
}
