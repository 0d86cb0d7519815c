package net.zalvovan.crash.impl;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * Sends one UDP datagram. A failure is only logged, because heartbeats and console lines are
 * best effort.
 */
class ConsoleLogSender {

    static void send(DatagramSocket socket, DatagramPacket packet, boolean closeAfterSend) {
        try {
            socket.send(packet);
        } catch (IOException e) {
            CrashLogger.error("Failed to send datagram. Exception message : " + e.getMessage());
        } finally {
            if (closeAfterSend) {
                socket.close();
            }
        }
    }
}
