/*
 * Event object that pairs a source with a SipSession, which may be null; no accessor exposes the
 * session.
 */
package com.dalvinix.session;

import java.util.EventObject;

public final class SessionEvent extends EventObject {
    private SipSession session;
    
    public SessionEvent(Object source, SipSession session) {
        super(source);
        this.session = session;
    }
}
