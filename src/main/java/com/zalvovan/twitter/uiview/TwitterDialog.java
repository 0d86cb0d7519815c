package com.zalvovan.twitter.uiview;

import android.content.Context;
import android.app.Dialog;

/**
 * The older sign-in dialog that TwitterWebViewLayout wires its views in. The sign-in page now
 * runs in the web-view kit (TwitterContents), which opens no TwitterDialog; this holds what the
 * layout calls on it.
 */
public class TwitterDialog extends Dialog {
    public TwitterDialog(Context context) {
        super(context);
    }

    public void close() {
        dismiss();
    }
}
