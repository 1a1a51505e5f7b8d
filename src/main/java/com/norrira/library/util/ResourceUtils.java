/*
 * Static helpers for views, images and device state: reading static int fields by reflection,
 * building and intersecting shapes, checking screen orientation and size, resizing image URLs,
 * mapping ImageView scale types to indices and back, loading bitmaps through ImageLoader, and
 * looking up storage state and process names. The methods share no state and can be called in any
 * order.
 */
package com.norrira.library.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.norrira.library.config.AdSettings;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;

public class ResourceUtils {

    /**
     * Returns 0 for an empty name, a missing field or any other reflection failure. The argument
     * to getInt is ignored for a static field, while a non-static field fails and also yields 0.
     */
    public static int getStaticIntField(String name, Class<?> clazz) {
        if (StringUtil.isEmpty(name)) {
            return 0;
        }

        try {
            Field field = clazz.getDeclaredField(name);
            return field.getInt(field);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Traces a stadium shape whose round ends have a diameter equal to the height. For (0, 0, 100,
     * 40) it starts at (50, 0) and runs to (80, 0), sweeps the right half-circle in (60, 0, 100,
     * 40) down to (80, 40), runs left to (20, 40), sweeps the left half-circle back up to (20, 0),
     * and closes at (50, 0).
     */
    public static Path createCapsulePath(float left, float top, float right, float bottom) {
        Path path = new Path();

        float width = right - left;
        float height = bottom - top;

        path.moveTo(left + width / 2, top);
        path.lineTo(right - height / 2, top);
        path.arcTo(new RectF(right - height, top, right, bottom), 270, 180);
        path.lineTo(left + height / 2, bottom);
        path.arcTo(new RectF(left, top, left + height, bottom), 90, 180);
        path.lineTo(left + width / 2, top);
        path.close();

        return path;
    }

    public static Rect intersectRects(Rect a, Rect b) {
        int newLeft = Math.max(a.left, b.left);
        int newRight = Math.min(a.right, b.right);
        int newTop = Math.max(a.top, b.top);
        int newBottom = Math.min(a.bottom, b.bottom);
        // Disjoint rectangles yield an all-zero Rect, while rectangles that only touch yield a
        // zero-width or zero-height Rect at the shared edge.
        if (newRight < newLeft || newBottom < newTop) {
            return new Rect(0, 0, 0, 0);
        }
        return new Rect(newLeft, newTop, newRight, newBottom);
    }

    public static boolean isLandscape(Context context) {
        return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * A screen whose longer side is under 640dp.
     */
    public static boolean isSmallScreen(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Compares the longer side in dp: 1184 px at density 2 is 592 dp and counts as small,
        // while 1920 px at density 3 is exactly 640 dp and does not.
        return Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density < 640;
    }

    /**
     * A null or empty URL gives "" and width 0 returns the URL unchanged; otherwise a resize
     * parameter is appended after "?" or "&", so "a.jpg" with 200 gives
     * "a.jpg?x-oss-process=image/resize,w_200,limit_1".
     */
    public static String resizeImageUrl(String url, int width) {
        if (url == null || url.length() == 0) {
            return "";
        }

        if (width == 0) {
            return url;
        }

        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(url);
        strBuilder.append(url.contains("?") ? "&" : "?");
        strBuilder.append("x-oss-process=image/resize,w_");
        strBuilder.append(width);
        strBuilder.append(",limit_1");

        return strBuilder.toString();
    }

    /**
     * An entry's position in this array is its stored index, so the order must match
     * indexToScaleType; a null or unlisted type maps to 0, which is MATRIX.
     */
    public static int scaleTypeToIndex(ImageView.ScaleType type) {
        ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
                ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START,
                ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER,
                ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE
        };

        for (int i = 0; i < scaleTypes.length; ++i) {
            if (scaleTypes[i] == type) {
                return i;
            }
        }
        return 0;
    }

    public static ImageView.ScaleType indexToScaleType(int index) {
        ImageView.ScaleType[] scaleTypes = new ImageView.ScaleType[]{
                ImageView.ScaleType.MATRIX, ImageView.ScaleType.FIT_XY, ImageView.ScaleType.FIT_START,
                ImageView.ScaleType.FIT_CENTER, ImageView.ScaleType.FIT_END, ImageView.ScaleType.CENTER,
                ImageView.ScaleType.CENTER_CROP, ImageView.ScaleType.CENTER_INSIDE
        };

        // Indices 8 and above fall back to MATRIX, the same value that index 0 gives.
        if (index < scaleTypes.length) {
            return scaleTypes[index];
        }

        return ImageView.ScaleType.MATRIX;
    }

    public static boolean isApkUrl(String url) {

        if (StringUtil.isEmpty(url)) return false;

        boolean isApk = false;
        try {
            URL downloadUrl = new URL(url);
            // Only the path is checked, so a query string after ".apk" still counts; a malformed
            // URL is logged and yields false.
            isApk = downloadUrl.getPath() != null && downloadUrl.getPath().endsWith(".apk");
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warn("Exception when override url(" + url + ") loading: " + e);
        }

        return isApk;
    }

    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    /**
     * The callback receives the bitmap on success and null on failure or cancellation; a null
     * callback is allowed.
     */
    public static void loadBitmap(final String imageUrl, final BitmapCallback callback) {
        ImageLoader.getInstance().loadImage(imageUrl, Constants.displayOptions, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                if (callback != null) callback.onLoaded(null);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                if (callback != null) callback.onLoaded(loadedImage);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                if (callback != null) callback.onLoaded(null);
            }
        });
    }

    public static boolean isExternalStorageMounted() {
        String state;
        try {
            state = Environment.getExternalStorageState();
        } catch (NullPointerException | IncompatibleClassChangeError ex) {
            state = "";
        }
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static AdSettings getRealScreenSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // From API 17, getRealMetrics is called directly; below that it is tried by reflection,
        // and on failure the deprecated getWidth and getHeight are used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DisplayMetrics realMetrics = new DisplayMetrics();
            Display display = wm.getDefaultDisplay();
            display.getRealMetrics(realMetrics);

            return new AdSettings(realMetrics.widthPixels, realMetrics.heightPixels);
        } else {
            Display display = wm.getDefaultDisplay();

            DisplayMetrics displayMetrics = new DisplayMetrics();
            try {
                Class<?> c = Class.forName("android.view.Display");
                Method method = c.getMethod("getRealMetrics", DisplayMetrics.class);
                method.invoke(display, displayMetrics);

                int resW = displayMetrics.widthPixels;
                int resH = displayMetrics.heightPixels;
                return new AdSettings(resW, resH);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.warn("getRealScreenSize exception " + e);
                Logger.warn("getRealScreenSize failed use deprecated API getWidth() and getHeight()");

                @SuppressWarnings("deprecation")
                int resW = wm.getDefaultDisplay().getWidth();

                @SuppressWarnings("deprecation")
                int resH = wm.getDefaultDisplay().getHeight();

                return new AdSettings(resW, resH);
            }
        }
    }

    /**
     * 根据Pid获取进程名
     */
    public static String getProcessName(Context cxt, int pid) {
        ActivityManager am = (ActivityManager) cxt.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
        // Returns null when the process list is unavailable or no entry has the given pid.
        if (runningApps == null || runningApps.isEmpty()) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }
}
