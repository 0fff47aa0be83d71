/*
 * Event object that pairs a source with a text message; no accessor exposes the message.
 */
package com.dalvinix.session;

import java.util.EventObject;

public final class MessageEvent extends EventObject {
    private String message;
    
    public MessageEvent(Object source, String message) {
        super(source);
        this.message = message;
    }
}
