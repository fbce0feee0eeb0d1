/*
 * Reads the current Wi-Fi state through Android system services: the connected network's SSID, the
 * device and gateway IPv4 addresses, and whether Wi-Fi is switched on. getSSID first asks
 * WifiManager through getSSidBelowQ and, only when that gives an empty string, falls back on
 * Android 10 and later to the transport info in the active network's capabilities. getWifiInfo
 * picks a single source by SDK level: connection and DHCP info below Android 10, and the active
 * network's link properties from then on. Every method is static and keeps no state between calls.
 */
package android.src.main.java.com.gartelio.adas.native_plugin.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;

import com.gartelio.log.AppLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

public class WifiUtil {

    private static final String TAG = "WifiUtil";

    /**
     * 获取 wifi ssid
     *
     * @param context 上下文
     * @return SSID
     */
    public static String getSSID(Context context) {
        // The WifiManager result is already unquoted and is empty when Wi-Fi is off or not
        // connected, so any non-empty value is final.
        String ssid = getSSidBelowQ(context);
        if (!ssid.isEmpty()) {
            return ssid;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        // Below Android 10 there is no fallback, so ssid stays the empty string from getSSidBelowQ
        // and the method returns an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+
            AppLog.i(TAG, "get ssid use Q API: ");
            NetworkCapabilities nc = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && nc.getTransportInfo() instanceof WifiInfo) {
                WifiInfo wifiInfo = (WifiInfo) nc.getTransportInfo();
                AppLog.i(TAG, "wifiInfo: " + wifiInfo);
                if (wifiInfo != null) {
                    ssid = wifiInfo.getSSID();
                }
            }
        }
        // The fallback path can still yield the UNKNOWN_SSID placeholder, which is mapped to an
        // empty string. Otherwise every double quote is removed, so "\"Home\"" becomes Home.
        if (TextUtils.isEmpty(ssid) || ssid.equals(WifiManager.UNKNOWN_SSID)) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    /**
     * 通过 WifiManager 获取SSID
     *
     * @param context 上下文
     * @return SSID 获取失败返回 空字符串
     */
    private static String getSSidBelowQ(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            AppLog.i(TAG, "WifiManager is not available");
            return "";
        }
        if (!wifiManager.isWifiEnabled()) {
            AppLog.i(TAG, "WifiManager is not enabled");
            return "";
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            AppLog.i(TAG, "WifiInfo is not available");
            return "";
        }
        String ssid = wifiInfo.getSSID();

        if (!TextUtils.isEmpty(ssid) && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
            // The platform wraps a UTF-8 SSID in double quotes. Only one outer pair is cut here,
            // so "\"Cafe\"" becomes Cafe, and any quotes left inside are removed by the replace
            // below.
            if (ssid.startsWith("\"") && ssid.endsWith("\"")) {
                ssid = ssid.substring(1, ssid.length() - 1);
            }
            // A quoted empty name "\"\"" is empty after trimming and is reported as not found.
            if (TextUtils.isEmpty(ssid)) {
                return "";
            } else {
                return ssid.replace("\"", "");
            }
        } else {
            AppLog.i(TAG, "Not connected to Wi-Fi, ssid: " + ssid);
            return "";
        }

    }

    /**
     * Returns a map with the optional keys deviceIp and gatewayIp as dotted IPv4 strings. A key is
     * absent when no IPv4 value is found. An exception is printed, and the method then returns
     * whatever was collected before it.
     */
    public static Map<String, String> getWifiInfo(Context context) {
        Map<String, String> wifiMap = new HashMap<>();
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                    // getIpAddress packs the lowest address byte into the lowest bits, so
                    // 0x0100A8C0 prints as 192.168.0.1. A value of 0 means there is no address, so
                    // the key is left out.
                    int ipAddress = wifiInfo.getIpAddress();
                    if (ipAddress != 0) {
                        wifiMap.put("deviceIp", String.format("%d.%d.%d.%d",
                                (ipAddress & 0xff),
                                (ipAddress >> 8 & 0xff),
                                (ipAddress >> 16 & 0xff),
                                (ipAddress >> 24 & 0xff)));
                    }
                    DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
                    // The gateway uses the same byte order, and zero means DHCP supplied no
                    // gateway.
                    if (dhcpInfo != null && dhcpInfo.gateway != 0) {
                        wifiMap.put("gatewayIp", String.format("%d.%d.%d.%d",
                                (dhcpInfo.gateway & 0xff),
                                (dhcpInfo.gateway >> 8 & 0xff),
                                (dhcpInfo.gateway >> 16 & 0xff),
                                (dhcpInfo.gateway >> 24 & 0xff)));
                    }
                }
            } else {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    Network network = connectivityManager.getActiveNetwork();
                    if (network != null) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        if (linkProperties != null) {
                            // Only the first IPv4 link address is kept, and IPv6 addresses are
                            // skipped.
                            for (LinkAddress linkAddress : linkProperties.getLinkAddresses()) {
                                InetAddress address = linkAddress.getAddress();
                                if (address instanceof Inet4Address) {
                                    wifiMap.put("deviceIp", address.getHostAddress());
                                    break;
                                }
                            }
                            // The gateway comes from the first default route that has an IPv4
                            // gateway. Other routes, and default routes with IPv6 gateways, are
                            // ignored.
                            for (RouteInfo route : linkProperties.getRoutes()) {
                                if (route.isDefaultRoute()) {
                                    InetAddress gateway = route.getGateway();
                                    if (gateway instanceof Inet4Address) {
                                        wifiMap.put("gatewayIp", gateway.getHostAddress());
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return wifiMap;
    }

    /**
     * 检查 wifi 是否打开
     *
     * @param context 上下文
     * @return true 表示可用；false 表示不可用。
     */
    public static boolean isWifiEnable(Context context) {
        // Reports only whether the Wi-Fi radio is switched on, not whether a network is connected.
        // A missing WifiManager counts as off.
        WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            AppLog.i(TAG, "WifiManager is not available");
            return false;
        }
        if (!wifiManager.isWifiEnabled()) {
            AppLog.i(TAG, "WifiManager is not enabled");
            return false;
        }
        return true;
    }

}
