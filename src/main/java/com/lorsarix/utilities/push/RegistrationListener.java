/*
 * Callback for a push registration ID passed to PushRegistrar.notifyListeners.
 */
package com.lorsarix.utilities.push;

public interface RegistrationListener {
    public void onRegistered(String token);
}
