package com.norrira.library.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Process;
import android.view.View;

import java.util.Date;
import java.util.List;

public class AppListProvider {

    /**
     * Filled by getRecord.
     */
    public static class UsageRecord {
        public Date firstUseDate;
    }

    /**
     * Shown, attached to a window and with some part of it on screen.
     */
    public static boolean isVisible(View view) {
        Rect rect = new Rect();
        // getGlobalVisibleRect is false when the view is fully clipped. The empty-rect test also
        // rejects a zero-area remainder.
        return view.isShown() && view.getWindowToken() != null && view.getGlobalVisibleRect(rect) && !rect.isEmpty();
    }

    /**
     * The part of the view's area that is on screen, from 0 to 1.
     */
    public static float visibleRatio(View view) {
        Rect rect = new Rect();
        // A zero-size view gives 0, which avoids dividing by zero below.
        if (view.getWidth() <= 0 || view.getHeight() <= 0 || !view.getGlobalVisibleRect(rect)) {
            return 0;
        }
        // For example, a 100×200 view with 100×50 of it on screen gives 0.25.
        return (float) (rect.width() * rect.height()) / (float) (view.getWidth() * view.getHeight());
    }

    public static boolean isWifiNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service or no active network gives false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Whether this process is in the foreground among the running processes.
     */
    public static boolean isForeground(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // May be null. On current Android only this app's own processes are listed.
        List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // If this process is not in the list, the result is false.
            if (process.pid == Process.myPid()) {
                return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
            }
        }
        return false;
    }

    /**
     * The package's first install time as its first use, or null if the package is not found.
     */
    public static UsageRecord getRecord(Context context) {
        try {
            UsageRecord record = new UsageRecord();
            // The install time stands in for first use; it comes from the package manager, not
            // from any record of use.
            record.firstUseDate = new Date(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime);
            return record;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
