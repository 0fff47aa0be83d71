/*
 * Reads the saved username, host and encrypted token from the service's preferences, decrypts the
 * token, picks a STUN server and a port, and passes them all to XMPPJNI.register. Nothing is
 * registered when the username or the encrypted value is empty. Any Throwable is logged instead of
 * escaping run.
 */
package com.lorsarix.service;

import android.util.Log;

import com.lorsarix.R;
import com.lorsarix.utilities.PasswordCipher;
import com.lorsarix.xmpp.XMPPJNI;

import javax.sip.ListeningPoint;

final class RegisterThread extends Thread {
    
    final LorsaRixService service;
    
    private RegisterThread(LorsaRixService service) {
        super();
        this.service = service;
    }
    
    /**
     * The byte argument is ignored; it only gives package code an overload apart from the private
     * constructor.
     */
    RegisterThread(LorsaRixService service, byte unused) {
        this(service);
    }
    public final void run() {
        try {
            String username = this.service.preferences.getString("username", "");
            String host = this.service.preferences.getString("ringto_host", "");
            String encryptedPassword = this.service.preferences.getString("encryptedPassword",
                    "");
            // Only the username and the stored token are checked, so an empty "ringto_host" is
            // still passed to register.
            if (username == null || username.equalsIgnoreCase("") ||
                    encryptedPassword == null || encryptedPassword.equalsIgnoreCase("")){
                return;
            }
            
            String userName = username.trim();
            Boolean isOverrideSip = this.service.preferences.getBoolean("overridesip", false);
            // Uses the same constant first argument that AuthTokenCallback uses when encrypting,
            // so changing one side breaks the other.
            String password = PasswordCipher.decrypt("GrooVeIP", encryptedPassword);
            String stunserver;
            Boolean overrideStun = this.service.preferences.getBoolean("overridestun", false);
            // The bundled default server applies unless "overridestun" is true; then "stunserver"
            // is used as stored, and it may be empty.
            stunserver = this.service.getString(R.string.default_stun_server);
            if (overrideStun) {
                stunserver = this.service.preferences.getString("stunserver", "");
            }
            int port;
            // The port is 9060 unless "overridesip" is set, which switches it to 5060.
            port = 9060;
            if (isOverrideSip){
                port = ListeningPoint.PORT_5060;
            }

            this.service.getString(R.string.log_tag);
            new StringBuilder("Registering with un: ").append(userName).append(
                    " host: ").append(host).append(" port: ").append(port);

            XMPPJNI.register(userName, password, stunserver, host, port);
        } catch (Throwable e) {
            Log.e(this.service.getString(R.string.log_tag), "Unable to register - " + Log.getStackTraceString(e));
        }
    }
}
