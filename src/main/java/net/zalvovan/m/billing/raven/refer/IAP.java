/*
 * Public entry point of an in-app billing plugin. Static methods check the caller's listener and
 * the current Activity or application Context from ActivityManager. They then pass purchase,
 * consume, SKU, fraud and subscription requests to GooglePlayIAPImpl, SkuManager or FraudProxy,
 * and log each asynchronous result before passing it back. The returned code only says whether a
 * request was accepted; the outcome arrives through the listener. The singleton instance serves
 * the plugin callbacks: onDeepLink routes purchase deep links, sometimes through terms-of-service
 * buy-limit steps, into a pay flow guarded by a shared in-progress flag and loading dialog. The
 * session callbacks create the billing implementation and cache the signed-in user's SKU list in
 * preferences.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.internal.PreferencesManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.logger.Logger;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.IAPDeepLinkManager;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP implements IDeepLink, IRequest {
    /**
     * Log tag used for every log line this class writes, including those from the anonymous
     * callbacks and the constructor.
     */
    public static final String TAG = "IAP";

    /**
     * Set while a deep-link purchase runs. flagStartProgress and flagEndProgress read and write it
     * under the class lock, so a second deep link is refused until the first one ends.
     */
    private static boolean mInProgress = false;
    /**
     * Loading dialog for the running deep-link purchase. It is replaced on each start and
     * dismissed on end only if it is still showing.
     */
    private static ProgressDialog mLoading = null;
    /**
     * Plug-in version returned by getVersion, logged in the constructor and sent in the version
     * log at session creation.
     */
    private static final String VERSION = "4.7.0.3.2";

    /**
     * Returns the lazily created singleton. Holder is loaded on the first call, and JVM class
     * initialization makes that creation happen once even with concurrent callers.
     */
    public static IAP getInstance() {
        return Holder.instance;
    }

    /**
     * Private so that Holder is the only creator. Because the instance is a singleton, the version
     * log and the logger's market-context setup run once per process.
     */
    private IAP() {
        android.util.Log.i(TAG, "[Plug-in Version] IAP : " + VERSION);
        Logger.setMarketContext();
    }

    /**
     * Initialization-on-demand holder: instance is built the first time this class is touched,
     * which only getInstance does.
     */
    private static class Holder {
        static final IAP instance = new IAP();
    }

    /**
     * Returns the zone from the configuration.
     */
    @Deprecated
    public static String getZone() {
        return ConfigurationImpl.getInstance().getZone();
    }

    @Deprecated
    public static boolean createIAP(String marketId, boolean androidPay) {
        // The androidPay flag is ignored; this overload only forwards to the one that logs.
        return createIAP(marketId);
    }

    @Deprecated
    public static boolean createIAP(String marketId) {
        // Only records the call for API logging and reports success, whatever marketId holds. The
        // billing client itself is created in onCreatedSession.
        String strBuff =
            "Parameters" + '\n' +
            "storeType : " + marketId;

        Log.APICalled(
                "boolean createIAP(String storeType)",
                strBuff
        );

        return true;
    }

    @Deprecated
    public static void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        // The passed context is ignored; the forwarded call looks up the application context from
        // ActivityManager itself.
        getRemainTransactions(listener);
    }

    /**
     * Asks GooglePlayIAPImpl for purchases that are still pending and relays them. A null listener
     * is rejected without any callback. A missing application context is reported both through the
     * callback and by the returned PARAMETER_INVALIDATE code. RESPONSE_OK only means the query was
     * started.
     */
    public static int getRemainTransactions(final OnGetRemainTransactionsListener listener) {
        Log.APICalled(
                "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                "Parameters" + '\n' +
                        "listener : " + listener
        );

        // A null listener cannot be called back, so the rejection is only logged and returned as
        // PARAMETER_INVALIDATE.
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            Log.APICallback(
                    "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    result.toString()
            );

            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The context comes from the shared ActivityManager rather than from the caller, so this
        // branch is taken whenever no application context is registered there yet.
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            Log.e(IAP.TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener) not called");
            Log.d(TAG, "getRemainTransactions_callback " + result.toString());
            Log.APICallback(
                    "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                    result.toString()
            );
            listener.onGetRemainTransactions(result, null);
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().getRemainTransactions(context, new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                Log.d(TAG, "getRemainTransactions_callback " + result.toString());
                // Logs only the count, or "null" when no list came back, so purchase contents are
                // not written to the debug log here.
                String purchasesLog = purchases == null ? "null" : String.valueOf(purchases.size());
                Log.d(TAG, "purchases: " + purchasesLog);
                Log.APICallback(
                        "int getRemainTransactions(OnGetRemainTransactionsListener listener)",
                        result.toString()
                );

                // The remain result and purchases go to LogManager before the caller's listener
                // runs. The context is looked up again because the callback can arrive long after
                // the request.
                LogManager.sendGetRemainLog(ActivityManager.getInstance().getApplicationContext(), result, purchases);
                listener.onGetRemainTransactions(result, purchases);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void purchase(final Activity activity, final PurchaseData purchaseData, final OnPurchaseListener listener) {
        purchase(purchaseData, listener);
    }

    /**
     * Starts a purchase for purchaseData through GooglePlayIAPImpl on the current Activity. Checks
     * run in order and the first failure wins: listener, Activity, purchaseData, its result code,
     * then transactionId. Apart from a null listener, each failure is delivered synchronously to
     * the listener and its code is returned.
     */
    public static int purchase(final PurchaseData purchaseData, final OnPurchaseListener listener) {
        Log.APICalled(
                "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                "Parameters" + '\n' +
                        "listener : " + listener
        );

        // Same null-listener rule as getRemainTransactions: the call is logged and the code
        // returned, with no callback.
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            Log.d(TAG, "purchase_callback " + result.toString());
            Log.APICallback(
                    "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Stays null while all checks pass; any non-null value means the request is rejected
        // below.
        IAPResult result = null;

        // The Activity comes from ActivityManager, not from the caller, so the Activity argument
        // of the deprecated overload has no effect.
        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if (purchaseData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if (purchaseData.getResult() != 0) {
            // A non-zero getResult() is a status carried by PurchaseData. Known values get a
            // specific message suffix; for example, -9005 yields PARAMETER_INVALIDATE with " -
            // productId is invalid.". Any other non-zero value gets the plain PARAMETER_INVALIDATE
            // result.
            switch (purchaseData.getResult()) {
                case -9000:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null."
                    );
                    break;
                case -9001:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null."
                    );
                    break;
                case -9003:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid."
                    );
                    break;
                case -9005:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid."
                    );
                    break;
                case -9006:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty."
                    );
                    break;
                case -9999:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse)."
                    );
                    break;
                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        } else if (purchaseData.getTransactionId() == 0) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0)."
            );
        }

        // Every rejection ends here: the listener is called before the method returns, and it gets
        // the same code that the method returns.
        if (result != null) {
            Log.e(IAP.TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener) not called");
            Log.d(TAG, "purchase_callback " + result.toString());
            Log.APICallback(
                    "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                    result.toString()
            );
            listener.onPurchase(result, null);
            return result.getResponse();
        }

        // The request log is sent with tag "purchase" before delegating, so it is recorded even if
        // the store flow never calls back.
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "purchase");

        Log.d(TAG, "purchase : " + purchaseData.toJSONString());
        Logger.d("[purchase] purchaseJson: " + purchaseData.toJSONString());

        // The transactionId is passed separately from purchaseData. The wrapped listener logs,
        // sends a response log only when a Purchase object came back, then forwards the same
        // result and purchase unchanged.
        GooglePlayIAPImpl.getInstance().purchase(
                activity,
                purchaseData,
                purchaseData.getTransactionId(),
                new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        Log.d(TAG, "purchase_callback " + result.toString());
                        Log.APICallback(
                                "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)",
                                result.toString()
                        );

                        Logger.d("[purchase] result: " + result.toString());

                        if (purchase != null) {
                            Log.i(IAP.TAG, Long.toString(purchase.getTransactionId()));
                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchase, purchaseData);
                        }
                        listener.onPurchase(result, purchase);
                    }
                }
        );
        // Returned before the store flow finishes; the caller must wait for onPurchase for the
        // real outcome.
        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        // The context argument is ignored; the forwarded call takes the application context from
        // ActivityManager.
        consumeItems(consumeData, listener);
    }

    /**
     * Consumes the purchases described by consumeData through GooglePlayIAPImpl and reports only
     * the IAPResult to the caller. The list of consumed purchases the store returns is used only
     * for the consume log.
     */
    public static int consumeItems(final ConsumeData consumeData, final OnConsumeItemsListener listener) {
        Log.APICalled(
                "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                "Parameters" + '\n' +
                        "listener : " + listener
        );

        // A null listener is only logged and rejected by return code; no callback is possible.
        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            Log.d(TAG, "consumeItems_callback " + result.toString());
            Log.APICallback(
                    "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAPResult result = null;

        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
        } else if (consumeData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
        } else if (consumeData.isPurchase()) {
            // Only reached for purchase-type ConsumeData; for other ConsumeData the result code is
            // not checked and the request goes through. Here 0 passes, -7 and -8 both give
            // "Nothing to consume", and unknown codes become a plain PARAMETER_INVALIDATE.
            switch (consumeData.getResult()) {
                case 0: break;

                case -7:
                case -8:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume"
                    );
                    break;

                case -9000:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null."
                    );
                    break;

                case -9999:
                    result = new IAPResult(
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                            IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse)."
                    );
                    break;

                default:
                    result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                    break;
            }
        }

        // Rejections are reported to the listener synchronously, and the same code is returned.
        if (result != null) {
            Log.e(IAP.TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) not called");
            Log.d(TAG, "consumeItems_callback " + result.toString());
            Log.APICallback(
                    "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                    result.toString()
            );
            listener.onConsumeItems(result);
            return result.getResponse();
        }

        Log.d(TAG, "consumeItems");

        // The fully qualified listener is GooglePlayIAPImpl's own interface. It also supplies the
        // purchases list, while the caller's OnConsumeItemsListener receives only the result.
        GooglePlayIAPImpl.getInstance().consumeItems(context, consumeData, new net.zalvovan.m.billing.raven.impl.google.GooglePlayIAPImpl.OnConsumeItemsListener() {
            @Override
            public void onConsumeItems(IAPResult result, List<Purchase> purchases) {
                Log.d(TAG, "consumeItems_callback " + result.toString());
                Log.APICallback(
                        "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)",
                        result.toString()
                );
                // The consume log combines the store's purchases with the caller's consumeData,
                // and it is sent before the caller's listener is notified.
                LogManager.sendConsumeLog(ActivityManager.getInstance().getApplicationContext(), result, purchases, consumeData);

                listener.onConsumeItems(result);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void skuList(final Context context, final SkuData skuData, final OnSkuListener listener) {
        // The context argument is dropped along with skuData; both deprecated overloads end in
        // skuList(listener).
        skuList(skuData, listener);
    }

    @Deprecated
    public static int skuList(final SkuData skuData, final OnSkuListener listener) {
        // The passed SkuData is ignored; the query always uses a default SkuData built in
        // skuList(listener).
        return skuList(listener);
    }

    /**
     * Queries SKUs through a new SkuManager with a default SkuData and forwards the result list as
     * it is. Unlike onSignedSession, no world, character or kind is set and nothing is cached.
     */
    public static int skuList(final OnSkuListener listener) {
        Log.APICalled(
                "int skuList(OnSkuListener listener)",
                "Parameters" + '\n' +
                        "listener : " + listener
        );

        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int skuList(OnSkuListener listener) not called");
            Log.d(TAG, "skuList_callback " + result.toString());
            Log.APICallback(
                    "int skuList(OnSkuListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // Without an application context the listener is told PARAMETER_INVALIDATE at once and no
        // query starts.
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
            Log.e(IAP.TAG, "int skuList(OnSkuListener listener) not called");
            Log.d(TAG, "skuList_callback " + result.toString());
            Log.APICallback(
                    "int skuList(OnSkuListener listener)",
                    result.toString()
            );
            listener.onSkuList(result, null);
            return result.getResponse();
        }

        // A fresh SkuData with nothing set; its JSON form goes to the debug logger before the
        // query.
        SkuData skuData = new SkuData();
        Logger.d("[skuList] querySkuList: " + skuData.toJSONString());

        new SkuManager(context).querySkuList(skuData, new OnSkuListener() {
            @Override
            public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                Log.d(TAG, "skuList_callback " + result.toString());
                Log.APICallback(
                        "int skuList(OnSkuListener listener)",
                        result.toString()
                );

                Logger.d("[skuList] result: " + result.toString());
                listener.onSkuList(result, skuList);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static void antiFraud(final Activity activity, final TransactionData transactionData, OnFraudListener listener) {
        // The Activity argument is ignored; the forwarded call takes the Activity from
        // ActivityManager.
        antiFraud(transactionData, listener);
    }

    @Deprecated
    public static int antiFraud(final TransactionData transactionData, final OnFraudListener listener) {
        // The given TransactionData is discarded; antiFraud(listener) builds an empty one.
        return antiFraud(listener);
    }

    /**
     * Opens the anti-fraud view on the current Activity through a new FraudProxy and relays its
     * single IAPResult. The API log entries use the TransactionData overload's signature text.
     */
    public static int antiFraud(final OnFraudListener listener) {
        Log.APICalled(
                "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                "Parameters" + '\n' +
                        "listener : " + listener
        );

        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            Log.d(TAG, "antiFraud_callback " + result.toString());
            Log.APICallback(
                    "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        // The Activity from ActivityManager hosts the fraud view; without one the listener is told
        // PARAMETER_INVALIDATE before the method returns.
        Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
            Log.e(IAP.TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener) not called");
            Log.d(TAG, "antiFraud_callback " + result.toString());
            Log.APICallback(
                    "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                    result.toString()
            );
            listener.onFraud(result);
            return result.getResponse();
        }

        // An empty TransactionData is always passed, so none of the caller's data reaches the
        // fraud view from this method.
        TransactionData transactionData = new TransactionData();

        FraudProxy.newInstance().launchFraudView(activity, transactionData, new OnFraudListener() {
            @Override
            public void onFraud(IAPResult result) {
                String resultStr = result.toString();
                Log.d(TAG, "antiFraud_callback " + resultStr);
                Log.APICallback(
                        "int antiFraud(TransactionData transactionData, OnFraudListener listener)",
                        resultStr
                );
                listener.onFraud(result);
            }
        });

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Deprecated
    public static int replaceSubscriptions(final Map<String, Object> skuModel, final OnReplaceSubscriptionsListener listener) {
        String strBuff =
                "Parameters" + '\n' +
                "skus : " + String.valueOf(skuModel) + ", " +
                "listener : " + listener;

        Log.APICalled(
                "int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)",
                strBuff
        );

        // This overload reports NO_SUPPORTED_API to a non-null listener, with a null purchase, and
        // returns the same code without contacting the store.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);
        if (listener != null) {
            listener.onReplaceSubscriptions(result, null);
        }
        return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
    }

    /**
     * Replaces a subscription using purchaseData on the current Activity. It returns nothing, so a
     * rejection is visible only through the listener. With a null listener the call is just logged
     * and dropped.
     */
    public static void replaceSubscriptions(final PurchaseData purchaseData, final OnReplaceSubscriptionsListener listener) {
        Log.APICalled(
                "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                "Parameters" + '\n' +
                "listener : " + listener
        );

        if (listener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            Log.APICallback(
                    "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                    result.toString()
            );
            return;
        }

        IAPResult result = null;

        Activity activity = ActivityManager.getInstance().getActivity();
        if (activity == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
        } else if (purchaseData == null) {
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
        } else if (purchaseData.getResult() != 0) {
            // Any non-zero result code is rejected with the raw code appended; for example, -9005
            // gives the message suffix " - -9005". There is no per-code text as in purchase.
            result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - " + purchaseData.getResult());
        }

        if (result != null) {
            Log.e(IAP.TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener) not called");
            Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
            Log.APICallback(
                    "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                    result.toString()
            );
            listener.onReplaceSubscriptions(result, null);
            return;
        }

        Log.d(TAG, "replaceSubscriptions : " + purchaseData.toJSONString());

        // Logged with tag "replace" so it can be told apart from plain purchase requests in the
        // same request log.
        LogManager.sendPurchaseRequestLog(activity, purchaseData, "replace");

        // Same pattern as purchase: the response log is sent only when a Purchase comes back, then
        // the listener gets the result unchanged.
        GooglePlayIAPImpl.getInstance().replaceSubscriptions(
                activity,
                purchaseData,
                purchaseData.getTransactionId(),
                new OnReplaceSubscriptionsListener() {
                    @Override
                    public void onReplaceSubscriptions(IAPResult result, Purchase purchase) {
                        Log.d(TAG, "replaceSubscriptions_callback " + result.toString());
                        Log.APICallback(
                                "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)",
                                result.toString()
                        );

                        if (purchase != null) {
                            Log.i(IAP.TAG, Long.toString(purchase.getTransactionId()));
                            LogManager.sendPurchaseResponseLog(ActivityManager.getInstance().getApplicationContext(), result, purchase, purchaseData);
                        }
                        listener.onReplaceSubscriptions(result, purchase);
                    }
                }
        );
    }

    @Deprecated
    public static void setUseSkuAlert(boolean use) {
        // Does nothing with the flag.
        return;
    }

    @Deprecated
    public static boolean setZone(String zoneID) {
        // Reports success without storing zoneID; getZone keeps reading the configured zone.
        return true;
    }

    @Deprecated
    public static boolean registerGooglePromoListener(Context context, OnIabBroadcastListener promotionListener) {
        return registerGooglePromoListener(promotionListener);
    }

    @Deprecated
    public static boolean registerGooglePromoListener(OnIabBroadcastListener promotionListener) {
        // Drops the listener without registering anything and reports success.
        return true;
    }

    @Deprecated
    public static void unregisterGooglePromoListener(Context context) {
        unregisterGooglePromoListener();
    }

    @Deprecated
    public static boolean unregisterGooglePromoListener() {
        // Nothing was registered, so this only reports success.
        return true;
    }

    /**
     * Restores subscriptions for the signed-in user through GooglePlayIAPImpl. It needs a current
     * Activity and a non-empty game token from SessionImpl. The Activity check runs first, so with
     * neither present the caller sees -8622003.
     */
    public static int restoreSubscriptions(final OnRestoreSubscriptionsListener promotionListener) {
        Log.APICalled(
                "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                "Parameters" + '\n' +
                        "listener : " + promotionListener
        );

        if (promotionListener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            Log.APICallback(
                    "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAPResult result = null;

        if (ActivityManager.getInstance().getActivity() == null) {
            result = new IAPResult(
                    -8622003,
                    "Activity is null."
            );
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            result = new IAPResult(
                    -8622001,
                    "Not signed in."
            );
        }

        if (result != null) {
            Log.e(IAP.TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener) not called");
            Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
            Log.APICallback(
                    "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                    result.toString()
            );
            // On rejection the listener gets an empty list rather than null. The method returns
            // PARAMETER_INVALIDATE, not the specific code placed in the result.
            promotionListener.onRestoreSubscriptions(
                    result,
                    new ArrayList<Map<String, Object>>()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().restoreSubscriptions(
                new OnRestoreSubscriptionsListener() {
                    @Override
                    public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> subscriptions) {
                        Log.d(TAG, "restoreSubscriptions_callback " + result.toString());
                        Log.APICallback(
                                "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)",
                                result.toString()
                        );
                        promotionListener.onRestoreSubscriptions(result, subscriptions);
                    }
                }
        );

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    /**
     * Fetches subscription status with the same preconditions and check order as
     * restoreSubscriptions. A missing Activity gives -8621003 and a missing game token gives
     * -8621001.
     */
    public static int getSubscriptionStatus(final OnGetSubscriptionStatusListener promotionListener) {
        Log.APICalled(
                "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                "Parameters" + '\n' +
                "listener : " + promotionListener
        );

        if (promotionListener == null) {
            IAPResult result = new IAPResult(
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.");
            Log.e(IAP.TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            Log.APICallback(
                    "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                    result.toString()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        IAPResult result = null;

        if (ActivityManager.getInstance().getActivity() == null) {
            result = new IAPResult(
                    -8621003,
                    "Activity is null."
            );
        } else if (TextUtils.isEmpty(SessionImpl.getInstance().getGameToken())) {
            result = new IAPResult(
                    -8621001,
                    "Not signed in."
            );
        }

        if (result != null) {
            Log.e(IAP.TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) not called");
            Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
            Log.APICallback(
                    "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                    result.toString()
            );
            // As in restoreSubscriptions, the listener gets an empty list and the return value is
            // PARAMETER_INVALIDATE.
            promotionListener.onGetSubscriptionStatus(
                    result,
                    new ArrayList<Map<String, Object>>()
            );
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

        GooglePlayIAPImpl.getInstance().getSubscriptionStatus(
                new OnGetSubscriptionStatusListener() {
                    @Override
                    public void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> subscriptions) {
                        Log.APICallback(
                                "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)",
                                result.toString()
                        );
                        Log.d(TAG, "getSubscriptionStatus_callback " + result.toString());
                        promotionListener.onGetSubscriptionStatus(result, subscriptions);
                    }
                }
        );

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

    @Override
    public void onDeepLink(Uri uri) {
        Log.d(IAP.TAG, "onDeepLink: " + uri);

        if (uri == null) {
            Log.w(IAP.TAG, "onDeepLink: uri is null");
            return;
        }

        String path = uri.getPath();

        if (TextUtils.isEmpty(path)) {
            Log.w(IAP.TAG, "path is null or empty.");
            return;
        }

        // Every branch below needs an application context for preferences or logging; without one
        // the link is dropped with only a warning.
        Context context = ActivityManager.getInstance().getApplicationContext();

        if (context == null) {
            Log.w(IAP.TAG, "context is null");
            return;
        }

        switch (path) {
            case "/purchase": {
                String productCode = uri.getQueryParameter("productCode");
                String purchaseResult = uri.getQueryParameter("purchaseResult");

                Activity activity = ActivityManager.getInstance().getActivity();
                String type = uri.getQueryParameter("type");

                // Without an Activity no alert could be shown, so the link is dropped with only a
                // log line.
                if (activity == null) {
                    Log.w(IAP.TAG, "deeplink purfchase fail. activity is null");
                    return;
                }

                // Missing productCode or type: show an alert with PARAMETER_INVALIDATE and, when
                // purchaseResult exists, report the same result there. productCode can be null in
                // that report.
                if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
                    showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

                    if (!TextUtils.isEmpty(purchaseResult)) {
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
                    }
                    return;
                }

                // The stored terms-of-service version decides the route. For example, "2.0.1"
                // splits into ["2","0","1"], the major number is 2, so the buy-limit check opens
                // and this case ends. "1.5", or no stored value, goes straight to
                // deeplinkPurchase.
                String tosVersion = PreferencesManager.read(context, "ZalvovanS.Tos", "ZalvovanS.TosVersion");

                if (!TextUtils.isEmpty(tosVersion)) {
                    Log.d(IAP.TAG, "TosVersion : " + tosVersion);
                    String[] versionArray = tosVersion.split("\\.");

                    if (versionArray != null) {
                        int majorVersion = Integer.parseInt(versionArray[0]);

                        if (majorVersion >= 2) {
                            // The original query is forwarded with only host=iap appended, so
                            // productCode, type and purchaseResult travel with the buy-limit
                            // request.
                            IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/isshow", uri.getQuery() + "&host=iap", null);
                            break;
                        }
                        Log.i(IAP.TAG, "TosVersion is less than 2.0.0.");
                    }
                }

                // Reached when no version is stored or its major number is below 2.
                deeplinkPurchase(context, uri);

            } break;

            case "/buylimit/isshow": {
                String result = uri.getQueryParameter("result");

                // An empty result is reported as -8630001. It is sent to the crash-report platform
                // log and shown in an alert. It is passed to purchaseResult only when productCode
                // is also present.
                if (TextUtils.isEmpty(result)) {
                    String errMsg = "[/buylimit/isshow] result is null or empty.";
                    Log.i(IAP.TAG, errMsg);
                    LogManager.sendCrashreportPlatformLog("deeplink", -8630001, errMsg);

                    showPurchaseFailAlert(-8630001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult iapResult = new IAPResult(-8630001, errMsg);
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                    }
                    return;

                } else if (result.equalsIgnoreCase("true")) {
                    // A result of "true", in any letter case, opens the buy-limit level step. The
                    // set naming "result" is passed along with the query, which still carries this
                    // step's result value.
                    String queryString = uri.getQuery();
                    Set<String> replaceKey = new HashSet<>();
                    replaceKey.add("result");

                    IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/level", queryString + "&host=iap", replaceKey);
                    break;
                }

                // Any other non-empty result, such as "false", skips the level step and purchases
                // directly.
                Log.i(IAP.TAG, "[/buylimit/isshow] start deeplinkPurchase");

                deeplinkPurchase(context, uri);
            } break;

            case "/buylimit/level": {
                // The level step returns its outcome in the result parameter, which is parsed as
                // an integer below.
                String level = uri.getQueryParameter("result");

                if (TextUtils.isEmpty(level)) {
                    String errMsg = "[/buylimit/level] result is null or empty.";
                    Log.i(IAP.TAG, errMsg);
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631001, errMsg);

                    showPurchaseFailAlert(-8631001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult iapResult = new IAPResult(-8631001, errMsg);
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                    }
                    return;

                } else {
                    // Three outcomes. -1 opens the terms-of-service show screen with
                    // location=11004 and showResult=iap. A value of 0 or more purchases with that
                    // number added as the level parameter. Anything below -1, such as -2, falls
                    // through to the -8631002 failure.
                    int levelValue = Integer.parseInt(level);

                    if (levelValue == -1) {
                        String queryString = uri.getQuery();
                        Set<String> replaceKey = new HashSet<>();
                        replaceKey.add("result");
                        IAPDeepLinkManager.startDeepLink("termsofservice", "show", queryString + "&location=11004&showResult=iap", replaceKey);
                        break;

                    } else if (levelValue >= 0) {
                        // buildUpon keeps the original query and appends level, which
                        // deeplinkPurchase copies into the userLevel transaction parameter. For
                        // example, result=5 adds level=5, so userLevel becomes "5".
                        Uri.Builder builder = uri.buildUpon();
                        builder.appendQueryParameter("level", level);

                        Log.i(IAP.TAG, "[/buylimit/level] start deeplinkPurchase");
                        deeplinkPurchase(context, builder.build());
                        break;
                    }

                    // Only values below -1 reach this point.
                    String errMsg = "[/buylimit/level] result is invalid.";
                    Log.i(IAP.TAG, errMsg);
                    LogManager.sendCrashreportPlatformLog("deeplink", -8631002, errMsg);

                    showPurchaseFailAlert(-8631002);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult iapResult = new IAPResult(-8631002, errMsg);
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                    }
                    return;
                }
            }

            case "/showResult": {
                // Only location 11004 can lead to a purchase. An empty location fails with
                // -8632001, and any other value ends in the -8632005 report.
                String specificLocation = uri.getQueryParameter("location");

                if (TextUtils.isEmpty(specificLocation)) {
                    String errMsg = "[/showResult] location is null or empty.";
                    Log.i(IAP.TAG, errMsg);
                    LogManager.sendCrashreportPlatformLog("deeplink", -8632001, errMsg);

                    showPurchaseFailAlert(-8632001);

                    String productCode = uri.getQueryParameter("productCode");
                    String purchaseResult = uri.getQueryParameter("purchaseResult");

                    if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                        IAPResult iapResult = new IAPResult(-8632001, errMsg);
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                    }
                    return;
                }

                switch (specificLocation) {
                    case "11004": {
                        // viewState "1" continues to the level check. An empty viewState fails
                        // with -8632002, and any other value ends in the -8632100 report with no
                        // alert.
                        String viewState = uri.getQueryParameter("viewState");

                        if (TextUtils.isEmpty(viewState)) {
                            String errMsg = "[/showResult] viewState is null or empty.";
                            Log.i(IAP.TAG, errMsg);
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632002, errMsg);

                            showPurchaseFailAlert(-8632002);

                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPResult iapResult = new IAPResult(-8632002, errMsg);
                                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                            }
                            return;

                        } else if (viewState.equalsIgnoreCase("1")) {
                            String level = uri.getQueryParameter("level");

                            if (TextUtils.isEmpty(level)) {
                                String errMsg = "[/showResult] level is null or empty.";
                                Log.i(IAP.TAG, errMsg);
                                LogManager.sendCrashreportPlatformLog("deeplink", -8632003, errMsg);

                                showPurchaseFailAlert(-8632003);

                                String productCode = uri.getQueryParameter("productCode");
                                String purchaseResult = uri.getQueryParameter("purchaseResult");

                                if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                    IAPResult iapResult = new IAPResult(-8632003, errMsg);
                                    IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                                }
                                return;

                            } else if (Integer.parseInt(level) >= 0) {
                                // A level of 0 or more purchases with the URI as received, and
                                // deeplinkPurchase reads its level parameter. A negative level
                                // fails with -8632004.
                                Log.i(IAP.TAG, "[/showResult] start deeplinkPurchase");
                                deeplinkPurchase(context, uri);
                                break;
                            }

                            String errMsg = "[/showResult] level is invalid.";
                            Log.i(IAP.TAG, errMsg);
                            LogManager.sendCrashreportPlatformLog("deeplink", -8632004, errMsg);

                            showPurchaseFailAlert(-8632004);

                            String productCode = uri.getQueryParameter("productCode");
                            String purchaseResult = uri.getQueryParameter("purchaseResult");

                            if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                                IAPResult iapResult = new IAPResult(-8632004, errMsg);
                                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                            }
                            return;
                        }

                        // For a viewState other than "1", the result target gets -8632100 with the
                        // message "User cancelled buylimit.". No alert is shown, no purchase
                        // starts, and nothing is sent unless both productCode and purchaseResult
                        // exist.
                        String productCode = uri.getQueryParameter("productCode");
                        String purchaseResult = uri.getQueryParameter("purchaseResult");

                        if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                            IAPResult iapResult = new IAPResult(-8632100, "User cancelled buylimit.");
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                        }

                    } break;

                    default: {
                        // Unknown location: logged and reported with -8632005, but unlike the
                        // other failures here no alert is shown.
                        String errMsg = "[showResult] location is invalid.";
                        Log.i(IAP.TAG, errMsg);
                        LogManager.sendCrashreportPlatformLog("deeplink", -8632005, errMsg);

                        String productCode = uri.getQueryParameter("productCode");
                        String purchaseResult = uri.getQueryParameter("purchaseResult");

                        if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult)) {
                            IAPResult iapResult = new IAPResult(-8632005, errMsg);
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, iapResult, productCode));
                        }
                    } break;
                }

            } break;

            default: {
                // Unknown paths are only logged; no alert and no result report.
                Log.w(IAP.TAG, "undefined path.");
            } break;
        }
    }

    /**
     * Builds a TransactionData from the deep-link query and runs PayTransaction's pay flow on the
     * current Activity, holding the shared in-progress flag for the whole flow. The flag is
     * released on success, on failure, on an exception from startPayFlow, or after the remain flow
     * that follows BILL_VERIFY_ERROR. Each outcome is reported to the purchaseResult URI when one
     * was given, and success also opens the reward URI.
     */
    private void deeplinkPurchase(final Context context, Uri uri) {
        String productCode = uri.getQueryParameter("productCode");
        String type = uri.getQueryParameter("type");

        String purchaseResult = uri.getQueryParameter("purchaseResult");
        // Names of all query parameters; each is copied into the reserved map below.
        Set<String> set = uri.getQueryParameterNames();

        final Activity activity = ActivityManager.getInstance().getActivity();
        String level = uri.getQueryParameter("level");

        // Repeats the /purchase check because the buy-limit and showResult paths also call here
        // with a forwarded query.
        if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
            showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPResult result = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
            }
            return;
        }

        // Only one deep-link purchase may run at a time. A second one gets an INITIALIZE_FAIL
        // alert and report, and the running one is left untouched.
        if (!IAP.flagStartProgress(activity)) {
            Log.w(IAP.TAG, "deeplink purfchase fail. still in progress some purchase request.");

            showPurchaseFailAlert(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse());

            if (!TextUtils.isEmpty(purchaseResult) && !TextUtils.isEmpty(productCode)) {
                IAPResult result = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL);
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
            }
            return;
        }

        // World and character IDs come from the session and the network cache; empty values are
        // left out rather than sent as blanks.
        String worldId = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        final TransactionData transactionData = new TransactionData();
        transactionData.setItemId(productCode);
        transactionData.setModeFlag(type);

        if (!TextUtils.isEmpty(worldId)) {
            transactionData.setWorldId(worldId);
        }

        if (!TextUtils.isEmpty(level)) {
            transactionData.addParam("userLevel", level);
        }

        // For example, character C1 with query productCode=P&type=T&purchaseResult=R gives
        // reserved {NMCharacterID:C1, productCode:P, type:T, purchaseResult:R}, serialized by
        // Utility.mapToJsonString. Query keys are added after the character ID, so a query key
        // named NMCharacterID replaces it. With an empty query no reserved param is added, even
        // when a character ID exists.
        Map<String, String> reservedParams = new HashMap<>();
        if (!TextUtils.isEmpty(characterId)) {
            reservedParams.put("NMCharacterID", characterId);
        }

        if (set != null && !set.isEmpty()) {
            for (String key : set) {
                // getQueryParameter returns the first value of a key, so a repeated key keeps only
                // its first occurrence.
                reservedParams.put(key, uri.getQueryParameter(key));
            }
            transactionData.addParam("reserved", Utility.mapToJsonString(reservedParams));
        }

        final PayTransaction payTransaction = PayTransaction.newInstance();
        try {
            // The callback branches on resultCode; the progress flag stays set until the branch
            // that finishes the flow clears it.
            payTransaction.startPayFlow(activity, transactionData, '6', new OnPayCallback() {
                @Override
                public void onPay(IAPResult result, int resultCode, String message) {
                    // Success: release the flag before opening any links, report to purchaseResult
                    // if given, then open the reward URI in every case.
                    if (resultCode == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
                        flagEndProgress();

                        if (!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
                        }
                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());

                    } else if (resultCode == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {
                        // BILL_VERIFY_ERROR does not end the flow. startRemainFlow runs with the
                        // same Activity and TransactionData, and its result2 decides between
                        // reward and failure handling. The flag is held until that second
                        // callback.
                        payTransaction.startRemainFlow(activity, transactionData, '6', new OnPayCallback() {
                            @Override
                            public void onPay(IAPResult result2, int resultCode2, String message2) {
                                flagEndProgress();

                                if (result2.isSuccess()) {
                                    if (!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result2, productCode));
                                    }
                                    IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());

                                } else {
                                    showPurchaseFailAlert(result.getResponse());

                                    if (!TextUtils.isEmpty(purchaseResult)) {
                                        IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
                                    }
                                }
                            }
                        });
                    } else {
                        // Any other code ends the flow here.
                        flagEndProgress();

                        // The alert is skipped only for MARKET_ERROR with detail code 1; the
                        // result is still reported to purchaseResult in that case.
                        if (resultCode != IAPResult.IAPResponse.MARKET_ERROR.getResponse() || result.getDetailCode() != 1) {
                            showPurchaseFailAlert(resultCode);
                        }

                        if (!TextUtils.isEmpty(purchaseResult)) {
                            IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
                        }
                    }
                }

            });
        } catch (Exception e) {
            // If startPayFlow throws, the flag is released here, then EXCEPTION_OCCURE is shown
            // and reported.
            e.printStackTrace();

            flagEndProgress();

            showPurchaseFailAlert(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());
            if (!TextUtils.isEmpty(purchaseResult)) {
                IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), productCode));
            }
        }

    }

    /**
     * Result codes that get an extra explanatory line in showPurchaseFailAlert, after the generic
     * failure text.
     */
    private static final int DEEPLINK_PURCHASE_NOT_RECEIVE = 97;
    private static final int DEEPLINK_PURCHASE_MAX_NUMBER = 98;
    private static final int DEEPLINK_PURCHASE_AMOUNT_LIMIT = 99;
    private static final int DEEPLINK_PURCHASE_INSPECTION = 100;
    private static final int DEEPLINK_PURCHASE_UNAVAILABLE_TIME = 102;
    private static final int DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE = 103;

    /**
     * Shows a one-button alert for resultCode on the current Activity, or does nothing when there
     * is no Activity. For example, 99 gives the failed-to-purchase text with "(99)" and then a new
     * line with the amount-limit text. RESPONSE_PENDING gives the pending text with no code.
     */
    private void showPurchaseFailAlert(int resultCode) {
        final Activity activity = ActivityManager.getInstance().getActivity();

        if (activity == null) {
            return;
        }

        String msg;

        if (resultCode == IAPResult.IAPResponse.RESPONSE_PENDING.getResponse()) {
            msg = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_pending_purchase"));
        } else {
            msg = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_failed_to_purchase")) + "(" + resultCode + ")";
        }

        // Built on the caller's thread; the runnable only reads it.
        final StringBuilder sb = new StringBuilder(msg);

        if (resultCode == DEEPLINK_PURCHASE_NOT_RECEIVE) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_not_receive")));

        } else if (resultCode == DEEPLINK_PURCHASE_MAX_NUMBER) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number")));

        } else if (resultCode == DEEPLINK_PURCHASE_AMOUNT_LIMIT) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_amount_limit")));

        } else if (resultCode == DEEPLINK_PURCHASE_INSPECTION) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_inspection")));

        } else if (resultCode == DEEPLINK_PURCHASE_UNAVAILABLE_TIME) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_unavailable_time")));

        } else if (resultCode == DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE) {
            sb.append("\n");
            sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number_purchase")));
        }

        // runOnUiThread runs the dialog code at once when already on the UI thread and posts it
        // otherwise, so callers on any thread get the dialog built where Android requires it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String ok = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_ok"));

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                // The OK button only dismisses the dialog; no other action follows.
                builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                    }
                });
                builder.setMessage(sb.toString());
                builder.show();
            }
        });

    }

    /**
     * Claims the in-progress flag under the class lock and shows a loading dialog that cannot be
     * cancelled. Returns false if a purchase already holds the flag. A failure to create or show
     * the dialog is only printed and the flag stays claimed, so flagEndProgress must still be
     * called.
     */
    private static synchronized boolean flagStartProgress(Activity activity) {
        if (mInProgress) {
            return false;
        }

        mInProgress = true;

        try {
            mLoading = new ProgressDialog(activity);

            mLoading.setTitle(null);
            mLoading.setMessage("Loading...");
            mLoading.setIndeterminate(true);
            mLoading.setCancelable(false);
            mLoading.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Clears the flag and dismisses the dialog if it is showing. Calling it with nothing in
     * progress just leaves the flag false.
     */
    private static synchronized void flagEndProgress() {
        mInProgress = false;

        if (mLoading != null && mLoading.isShowing()) {
            mLoading.dismiss();
        }
    }

    /**
     * Returns the store type of build target
     *
     * @return Store string, {@code googleplay}
     */
    public static String getStoreType() {
        return "googleplay";
    }

    /**
     * Returns version
     *
     * @return Version
     */
    public static String getVersion() {
        return VERSION;
    }

    /**
     * The interface callbacks from here through onInitializedSession are empty, as is
     * onUpdatedSession. Work happens only in onDeepLink, onCreatedSession and onSignedSession.
     */
    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    @Override
    public void onInitializedSession() {
    }

    @Override
    public void onCreatedSession() {
        // Creates the billing implementation whenever a session is created, with or without an
        // Activity. The version logs below need an Activity and are skipped without one.
        GooglePlayIAPImpl.getInstance().createIAP();

        Activity context = ActivityManager.getInstance().getActivity();
        if (context != null) {
            Utility.initADID(context);

            // Two version logs, both tagged with the game code: this plug-in's version, and the
            // store library version reported by GooglePlayIAPImpl.
            LogManager.sendVersionLog(context, "IAP", getVersion(), ConfigurationImpl.getInstance().getGameCode());
            String iapVendor = GooglePlayIAPImpl.getInstance().getIapSdkVersion();
            LogManager.sendVersionLog(context, "IAP_googleplay", iapVendor, ConfigurationImpl.getInstance().getGameCode());
        }

    }

    @Override
    public void onSignedSession() {
        // After sign-in, refreshes the cached SKU list using the session's world and the cached
        // character; empty IDs are not set on the query.
        String worldId = SessionImpl.getInstance().getWorld();
        String characterId = NetworkExtensionCache.getInstance().get("NMCharacterID");

        final SkuData skuData = new SkuData();
        skuData.setKindType("ALL");

        if (!TextUtils.isEmpty(worldId)) {
            skuData.setWorldId(worldId);
        }

        if (!TextUtils.isEmpty(characterId)) {
            skuData.setCharacterId(characterId);
        }

        final Context context = ActivityManager.getInstance().getApplicationContext();
        if (context != null) {
            Logger.d("[onSignedSession] querySkuList: " + skuData.toJSONString());

            // The query is asynchronous, so the NM_IAP_SKU_LIST preference changes only when this
            // callback runs.
            new SkuManager(context).querySkuList(skuData, new OnSkuListener() {
                @Override
                public void onSkuList(IAPResult result, List<IAPSku> skuList) {
                    Log.d(TAG, "onSkuList-" + result.getResponse());

                    Logger.d("[onSignedSession] result: " + result.toString());

                    if (skuList != null) {
                        Log.d(TAG, "skulist count-" + skuList.size());
                    }

                    // Success with SKUs: store a JSON array of productCode and dispAmount pairs.
                    // For example, two SKUs A and B give
                    // [{"productCode":"A","dispAmount":...},{"productCode":"B","dispAmount":...}].
                    // A JSONException leaves the previous value in place.
                    if (result.isSuccess() && skuList != null && skuList.size() > 0) {
                        try {
                            JSONArray skuJsonArray = new JSONArray();
                            for (IAPSku skuModels : skuList) {
                                JSONObject skuJson = new JSONObject();
                                skuJson.put("productCode", skuModels.getItemId());
                                skuJson.put("dispAmount", skuModels.getDispAmount());
                                skuJsonArray.put(skuJson);
                                Log.d(TAG, skuModels.getItemId() + " : " + skuModels.getDispAmount());
                            }
                            if (skuJsonArray.length() > 0) {
                                PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", skuJsonArray.toString());
                                Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context,
                                        "ZalvovanS.IAP",
                                        "NM_IAP_SKU_LIST")
                                );
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    } else if (result.getResponse() == 1000 || (result.isSuccess() && (skuList == null || skuList.size() == 0))) {
                        // Response 1000, or success with no SKUs, clears the cache to an empty
                        // string; any other failure keeps the previously stored list.
                        PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", "");
                        Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context,
                                "ZalvovanS.IAP",
                                "NM_IAP_SKU_LIST")
                        );
                    }
                }
            });
        } else {
            // Without an application context no query is made and the previously cached list
            // remains.
            Log.i(TAG, "onSignedSession skuList : Context is null");
        }
    }

    @Override
    public void onUpdatedSession(int reason) {
    }
}
