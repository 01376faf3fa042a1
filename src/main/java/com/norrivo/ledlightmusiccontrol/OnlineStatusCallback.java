/*
 * Callback reporting the online status found for one IP address.
 */
package com.norrivo.ledlightmusiccontrol;

public interface OnlineStatusCallback {
    void onRequestFinished(String ipAddress, OnLineStatus onlineStatus);
}
