/*
 * Downloads an APK and opens the system installer once the download finishes. download asks for
 * confirmation through a dialog built in code when the device is off Wi-Fi. startDownload enqueues
 * a DownloadManager request into the external cache, or opens the URL in a viewer when storage,
 * network or permission is missing. registerDownloadReceiver waits for the broadcast carrying that
 * request's id and calls installApk on success.
 */
package com.norrira.library.util;

import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.norrira.library.common.store.util.CursorUtil;
import com.norrira.library.util.widget.RoundedLinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * 做wifi网络判断，弹出对话框展示，提示用户进行下载
 */

public class DownloadHelper {
    /**
     * 非wifi网络时弹出确认对话框
     *
     * @param context 用于展示对话框
     * @param url     下载url
     * @param name    下载文件名称
     */
    public static void download(final Context context, final String url, final String name) {
        // Toasts and the download use the app-wide context when it is set, and the caller's
        // context otherwise; the dialog and its views are always built on the caller's context.
        final Context ctx = AppContext.context == null ? context : AppContext.context;

        // On Wi-Fi there is no prompt, and the request is still limited to Wi-Fi because
        // okForMobile is false.
        if (AppListProvider.isWifiNetwork(ctx)) {
            Toast.makeText(ctx, "正在下载" + name, Toast.LENGTH_SHORT).show();
            startDownload(ctx, url, name, false);
        } else {
            // The view comes from createDialogView, whose two buttons carry ids 1 and 2; the
            // lookups below depend on those exact ids.
            final View dialogView = createDialogView(context, "您正处于移动网络状态, 是否确认立即下载" + name + "?");

            final Dialog dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(dialogView);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
            dialog.setCanceledOnTouchOutside(false);
            // Cancelling the dialog, for example with the back key since outside touches are
            // ignored, also enqueues a Wi-Fi-only download, just like button 1.
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    DownloadHelper.startDownload(ctx, url, name, false);
                }
            });
            // Button 1 enqueues a Wi-Fi-only request, which DownloadManager holds until Wi-Fi is
            // available; no toast is shown.
            dialogView.findViewById(1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadHelper.startDownload(ctx, url, name, false);
                    dialog.dismiss();
                }
            });
            // Button 2 lifts the network restriction, so the download may run over mobile data
            // right away.
            dialogView.findViewById(2).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DownloadHelper.startDownload(ctx, url, name, true);
                    Toast.makeText(ctx, "正在下载" + name, Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Any failed check skips DownloadManager entirely, so no completion receiver is registered and
     * no install follows; the URL is opened by an ACTION_VIEW handler instead.
     */
    private static void startDownload(Context context, String url, String name, boolean okForMobile) {
        if (ResourceUtils.isExternalStorageMounted() && NetworkUtils.isNetworkAvailable(context)
                && Permissions.hasStoragePermission(context)) {
            final String downloadFolder = "/norrira_download";
            // Files go into a fixed subfolder of the external cache directory, which is created
            // when missing.
            final String downloadDir = context.getExternalCacheDir().getPath() + downloadFolder;

            if (!new File(downloadDir).exists()) {
                new File(downloadDir).mkdirs();
            }
            // A millisecond timestamp and the extension are appended so each request gets a fresh
            // file; for example "game" becomes "game" followed by 17 digits and ".apk".
            name += DateUtils.formatNow(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault())) + ".apk";

            File aimFile = new File(downloadDir, name);

            // DownloadManager is given an exact destination, so a leftover file with the same name
            // is removed first.
            if (aimFile.exists()) {
                aimFile.delete();
            }

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            // The request is limited to Wi-Fi without roaming only when mobile data is not
            // allowed; otherwise DownloadManager's defaults apply.
            if (!okForMobile) {
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
            }
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(aimFile));
            long downloadId = ((DownloadManager) context.getSystemService(Service.DOWNLOAD_SERVICE)).enqueue(request);

            registerDownloadReceiver(context, Uri.fromFile(aimFile), downloadId);
        } else {
            // 无法用DownloadManager下载时交给系统处理
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NEW_TASK is needed because the context may be the application context rather than an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handler first avoids ActivityNotFoundException; when there is none,
            // the request is only logged.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            } else {
                Logger.error("No system activity with action " + Intent.ACTION_VIEW + " found");
            }
        }
    }

    /**
     * Lays out, top to bottom, the message, a horizontal divider, and a row holding the "later"
     * button, a vertical divider and the "confirm" button.
     */
    private static View createDialogView(Context context, String text) {
        int margin = DensityUtils.dpToPx(context, 25);
        int dp30 = DensityUtils.dpToPx(context, 30);
        int dp48 = DensityUtils.dpToPx(context, 48);

        RoundedLinearLayout layout = new RoundedLinearLayout(context);
        layout.setBackgroundColor(Color.TRANSPARENT);
        layout.getDelegate().setCornerRadius(6);
        layout.getDelegate().setBackgroundColor(Color.WHITE);
        layout.setOrientation(LinearLayout.VERTICAL);

        TextView tvTip = new TextView(context);
        // Each view is added before its layout params are cast, because addView supplies default
        // LinearLayout.LayoutParams and getLayoutParams is null before that.
        layout.addView(tvTip);
        tvTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        tvTip.setTextColor(Color.BLACK);
        tvTip.setText(text);
        tvTip.setGravity(Gravity.CENTER);
        tvTip.setLineSpacing(1, 1.5f);
        tvTip.setBackgroundColor(Color.TRANSPARENT);
        ((LayoutParams) tvTip.getLayoutParams()).setMargins(margin, dp30, margin, dp30);
        ((LayoutParams) tvTip.getLayoutParams()).weight = 1.0f;

        TextView splitLine = new TextView(context);
        layout.addView(splitLine);
        splitLine.setBackgroundColor(ColorUtils.rgb(219, 219, 219));
        ((LayoutParams) splitLine.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
        ((LayoutParams) splitLine.getLayoutParams()).height = 1;

        LinearLayout buttonLayout = new LinearLayout(context);
        layout.addView(buttonLayout);
        buttonLayout.setBackgroundColor(Color.TRANSPARENT);
        buttonLayout.setOrientation(LinearLayout.HORIZONTAL);
        ((LayoutParams) buttonLayout.getLayoutParams()).width = LayoutParams.MATCH_PARENT;
        ((LayoutParams) buttonLayout.getLayoutParams()).height = dp48;

        // Both buttons get width 0 and weight 1 below, so they split the 48dp row equally on
        // either side of the 1px divider.
        Button laterButton = new Button(context);
        buttonLayout.addView(laterButton);
        laterButton.setBackgroundColor(Color.TRANSPARENT);
        laterButton.setTextColor(ColorUtils.rgb(102, 102, 102));
        laterButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        laterButton.setText("再等会儿");
        laterButton.setId(1);
        ((LayoutParams) laterButton.getLayoutParams()).weight = 1;
        ((LayoutParams) laterButton.getLayoutParams()).width = 0;
        ((LayoutParams) laterButton.getLayoutParams()).height = LayoutParams.MATCH_PARENT;

        TextView splitLine2 = new TextView(context);
        buttonLayout.addView(splitLine2);
        splitLine2.setBackgroundColor(ColorUtils.rgb(219, 219, 219));
        ((LayoutParams) splitLine2.getLayoutParams()).width = 1;
        ((LayoutParams) splitLine2.getLayoutParams()).height = LayoutParams.MATCH_PARENT;

        Button confirmButton = new Button(context);
        buttonLayout.addView(confirmButton);
        confirmButton.setBackgroundColor(Color.TRANSPARENT);
        confirmButton.setTextColor(ColorUtils.rgb(0x57, 0x87, 0xe1));
        confirmButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        confirmButton.setText("确认下载");
        confirmButton.setId(2);
        ((LayoutParams) confirmButton.getLayoutParams()).weight = 1;
        ((LayoutParams) confirmButton.getLayoutParams()).width = 0;
        ((LayoutParams) confirmButton.getLayoutParams()).height = LayoutParams.MATCH_PARENT;

        return layout;
    }

    /**
     * Listens to every download-complete broadcast and reacts only to the one carrying this
     * request's id. On a match it unregisters itself first, so it runs once. It then queries
     * DownloadManager for the final status and installs only on success; a failed download ends
     * silently.
     */
    private static void registerDownloadReceiver(final Context context, final Uri uri, final long downloadId) {
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                if (id == downloadId) {
                    context.unregisterReceiver(this);
                    DownloadManager manager = (DownloadManager) context.getSystemService(Service.DOWNLOAD_SERVICE);
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(id);
                    Cursor cursor = manager.query(query);
                    if (cursor != null && cursor.moveToFirst()) {
                        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        int status = cursor.getInt(statusIndex);
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            installApk(context, uri);
                        }
                    }
                    CursorUtil.closeQuietly(cursor);
                }
            }
        };

        context.registerReceiver(receiver, filter);
    }

    /**
     * 安装下载好的apk
     */
    private static void installApk(Context context, Uri aimFileUri) {
        // Opens the package installer for the downloaded file; any exception is logged rather than
        // thrown.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The authority must match a FileProvider declared by the app whose paths cover
                // the download folder, or getUriForFile throws.
                String authority = context.getPackageName() + ".norrira.apkdn.fileprovider";
                Uri contentUri = FileProvider.getUriForFile(context, authority, new File(aimFileUri.getPath()));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(aimFileUri, "application/vnd.android.package-archive");
            }

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.error("Install apk " + aimFileUri + " failed " + e);
        }
    }
}
