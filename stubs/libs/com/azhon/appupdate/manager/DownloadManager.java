// Stand-in for the AppUpdate library (com.azhon.appupdate.manager.DownloadManager), which no registry serves:
// when the offered version code is above the installed one, shows the update dialog; "升级" downloads the apk
// from the given URL into the app's external cache and opens the installer (file provider "<package>.fileProvider").
package com.azhon.appupdate.manager;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;
import com.azhon.appupdate.config.UpdateConfiguration;
import com.azhon.appupdate.listener.OnButtonClickListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadManager {
    private static final String CHANNEL = "appUpdate";
    private static final int NOTIFY_ID = 1011;
    private static DownloadManager instance;

    private final Context context;
    private String apkName = "update.apk", apkUrl = "", apkVersionName = "";
    private int smallIcon, apkVersionCode;
    private boolean showNewerToast;
    private UpdateConfiguration configuration = new UpdateConfiguration();

    private DownloadManager(Context context) {
        this.context = context;
    }

    public static DownloadManager getInstance(Context context) {
        if (instance == null || instance.context != context) instance = new DownloadManager(context);
        return instance;
    }

    public DownloadManager setApkName(String apkName) {
        this.apkName = apkName;
        return this;
    }

    public DownloadManager setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
        return this;
    }

    public DownloadManager setSmallIcon(int smallIcon) {
        this.smallIcon = smallIcon;
        return this;
    }

    /** Toasts when the installed version is already the newest. */
    public DownloadManager setShowNewerToast(boolean showNewerToast) {
        this.showNewerToast = showNewerToast;
        return this;
    }

    public DownloadManager setConfiguration(UpdateConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    public DownloadManager setApkVersionCode(int apkVersionCode) {
        this.apkVersionCode = apkVersionCode;
        return this;
    }

    public DownloadManager setApkVersionName(String apkVersionName) {
        this.apkVersionName = apkVersionName;
        return this;
    }

    public void download() {
        int installed;
        try {
            installed = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            installed = 0;
        }
        if (apkVersionCode <= installed) {
            if (showNewerToast) Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
            return;
        }
        // A plain system AlertDialog that carries only a title stands in for the library's own
        // update dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle("发现新版本 " + apkVersionName)
                .setCancelable(!configuration.forcedUpgrade)
                .setPositiveButton("升级", (d, w) -> {
                    click(OnButtonClickListener.UPDATE);
                    start();
                });
        if (!configuration.forcedUpgrade) builder.setNegativeButton("取消", (d, w) -> click(OnButtonClickListener.CANCEL));
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(configuration.dialogButtonTextColor);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundColor(Color.parseColor("#FF3D7CF5"));
    }

    private void click(int id) {
        if (configuration.buttonClickListener != null) configuration.buttonClickListener.onButtonClick(id);
    }

    private void start() {
        if (configuration.showBgdToast) Toast.makeText(context, "正在后台下载新版本…", Toast.LENGTH_SHORT).show();
        Context app = context.getApplicationContext();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "应用更新", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder note = new NotificationCompat.Builder(app, CHANNEL).setSmallIcon(smallIcon)
                .setContentTitle(apkVersionName).setOnlyAlertOnce(true);
        Handler main = new Handler(Looper.getMainLooper());
        // A bare thread does the download here, whereas the library runs it in its own download
        // service, so this download ends when the process dies.
        new Thread(() -> {
            File apk = new File(app.getExternalCacheDir(), apkName);
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(apkUrl).openConnection();
                int total = c.getContentLength(), done = 0, n, shown = -1;
                byte[] buf = new byte[8192];
                try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(apk)) {
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                        done += n;
                        int percent = total > 0 ? done * 100 / total : 0;
                        if (configuration.showNotification && percent != shown) {
                            shown = percent;
                            nm.notify(NOTIFY_ID, note.setProgress(100, percent, total <= 0).build());
                        }
                    }
                }
                nm.cancel(NOTIFY_ID);
                if (configuration.jumpInstallPage) main.post(() -> install(app, apk));
            } catch (Exception e) {
                if (configuration.enableLog) Log.e("AppUpdate", "download " + apkUrl + " failed", e);
                nm.cancel(NOTIFY_ID);
                main.post(() -> Toast.makeText(app, "下载失败", Toast.LENGTH_SHORT).show());
            }
        }).start();
    }

    private static void install(Context app, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION)
                .setDataAndType(FileProvider.getUriForFile(app, app.getPackageName() + ".fileProvider", apk),
                        "application/vnd.android.package-archive");
        app.startActivity(intent);
    }
}
