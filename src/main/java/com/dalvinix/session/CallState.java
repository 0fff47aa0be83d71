/*
 * Lists the registration and call phases that the call manager moves between.
 */
package com.dalvinix.session;

public enum CallState {
    REGISTERING,
    UNREGISTERING,
    READY,
    RINGING,
    CALLING,
    ESTABLISHED,
    IDLE,
    INCOMING,
    TIMEOUT,
    ERROR,
    BUSY,
    DECLINED,
    INVALID,
    BYE;
}
