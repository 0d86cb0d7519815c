package net.zalvovan.m.billing.raven.pay.callback;

import net.zalvovan.m.billing.raven.refer.IAPResult;

/** resultCode is an IAPResponse code, or the server's code (97-103 are buy limits) when the server refused. */
public interface OnPayCallback {
    void onPay(IAPResult result, int resultCode, String message);
}
