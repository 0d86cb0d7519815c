/*
 * Binds the host's broker service and owns the controller object the host calls back into.
 * Experiment state and the rendering flag go to the database helper, listener registration starts
 * or stops GameStateManager polling, and the other calls are only logged. bind and unbind change
 * the bound flag under this object's lock. The connection reaches back through the package-private
 * setters and handleDisconnect, which clears the broker reference and stops polling.
 */
package com.google.android.play.deku;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Binds the host's broker service and registers this app's controller with it. The controller
 * stores the host's experiment state and rendering flag, and starts and stops the game state
 * polling for the host's listener. DekuServiceConnection locks on this object.
 */
public final class DekuLifecycleManager {
    /**
     * Stand-in values: the code names neither the host's bind action nor its package. The action
     * is the broker's interface descriptor.
     */
    static final String BROKER_ACTION = "com.google.android.play.deku.protocol.IDekuBrokerService";
    /**
     * bind sets this as the intent's package, so only a service in that app can answer the action.
     */
    static final String BROKER_PACKAGE = "com.google.android.play.games";

    private final Context context;
    private final DekuLogger logger;
    private final GameStateManager gameStateManager;
    /**
     * Made once, so bindService and unbindService are given the same connection instance, which
     * unbindService requires.
     */
    private final DekuServiceConnection connection = new DekuServiceConnection(this, null);
    private final DekuSdkController sdkController;
    private DekuBrokerService brokerService;
    private boolean connected;
    /**
     * True only after bindService returned true; guards unbind.
     */
    private boolean bound;
    /**
     * Counts every bind call, including ones that fail or throw; nothing resets it.
     */
    private int bindAttempts;

    public DekuLifecycleManager(Context context, ExperimentInfoDbHelper db) {
        this.context = context;
        this.logger = new DekuLogger(context);
        this.gameStateManager = new GameStateManager(context);
        // Only reportExperimentState and setRenderingEnabled change stored state, through the db
        // helper given to the constructor; the bundles they receive are ignored.
        this.sdkController = new DekuSdkControllerStub() {
            @Override
            public void attachServiceController(DekuServiceController serviceController, Bundle bundle) {
                logger.log("attachServiceController", serviceController == null ? "Null controller." : "Success");
            }

            @Override
            public void reportExperimentState(int state, Bundle bundle) {
                db.setTreatmentState(state);
            }

            @Override
            public void notifyGameStarted(Bundle bundle) {
                logger.log("notifyGameStarted", "Game started.");
            }

            @Override
            public void notifyGameStopped(Bundle bundle) {
                logger.log("notifyGameStopped", "Game stopped.");
            }

            @Override
            public void notifyServiceStatus(int status, Bundle bundle) {
                logger.log("notifyServiceStatus", "Status: " + status);
            }

            @Override
            public void setRenderingEnabled(boolean enabled, Bundle bundle) {
                db.setSidekickRendered(enabled);
            }

            @Override
            public void registerGameStateListener(GameStateListener listener, String sessionId, Bundle bundle) {
                // The host may send no bundle; the polling defaults then apply.
                gameStateManager.start(listener, sessionId, bundle == null ? Bundle.EMPTY : bundle);
            }

            @Override
            public void unregisterGameStateListener(GameStateListener listener, String sessionId, Bundle bundle) {
                // The bundle is passed on as received, possibly null, unlike
                // registerGameStateListener, which replaces null with Bundle.EMPTY.
                gameStateManager.unregisterListener(listener, sessionId, bundle);
            }
        };
    }

    public synchronized void bind() {
        // Incremented before the attempt, so an attempt that throws is counted too.
        bindAttempts++;
        try {
            Intent intent = new Intent(BROKER_ACTION).setPackage(BROKER_PACKAGE);
            // BIND_AUTO_CREATE starts the host's service if it is not running. If this call
            // throws, bound keeps the value it had before.
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!bound) {
                Log.w("DekuLifecycleManager", "Broker service not found.");
                logger.log("bindServiceNotFound", "Broker service not found.");
            }
        } catch (Throwable e) {
            Log.w("DekuLifecycleManager", "bind failed.", e);
            logger.logException("bindFailure", e);
        }
    }

    public synchronized void unbind() {
        // unbindService throws for a connection that is not bound, so it is only called after a
        // successful bind.
        if (bound) {
            bound = false;
            context.unbindService(connection);
        }
        // Cleared even when not bound; unlike handleDisconnect, game state polling is not stopped
        // here.
        connected = false;
        brokerService = null;
    }

    /**
     * Clears the broker and stops polling but leaves bound and the binding itself in place, so a
     * later unbind still releases it.
     */
    synchronized void handleDisconnect() {
        connected = false;
        brokerService = null;
        gameStateManager.stop();
    }

    int getBindAttempts() {
        return bindAttempts;
    }

    DekuLogger getLogger() {
        return logger;
    }

    void setConnected(boolean connected) {
        this.connected = connected;
    }

    /**
     * Holds the broker once it is connected; unbind and handleDisconnect set it back to null, so
     * getBrokerService can return null.
     */
    void setBrokerService(DekuBrokerService brokerService) {
        this.brokerService = brokerService;
    }

    DekuBrokerService getBrokerService() {
        return brokerService;
    }

    DekuSdkController getSdkController() {
        return sdkController;
    }

    Context getContext() {
        return context;
    }
}
