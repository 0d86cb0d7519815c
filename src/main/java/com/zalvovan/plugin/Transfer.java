/*
 * Defines the message one kit sends to another: the sender, the kit meant to receive it, the
 * action to take and a Bundle of parameters. The fields are public and mutable, so a receiver sees
 * whatever values were last set.
 */
package com.zalvovan.plugin;

import android.os.Bundle;

/**
 * Messages between kits, sent through TransferManager.
 */
public class Transfer {
    public static class TransferMessage {
        public String sender;
        public String receiver;
        public String action;
        public Bundle requestParams;

        public TransferMessage(String sender, String receiver, String action, Bundle requestParams) {
            this.sender = sender;
            this.receiver = receiver;
            this.action = action;
            this.requestParams = requestParams;
        }

        @Override
        public String toString() {
            // Used for logging; requestParams is printed with Bundle's own toString, and a null
            // field prints as "null".
            return "TransferMessage{sender=" + sender + ", receiver=" + receiver + ", action=" + action
                    + ", requestParams=" + requestParams + "}";
        }
    }
}
