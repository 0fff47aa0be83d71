// STAND-IN for the licence server and its client (outside code that cannot be had here).
// It ALWAYS refuses: every check answers through the not-licensed path with the caller's nonce.
package com.lorsarix.utilities.licensing;

import android.content.Context;

public class LicenseChecker {
    public LicenseChecker(Context context) {
    }

    public void checkAccess(int nonce, LicenseCallback callback) {
        callback.onNotLicensed(nonce);
    }
}
