/*
 * Runs in-app purchases, subscription replacements, subscription restores and subscription status
 * lookups through one shared BillingManager, and turns store, billing-server and locally stored
 * data into IAPResult callbacks. Purchase and replace requests first check the cached subscription
 * status for the current player, then re-query the store account and verify its tokens with the
 * billing server before launching the GooglePlayIAP activity. That activity's intent carries a
 * requestType and itemInfo pair, the same two strings the three-argument purchase method takes,
 * and resetPurchase closes each flow. Only one launched flow runs at a time; later ones wait in a
 * queue guarded by an atomic flag.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.android.billingclient.api.SkuDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.PurchaseImpl;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that owns the billing manager, the listener slots of the running purchase or replace
 * flow, and the queue that keeps those flows one at a time.
 */
public class GooglePlayIAPImpl {
    public static final String TAG = "GooglePlayIAPImpl";
    /**
     * Stays null until createIAP finds an application context; while it is null most public
     * methods answer INITIALIZE_FAIL instead of calling the store.
     */
    private BillingManager mBillingManager = null;
    /**
     * Consume result codes that mark a subscription for exclusion. consumeItems fills it once, on
     * first use, and later calls reuse it.
     */
    private Set<Integer> excludeSubscriptionResult = new HashSet<>();

    /**
     * Holds purchase or replace launches that arrive while another flow is running. The queue is
     * unbounded, so put does not wait for space.
     */
    private BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
    /**
     * True from the moment a flow's launch runnable starts until takeOrStopOperation finds the
     * queue empty.
     */
    private AtomicBoolean isOnProceess = new AtomicBoolean();

    /**
     * Listener of the purchase flow being shown. It is set when the queued launch runs and cleared
     * in resetPurchase, so it always belongs to the one flow in progress.
     */
    private OnPurchaseListener purchaseListener = null;
    private OnReplaceSubscriptionsListener replaceSubscriptionsListener = null;

    /**
     * Private so that getInstance is the only way to reach the shared state.
     */
    private GooglePlayIAPImpl() {

    }

    /**
     * Holder idiom: the JVM creates the instance once, the first time getInstance loads this
     * nested class.
     */
    private static class GooglePlayIAPImplHolder {
        static final GooglePlayIAPImpl instance = new GooglePlayIAPImpl();
    }

    public static GooglePlayIAPImpl getInstance() {
        return GooglePlayIAPImplHolder.instance;
    }

