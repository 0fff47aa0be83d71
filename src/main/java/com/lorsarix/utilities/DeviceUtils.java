/*
 * Static checks of the running device and platform. It looks up the API level with caching, and
 * matches Build MODEL, DEVICE, PRODUCT, BRAND and BOARD against fixed name lists that choose audio
 * and compatibility workarounds. It also tests whether an intent can be handled, whether Play
 * services are present, and derives a per-device UUID. Version checks go through isSdkAtLeast,
 * which relies on getSdkInt, so they all share its cached value and its fallback of 0.
 */
package com.lorsarix.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.reflect.Field;
import java.util.List;
import java.util.UUID;

public final class DeviceUtils {

    /**
     * Zero means not yet resolved; getSdkInt fills it on first success, and every later call
     * returns it.
     */
    private static int cachedSdkInt;

    public static boolean isGtN8013Model() {
        if(android.os.Build.MODEL.equalsIgnoreCase("GT-N8013"))
            return true;
        return false;
    }

    public static boolean isRoamerDevice() {
        return android.os.Build.DEVICE.equalsIgnoreCase("roamer");
    }

    public static boolean isPrestoDevice() {
        return android.os.Build.DEVICE.equalsIgnoreCase("presto");
    }

    /**
     * True when at least one activity accepts the intent under MATCH_DEFAULT_ONLY, meaning it
     * could be started implicitly.
     */
    public static boolean canHandleIntent(Context context, Intent intent) {

        final PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Also true when the API level cannot be read, because getSdkInt then returns 0.
     */
    public static boolean isPreHoneycomb() {

        return !isSdkAtLeast(android.os.Build.VERSION_CODES.HONEYCOMB);

    }

    public static boolean isLegacySamsungDevice() {
        return android.os.Build.PRODUCT.equalsIgnoreCase("GT-P1010") ||
                android.os.Build.DEVICE.equalsIgnoreCase("GT-S5360") ||
                android.os.Build.MODEL.equalsIgnoreCase("zio");
    }
    public static boolean isNexusTablet() {
        return android.os.Build.DEVICE.equalsIgnoreCase("grouper") ||
                android.os.Build.DEVICE.equalsIgnoreCase("tilapia") ||
                android.os.Build.DEVICE.equalsIgnoreCase("deb") ||
                android.os.Build.DEVICE.equalsIgnoreCase("flo");
    }

    /**
     * The first match wins. Brand sdg gives MODE_IN_COMMUNICATION even on a device named blade.
     * Otherwise blade, or any level below ECLAIR, gives MODE_IN_CALL, and everything else gives
     * MODE_NORMAL.
     */
    public static int getAudioWorkaround() {
        if(android.os.Build.BRAND.equalsIgnoreCase("sdg"))
            return android.media.AudioManager.MODE_IN_COMMUNICATION;
        if(android.os.Build.DEVICE.equalsIgnoreCase("blade"))
            return android.media.AudioManager.MODE_IN_CALL;
        if(!isSdkAtLeast(android.os.Build.VERSION_CODES.ECLAIR))
            return android.media.AudioManager.MODE_IN_CALL;
        else
            return android.media.AudioManager.MODE_NORMAL;
    }

    /**
     * Requires JELLY_BEAN or later and excludes the GT-N8013 and LG-P769 models, which get false
     * at any level.
     */
    public static boolean isJellyBeanCompatible() {

        if(!android.os.Build.MODEL.equalsIgnoreCase("GT-N8013") && !android.os.Build.MODEL.equalsIgnoreCase("LG-P769") && isSdkAtLeast(android.os.Build.VERSION_CODES.JELLY_BEAN))
            return true;

        return false;
    }

    public static int getSdkInt() {
        if(cachedSdkInt>0)
            return cachedSdkInt;

        // A reported SDK string of 3 is taken directly; otherwise SDK_INT is read by reflection
        // rather than referenced directly.
        if(android.os.Build.VERSION.SDK.equalsIgnoreCase("3")) {
            cachedSdkInt = 3;
        }
        else {
            try {
                Field f = android.os.Build.VERSION.class.getDeclaredField("SDK_INT");
                cachedSdkInt = (Integer) f.get(null);
            } catch (Exception e) {
                // On failure 0 is returned but not cached, so the next call tries again; until
                // then isSdkAtLeast is false for every positive level.
                return 0;
            }
        }
        return cachedSdkInt;
    }

    public static boolean isSdkAtLeast(int what) {
        int sdk = getSdkInt();
        // For example, on API 16 isSdkAtLeast(16) is true and isSdkAtLeast(17) is false.
        return (sdk>=what);
    }

    /**
     * Below GINGERBREAD the Play services query is skipped by short-circuit evaluation and false
     * is returned.
     */
    public static boolean isPlayServicesAvailable(Context ctx) {
        // a result of 1 means the services are missing
        return isSdkAtLeast(android.os.Build.VERSION_CODES.GINGERBREAD) && GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(ctx) != 1;
    }

    /**
     * Derives a name-based UUID from ANDROID_ID, so the same id always yields the same string.
     * When the id equals the one fixed value tested below, the telephony device id is used
     * instead, and a random UUID is used when that is null. Random results differ on every call.
     */
    public static String getDeviceUuid(Context ctx) {
        final String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = null;
        try {
            if (!"9774d56d682e549c".equals(androidId)) {
                // A null ANDROID_ID fails the equals test and then throws here on getBytes; the
                // catch turns that into a random UUID.
                deviceUuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
            } else {
                // If getDeviceId throws, for example without phone-state permission, the catch
                // also yields a random UUID.
                final String deviceId = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
                deviceUuid = deviceId != null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
            }

        } catch (Exception e) {
            deviceUuid = UUID.randomUUID();
        }
        if(deviceUuid == null)
            return UUID.randomUUID().toString();
        else
            return deviceUuid.toString();
    }

    public static boolean isLegacyAudioDevice() {
        return (
        android.os.Build.PRODUCT.equalsIgnoreCase("htc_supersonic")
        || android.os.Build.PRODUCT.equalsIgnoreCase("thunderg")
        || android.os.Build.PRODUCT.equalsIgnoreCase("VM701")
        || android.os.Build.PRODUCT.equalsIgnoreCase("VS700")
        || android.os.Build.DEVICE.equalsIgnoreCase("GT-S5360")
        || android.os.Build.DEVICE.equalsIgnoreCase("adr2045")
        || android.os.Build.DEVICE.equalsIgnoreCase("roamer"));
    }

    /**
     * Returns -4 for SGH-T679, -8 for Nexus 4 and -2 for every other model.
     */
    public static int getAudioDelayOffset() {
        return
                        android.os.Build.MODEL.equalsIgnoreCase("SGH-T679") ? -4 :
                        android.os.Build.MODEL.equalsIgnoreCase("Nexus 4") ? -8 : -2;
    }

    /**
     * Covers every isLegacyAudioDevice match plus two more devices.
     */
    public static boolean needsAudioWorkaround() {
        return
                isLegacyAudioDevice() ||
                        android.os.Build.DEVICE.equalsIgnoreCase("SPH-D700") ||
                        android.os.Build.DEVICE.equalsIgnoreCase("olympus");
    }

    public static boolean isVmOrThunderDevice() {
        return (
        android.os.Build.MODEL.equalsIgnoreCase("VM670") ||
                android.os.Build.DEVICE.equalsIgnoreCase("thunderc"));
    }

    public static boolean isSamsungYpDevice() {
        return (
        // YP-G1
        android.os.Build.MODEL.equalsIgnoreCase("YP-G1") ||
                // YP-GB70
                android.os.Build.MODEL.equalsIgnoreCase("YP-GB70") ||
                // YP-G70
                android.os.Build.MODEL.equalsIgnoreCase("YP-G70"));
    }

    /**
     * Checks return on the first match, so passion and GT-N8013 are accepted before the HTC test
     * and its exclusions never apply to them. In the HTC branch, a product or brand starting with
     * htc, or product inc, is accepted unless the device is one of the five listed names.
     */
    public static boolean isHtcLegacyDevice() {

        if (android.os.Build.DEVICE.equalsIgnoreCase("passion"))
            return true;

        if(android.os.Build.MODEL.equalsIgnoreCase("GT-N8013"))
            return true;

        if (android.os.Build.PRODUCT.toLowerCase().startsWith("htc")
                || android.os.Build.BRAND.toLowerCase().startsWith("htc")
                || android.os.Build.PRODUCT.toLowerCase().equalsIgnoreCase("inc")) {
            // HTC devices match, except these
            if (android.os.Build.DEVICE.equalsIgnoreCase("hero")
                    || android.os.Build.DEVICE.equalsIgnoreCase("magic")
                    || android.os.Build.DEVICE.equalsIgnoreCase("tatoo")
                    || android.os.Build.DEVICE.equalsIgnoreCase("dream")
                    || android.os.Build.DEVICE.equalsIgnoreCase("legend"))
                return false;
            return true;
        }

        if (android.os.Build.DEVICE.equalsIgnoreCase("tostab03"))
            return true;

        // Streak
        if (android.os.Build.BRAND.toLowerCase().startsWith("dell")
                && android.os.Build.DEVICE.equalsIgnoreCase("streak"))
            return true;

        // These are substring tests, so a board containing sholes anywhere matches, unlike the
        // exact comparisons above.
        if (android.os.Build.DEVICE.toLowerCase().contains("milestone2")
                || android.os.Build.BOARD.toLowerCase().contains("sholes")
                || android.os.Build.PRODUCT.toLowerCase().contains("sholes")
                || android.os.Build.DEVICE.equalsIgnoreCase("olympus")) {
            return true;
        }

        return false;
    }

}
