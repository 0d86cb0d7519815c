package com.zalvovan.core;

import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.plugin.ITransfer;
import com.zalvovan.plugin.Transfer;

import java.util.HashMap;
import java.util.Map;

/**
 * The TransferManager class delivers transfer messages
 * to the kits registered by their kit name.
 */
public class TransferManager {
    private static final String TAG = TransferManager.class.getCanonicalName();
    private Map<String, ITransfer> transferMap = new HashMap<>();

    public static TransferManager getInstance() {
        return TransferManagerHolder.instance;
    }

    private TransferManager(){
    }

    void addTransfer(ITransfer iTransfer) {
        Log.v(TAG, "addTransfer : " + iTransfer);
        // Keyed by kit name, so adding a second transfer with the same kit name replaces the
        // earlier one.
        transferMap.put(iTransfer.getKitName(), iTransfer);
    }

    /**
     * Sends a message to the kit named as its receiver.
     *
     * @param transferMessage messages with TransferMessage
     * @return 0 on success, 1 if the message is null, 2 if the receiver is null or empty,
     *         3 if no kit is registered for the receiver.
     */
    public int send(Transfer.TransferMessage transferMessage) {
        Log.v(TAG, "send : " + transferMessage);

        if ( transferMessage == null ) {
            Log.e(TAG, "receiver is null or empty");
            return 1;
        }

        String receiver = transferMessage.receiver;
        if ( TextUtils.isEmpty(receiver) ) {
            Log.e(TAG, "receiver is null or empty");
            return 2;
        }

        // Receiver must equal a registered kit name exactly; an unregistered name returns 3 and no
        // kit is called.
        ITransfer iTransfer = transferMap.get(receiver);
        if ( iTransfer == null ) {
            Log.e(TAG, "receiver is null");
            return 3;
        }

        // The kit handles the message on the caller's thread; 0 is returned only after onReceived
        // returns.
        iTransfer.onReceived(transferMessage);

        return 0;
    }

    /**
     * The instance is built on the first getInstance call.
     */
    private static class TransferManagerHolder {
        static final TransferManager instance = new TransferManager();
    }
}
