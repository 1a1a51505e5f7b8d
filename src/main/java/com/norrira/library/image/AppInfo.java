/*
 * Holds an app id, publisher id and channel set from outside, and reads the package name, version
 * name, version code and display label of the running app from the Context passed to the
 * constructor. The package getters query the PackageManager on every call and cache nothing, so
 * they always reflect the installed package. When the package lookup fails, they print the stack
 * trace and fall back to an empty string or 0.
 */
package com.norrira.library.image;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInfo {

    private String appId;
    private String publisherId;
    private String channel;

    public AppInfo(Context context) {
        this.context = context;
    }

    /**
     * Set only in the constructor, and every package getter reads through it, so it must not be
     * null.
     */
    private Context context;

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPublisherId() {
        return publisherId;
    }

    public void setPublisherId(String publisherId) {
        this.publisherId = publisherId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getBundleId() {
        return context.getPackageName();
    }

    public String getVersionName() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public int getVersionCode() {
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public String getAppName() {

        PackageManager packageManager = context.getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(
                    context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
        final int id = applicationInfo.labelRes;
        if (id == 0) {
            // A label given as plain text has no resource id.
            return applicationInfo.nonLocalizedLabel == null ? "" : applicationInfo.nonLocalizedLabel.toString();
        }
        // A nonzero id is resolved against this context's resources, so the returned name follows
        // the current locale.
        return context.getResources().getString(id);

    }

}
