/*
 * Routes incoming Amazon Device Messaging broadcasts to the ADMMessageHandler service class.
 */
package com.lorsarix.service;

import com.amazon.device.messaging.ADMMessageReceiver;

public class ADMMessageHandler$MessageAlertReceiver extends ADMMessageReceiver {
    public ADMMessageHandler$MessageAlertReceiver() {
        super(ADMMessageHandler.class);
    }
}
