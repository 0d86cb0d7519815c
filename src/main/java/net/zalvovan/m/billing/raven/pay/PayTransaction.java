/*
 * Runs as a chain of server and market callbacks, and each path ends in a call to onPay. The pay
 * flow registers the transaction, starts IAP.purchase with the server's resultData and then
 * delivers the purchase. The remain flow takes IAP.getRemainTransactions and delivers those
 * purchases. Delivering sends every receipt at once and waits, with no timeout, for all replies.
 * The server then consumes the verified purchases, and IAP.consumeItems finishes with the server's
 * resultData.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.ConcurrentWork;
import net.zalvovan.m.billing.raven.helper.ConcurrentWorkHelper;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * The whole paid flow for a purchase the SDK starts itself (deep links): register the transaction
 * with the billing server, buy on the market, have the server check the receipt, have it deliver
 * the item, then drop the delivered transaction on the device. The remain flow does the last three
 * steps for the purchases left over from earlier flows.
 */
public class PayTransaction {
    /**
     * One client per instance, and every request it sends reads the session's settings at send
     * time.
     */
    private final Network network = new Network();

    public static PayTransaction newInstance() {
        return new PayTransaction();
    }

    /**
     * Returns the reply's inner resultData object as text. It gives null when the body is null, is
     * not JSON, or has no object under resultData.
     */
    private static String resultData(String body) {
        try {
            return new JSONObject(body).getJSONObject("resultData").toString();
        } catch (Exception e) {
            return null;
        }
    }

    public void startPayFlow(Activity activity, TransactionData transactionData, char payMode, final OnPayCallback callback) {
        network.sendTransaction(transactionData, payMode, (code, message, body) -> {
            if (code != 0) {
                // The server's code is used both as the result and as the separate code argument.
                callback.onPay(new IAPResult(code, message), code, message);
                return;
            }
            // Builds the market purchase from the transaction the server just registered.
            IAP.purchase(new PurchaseData(resultData(body)), (result, purchase) -> {
                if (!result.isSuccess()) {
                    callback.onPay(result, result.getResponse(), result.getMessage());
                } else {
                    // Wrapped as a one-item list so the same delivery path serves both flows.
                    deliver(Collections.singletonList(purchase), callback);
                }
            });
        });
    }

    public void startRemainFlow(Activity activity, TransactionData transactionData, char payMode, final OnPayCallback callback) {
        IAP.getRemainTransactions((result, purchases) -> {
            if (!result.isSuccess() || purchases == null || purchases.isEmpty()) {
                // A successful query with nothing left is reported as BILL_VERIFY_ERROR, since
                // there is nothing to deliver.
                IAPResult failed = result.isSuccess() ? new IAPResult(IAPResponse.BILL_VERIFY_ERROR) : result;
                callback.onPay(failed, failed.getResponse(), failed.getMessage());
                return;
            }
            deliver(purchases, callback);
        });
    }

    /** Checks each receipt, then has the server deliver the verified purchases and consumes them. */
    private void deliver(List<Purchase> purchases, final OnPayCallback callback) {
        // A synchronized list guards the additions made from the receipt callbacks.
        final List<Purchase> verified = Collections.synchronizedList(new ArrayList<Purchase>());
        // A one-element array lets the lambdas record a failure. Only the first failure is kept,
        // and later ones are ignored.
        final IAPResult[] firstFailure = new IAPResult[1];
        List<ConcurrentWork> works = new ArrayList<>();
        for (final Purchase purchase : purchases) {
            works.add(new ConcurrentWork() {
                @Override
                public void run() {
                    network.sendReceipt(purchase, (code, message, body) -> {
                        if (code == 0) {
                            verified.add(purchase);
                        } else if (firstFailure[0] == null) {
                            // The response is BILL_VERIFY_ERROR, and the server's code and message
                            // are kept as the detail.
                            firstFailure[0] = new IAPResult(IAPResponse.BILL_VERIFY_ERROR.getResponse(), code, message);
                        }
                        // Called on every reply, success or failure, because the helper waits for
                        // all works to finish.
                        finish();
                    });
                }
            });
        }
        // Runs once every receipt has answered, since no timeout is given. Only verified purchases
        // go on: of three purchases with two verified, consume is sent for those two and the third
        // is not reported.
        ConcurrentWorkHelper.waitForAllDone(works, () -> {
            if (verified.isEmpty()) {
                IAPResult failed = firstFailure[0] != null ? firstFailure[0] : new IAPResult(IAPResponse.BILL_VERIFY_ERROR);
                // The code argument is always BILL_VERIFY_ERROR, while the result keeps the first
                // failure's detail.
                callback.onPay(failed, IAPResponse.BILL_VERIFY_ERROR.getResponse(), failed.getMessage());
                return;
            }
            network.sendConsume(verified, (code, message, body) -> {
                if (code != 0) {
                    // The server's code becomes the detail code of a BILL_SERVER_ERROR.
                    callback.onPay(new IAPResult(IAPResponse.BILL_SERVER_ERROR.getResponse(), code, message),
                            IAPResponse.BILL_SERVER_ERROR.getResponse(), message);
                    return;
                }
                // The market consume uses the server's resultData, and the final onPay passes on
                // the result of consumeItems.
                IAP.consumeItems(new ConsumeData(resultData(body)),
                        result -> callback.onPay(result, result.getResponse(), result.getMessage()));
            });
        });
    }
}
