/*
 * Runs the fraud check for one transaction by sending it to the billing server and reporting
 * through the listener. A non-zero transport code becomes BILL_SERVER_ERROR, with that code as the
 * detail code. A body that cannot be parsed becomes EXCEPTION_OCCURE. A held player only gets a
 * result after the notice dialog closes.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.app.AlertDialog;

import com.zalvovan.util.Utils;

import org.json.JSONObject;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.IAPResult.IAPResponse;
import net.zalvovan.m.billing.raven.refer.TransactionData;

/**
 * Asks the billing server whether the player is held for payment fraud. A held player is shown the
 * server's notice and gets BILL_VERIFY_ERROR when it is closed; anyone else gets RESPONSE_OK.
 */
public class FraudProxy {
    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    public void launchFraudView(final Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        new Network().sendFraud(transactionData, (code, message, body) -> {
            // The server's own code is kept in detailCode, while the response code stays
            // BILL_SERVER_ERROR (8).
            if (code != 0) {
                listener.onFraud(new IAPResult(IAPResponse.BILL_SERVER_ERROR.getResponse(), code, message));
                return;
            }
            JSONObject data;
            try {
                data = new JSONObject(body).getJSONObject("resultData");
            } catch (Exception e) {
                listener.onFraud(new IAPResult(IAPResponse.EXCEPTION_OCCURE));
                return;
            }
            // optBoolean returns false when the flag is missing, so a reply without "fraud" lets
            // the purchase continue with RESPONSE_OK.
            if (!data.optBoolean("fraud")) {
                listener.onFraud(new IAPResult(IAPResponse.RESPONSE_OK));
                return;
            }
            final String notice = data.optString("message");
            // runOnUiThread puts the dialog on the UI thread, as Android requires for views. The
            // listener is called from the dismiss listener, so it fires whichever way the dialog
            // closes, by the button or by back, and never before that.
            activity.runOnUiThread(() -> new AlertDialog.Builder(activity)
                    .setMessage(notice)
                    .setPositiveButton(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_ok")), null)
                    .setOnDismissListener(dialog -> listener.onFraud(
                            new IAPResult(IAPResponse.BILL_VERIFY_ERROR.getResponse(), notice)))
                    .show());
        });
    }
}
