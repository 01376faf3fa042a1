/*
 * Three reachability states. Loaded controllers start as Unknown, and demo controllers are set
 * OnLine.
 */
package com.norrivo.ledlightmusiccontrol;

public enum OnLineStatus {
    Unknown,
    OnLine,
    OffLine
}
