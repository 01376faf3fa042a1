/*
 * Callback for a task cut off by its timer; receives the device IP or null.
 */
package com.norrivo.ledlightmusiccontrol.MH;

public interface IOnTaskCancel {
    void OnTaskCancel(String IP);
}
