/*
 * Keeps one process-wide AppInfo behind static methods and builds a DamApp message from it. init
 * must run before getAppInfo, setAppInfo or createDamApp, because those read the static instance
 * and throw a NullPointerException while it is unset. setAppInfo replaces the shared AppInfo for
 * every later caller.
 */
package com.norrira.library.image;

import android.content.Context;

import com.norrira.library.models.rest.NorriraModels;

public class AppInfoHolder {

    private Context context;

    public static void init(Context context) {
        // Each call creates a new holder, so any AppInfo set earlier through setAppInfo is
        // dropped.
        instance = new AppInfoHolder(context);
    }

    private static AppInfoHolder instance;

    public static AppInfo getAppInfo() {
        return instance.appInfo;
    }

    private AppInfo appInfo;

    public static void setAppInfo(AppInfo appInfo) {
        instance.appInfo = appInfo;
    }

    private AppInfoHolder(Context context) {
        this.context = context;
        appInfo = new AppInfo(context);
    }

    /**
     * All values come from the shared AppInfo, so init must have run. The version code becomes
     * text by concatenation, e.g. 42 becomes "42".
     */
    public static NorriraModels.DamApp createDamApp(Context context) {
        AppInfo appInfo = getAppInfo();
        return NorriraModels.DamApp.newBuilder().setAppid(appInfo.getAppId())
                .setPublisherid(appInfo.getPublisherId())
                .setAppname(appInfo.getAppName())
                .setBundleid(appInfo.getBundleId())
                .setSdkversion("1.3.6")
                .setVersionnubmer(appInfo.getVersionName())
                .setBuildnubmer(appInfo.getVersionCode() + "")
                .build();
    }

}
