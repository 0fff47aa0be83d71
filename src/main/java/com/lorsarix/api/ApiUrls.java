package com.lorsarix.api;

import android.os.Build;

import com.lorsarix.utilities.DeviceUtils;

/**
 * Base URLs chosen by SDK level. Levels below 9 get the legacy hosts, the same split HttpClient
 * uses for its TLS setup.
 */
public final class ApiUrls {

    /**
     * Setting (a Java system property) that points both bases at another server, e.g.
     * "http://127.0.0.1:8080/api/". Unset, the hosts below are used.
     */
    public static final String BASE_PROPERTY = "lorsarix.api.base";

    public static String getSmsApiBase() {
        String base = System.getProperty( BASE_PROPERTY );
        if( base != null ) {
            return base;
        }

        // primary domain for newer devices
        if( DeviceUtils.isSdkAtLeast( Build.VERSION_CODES.GINGERBREAD ) ) {
            return "https://sms.voipservice.example/api/";
        }

        // legacy host for older devices
        return "https://sms-legacy.voipservice.example/api/";
    }

    public static String getAccountsApiBase() {
        String base = System.getProperty( BASE_PROPERTY );
        if( base != null ) {
            return base;
        }

        // primary domain for newer devices
        if( DeviceUtils.isSdkAtLeast( Build.VERSION_CODES.GINGERBREAD ) ) {
            return "https://accounts.voipservice.example/api/";
        }

        // legacy host for older devices
        return "https://accounts-legacy.voipservice.example/api/";
    }
}
