/*
 * Receives a device's IP and its answer bytes, called on the main thread.
 */
package com.norrivo.ledlightmusiccontrol.MH;

public interface IPacketReceived {
    void packetReceived(String IP, byte[] answer);
}
