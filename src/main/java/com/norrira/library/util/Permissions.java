/*
 * Answers, one permission per method, whether Context.checkPermission grants it to this process's
 * pid and uid; the public methods only pick the permission name and share isGranted.
 */
package com.norrira.library.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/**
 * Whether this app has been granted each permission the library checks before it uses it.
 */
public class Permissions {

    public static boolean hasInternetPermission(Context context) {
        return isGranted(context, Manifest.permission.INTERNET);
    }

    public static boolean hasNetworkInterfacePermission(Context context) {
        return isGranted(context, Manifest.permission.INTERNET);
    }

    public static boolean hasNetworkStatePermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    public static boolean hasWifiPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * READ_PHONE_STATE is a runtime permission on newer Android, so this can be false even when
     * the manifest declares it.
     */
    public static boolean hasPhoneStatePermission(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    public static boolean hasStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static boolean isGranted(Context context, String permission) {
        // Passing Process.myPid and myUid checks this process itself; any result other than
        // PERMISSION_GRANTED gives false.
        return context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }
}
