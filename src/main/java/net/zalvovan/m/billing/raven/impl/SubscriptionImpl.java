/*
 * Runs subscription billing by chaining asynchronous callbacks between a billing server (through
 * Network) and Google Play (through GooglePlayIAPImpl). A new subscription goes through server
 * init, then a check of existing Play subscriptions, then the Play purchase flow, and finally
 * verifyAndAcknowledge with isPurchased set to true. consumeRemainSubscriptions feeds purchases
 * still held on Play into the same verifyAndAcknowledge with isPurchased false, which only changes
 * which error codes are reported. The methods return nothing, and each outcome reaches the caller
 * through the listener it passed in. The class keeps no fields besides TAG, so calls share no
 * state.
 */
package net.zalvovan.m.billing.raven.impl;

import android.app.Activity;

import com.zalvovan.Log;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeRemainSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetUserSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.SubscriptionInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton holding the subscription workflows; the only instance comes from getInstance.
 */
public class SubscriptionImpl {

    public static final String TAG = "SubscriptionImpl";

    /**
     * The holder class is initialized by the JVM on the first getInstance call, which gives a
     * lazily created, once-only instance without explicit locking.
     */
    private static class SubscriptionImplHolder {
        static final SubscriptionImpl instance = new SubscriptionImpl();
    }

    /**
     * Private so that no instance exists except the holder's.
     */
    private SubscriptionImpl() {}

    public static SubscriptionImpl getInstance() {
        return SubscriptionImplHolder.instance;
    }

