package com.zalvovan.log;

/**
 * The listeners through which the Log kit hands out its common log fields
 * (CommonLogManager.setCommonLogEventListener and getElements).
 */
public class CommonLog {
    /** Called on the main thread whenever a common log field changed. */
    public interface CommonLogEventListener {
        void onUpdated();
    }

    /** Receives the common log fields as JSON text, on the main thread. */
    public interface ElementListener {
        void onGetElements(String elements);
    }
}
