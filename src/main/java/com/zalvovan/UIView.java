package com.zalvovan;

import com.zalvovan.core.UIViewManager;

/**
 * Shows a kit's UI view by its id; the kits register their id ranges when the session is created.
 */
public class UIView {
    public interface UIViewListener {
        void onOpened();

        void onClosed();

        void onFailed();

        default void onRewarded() {
        }
    }

    @SuppressWarnings("deprecation")
    public static void show(int id, UIViewListener listener) {
        Log.APICalled("UIView.show", "id : " + id);
        UIViewManager.getInstance().show(id, listener);
    }
}
