/*
 * Receives the result of an AccountManager auth-token request, encrypts the token and saves it in
 * the service's preferences under "encryptedPassword", then calls startRegisterThread. A user
 * cancel ends quietly, and any other failure is logged and skips that call.
 */
package com.lorsarix.service;

import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.lorsarix.R;
import com.lorsarix.utilities.PasswordCipher;

public final class AuthTokenCallback implements AccountManagerCallback<Bundle> {
    final LorsaRixService service;

    public AuthTokenCallback(LorsaRixService service){
        this.service = service;
    }

    public final void run(AccountManagerFuture<Bundle> future) {
        try {
            Bundle bundle = future.getResult();
            String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
            this.service.getString(R.string.Log_tag);
            // RegisterThread decrypts this value with the same constant first argument, so the two
            // calls must stay in step.
            String encryptedPassword = PasswordCipher.encrypt("GrooVeIP", authToken);
            SharedPreferences.Editor editor = this.service.preferences.edit();
            editor.putString("encryptedPassword", encryptedPassword);
            // commit writes synchronously, so the value is stored before startRegisterThread runs.
            editor.commit();
            this.service.startRegisterThread();
            return;
        }
        catch (OperationCanceledException e) {
            return;
        }
        catch (Exception e) {
            Log.e(this.service.getString(R.string.Log_tag), "Unable to login - " + Log.getStackTraceString(e));
            return;
        }

    }
}
