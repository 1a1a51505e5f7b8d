/*
 * Creates the process's single DeviceInfo on the first build call and turns it into a DamDevice
 * for a bid request. getInfo returns null until build has run once, so callers such as the token
 * request call build first.
 */
package com.norrira.library.image;

import android.content.Context;

import com.norrira.library.config.AdSettings;
import com.norrira.library.models.rest.NorriraModels;

/**
 * Fills the device part of a bid request from one DeviceInfo kept for the process.
 */
public class DeviceInfoBuilder {

    private static DeviceInfo info = null;

    public static synchronized DeviceInfo getInfo() {
        return info;
    }

    public static NorriraModels.DamDevice build(Context context) {
        synchronized (DeviceInfoBuilder.class) {
            if (info == null) {
                info = new DeviceInfo(context);
            }
        }
        // Null strings from DeviceInfo become empty through orEmpty; the screen size and carrier
        // are read as they are, so they must not be null.
        AdSettings screen = info.getScreenSize();
        return NorriraModels.DamDevice.newBuilder()
                .setModel(orEmpty(info.getModel()))
                .setPlatform(orEmpty(info.getPlatform()))
                .setOsversion(orEmpty(info.getOsVersion()))
                .setImei(orEmpty(info.getImei()))
                .setMac(orEmpty(info.getMacAddress()))
                .setAndroidid(orEmpty(info.getAndroidId()))
                .setScreenwidth(screen.width)
                .setScreenheight(screen.height)
                .setCarrier(info.getCarrier().name())
                .setLanguage(orEmpty(info.getLanguage2()))
                .build();
    }

    private static String orEmpty(String value) {
        return value == null ? "" : value;
    }
}
