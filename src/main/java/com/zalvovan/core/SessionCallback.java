package com.zalvovan.core;

/**
 * Session events that SessionImpl hands to the registered kits on the main thread.
 */
public interface SessionCallback {
    void onCreatedSession();

    void onInitializedSession();

    /**
     * @param actionCode the AuthDataManager session event (1 sign-in, 2 create, 3 load, 4 connect)
     */
    void onUpdatedSession(int actionCode);

    default void onSignedSession() {
    }
}
