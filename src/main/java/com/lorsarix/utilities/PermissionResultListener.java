package com.lorsarix.utilities;

/**
 * Receives the result of a runtime permission request
 */
public interface PermissionResultListener {
    /**
     * The request code and the first grant result (PackageManager.PERMISSION_GRANTED, 0, when granted).
     */
    public void onPermissionResult(int requestCode, int grantResult);
}