    /**
     * Builds the manager only once and returns the existing one afterwards. If the application
     * context is still null, the field stays null and a later createIAP call tries again.
     */
    private BillingManager createtBillingManager() {
        if (mBillingManager == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                Log.d(TAG, "BillingManager is created");
                mBillingManager = new BillingManager(context);
            }
        }
        return mBillingManager;
    }

    /**
     * Create IAP module and initialize to billing library.
     */
    public void createIAP() {
        // The returned manager is not needed here; building it into the field is the only effect.
        createtBillingManager();
    }

    /**
     * Get remain transactions but not be consumed from google account.
     */
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        // Without a manager the listener is called at once with INITIALIZE_FAIL and a null list.
        if (mBillingManager != null) {
            // Boolean.parseBoolean yields false for a missing setting or any text other than
            // "true" in any letter case, so refresh is off unless the setting says true.
            boolean refresh = Boolean.parseBoolean(SessionImpl.getInstance().getUrl("iapRemainPendingResult"));
            mBillingManager.getRemainTransactions(refresh, new BillingManager.QueryPurchasesFinishedListener() {
                @Override
                public void onQueryPurchasesFinished(IAPResult result, List<Purchase> transactionList) {
                    // The listener is given the transactions stored on the device, not the
                    // transactionList the store query returned.
                    List<Purchase> list = DataManager.loadTransactions(context);
                    // Since && binds tighter than ||, this reports RESPONSE_OK whenever stored
                    // transactions exist or the store answered with anything other than
                    // MARKET_ERROR. In that case the list handed on can still be null or empty.
                    if (list != null && list.size() > 0 ||
                            result.getResponse() != IAPResult.IAPResponse.MARKET_ERROR.getResponse())
                    {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onGetRemainTransactions(iapResult, list);
                    } else {
                        // Reached only when nothing is stored and the store reported MARKET_ERROR;
                        // the store's own result goes to the caller.
                        listener.onGetRemainTransactions(result, null);
                    }
                }
            });
        } else {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onGetRemainTransactions(result, null);
        }
    }

    /**
     * Purchase item using IAP.
     * @param activity Current activity.
     * @param purchaseData Item info.
     * @param listener purchase listener.
     */
    public void purchase(@NonNull final Activity activity, PurchaseData purchaseData, long requestId, OnPurchaseListener listener) {
        Log.d(TAG, "GooglePlayIAP.purchase is called");
        // Placeholder that carries the request ID and product ID. It is passed to the listener on
        // every early failure, so callers can match the failure to their request.
        final Purchase purchase = new PurchaseImpl(requestId, purchaseData.getProductId());
        if (mBillingManager == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onPurchase(iapResult, purchase);
            return;
        }

        // Items whose kind type is anything other than "P" skip all ownership checks and go
        // straight to the queued launch.
        if (!purchaseData.getKindType().equals("P")) {
            purchase(activity, purchaseData, listener);
            return;
        }

        // Reads the status that getSubscriptionStatus saved for the current player. A null list
        // means no status is stored, and the purchase stops with -8610120.
        List<JSONObject> subscriptionStatusList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(),
                SessionImpl.getInstance().getPlayerID());
        if (subscriptionStatusList == null) {
            IAPResult result = new IAPResult(-8610120, "subscriptionStatusList is null. Please call getSubscriptionStatus.");
            listener.onPurchase(result, purchase);
            return;
        }

        // Local pass over the cached status: the first entry that matches by item or by group ends
        // the purchase with an ownership error.
        for (JSONObject status : subscriptionStatusList) {
            // Entries with any state other than lapse or active are skipped. An entry with no
            // subscriptionState at all is still checked.
            if (status.has("subscriptionState"))
                if (!status.optString("subscriptionState").equals("lapse")
                && !status.optString("subscriptionState").equals("active"))
                    continue;

            // getString throws when itemId is missing; the exception is only logged, and the same
            // entry still goes on to the group check below.
            try {
                if (status.getString("itemId").equals(purchaseData.getItemId())) {
                    if (status.optString("storeType").equals("googleplay")) {
                        IAPResult result = new IAPResult(-8610101, "This product is owned.");
                        listener.onPurchase(result, purchase);
                    } else {
                        IAPResult result = new IAPResult(-8610103, "This product is owned. (Another store)");
                        listener.onPurchase(result, purchase);
                    }

                    return;
                }
            } catch (JSONException e) {
                // Falls through to the groupId comparison for the same entry.
                Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have itemId)");
            }

            // Example: another item of the same group that is active in the cache ends the
            // purchase with -8610105 if its storeType is "googleplay", or with -8610107 otherwise.
            try {
                if (status.getString("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                    if (status.optString("storeType").equals("googleplay")) {
                        IAPResult result = new IAPResult(-8610105, "One of the group's products is already owned.");
                        listener.onPurchase(result, purchase);
                    } else {
                        IAPResult result = new IAPResult(-8610107, "One of the group's products is already owned. (Another store)");
                        listener.onPurchase(result, purchase);
                    }

                    return;
                }
            } catch (JSONException e) {
                Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have groupId)");
            }
        }

        // Second pass against the store account: apiNumber 10 selects the error codes of this
        // call, and every subscription the account holds is verified with the server.
        restoreSubscriptions(10, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptionStatusList) {
                // A failed restore is handed on with its response and detail code, and "
                // (restoreSubscriptions)" is added to the message.
                if (!result.isSuccess()) {
                    IAPResult iapResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                    listener.onPurchase(iapResult, purchase);
                    return;
                }

                // An empty list means the account holds no verified subscriptions, so the purchase
                // goes ahead.
                if (subscriptionStatusList != null && subscriptionStatusList.size() > 0) {
                    for (Map<String, Object> map : subscriptionStatusList) {
                        String subscriptionState = (String) map.get("subscriptionState");
                        // TextUtils.isEmpty is true for a null state, so a restored entry without
                        // a state is treated like an owned one and is checked.
                        if (!TextUtils.isEmpty(subscriptionState)) {
                            if (!subscriptionState.equalsIgnoreCase("lapse")
                            && !subscriptionState.equalsIgnoreCase("active"))
                                continue;
                        }

                        // A matching productId wins over a matching group; each check returns on
                        // its first hit.
                        if (map.containsKey("productId") && map.get("productId").equals(purchaseData.getProductId())) {
                            IAPResult iapResult = new IAPResult(-8610102, "This product is owned. (Another PID)");
                            listener.onPurchase(iapResult, purchase);
                            return;
                        } else if (map.containsKey("groupId") && map.get("groupId").equals(purchaseData.getSubscriptionGroupId())) {
                            IAPResult iapResult = new IAPResult(-8610106, "One of the group's products is already owned. (Another PID)");
                            listener.onPurchase(iapResult, purchase);
                            return;
                        }

                    }
                }

                // Both passes found nothing owned, so the launch is queued.
                purchase(activity, purchaseData, listener);
            }
        });

    }

    /**
     * Wraps the activity launch so it either runs now or waits until the running flow ends.
     */
    private void purchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        runOrPutOperation(new Runnable() {
            @Override
            public void run() {
                // The listener is stored only when the runnable actually runs, so a queued request
                // cannot overwrite the listener of the flow already on screen.
                purchaseListener = listener;

                // The intent carries the item as JSON and the request type "purchase". These are
                // the two strings the three-argument purchase method receives.
                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", purchaseData.toJSONString());
                intent.putExtra("requestType", "purchase");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Runs the store step for the flow in progress, using the requestType and itemInfo strings.
     * Every path ends in resetPurchase, which lets the next queued flow start.
     */
    public void purchase(@NonNull final Activity activity, String requestType, String itemInfo) {
        // On empty input the purchase listener is told PARAMETER_INVALIDATE if one is set;
        // otherwise the replace listener is told, and the flow is closed.
        if (TextUtils.isEmpty(requestType) || TextUtils.isEmpty(itemInfo)) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
            if (purchaseListener != null)
                purchaseListener.onPurchase(iapResult, null);
            else
                replaceSubscriptionsListener.onReplaceSubscriptions(iapResult, null);

            resetPurchase(activity);
            return;
        }

        // Any requestType other than "purchase" is handled as a subscription replacement.
        if (requestType.equals("purchase")) {
            // The store result goes straight to the stored listener. The placeholder purchase from
            // the public method is not used at this stage.
            mBillingManager.purchase(activity, itemInfo, new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(IAPResult result, Purchase purchase) {
                    if (purchaseListener != null)
                        purchaseListener.onPurchase(result, purchase);

                    // Runs after the listener, so the listener sees the flow before its slot is
                    // cleared and the next queued launch starts.
                    resetPurchase(activity);
                }
            });
        } else {
            // itemInfo here is the JSON built by replaceSubscriptions, with oldSku,
            // oldPurchaseToken and prorationMode added.
            mBillingManager.replaceSubscriptions(activity, itemInfo, new BillingManager.ReplaceSubscriptionsListener() {
                @Override
                public void onReplaceSubscriptions(IAPResult result, Purchase purchase) {
                    if (replaceSubscriptionsListener != null)
                        replaceSubscriptionsListener.onReplaceSubscriptions(result, purchase);

                    resetPurchase(activity);
                }
            });
        }
    }

    /**
     * Closes one flow: it finishes the activity, resets the manager's purchase state, clears both
     * listener slots, and then starts the next queued flow or clears the busy flag.
     */
    private void resetPurchase(final Activity activity) {
        // The activity is finished unless isFinishing and isDestroyed both return true.
        if (!activity.isFinishing() || !activity.isDestroyed())
            activity.finish();

        // Runs before takeOrStopOperation, so a queued launch starts only after the manager's
        // purchase state has been reset.
        mBillingManager.resetPurchase();

        purchaseListener = null;
        replaceSubscriptionsListener = null;

        // Must be the last step. The queued runnable may set a new listener slot, which the null
        // assignments above would otherwise erase.
        takeOrStopOperation();
    }

    /**
     * Callback for consumeItems; it receives the transactions that were taken out of storage.
     */
    public interface OnConsumeItemsListener {
        void onConsumeItems(IAPResult result, List<Purchase> purchaseList);
    }

    /**
     * Removes consumed transactions from storage and records subscriptions to exclude.
     * @param listener consume listener.
     */
    public void consumeItems(final Context context, final ConsumeData consumeData, final OnConsumeItemsListener listener) {
        // Removes from storage the transactions named by consumeData and returns the removed ones.
        // That list, which may be null, is also what the listener receives.
        List<Purchase> purchaseList = DataManager.removeTransactions(context, consumeData.getConsumeData());
        // Exclusions are worked out only when something was removed and consumeData's overall
        // result is 0; otherwise the listener is told RESPONSE_OK with no exclusions saved.
        if (purchaseList != null && purchaseList.size() > 0 && consumeData.getResult() == 0) {
            Map<String, Purchase> excludePurchase = new HashMap<>();
            List<ConsumeData.Result> consumeList = consumeData.getResults();

            // The set is filled only while it is empty. A setting that changes later in the same
            // process is not read again, unless every token failed to parse and the set stayed
            // empty.
            if (excludeSubscriptionResult.size() == 0) {
                if (TextUtils.isEmpty(SessionImpl.getInstance().getUrl("excludeSubscriptionResult"))) {
                    // default result codes when no setting is given
                    excludeSubscriptionResult.add(0);
                    excludeSubscriptionResult.add(4);
                    excludeSubscriptionResult.add(8);
                    excludeSubscriptionResult.add(10);
                    excludeSubscriptionResult.add(102);
                } else {
                    // Only the whole setting is trimmed, not each token. For example, "0, 4" gives
                    // just 0, because " 4" fails parseInt and is skipped.
                    String setting = SessionImpl.getInstance().getUrl("excludeSubscriptionResult").trim();
                    StringTokenizer st = new StringTokenizer(setting, ",");
                    while(st.hasMoreTokens()) {
                        try {
                            excludeSubscriptionResult.add(Integer.parseInt(st.nextToken()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Maps transaction ID to consume result. If an ID appears twice, the last entry wins.
            Map<String, Integer> consumeResultList = new HashMap<>();
            for (ConsumeData.Result data : consumeList) {
                consumeResultList.put(data.transactionId, data.result);
            }

            // A purchase whose transaction has no consume result looks up null, which the set does
            // not contain, so that purchase is never excluded.
            for (Purchase purchase : purchaseList) {
                // The type is taken from the manager's cached SkuDetails when present, and from
                // the purchase's own item type otherwise. Either way, only "subs" items with a
                // non-empty token and a listed result are excluded.
                SkuDetails skuDetails = mBillingManager.getSkuDetails(purchase.getProductId());
                if (skuDetails != null) {
                    // Exclusions are keyed by purchase token, so two purchases with the same token
                    // are saved once, with the later one kept.
                    if (skuDetails.getType().equals("subs") &&
                            excludeSubscriptionResult.contains(consumeResultList.get(Long.toString(purchase.getTransactionId()))) &&
                            !TextUtils.isEmpty(purchase.getToken()))
                    {
                        excludePurchase.put(purchase.getToken(), purchase);
                        Log.v(TAG, "exclude - skulist : " + purchase.toJSONString());
                    }
                } else if (purchase.getItemType().equals("subs") &&
                        excludeSubscriptionResult.contains(consumeResultList.get(Long.toString(purchase.getTransactionId()))) &&
                        !TextUtils.isEmpty(purchase.getToken()))
                {
                    excludePurchase.put(purchase.getToken(), purchase);
                    Log.v(TAG, "exclude - setting : " + purchase.toJSONString());
                }
            }

            // Saved under the current player ID, and saved even when the map is empty.
            DataManager.saveExcludeSubscriptions(context, SessionImpl.getInstance().getPlayerID(), excludePurchase);
        }

        // Always RESPONSE_OK, whether or not anything was removed or excluded.
        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        listener.onConsumeItems(iapResult, purchaseList);
    }

    /**
     * Replaces an owned subscription of the same group with a new product. It validates against
     * the cached status, confirms with the store account and the server, then queues the launch
     * with the old SKU and token attached. Each early failure reports the placeholder purchase.
     */
    public void replaceSubscriptions(@NonNull final Activity activity, final PurchaseData purchaseData, long requestId, final OnReplaceSubscriptionsListener listener) {
        final Purchase purchase = new PurchaseImpl(requestId, purchaseData.getProductId());
        if (mBillingManager == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onReplaceSubscriptions(iapResult, purchase);
            return;
        }

        // Same per-player cache that purchase reads. A null list gives -8623120, and an empty list
        // gives -8623126.
        List<JSONObject> subscriptionStatusList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(),
                SessionImpl.getInstance().getPlayerID());

        if (subscriptionStatusList == null) {
            IAPResult result = new IAPResult(-8623120, "subscriptionStatusList is null. Please call getSubscriptionStatus.");
            listener.onReplaceSubscriptions(result, purchase);
            return;
        }

        if (subscriptionStatusList.size() == 0) {
            Log.d(TAG, "subscriptionStatusJsonList.size() == 0");

            IAPResult iapResult = new IAPResult(-8623126, "Any product of the group is not owned.");
            listener.onReplaceSubscriptions(iapResult, purchase);
            return;
        }

        JSONObject oldSubscription = null;
        // Scans in cache order: the first entry matching the target item or the target group
        // decides the result.
        for (JSONObject object : subscriptionStatusList) {
            // An entry for the target item with no state, or with state active or lapse, means it
            // is already owned. If the state is anything else, the scan goes on.
            if (object.optString("itemId", "").equals(purchaseData.getItemId())) {
                if (!object.has("subscriptionState") || object.optString("subscriptionState").equals("active") ||
                        object.optString("subscriptionState").equals("lapse")) {
                    if (object.optString("storeType", "").equals("googleplay")) {
                        IAPResult iapResult = new IAPResult(-8623128, "This product is owned.");
                        listener.onReplaceSubscriptions(iapResult, purchase);
                    } else {
                        IAPResult iapResult = new IAPResult(-8623130, "This product is owned. (Another store)");
                        listener.onReplaceSubscriptions(iapResult, purchase);
                    }

                    return;
                }
            } else if (object.optString("groupId", "").equals(purchaseData.getSubscriptionGroupId())) {
                // A group product bought in another store cannot be replaced here, so the request
                // stops with -8623131.
                if (!object.optString("storeType", "").equals("googleplay")) {
                    IAPResult iapResult = new IAPResult(-8623131, "Can't upgrade/downgrade in this market.");
                    listener.onReplaceSubscriptions(iapResult, purchase);
                    return;
                }

                // This group entry becomes the subscription to replace. The loop stops at it, so
                // later entries are never examined.
                if (object.has("subscriptionState") && object.optString("subscriptionState").equals("active") ||
                        object.optString("subscriptionState").equals("lapse")) {
                    oldSubscription = object;
                    break;
                } else {
                    Log.d(TAG, "oldSku is expired");

                    IAPResult iapResult = new IAPResult(-8623126, "Any product of the group is not owned.");
                    listener.onReplaceSubscriptions(iapResult, purchase);
                    return;
                }
            }
        }

        // No group entry was found, so there is nothing to upgrade or downgrade.
        if (oldSubscription == null) {
            Log.d(TAG, "oldSubscription is null");

            IAPResult iapResult = new IAPResult(-8623126, "Any product of the group is not owned.");
            listener.onReplaceSubscriptions(iapResult, purchase);
            return;
        }

        // Sends the request log with the old and new product IDs before the store and server round
        // trip starts.
        LogManager.sendReplaceSubscriptionsRequestLog(ActivityManager.getInstance().getApplicationContext(), Long.toString(requestId),
                oldSubscription.optString("productId"), purchaseData.getProductId());

        final JSONObject oldSubscriptionJson = oldSubscription;
        // Only the new and the old product are restored and verified, which narrows the query to
        // the two SKUs involved.
        List<String> productIds = new ArrayList<>();
        productIds.add(purchaseData.getProductId());
        productIds.add(oldSubscription.optString("productId"));
        // apiNumber 23 gives this path's error codes; for example, a verify parsing failure
        // becomes -8623004.
        restoreSubscriptions(23, productIds, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptionStatusList) {
                // On failure the listener gets null instead of the placeholder purchase.
                if (!result.isSuccess()) {
                    IAPResult iapResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                    listener.onReplaceSubscriptions(iapResult, null);
                } else if (subscriptionStatusList != null && subscriptionStatusList.size() != 0) {
                    // Becomes true only if the store account holds the old product for this player
                    // under the cached originalPurchaseToken.
                    boolean canReplace = false;
                    // Falls back to an empty string if the cache has no token; an empty token
                    // never sets canReplace, because a restored token must be non-empty to be
                    // compared.
                    String oldSubscriptionPurchaseToken = oldSubscriptionJson.optString("originalPurchaseToken");

                    final String playerId = SessionImpl.getInstance().getPlayerID();

                    // Restored entries without both a playerId and a subscriptionState are
                    // ignored.
                    for (Map<String, Object> map : subscriptionStatusList) {
                        String restoredPlayerId = null;
                        if (map.containsKey("playerId"))
                            restoredPlayerId = (String)map.get("playerId");

                        String subscriptionState = null;
                        if (map.containsKey("subscriptionState"))
                            subscriptionState = (String)map.get("subscriptionState");

                        // The checks run in server order, and the first decisive entry returns or
                        // breaks.
                        if (!TextUtils.isEmpty(restoredPlayerId) && !TextUtils.isEmpty(subscriptionState)) {
                            String productId = null;
                            if (map.containsKey("productId"))
                                productId = (String)map.get("productId");

                            String originalPurchaseToken = null;
                            if (map.containsKey("originalPurchaseToken"))
                                originalPurchaseToken = (String)map.get("originalPurchaseToken");

                            String groupId = null;
                            if (map.containsKey("groupId"))
                                groupId = (String)map.get("groupId");

                            // Same player: only entries for the old product matter, and they must
                            // be active or lapse and carry the cached original token.
                            if (restoredPlayerId.equals(playerId)) {
                                if (!TextUtils.isEmpty(productId) && productId.equals(oldSubscriptionJson.optString("productId"))) {
                                    if (subscriptionState.equals("active") || subscriptionState.equals("lapse")) {
                                        // A different original token means the old product on this
                                        // store account comes from another purchase, so the
                                        // request fails with -8623132.
                                        if (!TextUtils.isEmpty(originalPurchaseToken) && originalPurchaseToken.equals(oldSubscriptionPurchaseToken)) {
                                            canReplace = true;
                                            break;
                                        } else {
                                            Log.d(TAG, "The owner of oldSubscription isn't now playerId.");

                                            IAPResult iapResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
                                            listener.onReplaceSubscriptions(iapResult, purchase);
                                            return;
                                        }
                                    } else {
                                        Log.d(TAG, "oldSubscription");

                                        IAPResult iapResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
                                        listener.onReplaceSubscriptions(iapResult, purchase);
                                        return;
                                    }
                                }
                            } else {
                                // Another player on the same store account owning an active or
                                // lapse product of the target group blocks the replacement with
                                // -8623127.
                                if (!TextUtils.isEmpty(groupId) && groupId.equals(purchaseData.getSubscriptionGroupId())) {
                                    if (subscriptionState.equals("active") || subscriptionState.equals("lapse")) {
                                        IAPResult iapResult = new IAPResult(-8623127, "One of the group\u2019s products is already owned. (Another PID)");
                                        listener.onReplaceSubscriptions(iapResult, purchase);
                                        return;
                                    }
                                }
                            }
                        }
                    }

                    // Reached when no entry returned early. Without a confirmed match the request
                    // fails with -8623132.
                    if (canReplace) {
                        JSONObject data = new JSONObject();
                        try {
                            // Starts from the new product's data so the launched activity receives
                            // every field of purchaseData.
                            data = new JSONObject(purchaseData.toJSONString());

                            // If any of these keys is missing, the exception is only printed, and
                            // the launch goes ahead with the keys added before it.
                            data.put("oldSku", oldSubscriptionJson.getString("productId"));
                            data.put("oldPurchaseToken", oldSubscriptionJson.optString("purchaseToken"));
                            // A strictly higher new group level gives prorationMode 4; an equal or
                            // lower one gives 2. Example: old level 1 and new level 2 give 4,
                            // while old 2 and new 2 give 2.
                            if (oldSubscriptionJson.getInt("groupLevel") < purchaseData.getSubscriptionGroupLevel())
                                data.put("prorationMode", 4);
                            else
                                data.put("prorationMode", 2);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The launch is queued like a purchase. The store result then reaches the
                        // listener through the three-argument purchase method.
                        replaceSubscriptions(activity, data, listener);
                    } else {
                        Log.d(TAG, "canReplace is false.");
                        IAPResult iapResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
                        listener.onReplaceSubscriptions(iapResult, purchase);
                    }
                } else {
                    Log.d(TAG, "Subscription verify result is empty.");
                    IAPResult iapResult = new IAPResult(-8623132, "Can't upgrade/downgrade on this market account.");
                    listener.onReplaceSubscriptions(iapResult, purchase);
                }

            }
        });

    }

    /**
     * Mirrors the private purchase launcher, but stores the replace listener and marks the request
     * type as "replaceSubscriptions".
     */
    private void replaceSubscriptions(final Activity activity, final JSONObject data, final OnReplaceSubscriptionsListener listener) {
        runOrPutOperation(new Runnable() {
            @Override
            public void run() {
                // Set only when the runnable runs, so a queued replacement cannot take over the
                // slot of the flow in progress.
                replaceSubscriptionsListener = listener;

                Intent intent = new Intent(activity, GooglePlayIAP.class);
                intent.putExtra("itemInfo", data.toString());
                intent.putExtra("requestType", "replaceSubscriptions");
                activity.startActivity(intent);
            }
        });
    }

    /**
     * Queries every subscription on the store account and verifies all of them with the server.
     * apiNumber is passed through so error codes name the caller.
     */
    private void restoreSubscriptions(final int apiNumber, final OnRestoreSubscriptionsListener listener) {
        if (mBillingManager != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
                @Override
                public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptions) {
                    if (!result.isSuccess()) {
                        // Every failure path hands over an empty list, never null, so callers can
                        // iterate without a null check.
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    // Each object sent to the server carries only the purchaseToken; the other
                    // store fields are left out.
                    JSONArray purchaseTokens = new JSONArray();
                    for (int i = 0; i < subscriptions.length(); ++i) {
                        try {
                            JSONObject object = subscriptions.getJSONObject(i);
                            // Entries without a purchaseToken throw here; they are logged and left
                            // out of the request.
                            JSONObject data = new JSONObject().put("purchaseToken", object.getString("purchaseToken"));
                            purchaseTokens.put(data);
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                    // No tokens means no server call: success with an empty list.
                    if (purchaseTokens.length() <= 0) {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    // The listener receives the verified status from subscriptionVerify.
                    subscriptionVerify(apiNumber, purchaseTokens, listener);
                }
            });
        } else {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Same as the version above, but sends only subscriptions whose productId is in skuList, so
     * other products on the account are never verified.
     */
    private void restoreSubscriptions(final int apiNumber, final List<String> skuList, final OnRestoreSubscriptionsListener listener) {
        if (mBillingManager != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
                @Override
                public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptions) {
                    if (!result.isSuccess()) {
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    JSONArray purchaseTokens = new JSONArray();
                    for (int i = 0; i < subscriptions.length(); ++i) {
                        try {
                            JSONObject object = subscriptions.getJSONObject(i);
                            // A missing productId throws, and the entry is skipped just like one
                            // without a token.
                            if (skuList.contains(object.getString("productId"))) {
                                JSONObject data = new JSONObject().put("purchaseToken", object.getString("purchaseToken"));
                                purchaseTokens.put(data);
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }

                    if (purchaseTokens.length() <= 0) {
                        IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    subscriptionVerify(apiNumber, purchaseTokens, listener);
                }
            });
        } else {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Posts the tokens to the server and turns its reply into status maps. Entries that fail
     * checkSubscriptionStatus are dropped, so the list can be shorter than the number of tokens
     * sent.
     */
    private void subscriptionVerify(final int apiNumber, JSONArray purchaseTokens, final OnRestoreSubscriptionsListener listener) {
        Network httpSend = new Network();
        httpSend.sendSubscriptionVerify(purchaseTokens, new OnSubscriptionVerifyCallback() {
            @Override
            public void onSubscriptionVerify(int resultCode, String resultMessage, String resultData) {
                List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();

                // Result code 0 means the reply body holds resultData.subscriptions; a missing key
                // throws and is reported through the catch below.
                if (resultCode == 0) {
                    try {
                        JSONObject object = new JSONObject(resultData);
                        JSONArray array = object.getJSONObject("resultData").getJSONArray("subscriptions");

                        if (array == null) {
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), resultCode, resultMessage);
                            listener.onRestoreSubscriptions(result, subscriptionStatusList);
                            return;
                        }

                        JSONObject subscriptionJsonObject;
                        int arrayCount = array.length();
                        for (int i = 0; i < arrayCount; ++i) {
                            subscriptionJsonObject = array.getJSONObject(i);

                            // Verification entries are checked for start and expiry dates but not
                            // for group, item or store fields. The apiNumber only changes the
                            // logged codes.
                            Map<String, Object> subscriptionStatusObject = checkSubscriptionStatus(apiNumber, false, true, subscriptionJsonObject);
                            if (subscriptionStatusObject != null)
                                subscriptionStatusList.add(subscriptionStatusObject);
                        }

                        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(result, subscriptionStatusList);

                    } catch (JSONException e) {
                        // Example: apiNumber 10 gives -8600000 - 10000 - 4 = -8610004, and
                        // apiNumber 23 gives -8623004.
                        int errorCode = -8600000 - apiNumber*1000 - 4;
                        IAPResult result = new IAPResult(errorCode, e.getMessage() + " (/googleplay/verify)");
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                } else {
                    IAPResult result = new IAPResult(resultCode, resultMessage);
                    // -999 from the network layer is mapped to the same per-API parse-error code;
                    // other non-zero codes pass through unchanged.
                    if (resultCode == -999) {
                        int errorCode = -8600000 - apiNumber*1000 - 4;
                        result = new IAPResult(errorCode, "JSON parsing exception (/googleplay/verify)");
                    }

                    listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                }
            }
        });
    }

    /**
     * Queries subscriptions from the google account and verifies them with the billing server.
     * @param listener restore subscriptions listener.
     */
    public void restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        // Public restore: the whole store-side subscription array is sent to the server as is, not
        // reduced to tokens, and the listener always gets a non-null list.
        if (mBillingManager == null) {
            IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
            listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
            return;
        }

        // The store query must succeed before the server is contacted; an empty account is
        // reported as success with an empty list.
        mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
            @Override
            public void onQuerySubscriptionsFinished(IAPResult result, JSONArray subscriptions) {
                if (!result.isSuccess()) {
                    listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                } else if (subscriptions != null && subscriptions.length() > 0) {
                    // This path verifies inline with a fixed apiNumber of 22 instead of calling
                    // subscriptionVerify.
                    Network httpSend = new Network();
                    httpSend.sendSubscriptionVerify(subscriptions, new OnSubscriptionVerifyCallback() {
                        @Override
                        public void onSubscriptionVerify(int resultCode, String resultMessage, String resultData) {
                            List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();

                            if (resultCode == 0) {
                                try {
                                    JSONObject object = new JSONObject(resultData);
                                    JSONArray array = object.getJSONObject("resultData").getJSONArray("subscriptions");

                                    if (array == null) {
                                        IAPResult iapResult = new IAPResult(resultCode, resultMessage);
                                        listener.onRestoreSubscriptions(iapResult, subscriptionStatusList);
                                        return;
                                    }

                                    JSONObject subscriptionJsonObject;
                                    int arrayCount = array.length();
                                    for (int i = 0; i < arrayCount; ++i) {
                                        subscriptionJsonObject = array.getJSONObject(i);

                                        // Same checks as subscriptionVerify: dates required, group
                                        // fields not.
                                        Map<String, Object> subscriptionStatusObject = checkSubscriptionStatus(22, false, true, subscriptionJsonObject);
                                        if (subscriptionStatusObject != null)
                                            subscriptionStatusList.add(subscriptionStatusObject);
                                    }

                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                    listener.onRestoreSubscriptions(iapResult, subscriptionStatusList);
                                } catch (JSONException e) {
                                    e.printStackTrace();

                                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                                }
                            } else {
                                // -8622004 is the value the -8600000 - apiNumber*1000 - 4 formula
                                // gives for apiNumber 22.
                                IAPResult iapResult = new IAPResult(resultCode, resultMessage);
                                if (resultCode == -999)
                                    iapResult = new IAPResult(-8622004, "Json parsing fail");

                                listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                            }
                        }
                    });
                } else {
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onRestoreSubscriptions(iapResult, new ArrayList<Map<String, Object>>());
                }

            }
        });
    }

    /**
     * Get subscription status from the server and store it on the client.
     * @param listener get subscription listener.
     */
    public void getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        // Asks the server for the current player's subscription status and saves the result on the
        // device. This is the cache that purchase and replaceSubscriptions read for the same
        // player.
        Network httpSend = new Network();
        // The empty string is passed as the first argument of sendSubscriptionStatus.
        httpSend.sendSubscriptionStatus("", new OnSubscriptionStatusCallback() {
            @Override
            public void onSubscriptionStatus(int resultCode, String resultMessage, String resultData) {
                try {
                    // On any server error, the saved status for this player is overwritten with
                    // null before the listener is called.
                    if (resultCode != 0) {
                        IAPResult iapResult = new IAPResult(resultCode, resultMessage);
                        if (resultCode == -999)
                            iapResult = new IAPResult(-8621004, "Json parsing fail");

                        // Once null is saved, purchase and replaceSubscriptions report their
                        // "Please call getSubscriptionStatus" errors until a later call succeeds.
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                                SessionImpl.getInstance().getPlayerID(), null);
                        listener.onGetSubscriptionStatus(iapResult, new ArrayList<Map<String, Object>>());
                        return;
                    }

                    JSONObject object = new JSONObject(resultData);
                    // A reply without resultData or subscriptions throws and goes to the catch,
                    // which also clears the saved status.
                    JSONArray array = object.getJSONObject("resultData").getJSONArray("subscriptions");
                    List<Map<String, Object>> subscriptionStatusList = new ArrayList<>();
                    JSONObject subscriptionJsonObject;
                    int arrayCount = array.length();
                    for (int i = 0; i < arrayCount; ++i) {
                        subscriptionJsonObject = array.getJSONObject(i);

                        // apiNumber 21 with the autoRenew check on and the date check off: each
                        // entry must carry group, level, item, store, product, original token,
                        // game code and player ID, and entries missing any of them are dropped.
                        Map<String, Object> subscriptionStatusObject = checkSubscriptionStatus(21, true, false, subscriptionJsonObject);
                        if (subscriptionStatusObject != null)
                            subscriptionStatusList.add(subscriptionStatusObject);
                    }

                    // Saves only entries that passed validation, replacing the earlier list for
                    // this player.
                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                            SessionImpl.getInstance().getPlayerID(), subscriptionStatusList);

                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    listener.onGetSubscriptionStatus(iapResult, subscriptionStatusList);

                } catch (JSONException e) {
                    e.printStackTrace();

                    // Clears the cache for this player on parse failure as well, so stale status
                    // is not reused.
                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                            SessionImpl.getInstance().getPlayerID(), null);
                    IAPResult iapResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                    listener.onGetSubscriptionStatus(iapResult, new ArrayList<Map<String, Object>>());
                }
            }
        });
    }

    /**
     * Validates one server entry and copies all its fields into a map, or returns null after
     * logging the first failed field. autoRenewCheck turns on the identity checks and
     * dateTimeCheck the date checks; state and autoRenew are always required.
     */
    private Map<String, Object> checkSubscriptionStatus(int apiNumber, boolean autoRenewCheck, boolean dateTimeCheck, JSONObject object) {
        // Checks stop at the first failure, so only one code is logged per entry.
        if (autoRenewCheck) {
            String groupId = object.optString("groupId", "");
            if (TextUtils.isEmpty(groupId)) {
                // The logged code is "-86", then apiNumber, then the field suffix; for example,
                // apiNumber 21 with an empty groupId logs "-8621101".
                Log.e(TAG, "-86" + apiNumber + "101 : groupId is invalid.");
                return null;
            }

            // Only the presence of groupLevel is checked, not its type or range.
            if (!object.has("groupLevel")) {
                Log.e(TAG, "groupLevel is invalid.");
                return null;
            }

            String itemId = object.optString("itemId", "");
            if (TextUtils.isEmpty(itemId)) {
                Log.e(TAG, "-86" + apiNumber + "118 : itemId is invalid.");
                return null;
            }

            String storeType = object.optString("storeType", "");
            if (TextUtils.isEmpty(storeType)) {
                Log.e(TAG, "-86" + apiNumber + "103 : storeType is invalid.");
                return null;
            }

            String productId = object.optString("productId", "");
            if (TextUtils.isEmpty(productId)) {
                Log.e(TAG, "-86" + apiNumber + "102 : productId is invalid.");
                return null;
            }

            String originalPurchaseToken = object.optString("originalPurchaseToken", "");
            if (TextUtils.isEmpty(originalPurchaseToken)) {
                Log.e(TAG, "-86" + apiNumber + "104 : originalPurchaseToken is invalid.");
                return null;
            }

            String gameCode = object.optString("gameCode", "");
            if (TextUtils.isEmpty(gameCode)) {
                Log.e(TAG, "-86" + apiNumber + "120 : gameCode is invalid.");
                return null;
            }

            String playerId = object.optString("playerId", "");
            if (TextUtils.isEmpty(playerId)) {
                Log.e(TAG, "-86" + apiNumber + "108 : playerId is invalid.");
                return null;
            }
        }

        // optLong returns 0 for a missing or unreadable date, so missing and zero dates are both
        // rejected; for example, apiNumber 22 with no startDate logs "-8622112".
        if (dateTimeCheck) {
            long startDate = object.optLong("startDate", 0L);
            if (startDate == 0) {
                Log.e(TAG, "-86" + apiNumber + "112 : startDate is invalid.");
                return null;
            }

            long expiresDate = object.optLong("expiresDate", 0L);
            if (expiresDate == 0) {
                Log.e(TAG, "-86" + apiNumber + "113 : expiresDate is invalid.");
                return null;
            }
        }

        // Required in every mode; an empty string counts as missing.
        String subscriptionState = object.optString("subscriptionState", "");
        if (TextUtils.isEmpty(subscriptionState)) {
            Log.e(TAG, "-86" + apiNumber + "111 : subscriptionState is invalid.");
            return null;
        }

        // The value is read only to check it. getBoolean throws unless autoRenew is a boolean or
        // the text "true" or "false", so any other type rejects the entry.
        try {
            object.getBoolean("autoRenew");
        } catch (JSONException e) {
            Log.e(TAG, "-86" + apiNumber + "115 : autoRenew is invalid.");
            return null;
        }

        // All keys are copied, including those not checked above. Values keep their JSON types, so
        // nested objects stay JSONObject or JSONArray.
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String key;
            try {
                key = keys.next();
                // A failure on one key is printed and that key is left out; the map is still
                // returned.
                map.put(key, object.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return map;
    }

    /**
     * Callback for skuList; the map is the one BillingManager produced, keyed as it builds it.
     */
    public interface SkuListener {
        void onSku(IAPResult result, Map<String, SkuDetails> skuDetailsList);
    }

    /**
     * Passes the product query to the manager and forwards its result without change.
     */
    public void skuList(List<String> skuList, String type, final SkuListener listener) {
        // There is no null check here, unlike the other entry points, so createIAP must have built
        // the manager before this is called.
        mBillingManager.skuList(skuList, type, new BillingManager.SkuListener() {
            @Override
            public void onSku(IAPResult result, Map<String, SkuDetails> skuDetailsMap) {
                listener.onSku(result, skuDetailsMap);
            }
        });
    }

    /**
     * Get version of this IAP module.
     */
    public String getIapSdkVersion() {
        // Fixed identifier of this billing implementation; it does not depend on any runtime
        // state.
        return "PlayBilling";
    }


    /**
     * Runs the launch now if no flow is in progress and marks the flow as busy; otherwise it
     * queues the launch. A launch that is queued runs later from takeOrStopOperation.
     */
    private void runOrPutOperation(Runnable runnable) {
        // The check and the set below are two separate steps, so both callers are expected to
        // reach this method from the same thread.
        if (isOnProceess.get()) {
            try {
                // An interrupt while queuing is only printed, and that request is then neither run
                // nor queued.
                blockingQueue.put(runnable);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // The flag is set before run, so a second request made during the launch is queued.
            isOnProceess.set(true);
            runnable.run();
        }
    }

    /**
     * Called at the end of every flow. It starts the next queued launch and keeps the busy flag
     * set, or clears the flag when nothing is waiting.
     */
    private void takeOrStopOperation() {
        // The size is checked first, so take does not wait on an empty queue.
        if (blockingQueue.size() > 0) {
            try {
                // The next launch runs directly inside the previous flow's resetPurchase, after
                // both listener slots have been cleared.
                Runnable runnable = blockingQueue.take();
                runnable.run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            // Only here does the busy flag go back to false, so the next request runs at once.
            isOnProceess.set(false);
        }
    }
}
