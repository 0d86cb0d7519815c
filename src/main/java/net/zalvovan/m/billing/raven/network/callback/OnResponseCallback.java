package net.zalvovan.m.billing.raven.network.callback;

/** resultData is the whole reply body ({"resultCode","resultMessage","resultData"}); resultCode -999 means it was no JSON. */
public interface OnResponseCallback {
    void onResponse(int resultCode, String resultMessage, String resultData);
}
