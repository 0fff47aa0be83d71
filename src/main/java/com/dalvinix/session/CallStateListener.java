/*
 * Callback that receives a CallStateEvent on each call state change.
 */
package com.dalvinix.session;

public interface CallStateListener {
    public void onStateChanged(CallStateEvent event);
}
