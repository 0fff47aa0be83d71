/*
 * Binder that gives whoever holds it direct access to the LorsaRixService it was built with.
 */
package com.lorsarix.service;

import android.os.Binder;

public final class ServiceBinder extends Binder {
    final LorsaRixService service;
    
    public ServiceBinder(LorsaRixService service) {
        super();
        this.service = service;
    }
    
    public final LorsaRixService getService() {
        return this.service;
    }
}
