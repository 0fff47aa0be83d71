/*
 * Carries a call state change and its reason to listeners; the reason is the empty string unless
 * the caller supplies one.
 */
package com.dalvinix.session;

import java.util.EventObject;

public final class CallStateEvent extends EventObject {
    private CallState state;
    private String reason;
    
    private CallStateEvent(Object source, CallState state) {
        super(source);
        this.state = state;
        this.reason = "";
    }
    
    /**
     * The given reason replaces the empty default, so passing null leaves a null reason.
     */
    public CallStateEvent(Object source, CallState state, String reason) {
        this(source, state);
        this.reason = reason;
    }
    
    public final CallState getState() {
        return state;
    }
    
    public final String getReason() {
        return reason;
    }
}
