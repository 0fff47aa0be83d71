package com.lorsarix.api;

import com.lorsarix.utilities.DeviceUtils;

/**
 * Base URLs chosen by SDK level. Levels below 9 get the legacy hosts, the same split HttpClient
 * uses for its TLS setup.
 */
public final class ApiUrls {

    public static String getSmsApiBase() {

        // primary domain for newer devices
        if( DeviceUtils.isSdkAtLeast( 9 ) ) {
            return "https://sms.voipservice.example/api/";
        }

        // legacy host for older devices
        return "https://sms-legacy.voipservice.example/api/";
    }

    public static String getAccountsApiBase() {

        // primary domain for newer devices
        if( DeviceUtils.isSdkAtLeast( 9 ) ) {
            return "https://accounts.voipservice.example/api/";
        }

        // legacy host for older devices
        return "https://accounts-legacy.voipservice.example/api/";
    }
}
