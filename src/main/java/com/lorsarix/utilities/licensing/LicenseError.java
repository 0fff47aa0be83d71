/*
 * Plain enum with no fields or methods; a value is delivered through LicenseCallback.onError.
 */
package com.lorsarix.utilities.licensing;

/**
 * Errors a licence check can report instead of a result.
 */
public enum LicenseError {
    INVALID_PACKAGE_NAME, NON_MATCHING_UID, NOT_MARKET_MANAGED, CHECK_IN_PROGRESS, INVALID_PUBLIC_KEY,
    MISSING_PERMISSION
}
