/*
 * Exercises NativePlugin on the native_plugin channel under Robolectric, mostly by shaping the
 * shadowed system services and reading the plugin's answers. Each test starts from an activity
 * built in setUp with the engine attached; the last test swaps in an engine on the bare
 * application. value idles the main looper once and reads whatever has arrived, while call waits
 * up to two seconds. Some calls stay pending until a network comes up or an activity result
 * arrives, and the tests check that the reply stays empty until then.
 */
package com.gartelio.adas.native_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

import io.flutter.embedding.engine.FlutterEngine;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Activity activity;
    private FlutterEngine engine;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new FlutterEngine(activity);
        engine.addPlugin(new NativePlugin());
        // Attaching lets the plugin use the activity and receive its results through
        // getActivityBinding.
        engine.attachToActivity(activity);
    }

    private FlutterEngine.Reply call(String method, Object args) {
        FlutterEngine.Reply reply = engine.call("native_plugin", method, args);
        // The await result is ignored, so a reply that never came shows up to callers as a null
        // value.
        reply.await(2000, () -> shadowOf(Looper.getMainLooper()).idle());
        return reply;
    }

    /** Answered at once, or null while the call waits. */
    private Object value(String method) {
        FlutterEngine.Reply reply = engine.call("native_plugin", method, null);
        shadowOf(Looper.getMainLooper()).idle();
        return reply.value();
    }

    private void connectWifi(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** The system brings up its network of the transport; returns it. */
    private Network bringUp(int transport) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first network the manager lists whose capabilities include the transport.
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities.hasTransport(transport)) {
                // Adding these capabilities, setting them back and idling makes the change visible
                // to the plugin; the pending switch calls in the tests answer only after this.
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
                shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED);
                shadowOf(manager).setNetworkCapabilities(network, capabilities);
                shadowOf(Looper.getMainLooper()).idle();
                return network;
            }
        }
        throw new AssertionError("no network of transport " + transport);
    }

    @Test
    public void readsTheConnectedWifi() throws Exception {
        connectWifi("CamAP_0042");
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addLinkAddress(new LinkAddress("127.0.0.2/8"));
        link.addRoute(new RouteInfo(InetAddress.getByName("127.0.0.1")));
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);

        assertEquals("CamAP_0042", value("getSSID"));
        assertEquals(true, value("isWifiEnable"));
        Map<String, String> expected = new HashMap<>();
        expected.put("deviceIp", "127.0.0.2");
        expected.put("gatewayIp", "127.0.0.1");
        assertEquals(expected, value("getWifiInfo"));
    }

    @Test
    public void wifiOffGivesNoSsidAndQuotesNeverReachDart() {
        connectWifi("\"Cam\"AP\"");
        // Every quote is stripped, not only the surrounding pair: the inner one goes too.
        assertEquals("CamAP", value("getSSID"));
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        // With Wi-Fi off, getSSID answers an empty string even though the connection info still
        // holds an SSID.
        assertEquals("", value("getSSID"));
        assertEquals(false, value("isWifiEnable"));
    }

    @Test
    public void theActiveWifisUnknownSsidMarkerIsNoSsid() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        // A freshly built WifiInfo carries the platform's unknown-SSID marker, which the plugin
        // must answer as an empty string.
        shadowOf(capabilities).setTransportInfo(ShadowWifiInfo.newInstance());
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
        assertEquals("", value("getSSID"));
    }

    @Test
    public void switchesBindTheProcessToTheNetworkThatComesUp() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Starts from reset so that no earlier binding carries over; its answer is not checked
        // here.
        value("reset");
        assertNull(manager.getBoundNetworkForProcess());

        FlutterEngine.Reply wifi = engine.call("native_plugin", "switchToWifi", null);
        // Still pending: switchToWifi answers only once a Wi-Fi network comes up.
        assertNull(wifi.kind());
        Network wifiNetwork = bringUp(NetworkCapabilities.TRANSPORT_WIFI);
        assertEquals(true, wifi.value());
        // The process is bound to the very network that came up.
        assertEquals(wifiNetwork, manager.getBoundNetworkForProcess());
        // With that network already up, bringUpWifi answers true at once.
        assertEquals(true, value("bringUpWifi"));

        FlutterEngine.Reply cellular = engine.call("native_plugin", "switchTo4G", null);
        assertNull(cellular.kind());
        Network cellularNetwork = bringUp(NetworkCapabilities.TRANSPORT_CELLULAR);
        assertEquals(true, cellular.value());
        assertEquals(cellularNetwork, manager.getBoundNetworkForProcess());
        assertEquals(true, value("bringUpCellular"));

        assertEquals(true, value("reset"));
        assertNull(manager.getBoundNetworkForProcess());
    }

    @Test
    public void repeatedBringUpsKeepOneRequestAndA4GSwitchWithoutSimFails() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        value("reset");
        for (String method : new String[]{"bringUpWifi", "bringUpCellular"}) {
            value(method);
            value(method);
            // After two calls to one bring-up, and again after moving from the Wi-Fi one to the
            // cellular one, only one network callback is registered, so each request replaces the
            // previous one.
            assertEquals(method, 1, shadowOf(manager).getNetworkCallbacks().size());
        }
        // With no SIM, switchTo4G answers false at once instead of waiting for a network.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimState(TelephonyManager.SIM_STATE_ABSENT);
        assertEquals(false, value("switchTo4G"));
    }

    @Test
    public void settingsScreensAnswerWhenTheUserComesBack() {
        FlutterEngine.Reply wifi = engine.call("native_plugin", "connectWifi", null);
        // The Wi-Fi settings screen is started for a result with request code 16; openGPS below
        // uses 17.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, started.intent.getAction());
        assertEquals(16, started.requestCode);
        connectWifi("CamAP_0042");
        // A result with another request code is not handled and leaves the call pending.
        assertFalse(engine.getActivityBinding().onActivityResult(99, Activity.RESULT_OK, null));
        assertNull(wifi.kind());
        engine.getActivityBinding().onActivityResult(16, Activity.RESULT_OK, null);
        // The answer is the SSID that was connected while the settings screen was open.
        assertEquals("CamAP_0042", wifi.value());

        FlutterEngine.Reply gps = engine.call("native_plugin", "openGPS", null);
        started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, started.intent.getAction());
        assertEquals(17, started.requestCode);
        engine.getActivityBinding().onActivityResult(17, Activity.RESULT_CANCELED, null);
        // Even a cancelled result answers openGPS, here with true.
        assertEquals(true, gps.value());

        // Answers at once and starts the app details screen without waiting for a result.
        assertEquals(true, value("openAppSettings"));
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.hikvision.automobileblack", details.getDataString());
    }

    @Test
    public void readsTheClipboardsFirstText() {
        // An empty clipboard reads as an empty string, not null.
        assertEquals("", call("readClipboard", null).value());
        ClipData clip = ClipData.newPlainText("link", "hatcam://device/bind?sn=CAM0001");
        // Only the first item's text is answered; the second item is ignored.
        clip.addItem(new ClipData.Item("second"));
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(clip);
        assertEquals("hatcam://device/bind?sn=CAM0001", call("readClipboard", null).value());
    }

    @Test
    public void opensTheBrowserTheInstallerAndFinishes() throws Exception {
        assertEquals(true, value("canWrite"));
        // gotoBrowser takes the URL string itself as its argument, not a map.
        assertEquals(true, call("gotoBrowser", "http://127.0.0.1:8080/help").value());
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://127.0.0.1:8080/help", browser.getDataString());

        // The file is never created; installApk still answers true and starts the installer.
        File apk = new File(app.getCacheDir(), "update.apk");
        Map<String, Object> args = new HashMap<>();
        args.put("apkPath", apk.getPath());
        args.put("authority", "com.hikvision.automobileblack.fileprovider");
        assertEquals(true, engine.call("native_plugin", "installApk", args).value());
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI is built from the authority, a root segment and the apk's canonical path.
        assertEquals("content://com.hikvision.automobileblack.fileprovider/root" + apk.getCanonicalPath(),
                install.getDataString());
        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Masking keeps only the two required flags, so any extra flags are allowed.
        assertEquals(flags, install.getFlags() & flags);

        assertEquals(true, value("finish"));
        assertTrue(activity.isFinishing());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void readsScreenStorageAndGps() {
        // Width comes back as 360, the dp figure, while height comes back as 1920, which is 640 dp
        // at the xxhdpi density of 3.
        assertEquals(360, value("getScreenWidth"));
        assertEquals(1920, value("getScreenHeight"));
        // Arguments are total, free and available blocks; 4,096,000,000 is 1,000,000 blocks times
        // Robolectric's default 4096-byte block size, so the total of 2,000,000 plays no part.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 2_000_000, 1_000_000, 1_000_000);
        assertEquals(4_096_000_000L, value("storageSpace"));

        // Before the GPS feature is declared, isGPSOn already answers true.
        assertEquals(true, value("isGPSOn"));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Once the feature is declared, the answer follows the GPS provider's enabled state.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        assertEquals(false, value("isGPSOn"));
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertEquals(true, value("isGPSOn"));
    }

    @Test
    public void withoutAnActivityScreensAreLeftAloneAndCallsAreAnswered() {
        // A new engine on the application, never attached to an activity, replaces the one from
        // setUp.
        engine = new FlutterEngine(app);
        engine.addPlugin(new NativePlugin());
        // Calls that open screens answer at once with empty or false values instead of staying
        // pending.
        assertEquals("", value("connectWifi"));
        assertEquals(false, value("openGPS"));
        assertEquals(false, value("openAppSettings"));
        // Unlike in the activity-backed case, isGPSOn answers false here.
        assertEquals(false, value("isGPSOn"));
        assertEquals(true, call("gotoBrowser", "http://127.0.0.1:8080/help").value());
        // gotoBrowser still answers true, yet no activity has been started.
        assertNull(shadowOf(app).getNextStartedActivity());
        for (String method : new String[]{"canWrite", "switchToWifi", "switchTo4G"}) {
            assertEquals(method, false, value(method));
        }
        // Screen sizes answer an error with code UNAVAILABLE instead of a value.
        assertEquals("UNAVAILABLE", engine.call("native_plugin", "getScreenWidth", null).errorCode());
        assertEquals("UNAVAILABLE", engine.call("native_plugin", "getScreenHeight", null).errorCode());
    }
}
