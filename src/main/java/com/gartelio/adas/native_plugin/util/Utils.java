package android.src.main.java.com.gartelio.adas.native_plugin.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.gartelio.log.AppLog;

import java.io.File;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Asks the system to install the apk, shared through the FileProvider of the given authority.
     *
     * @param context   上下文
     * @param file      apk 文件
     * @param authority FileProvider 的 authority
     */
    public static void installApk(Context context, File file, String authority) {
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, authority, file);
        AppLog.i(TAG, "installApk: " + uri);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI. NEW_TASK is needed when the
        // context is not an Activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Opens the app's details screen in system settings.
     *
     * @param activity 当前页面
     * @return true 表示已打开；false 表示无法打开。
     */
    public static boolean openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        // A failed start, e.g. no activity for the intent, is logged and reported as false instead
        // of thrown.
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            AppLog.e(TAG, "openAppSettings: " + e.getMessage());
            return false;
        }
    }
}
