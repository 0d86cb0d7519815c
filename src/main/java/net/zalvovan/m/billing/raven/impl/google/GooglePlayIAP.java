package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.os.Bundle;

/**
 * Translucent helper activity that hosts one market purchase or subscription replacement started by
 * GooglePlayIAPImpl (extras "requestType" and "itemInfo"); GooglePlayIAPImpl finishes it.
 */
public class GooglePlayIAP extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GooglePlayIAPImpl.getInstance().purchase(this, getIntent().getStringExtra("requestType"),
                getIntent().getStringExtra("itemInfo"));
    }
}
