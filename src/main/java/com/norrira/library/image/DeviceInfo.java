/*
 * Gathers device, network, hardware and locale facts, each getter querying a system service, a
 * Build field, a file under /proc or /sys, or a shell command at the time it is called. Getters
 * that need a permission check it first and return an empty string, null, Unknow or a (0, 0) point
 * when it is missing. Battery level and charging state are different: they come from a receiver
 * registered in the constructor and updated by the sticky battery broadcast, so they hold real
 * values only after that first delivery.
 */
package com.norrira.library.image;

import android.Manifest;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.norrira.library.config.AdSettings;
import com.norrira.library.common.GeoPoint;
import com.norrira.library.util.AppListProvider;
import com.norrira.library.util.Permissions;
import com.norrira.library.util.ShellUtils;
import com.norrira.library.util.StringUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceInfo {

    private Context context;
    /**
     * Created with the object and registered in the constructor; getBatteryLevel and isCharging
     * read only its fields.
     */
    private BatteryReceiver batteryReceiver = new BatteryReceiver();

    /**
     * Results of getCarrier, chosen from the SIM operator's MCC+MNC code.
     */
    public enum Carrier {
        Unknow,
        ChinaMobile,
        ChinaUnicom,
        ChinaNet,
        ChinaTietong,
    }

    /**
     * Results of getNetworkType: Wifi for Wi-Fi connections, and a generation bucket for mobile
     * ones.
     */
    public enum NetworkType {
        Unknow,
        Wifi,
        WWAN2G,
        WWAN3G,
        WWAN4G,
    }

    public DeviceInfo(Context context) {
        // The receiver stays registered for the process, so it is kept on the application context.
        this.context = context.getApplicationContext();
        // Until the first battery broadcast is delivered, level and scale stay 0 and
        // getBatteryLevel returns 0.
        this.context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    // 机型
    public String getModel() {
        // Lower-cased, so a model such as "Pixel 7" is reported as "pixel 7".
        return Build.MODEL.toLowerCase();
    }

    // 平台
    public String getPlatform() {
        return "android";
    }

    // 操作系统
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    // 判断是否root
    public Boolean isRooted() {
        // Returns true as soon as an su binary is found, first at fixed locations and then in each
        // PATH directory.
        String binaryName = "su";

        // Typical paths to su
        final String suSearchPaths[] = {
                "/system/bin/",
                "/system/xbin/",
                "/sbin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/data/local/"
        };

        // Existence alone counts here; the PATH pass below also requires the file to be
        // executable.
        for (final String suPath : suSearchPaths) {
            if ((new File(suPath + binaryName)).exists()) {
                return true;
            }
        }

        // PATH is split on ':', so "/sbin:/system/bin" gives two directories to check.
        List<String> pathList = Arrays.asList(System.getenv("PATH").split(":"));
        File f = null;
        try {
            for (int i = 0; i < pathList.size(); i++) {
                f = new File(pathList.get(i), "su");
                if (f != null && f.exists() && f.canExecute()) {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // False when no candidate was found, and also when an exception stopped the PATH scan.
        return false;
    }

    // 判断是否是模拟器
    public Boolean isEmulator() {
        // Substrings that mark an emulator when they appear in the kernel's tty driver list.
        String[] deviceTraceArray = {
                "goldfish",
        };

        File tty = new File("/proc/tty/drivers");
        if (tty.exists() && tty.canRead()) {
            // Files under /proc report a length of 0, so the file is read to its end.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try {
                InputStream is = new FileInputStream(tty);
                byte[] buffer = new byte[1024];
                int count;
                while ((count = is.read(buffer)) != -1) {
                    data.write(buffer, 0, count);
                }
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Bytes are decoded with the platform charset. A read error keeps what was read so
            // far, possibly nothing, and empty text matches no trace.
            String driver = data.toString();

            for (String trace : deviceTraceArray) {
                if (driver.indexOf(trace) != -1) {
                    return true;
                }
            }
        }

        // Also false when the driver file is missing or unreadable.
        return false;
    }

    /**
     * Returns an empty string rather than null when the permission is missing, there is no
     * telephony service, or no id is reported.
     */
    public String getImei() {
        String imei = null;

        if (Permissions.hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                imei = tm.getDeviceId();//唯一设备ID
            }
        }

        if (imei == null) {
            imei = "";
        }

        return imei;
    }

    /**
     * Tries three sources in turn and returns the first non-empty one: the Wi-Fi connection info,
     * then the wlan0 network interface, then the address file of the interface named by the
     * wifi.interface property.
     */
    public String getMacAddress() {
        String macAddress = "";

        if (Permissions.hasWifiPermission(context)) {
            try {
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = (null == wifi ? null : wifi.getConnectionInfo());
                if (null != info) {
                    macAddress = info.getMacAddress();
                    // This fixed placeholder value counts as no answer, so the next source is
                    // tried.
                    if (StringUtil.isEqual(macAddress, "02:00:00:00:00:00")) {
                        macAddress = "";
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!StringUtil.isEmpty(macAddress)) {
            return macAddress;
        }

        if (Permissions.hasNetworkInterfacePermission(context)) {
            try {
                List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface intf : interfaces) {
                    // Only an interface named wlan0 is used. The loop keeps running after a match,
                    // so a later match would overwrite an earlier one.
                    if (!intf.getName().equalsIgnoreCase("wlan0")) continue;

                    byte[] mac = intf.getHardwareAddress();
                    if (mac == null || mac.length <= 0) continue;

                    StringBuilder buf = new StringBuilder();
                    // Each byte becomes two lower-case hex digits and a colon, e.g. 0x0A, 0xBC
                    // gives "0a:bc:". %02x formats a byte by its unsigned value, so negative bytes
                    // also print as two digits.
                    for (byte aMac : mac) buf.append(String.format("%02x:", aMac));// 去掉最后一个":"

                    macAddress = buf.deleteCharAt(buf.length() - 1).toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!StringUtil.isEmpty(macAddress)) {
            return macAddress;
        }

        // The first command names the Wi-Fi interface, and the second builds the sysfs path from
        // it, e.g. wlan0 gives /sys/class/net/wlan0/address.
        ShellUtils.CommandResult result = ShellUtils.execCommand("getprop wifi.interface", false);
        if (result.exitCode == 0) {
            String wlanInt = result.output;
            if (wlanInt != null) {
                result = ShellUtils.execCommand("cat /sys/class/net/" + wlanInt + "/address", false);
                if (result.exitCode == 0 && result.output != null) {
                    macAddress = result.output;
                }
            }
        }

        if (!StringUtil.isEmpty(macAddress)) {
            return macAddress;
        }

        // Reached only when every source failed.
        return "";
    }

    // 蓝牙地址
    public String getBluetoothAddress() {
        // Read from secure settings; null when the key is absent.
        return Settings.Secure.getString(context.getContentResolver(), "bluetooth_address");
    }

    // android ID
    public String getAndroidId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }


    /**
     * Like getImei, returns an empty string when the permission is missing or no id is reported.
     */
    public String getDeviceId2() {
        String deviceId = null;

        if (Permissions.hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }

        if (deviceId == null) {
            deviceId = "";
        }

        return deviceId;
    }

    /**
     * Null when the Wi-Fi permission is missing or no connection info is available.
     */
    public String getSsid() {
        if (Permissions.hasWifiPermission(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
                return wifiInfo.getSSID();
        }
        return null;
    }

    /**
     * Same checks as getSsid, but returns the access point's BSSID.
     */
    public String getBssid() {
        if (Permissions.hasWifiPermission(context)) {
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            if (wifiInfo != null)
                return wifiInfo.getBSSID();
        }
        return null;
    }

    /**
     * Wall-clock time minus the time since boot, which includes deep sleep. E.g. 10,000,000 ms now
     * and 4,000,000 ms elapsed gives a boot time 6,000,000 ms after the epoch. Changing the wall
     * clock shifts the result.
     */
    public Date getBootTime() {
        long current = System.currentTimeMillis();
        long boot = SystemClock.elapsedRealtime();
        return new Date(current - boot);
    }

    /**
     * Scans /proc/meminfo for the MemTotal line and converts its value to bytes by its unit
     * suffix, e.g. "MemTotal: 2048000 kB" gives 2048000 × 1024 = 2097152000. Returns 0 when the
     * file cannot be read or has no such line.
     */
    public long getTotalMemory() {
        String path = "/proc/meminfo";
        String line;
        String[] parts;
        try (BufferedReader reader = new BufferedReader(new FileReader(path), 8192)) {
            while ((line = reader.readLine()) != null) {
                parts = line.split(":");
                if (StringUtil.isEqual(parts[0].trim(), "MemTotal")) {
                    String memStr = parts[1].toLowerCase();
                    if (memStr.contains("kb")) {
                        // Spaces are stripped because meminfo pads the number, e.g. "   2048000
                        // kb".
                        double mem = Double.parseDouble(memStr.replace("kb", "").replace(" ", ""));
                        return (long) (mem * 1024);
                    } else if (memStr.contains("mb")) {
                        double mem = Double.parseDouble(memStr.replace("mb", "").replace(" ", ""));
                        return (long) (mem * 1024 * 1024);
                    } else if (memStr.contains("gb")) {
                        double mem = Double.parseDouble(memStr.replace("gb", "").replace(" ", ""));
                        return (long) (mem * 1024 * 1024 * 1024);
                    }
                    // A value with no unit is taken as bytes; Long.decode would also read a
                    // leading 0x as hex.
                    return Long.decode(parts[1].replace(" ", ""));
                }
            }

        } catch (IOException ignored) {

        }

        return 0;
    }

    /**
     * Size of the data partition as block count times block size. The long-returning StatFs calls
     * exist only from API 18, so older devices use the int ones.
     */
    public long getTotalStorage() {
        StatFs fsInfo = new StatFs(Environment.getDataDirectory().getPath());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            long blockSize = fsInfo.getBlockSizeLong();
            long blockCount = fsInfo.getBlockCountLong();
            return blockCount * blockSize;
        } else {
            long blockSize = fsInfo.getBlockSize();
            long blockCount = fsInfo.getBlockCount();
            return blockCount * blockSize;
        }
    }

    /**
     * Epoch zero serves as the unknown date, the same value getFirstUseDate returns when there is
     * no usage record.
     */
    public Date getUnknownDate() {
        return new Date(0);
    }

    public Date getFirstUseDate() {
        AppListProvider.UsageRecord record = AppListProvider.getRecord(context);
        if (record != null) {
            return record.firstUseDate;
        }
        return new Date(0);
    }

    /**
     * Returns a fraction from 0 to 1, e.g. level 45 of scale 100 gives 0.45. The scale check
     * returns 0 instead of NaN before the first broadcast.
     */
    public float getBatteryLevel() {
        if (batteryReceiver.scale == 0) return 0;

        return (float) batteryReceiver.level / batteryReceiver.scale;
    }

    public boolean isCharging() {
        return batteryReceiver.charging;
    }

    /**
     * Display size in pixels, wrapped as an AdSettings width and height; Display.getSize can leave
     * out system decorations such as the navigation bar.
     */
    public AdSettings getScreenSize() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return new AdSettings(size.x, size.y);
    }

    /**
     * Diagonal in inches from pixels divided by dots per inch on each axis, e.g. 1080×1920 at 480
     * dpi gives sqrt(2.25² + 4²) ≈ 4.59.
     */
    public double getScreenInches() {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        AdSettings wh = this.getScreenSize();
        return Math.sqrt(Math.pow(wh.width / dm.xdpi, 2) + Math.pow(wh.height / dm.ydpi, 2));
    }

    /**
     * Reads cpu0's maximum frequency by running cat on its cpufreq file; the value is in kHz, as
     * the kernel reports it.
     */
    public String getCpuMaxFreq() {
        String result = "";
        Process process = null;
        try {
            String[] args = {"/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"};
            ProcessBuilder cmd = new ProcessBuilder(args);

            process = cmd.start();
            InputStream in = process.getInputStream();
            // Output is appended chunk by chunk, and each chunk is decoded separately with the
            // platform charset.
            byte[] re = new byte[24];
            int count;
            while ((count = in.read(re)) != -1) {
                result = result + new String(re, 0, count);
            }
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "0";
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        // "0" stands for unknown, both on an I/O failure and on empty output.
        return result.trim().isEmpty() ? "0" : result.trim();
    }

    public long getAvailableMemory() {
        return 0;
    }

    /**
     * Counts sysfs entries named cpu followed by exactly one digit, so cpu10 and above are not
     * counted. Falls back to 1 if listing fails, e.g. when listFiles returns null.
     */
    public int getCpuCoreCount() {
        int cores;
        try {
            cores = new File("/sys/devices/system/cpu/").listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }).length;
        } catch (Exception e) {
            e.printStackTrace();
            cores = 1;
        }
        return cores;
    }

    /**
     * Language code of the default locale, e.g. "en"; getCountry2 gives the region, e.g. "US", or
     * an empty string when none is set.
     */
    public String getLanguage2() {
        return Locale.getDefault().getLanguage();
    }

    public String getCountry2() {
        return Locale.getDefault().getCountry();
    }

    /**
     * OpenGL ES version the device supports, as text such as "3.2".
     */
    public String getGlEsVersion2() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        return info.getGlEsVersion();
    }

    public String getBlankField() {
        return "";
    }

    public String getEmptyField() {
        return "";
    }

    /**
     * Null without the phone-state permission; otherwise whatever the TelephonyManager reports,
     * which may also be null.
     */
    public String getSimSerial() {
        if (Permissions.hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getSimSerialNumber();
        }
        return null;
    }

    public String getSerial() {
        return Build.SERIAL;
    }

    /**
     * Maps the SIM operator's MCC+MNC string to a carrier. Any other code, or a missing
     * permission, gives Unknow.
     */
    public Carrier getCarrier() {
        if (Permissions.hasPhoneStatePermission(context)) {
            TelephonyManager tm = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String numeric = tm.getSimOperator();
            if (numeric == null)
                return Carrier.Unknow;
            if (numeric.equals("46000") || numeric.equals("46002") || numeric.equals("46007"))
                return Carrier.ChinaMobile;
            else if (numeric.equals("46001") || numeric.equals("46006") || numeric.equals("46009"))
                return Carrier.ChinaUnicom;
            else if (numeric.equals("46003") || numeric.equals("46005") || numeric.equals("46011"))
                return Carrier.ChinaNet;
            else if (numeric.equals("46020"))
                return Carrier.ChinaTietong;
        }
        return Carrier.Unknow;
    }

    /**
     * Stays Unknow unless the network-state permission is held and an active network is connected.
     */
    public NetworkType getNetworkType() {
        NetworkType result = NetworkType.Unknow;

        if (Permissions.hasNetworkStatePermission(context)) {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectivityManager.getActiveNetworkInfo();
            if (info != null && info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    result = NetworkType.Wifi;
                } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    String subtypename = info.getSubtypeName();
                    // Known subtypes map directly. Any other subtype falls back to its name, so an
                    // unlisted subtype named WCDMA still counts as 3G, and anything unmatched
                    // stays Unknow.
                    switch (info.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_LTE://LTE
                            result = NetworkType.WWAN4G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_GPRS://GPRS
                        case TelephonyManager.NETWORK_TYPE_EDGE://EDGE
                        case TelephonyManager.NETWORK_TYPE_CDMA://CDMA
                        case TelephonyManager.NETWORK_TYPE_IDEN://IDEN
                        case TelephonyManager.NETWORK_TYPE_1xRTT://1xRTT
                            result = NetworkType.WWAN2G;
                            break;
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                            result = NetworkType.WWAN3G;
                            break;
                        default:
                            if (subtypename.equalsIgnoreCase("TD-SCDMA")
                                    || subtypename.equalsIgnoreCase("WCDMA")
                                    || subtypename.equalsIgnoreCase("CDMA2000")) {
                                result = NetworkType.WWAN3G;
                            }
                            break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * GPS is preferred over the network provider. The result is (0, 0) when neither provider is
     * enabled, no location permission is held, or there is no last fix.
     */
    public GeoPoint getLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);
        String locationProvider = null;
        if (providers.contains(LocationManager.GPS_PROVIDER)) {
            locationProvider = LocationManager.GPS_PROVIDER;
        } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
            locationProvider = LocationManager.NETWORK_PROVIDER;
        } else {
            return new GeoPoint(0D, 0D);
        }

        // Either the fine or the coarse location permission is enough.
        if (context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED
                && context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, android.os.Process.myPid(), android.os.Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
            return new GeoPoint(0D, 0D);
        }
        Location location = lm.getLastKnownLocation(locationProvider);
        if (location != null) {
            // GeoPoint is built longitude first, then latitude.
            return new GeoPoint(location.getLongitude(), location.getLatitude());
        }
        return new GeoPoint(0d, 0D);
    }

    /**
     * Builds a UUID whose high half is the hash of a digit string and whose low half is the hash
     * of the serial. Each digit after "35" is one Build field's length mod 10, e.g. a BOARD of
     * length 7 adds "7", so the same build values always give the same id.
     */
    public String getUniqueId() {
        //主板
        String hardwareId = "35" + Build.BOARD.length() % 10
                + Build.BRAND.length() % 10 + Build.CPU_ABI.length() % 10
                + Build.DEVICE.length() % 10 + Build.DISPLAY.length() % 10
                + Build.HOST.length() % 10 + Build.ID.length() % 10
                + Build.MANUFACTURER.length() % 10 + Build.MODEL.length() % 10
                + Build.PRODUCT.length() % 10 + Build.TAGS.length() % 10
                + Build.TYPE.length() % 10 + Build.USER.length() % 10;
        String defaultSerial = "serial";
        //序列号
        String serial = null;
        try {
            // Build.SERIAL is read by reflection. If that throws, including a NullPointerException
            // from a null value, the fixed "serial" text is hashed instead.
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
            return new UUID(hardwareId.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
        }
        //使用硬件信息拼凑出来的15位号码
        return new UUID(hardwareId.hashCode(), defaultSerial.hashCode()).toString();
    }

    /**
     * Stores the level, scale and charging state from the latest battery broadcast for the getters
     * above.
     */
    private class BatteryReceiver extends BroadcastReceiver {
        int level = 0;
        int scale = 0;
        boolean charging = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            level = intent.getExtras().getInt("level");
            scale = intent.getExtras().getInt("scale");
            // Only the CHARGING status counts; FULL or unknown status reads as not charging.
            charging = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN) == BatteryManager.BATTERY_STATUS_CHARGING;
        }
    }
}
