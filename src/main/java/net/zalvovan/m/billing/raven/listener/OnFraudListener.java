/*
 * Callback carrying only the IAPResult passed to onFraud.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnFraudListener {
    void onFraud(IAPResult result);
}
