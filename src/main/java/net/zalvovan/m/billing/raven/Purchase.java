package net.zalvovan.m.billing.raven;

/**
 * A purchase as the game sees it: the server's transaction id, the market product id and token,
 * the item type ("inapp" or "subs") and the market receipt.
 */
public interface Purchase {
    long getTransactionId();

    void setTransactionId(long transactionId);

    String getProductId();

    String getToken();

    String getItemType();

    /** The market's purchase JSON, Base64 (NO_WRAP). */
    String getPurchaseData();

    String getSignature();

    String toJSONString();
}
