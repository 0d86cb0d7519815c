/*
 * Callback carrying only the IAPResult of consuming items.
 */
package net.zalvovan.m.billing.raven.listener;

import net.zalvovan.m.billing.raven.refer.IAPResult;

public interface OnConsumeItemsListener {
    void onConsumeItems(IAPResult result);
}