    /**
     * Runs init, then the ownership check, then the purchase, then verification; each step starts
     * only inside the previous step's callback, and any failure ends the chain with a single
     * listener call.
     */
    public void subscribe(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        Log.d(TAG, "subscribe: " + purchaseData.toJSONString());
        Network network = new Network();
        network.sendSubscriptionInit(purchaseData, (code, message, responseJsonObj) -> {
            Log.d(TAG, "subscribe-initResponse: " +  code + " / " + message + " / " + responseJsonObj);

            // A non-zero server code or a missing body becomes BILL_REGIST_ERROR carrying the
            // server's code and message, and the Play flow never starts.
            if (code != 0 || responseJsonObj == null) {
                listener.onPurchase(new IAPResult(IAPResult.IAPResponse.BILL_REGIST_ERROR.getResponse(), code, message), null);
                return;
            } else {
                // The init response is applied to purchaseData, and the returned result decides
                // whether to go on; a failing result is forwarded to the listener unchanged.
                IAPResult purchaseDataResult = purchaseData.setSubscriptionInitResponse(responseJsonObj);
                if (!purchaseDataResult.isSuccess()) {
                    listener.onPurchase(purchaseDataResult, null);
                    return;
                }
            }

            // Request logs go out only after init succeeded, before the ownership check.
            LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");
            Logger.INSTANCE.d("[subscribe] purchaseJson: " + purchaseData.toJSONString());

            // Passes false here, while consumeRemainSubscriptions passes true to the same call.
            GooglePlayIAPImpl.getInstance().getSubsRemainTransactions(false, new OnGetRemainTransactionsListener() {
                @Override
                public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                    // purchases.size() is read before result is checked, so this callback expects
                    // a non-null list even when the query fails.
                    Log.d(TAG, "subscribe-onGetRemainTransactions: " + result + " / " + purchases.size());

                    if (!result.isSuccess()) {
                        listener.onPurchase(result, null);
                        return;
                    }

                    // Ownership is matched by market group id rather than product id, so any held
                    // subscription in the same group blocks a new purchase; the loop stops at the
                    // first match.
                    boolean isAlreadySubscribing = false;
                    for (Purchase purchase : purchases) {
                        if (purchase.getMarketGroupId().equals(purchaseData.getMarketGroupId())) {
                            Log.d(TAG, "subscribe-onGetRemainTransactions: This product already subscribing. [" + purchase.getProductId() +"]");
                            isAlreadySubscribing = true;
                            break;
                        }
                    }

                    // An existing subscription in the group ends the flow with ALREADY_OWNED and
                    // no purchase screen.
                    if (isAlreadySubscribing) {
                        listener.onPurchase(new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_CHECK_RESPONSE_ALREADY_OWNED), null);
                    } else {
                        // The transaction id from purchaseData goes to the purchase call and is
                        // later copied onto the returned purchase.
                        GooglePlayIAPImpl.getInstance().purchase(activity, purchaseData, purchaseData.getTransactionId(), new OnPurchaseListener() {
                            @Override
                            public void onPurchase(IAPResult result, final Purchase purchase) {
                                Log.d(TAG, "subscribe-onPurchase: " + result + " / " + (purchase != null ? purchase.toJSONString() : null));

                                LogManager.sendPurchaseResponseLog(activity, result, purchase, purchaseData);
                                Logger.INSTANCE.d("[subscribe response] purchaseJson: " + (purchase != null ? purchase.toJSONString() : null));

                                // A success result that comes with a null purchase is still
                                // treated as failure, and the result is passed through as is.
                                if (!result.isSuccess() || purchase == null) {
                                    listener.onPurchase(result, null);
                                } else {
                                    // This id can be replaced during verification by the orderId
                                    // in the matching receipt.
                                    purchase.setTransactionId(purchaseData.getTransactionId());
                                    List<Purchase> productsToCheck = new ArrayList<>();
                                    productsToCheck.add(purchase);
                                    // Verifies just this one purchase; true selects the
                                    // SUBSCRIBE_* error codes in verifyAndAcknowledge.
                                    verifyAndAcknowledge(true, purchaseData.getUserCI(), productsToCheck, new OnConsumeRemainSubscriptionsListener() {
                                        @Override
                                        public void onConsumeRemainSubscriptions(IAPResult result, List<Purchase> purchases) {
                                            Log.d(TAG, "subscribe-onConsumeRemainSubscriptions " + result + " / " + purchases.size());
                                            // The verification result decides success, but the
                                            // purchase is passed back even when verification or
                                            // acknowledgement failed.
                                            listener.onPurchase(result, purchase);
                                        }
                                    });
                                }
                            }
                        });
                    }
                }
            });
        });
    }

    /**
     * Fetches the user's subscription info from the server and parses it into SubscriptionInfo.
     */
    public void getUserSubscriptions(OnGetUserSubscriptionsListener listener) {
        Log.d(TAG, "getUserSubscriptions");

        Network network = new Network();
        network.sendSubscriptionInfo((code, message, responseJsonObj) -> {
            Log.d(TAG, "getUserSubscriptions-response: " + code + " / " + message + " / " + responseJsonObj);

            // Only code 0 is parsed; a JSONException thrown while building SubscriptionInfo
            // becomes GET_USER_SUBSCRIPTIONS_JSON_PARSING_FAIL with null info.
            if (code == 0) {
                try {
                    SubscriptionInfo subscriptionInfo = new SubscriptionInfo(responseJsonObj);
                    listener.OnGetUserSubscriptions(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), subscriptionInfo);
                } catch (JSONException e) {
                    e.printStackTrace();
                    listener.OnGetUserSubscriptions(new IAPResult(IAPResult.DetailResponse.GET_USER_SUBSCRIPTIONS_JSON_PARSING_FAIL), null);
                }
            } else {
                // Any other code becomes BILL_SERVER_ERROR carrying the server's code and message.
                listener.OnGetUserSubscriptions(new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), code, message), null);
            }
        });
    }

    /**
     * Verifies and acknowledges subscription purchases still held on Google Play, reporting the
     * acknowledged ones.
     */
    public void consumeRemainSubscriptions(String userCI, final OnGetRemainTransactionsListener listener) {
        Log.d(TAG, "consumeRemainSubscriptions");

        GooglePlayIAPImpl.getInstance().getSubsRemainTransactions(true, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                Log.d(TAG, "consumeRemainSubscriptions-onGetRemainTransactions  : " + result + " / purchases size: " + purchases.size());

                // The fetched result and each purchase's original market JSON are logged before
                // the result is checked, so failed queries are logged too.
                LogManager.sendGetRemainLog(result, purchases);

                for (int i=0; i<purchases.size(); i++) {
                    Purchase purchase = purchases.get(i);
                    String strOriginalJson = purchase.getOriginalJsonOnMarket();

                    Log.d(TAG, "consumeRemainSubscriptions-remain [" + i + "]: " + strOriginalJson);
                    Logger.INSTANCE.d("[subscribe remain[" + i + "]] originalJsonOnMarket: " + strOriginalJson);
                }

                // On failure or when nothing is held, a new empty list is returned and the server
                // is not contacted.
                if (!result.isSuccess() || purchases.isEmpty()) {
                    listener.onGetRemainTransactions(result, new ArrayList<>());
                } else {
                    // false selects the CONSUME_REMAIN_SUBSCRIPTIONS_* error codes.
                    verifyAndAcknowledge(false, userCI, purchases, new OnConsumeRemainSubscriptionsListener() {
                        @Override
                        public void onConsumeRemainSubscriptions(IAPResult result, List<Purchase> purchases) {
                            Log.d(TAG, "consumeRemainSubscriptions-onConsumeRemainSubscriptions  : " + result + " / purchases size: " + purchases.size());
                            listener.onGetRemainTransactions(result, purchases);
                        }
                    });
                }
            }
        });
    }

    /**
     * Sends all purchases to the server in one request, matches the receipts it returns to
     * purchases by token, acknowledges those whose receipt status is in the configured allow list,
     * and calls the listener once when every acknowledgement has answered.
     */
    final void verifyAndAcknowledge(final boolean isPurchased, final String userCI, final List<Purchase> purchases, final OnConsumeRemainSubscriptionsListener listener) {
        Network network = new Network();
        network.sendSubscriptionVerify(userCI, purchases, (code, message, responseJsonObj) -> {
            Log.d(TAG, "verifyAndAcknowledge-verifyResponse: " +  code + " / " + message + " / " + responseJsonObj);

            // A non-zero verify code becomes BILL_VERIFY_ERROR with an empty list.
            if (code != 0) {
                listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse(), code, message), new ArrayList<>());
                return;
            }

            try {
                // A null or empty body is thrown as JSONException, so it ends in the JSON parsing
                // failure branch below.
                if (responseJsonObj == null || responseJsonObj.length() == 0) {
                    throw new JSONException("responseJsonObj is null or empty.");
                }

                // A missing or empty receipts array is reported as WRONG_RECEIPTS in the variant
                // that matches isPurchased.
                JSONArray receiptArray = responseJsonObj.optJSONArray("receipts");
                if (receiptArray == null || receiptArray.length() == 0) {
                    if (isPurchased) {
                        listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_VERIFY_RESPONSE_WRONG_RECEIPTS), new ArrayList<>());
                    } else {
                        listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.CONSUME_REMAIN_SUBSCRIPTIONS_VERIFY_RESPONSE_WRONG_RECEIPTS), new ArrayList<>());
                    }
                    return;
                }

                // Receipt status codes that allow a purchase to be acknowledged
                String verifyStatusCode = SessionImpl.getInstance().getUrl("iapVerifyStatusCode");
                // Spaces are removed before splitting, so a configured value of "0, 21" gives the
                // list ["0", "21"]; if getUrl yields null, the NullPointerException here is caught
                // by the generic Exception handler as EXCEPTION_OCCURE.
                String[] verifyStatusCodeArray = verifyStatusCode.replaceAll(" ", "").split(",");

                List<String> verifyStatusCodeFromGMC2 = new ArrayList<>(Arrays.asList(verifyStatusCodeArray));
                Log.d(TAG, "verifyAndAcknowledge-verifyStatusCodeFromGMC2: " + verifyStatusCodeFromGMC2);

                final List<Purchase> productsToBeAcknowledged = new ArrayList<>();

                // Keyed by purchase token so receipts can be matched in constant time; if two
                // purchases share a token, the later one wins.
                Map<String, Purchase> purchaseTokenMap = new HashMap<>();
                for (Purchase purchase : purchases) {
                    purchaseTokenMap.put(purchase.getToken(), purchase);
                }

                for (int i=0; i<receiptArray.length(); i++) {
                    JSONObject receiptObject = receiptArray.optJSONObject(i);
                    if (receiptObject != null) {
                        Purchase purchase = null;
                        JSONObject purchaseObject = receiptObject.optJSONObject("purchase");
                        if (purchaseObject != null) {
                            // optJSONObject and optString do not throw, so a malformed receipt
                            // only leaves purchase null instead of aborting the loop.
                            purchase = purchaseTokenMap.get(purchaseObject.optString("purchaseToken"));
                            if (purchase != null) {
                                // optLong gives 0 when orderId is missing or not numeric, so the
                                // transaction id is overwritten even then.
                                purchase.setTransactionId(purchaseObject.optLong("orderId"));
                            }
                        }

                        // Every receipt is logged, including those that match no purchase.
                        LogManager.sendSubVerifyLog(code, receiptObject, purchase);
                        Logger.INSTANCE.d("[subscribe verify] receipt: " + receiptObject);

                        // Spaces are stripped in the same way as in the allow list, so a status of
                        // " 0" compares as "0".
                        String statusCodeFromServer = receiptObject.optString("status");
                        statusCodeFromServer = statusCodeFromServer.replaceAll(" ", "");
                        Log.d(TAG, "verifyAndAcknowledge-verifyStatusCode: " + statusCodeFromServer);

                        // Receipts with an allowed status but no matching purchase are dropped; a
                        // purchase matched by two allowed receipts is added twice and acknowledged
                        // twice.
                        if (verifyStatusCodeFromGMC2.contains(statusCodeFromServer)) {
                            if (purchase != null) {
                                productsToBeAcknowledged.add(purchase);
                            }
                        }
                    }
                }

                Log.d(TAG, "verifyAndAcknowledge-productSizeToBeAcknowledged: " + productsToBeAcknowledged.size());

                final List<Purchase> ackOwnedPurchases = new ArrayList<>();

                // When nothing qualifies, the WRONG_RECEIPT_STATUS variant is reported with an
                // empty list.
                if (productsToBeAcknowledged.size() == 0) {
                    if (isPurchased) {
                        listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_VERIFY_RESPONSE_WRONG_RECEIPT_STATUS), ackOwnedPurchases);
                    } else {
                        listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.CONSUME_REMAIN_SUBSCRIPTIONS_VERIFY_RESPONSE_WRONG_RECEIPT_STATUS), ackOwnedPurchases);
                    }
                } else {
                    // Each acknowledgement callback increments this counter, and whichever
                    // callback reaches the list size reports; with three purchases where one ack
                    // fails, the listener gets RESPONSE_OK and the two acknowledged purchases.
                    final AtomicInteger ackProductCount = new AtomicInteger();
                    for (Purchase purchase : productsToBeAcknowledged) {
                        GooglePlayIAPImpl.getInstance().acknowledgeItem(purchase.getToken(), purchase.getTransactionId(), result -> {
                            Log.d(TAG, "verifyAndAcknowledge-onAcknowledgeItem: " + result);

                            LogManager.sendSubAcknowledgeLog(purchase, result.getResponse(), result.getDetailCode());
                            Logger.INSTANCE.d("[subscribe acknowledge] result: " + result);

                            // Failed acknowledgements are only left out of the list; they do not
                            // change the final result code.
                            if (result.isSuccess()) {
                                ackOwnedPurchases.add(purchase);
                            }
                            if (ackProductCount.incrementAndGet() == productsToBeAcknowledged.size()) {
                                listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), ackOwnedPurchases);
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                if (isPurchased) {
                    listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.SUBSCRIBE_VERIFY_RESPONSE_JSON_PARSING_FAIL), new ArrayList<>());
                } else {
                    listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.DetailResponse.CONSUME_REMAIN_SUBSCRIPTIONS_VERIFY_RESPONSE_JSON_PARSING_FAIL), new ArrayList<>());
                }
            } catch (Exception e) {
                // Any other exception, such as a null config value, becomes EXCEPTION_OCCURE with
                // an empty list.
                e.printStackTrace();
                listener.onConsumeRemainSubscriptions(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), new ArrayList<>());
            }
        });
    }

}
