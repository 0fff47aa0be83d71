/*
 * Callback with one method per check outcome: licensed, not licensed, retry, or an error.
 */
package com.lorsarix.utilities.licensing;

/**
 * Receives the result of a licence check; the int is the nonce the check was started with.
 */
public interface LicenseCallback {
    void onLicensed(int nonce);

    void onNotLicensed(int nonce);

    void onRetry();

    void onError(LicenseError error);
}
