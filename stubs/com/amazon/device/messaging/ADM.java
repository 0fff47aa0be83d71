// Stand-in for Amazon Device Messaging (ADM): this device does not support it, so push goes through GCM.
package com.amazon.device.messaging;

import android.content.Context;

public final class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() {
        return false;
    }

    public String getRegistrationId() {
        return null;
    }

    public void startRegister() {
        throw new IllegalStateException("ADM is not supported on this device");
    }
}
