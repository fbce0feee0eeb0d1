/*
 * Serves the Android side of the Flutter "native_plugin" method channel. It answers Dart calls
 * about Wi-Fi and cellular switching, system settings screens, screen size, free storage, GPS
 * state, the clipboard, opening a browser and installing an APK, and it also hosts UniLinksPlugin,
 * LogPlugin and a web view factory. Engine attach supplies the channel and the application
 * context. Activity attach supplies mActivity and the result and new-intent listeners, and calls
 * that need an activity take a fallback reply when none is attached. Settings-screen calls park
 * their Result in mResult and finish it in onActivityResult.
 */
package com.gartelio.adas.native_plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.provider.Settings;
import android.src.main.java.com.gartelio.adas.native_plugin.util.Utils;
import android.src.main.java.com.gartelio.adas.native_plugin.util.WifiUtil;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.gartelio.log.AppLog;
import com.gartelio.log.LogPlugin;
import com.gartelio.unilinks.UniLinksPlugin;
import com.gartelio.webview.WebViewFactory;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;
import io.flutter.plugin.common.PluginRegistry;

import java.io.File;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NativePlugin implements FlutterPlugin, MethodCallHandler, PluginRegistry.ActivityResultListener , ActivityAware,
    PluginRegistry.NewIntentListener, EventChannel.StreamHandler{
  private static final String TAG = "NativePlugin_Java";
  /**
   * Request codes sent with the Wi-Fi and GPS settings intents; onActivityResult matches on them
   * to decide how to answer the parked reply.
   */
  private static final int REQUEST_CODE_OPEN_WIFI = 16;
  private static final int REQUEST_CODE_OPEN_GPS = 17;
  /**
   * Reply held across a settings screen for connectWifi or openGPS; only one can be pending, so a
   * second such call before the screen returns replaces it.
   */
  private MethodChannel.Result mResult;
  /**
   * Set on activity attach or reattach and cleared on either detach; branches that need it check
   * for null first.
   */
  private Activity mActivity;
  private Context mApplicationContext;
  private MethodChannel channel;
  private final UniLinksPlugin uniLinksPlugin = new UniLinksPlugin();
  private LogPlugin logPlugin = new LogPlugin();
  /**
   * Single background thread for clipboard reads; its task posts the reply back through
   * mainHandler, since Flutter expects channel replies on the main thread.
   */
  private final ExecutorService clipboardExecutor = Executors.newSingleThreadExecutor();
  private final Handler mainHandler = new Handler(Looper.getMainLooper());


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    AppLog.e(TAG, "onAttachedToEngine: ");
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "native_plugin");
    channel.setMethodCallHandler(this);
    mApplicationContext = flutterPluginBinding.getApplicationContext();

    registerViews(flutterPluginBinding);

    uniLinksPlugin.onAttachedToEngine(flutterPluginBinding);
    // The stream for the UniLinksPlugin events channel is served by this class, whose onListen and
    // onCancel forward to uniLinksPlugin.
    new EventChannel(flutterPluginBinding.getBinaryMessenger(), UniLinksPlugin.EVENTS_CHANNEL).setStreamHandler(this);

    logPlugin.onAttachedToEngine(flutterPluginBinding);
 }

  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // Each branch must answer the Result exactly once, also when no activity is attached.
    switch (call.method) {
      case "getSSID":
        // Defaults to an empty string when no application context is attached.
        String ssid = "";
        if (mApplicationContext != null) {
          ssid = WifiUtil.getSSID(mApplicationContext);
        }
        result.success(ssid);
        break;
      case "canWrite":
        if (mActivity != null){
          result.success(canWrite(mActivity));
        } else {
          result.success(false);
        }
        break;
      case "gotoBrowser":
        // The argument is the URL string itself, which Uri.parse turns into the VIEW intent's
        // data.
        String url = (String)call.arguments;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        AppLog.e("fhj", "get url is " + url);
        if (mActivity != null){
          mActivity.startActivity(intent);
        }
        // Replies true even when no activity was present to start the intent.
        result.success(true);
        break;
      case "isWifiEnable":
        // Reads through the application context, so no activity is needed.
        boolean enable = WifiUtil.isWifiEnable(mApplicationContext);
        result.success(enable);
        break;
      case "installApk":
        // Arguments must be a map holding both apkPath and authority; requireNonNull throws
        // NullPointerException if either is missing, before any reply is sent.
        Map<String, Object> map = (Map<String, Object>) call.arguments;
        File file = new File(Objects.requireNonNull(map.get("apkPath")).toString());
        String authority = Objects.requireNonNull(map.get("authority")).toString();
        Utils.installApk(mApplicationContext, file, authority);
        // Replies true once Utils.installApk returns; no install outcome is reported.
        result.success(true);
        break;
      case "getWifiInfo":
        Map<String, String> wifiInfo = WifiUtil.getWifiInfo(mApplicationContext);
        if (wifiInfo != null) {
          result.success(wifiInfo);
        } else {
          result.error("UNAVAILABLE", "Cannot get Wi-Fi info", null);
        }
        break;
      case "switchToWifi":
        if (mActivity != null) {
          // The reply waits for the Wi-Fi callback, and only onWifiAvailable answers, after
          // passing null to NetworkUtil.setNetworkListener.
          NetworkUtil.bringUpHttpNetwork2(mActivity, new INetworkChangeOnAvailable() {
            @Override
            public void onWifiAvailable() {
              NetworkUtil.setNetworkListener(null);
              // Any exception thrown by the reply is caught and dropped.
              try {
                result.success(true);
              } catch (Exception e) {
              }
            }

            @Override
            public void onCellularAvailable(int cellularType) {

            }

            @Override
            public void onCellularAvailable2(boolean success) {

            }
          });
        } else {
          result.success(false);
        }
        break;
      case "switchTo4G":
        if (mActivity != null) {
          // Here only onCellularAvailable2 answers, forwarding its success flag as the reply.
          NetworkUtil.bringUpCellularNetwork2(mActivity, new INetworkChangeOnAvailable() {

            @Override
            public void onWifiAvailable() {

            }

            @Override
            public void onCellularAvailable(int cellularType) {

            }

            @Override
            public void onCellularAvailable2(boolean success) {
              NetworkUtil.setNetworkListener(null);
              try {
                result.success(success);
              } catch (Exception e) {
              }
            }
          });
        } else {
          result.success(false);
        }
        break;
      case "connectWifi":
        // Stored before the activity check; when no activity is attached the call is answered at
        // once with an empty string.
        mResult = result;
        if (mActivity != null) {
          Intent wifiIntent = new Intent(Settings.ACTION_WIFI_SETTINGS);
          // The Wi-Fi settings screen is opened for a result, and onActivityResult later answers
          // with the SSID read after the user returns.
          mActivity.startActivityForResult(wifiIntent, REQUEST_CODE_OPEN_WIFI);
        } else {
          result.success("");
        }
        break;
      case "getScreenWidth":
        if (mActivity != null) {
          WindowManager WM = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
          DisplayMetrics metrics = new DisplayMetrics();
          WM.getDefaultDisplay().getMetrics(metrics);
          // Convert physical pixels to logical pixels (dp)
          int widthDp = (int)(metrics.widthPixels / metrics.density);
          AppLog.e(TAG, "onMethodCall: screen width = " + widthDp);
          result.success(widthDp);
        } else {
          result.error("UNAVAILABLE", "No activity attached", null);
        }
        break;
      case "getScreenHeight": {
        if (mActivity != null) {
          WindowManager WM = (WindowManager) mActivity.getSystemService(Context.WINDOW_SERVICE);
          DisplayMetrics metrics = new DisplayMetrics();
          WM.getDefaultDisplay().getMetrics(metrics);
          // Height is returned in physical pixels, without the density division used for width.
          result.success(metrics.heightPixels);
        } else {
          result.error("UNAVAILABLE", "No activity attached", null);
        }
        break;
      }
      case "finish":
        if (mActivity != null) {
          mActivity.finish();
        }
        // Replies whether an activity was present, which is also whether finish was called.
        result.success(mActivity != null);
        break;
      case "reset":
        if (mActivity != null) {
          NetworkUtil.resetNetwork(mActivity);
        }
        result.success(mActivity != null);
        break;
      case "bringUpWifi":
        if (mActivity != null) {
          // Unlike switchToWifi, this sends the request with empty callbacks and replies true at
          // once without waiting for the network.
          NetworkUtil.bringUpHttpNetwork(mActivity, new INetworkChangeOnAvailable() {
            @Override
            public void onWifiAvailable() {

            }

            @Override
            public void onCellularAvailable(int cellularType) {

            }

            @Override
            public void onCellularAvailable2(boolean success) {

            }
          });
          result.success(true);
        } else {
          result.success(false);
        }
        break;
      case "bringUpCellular":
        if (mActivity != null) {
          NetworkUtil.bringUpCellularNetwork(mActivity, new INetworkChangeOnAvailable() {
            @Override
            public void onWifiAvailable() {

            }

            @Override
            public void onCellularAvailable(int cellularType) {

            }

            @Override
            public void onCellularAvailable2(boolean success) {

            }
          });
          result.success(true);
        } else {
          result.success(false);
        }
        break;
      case "storageSpace":
        // Free space in bytes is block size times available blocks, computed in long: 4096 bytes
        // times 1,000,000 blocks gives 4,096,000,000, past int range.
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getAbsolutePath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlock = stat.getAvailableBlocksLong();
        result.success(blockSize * availableBlock);
        break;
      case "isGPSOn":
        // Uses the activity as context, so it yields false when none is attached.
        result.success(isGPSOpen(mActivity));
        break;
      case "openGPS":
        // Like connectWifi, the reply waits in mResult until the location settings screen returns.
        mResult = result;
        if (mActivity != null) {
          Intent gpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
          mActivity.startActivityForResult(gpsIntent, REQUEST_CODE_OPEN_GPS);
        } else {
          result.success(false);
        }
        break;
      case "readClipboard":
        // Both the text and any error are posted to mainHandler, so the reply is always sent from
        // the main thread.
        clipboardExecutor.execute(() -> {
          try {
          String content = readClipboard();
          mainHandler.post(() -> result.success(content));
          } catch (Exception e) {
            mainHandler.post(() -> result.error("CLIPBOARD_READ_ERROR", e.getMessage(), null));
          }
        });
        break;
      case "openAppSettings":
        if (mActivity != null) {
          result.success(Utils.openAppSettings(mActivity));
        } else {
          result.success(false);
        }
        break;
      default:
        result.notImplemented();
    }
  }

  /**
   * Finishes the reply parked by connectWifi or openGPS: Wi-Fi replies with the current SSID, and
   * GPS replies true whatever the GPS state is now; other request codes send nothing. It returns
   * false on every path, so the result is not marked handled and other listeners still see it.
   */
  @Override
  public boolean onActivityResult(int requestCode, int resultCode, Intent intent) {
    AppLog.e(TAG, "onActivityResult: " + requestCode + " resultCode = " + resultCode + " result is " + mResult);
    // Without a parked reply there is nothing to answer.
    if (mResult == null) {
      return false;
    }
    if (requestCode == REQUEST_CODE_OPEN_WIFI) {
      mResult.success(WifiUtil.getSSID(mActivity));
    } else if (requestCode == REQUEST_CODE_OPEN_GPS) {
      mResult.success(true);
    }
    return false;
  }

  /**
   * Releases the channel handler, detaches the hosted plugins, stops the clipboard thread and
   * drops the application context.
   */
  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    AppLog.e(TAG, "onDetachedFromEngine: ");
    if (channel != null) {
      channel.setMethodCallHandler(null);
      channel = null;
    }
    uniLinksPlugin.onDetachedFromEngine(binding);
    logPlugin.onDetachedFromEngine(binding);
    clipboardExecutor.shutdown();
    mApplicationContext = null;
  }

  /**
   * Returns true on devices without the GPS feature, false for a null context or a missing
   * LocationManager, and otherwise whether the GPS provider is enabled.
   */
  @SuppressLint("NewApi")
  private boolean isGPSOpen(Context context){
    if (context == null) return false;
    PackageManager pmManager = context.getPackageManager();
    boolean hasGPS = pmManager.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    if (!hasGPS){
      AppLog.w(TAG, "has no gps");
      return true;
    }
    LocationManager lm = (LocationManager) context
        .getSystemService(Context.LOCATION_SERVICE);
    if (lm == null) return false;
    return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
  }

  /**
   * Captures the activity, registers this class for activity results and new intents, then passes
   * the binding to uniLinksPlugin; reattach after a configuration change repeats the same steps.
   */
  @Override
  public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
    AppLog.e(TAG, "onAttachedToActivity: ");
    mActivity = activityPluginBinding.getActivity();
    activityPluginBinding.addActivityResultListener(this);
    activityPluginBinding.addOnNewIntentListener(this);
    uniLinksPlugin.onAttachedToActivity(activityPluginBinding);
  }

  /**
   * Clearing the activity makes activity-dependent calls take their fallback branch until
   * reattach.
   */
  @Override
  public void onDetachedFromActivityForConfigChanges() {
    AppLog.e(TAG, "onDetachedFromActivityForConfigChanges: ");
     mActivity = null;
  }

  @Override
  public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding activityPluginBinding) {
    AppLog.e(TAG, "onReattachedToActivityForConfigChanges: ");
    mActivity = activityPluginBinding.getActivity();
    activityPluginBinding.addActivityResultListener(this);
    activityPluginBinding.addOnNewIntentListener(this);
    uniLinksPlugin.onReattachedToActivityForConfigChanges(activityPluginBinding);
  }

  @Override
  public void onDetachedFromActivity() {
    AppLog.e(TAG, "onDetachedFromActivity: ");
    mActivity = null;
  }

  /**
   * Ignores its context and always returns true.
   */
  public boolean canWrite(Context context) {
    AppLog.i(TAG, "write setting is true");
    return true;
  }


  /**
   * Runs on clipboardExecutor and returns the text of the first item of the primary clip, or an
   * empty string when there is no clipboard service, no primary clip, no items or no text.
   */
  private String readClipboard() {
    ClipboardManager clipboard = (ClipboardManager) mApplicationContext.getSystemService(Context.CLIPBOARD_SERVICE);
    if (clipboard == null || !clipboard.hasPrimaryClip()) return "";
    ClipData clipData = clipboard.getPrimaryClip();
    if (clipData == null || clipData.getItemCount() == 0) return "";
    CharSequence text = clipData.getItemAt(0).getText();
    return text != null ? text.toString() : "";
  }

  /**
   * Registers the HatWebView platform view type, so Dart can embed views built by WebViewFactory
   * on the same messenger.
   */
  private void registerViews(@NonNull FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    flutterPluginBinding.getPlatformViewRegistry().registerViewFactory("HatWebView", new WebViewFactory(flutterPluginBinding.getBinaryMessenger()));

  }

  @Override
  public void onListen(Object arguments, EventChannel.EventSink events) {
    uniLinksPlugin.onListen(arguments, events);
  }

  @Override
  public void onCancel(Object arguments) {
    uniLinksPlugin.onCancel(arguments);
  }

  /**
   * Forwards the intent to uniLinksPlugin and returns false, so the intent is not marked as
   * consumed.
   */
  @Override
  public boolean onNewIntent(@NonNull Intent intent) {
    uniLinksPlugin.onNewIntent(intent);
    return false;
  }
}
