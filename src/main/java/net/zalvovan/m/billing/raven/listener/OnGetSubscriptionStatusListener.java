/*
 * Callback with the status query's result and each subscription as a key-value map.
 */
package net.zalvovan.m.billing.raven.listener;

import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnGetSubscriptionStatusListener {
    void onGetSubscriptionStatus(IAPResult result, List<Map<String, Object>> subscriptions);
}
