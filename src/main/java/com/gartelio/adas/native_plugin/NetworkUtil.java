/*
 * Binds the whole process to a cellular or Wi-Fi network through ConnectivityManager network
 * requests, and tells a listener when the switch is done. Each bring-up method first unregisters
 * the other transport's request, then registers its own. When a network becomes available, the
 * callback unbinds the process, binds it to that network and records the mode in
 * sCurrentNetworkMode. The first pair of methods keeps the listener in a shared static field and
 * posts integer codes through the main-thread handler. The "2" pair calls the listener passed in
 * directly with a boolean. resetNetwork undoes the binding and clears the mode.
 */
package com.gartelio.adas.native_plugin;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.gartelio.log.AppLog;

import java.lang.reflect.Method;

public class NetworkUtil {
    private final static String TAG = "NetworkUtil";
    /**
     * Result codes passed to onCellularAvailable; bringUpCellularNetwork produces codes 2 to 6,
     * and only 3 and 6 leave the process bound to cellular.
     */
    public static final int ON_CELLULAR_AVAILABLE_NO_DEVICE_WIFI_CONNECTED = 1;
    public static final int ON_CELLULAR_AVAILABLE_NO_MOBILE_DATA = 2;
    public static final int ON_CELLULAR_AVAILABLE_ALREADY_MOBILE_DATA = 3;
    public static final int ON_CELLULAR_AVAILABLE_OVERTIME = 4;
    public static final int ON_CELLULAR_AVAILABLE_EXCEPTION = 5;
    public static final int ON_CELLULAR_AVAILABLE_SUCCESS = 6;
    /**
     * Live request callbacks for each transport; each bring-up method unregisters and nulls the
     * other transport's callback before registering its own.
     */
    private static ConnectivityManager.NetworkCallback networkCallbackHttp;
    private static ConnectivityManager.NetworkCallback networkCallbackCellular;
    /**
     * Timeout of the latest bringUpCellularNetwork request, kept so the next call can cancel it
     * before starting a new one.
     */
    private static CountDownTimer cellularTimer;
    /**
     * Set back to true when each request starts and cleared by its first onAvailable, so only the
     * first availability event of a request binds the process.
     */
    private static boolean isCellularStarted = true;
    private static boolean isHttpStarted = true;
    /**
     * Shared listener, overwritten by every bringUpCellularNetwork/bringUpHttpNetwork call and
     * read by sendMsg only when its posted task runs.
     */
    private static INetworkChangeOnAvailable mNetworkListener;
    // -1: no network bound, 1: Wi-Fi bound, 2: cellular bound
    private static int sCurrentNetworkMode = -1;
    /**
     * Delivers the first pair's results on the main thread, whatever thread runs the network
     * callbacks.
     */
    final static Handler mainHandler = new Handler(Looper.getMainLooper());

    private static boolean isMobileEnabled(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getMobileDataEnabled is not a public method, so it is looked up by reflection and
            // made accessible before it is invoked.
            Method method = ConnectivityManager.class.getDeclaredMethod("getMobileDataEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(cm);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure ends here, including a null ConnectivityManager, which throws on invoke.
        // Returning true lets the request go ahead, so the timeout or the request itself settles
        // the outcome instead.
        return true;
    }

    private static boolean hasSIMCard(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            // Without a TelephonyManager the SIM is assumed present, so this check does not block
            // the request.
            return true;
        }
        int simState = tm.getSimState();
        // Only absent and unknown count as "no SIM"; other states, such as locked or ready, count
        // as present.
        if (TelephonyManager.SIM_STATE_ABSENT == simState || TelephonyManager.SIM_STATE_UNKNOWN == simState) {
            return false;
        }
        return true;
    }

    public static void bringUpCellularNetwork(Context context, INetworkChangeOnAvailable networkListener) {
        NetworkUtil.mNetworkListener = networkListener;

        // Mode 2 means the process is already bound to cellular, so code 3 is reported and no new
        // request is made. The listener is stored first, so this caller receives the message.
        if (sCurrentNetworkMode == 2) {
            if (NetworkUtil.mNetworkListener != null) {
                AppLog.i(TAG, "bringUpCellularNetwork already success " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                sendMsg(mainHandler, false, ON_CELLULAR_AVAILABLE_ALREADY_MOBILE_DATA);
            }
            return;
        }

        // If mobile data is off or there is no SIM, code 2 is reported without registering
        // anything.
        if (!isMobileEnabled(context) || !hasSIMCard(context)) {
            sCurrentNetworkMode = -1;
            if (NetworkUtil.mNetworkListener != null) {
                AppLog.i(TAG, "bringUpCellularNetwork no mobile success " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                sendMsg(mainHandler, false, ON_CELLULAR_AVAILABLE_NO_MOBILE_DATA);
            }
            return;
        }

        isCellularStarted = true;
        AppLog.i(TAG, "bringUpCellularNetwork start");
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();

        // The finally block nulls the Wi-Fi callback even when unregistering throws; the
        // assignment after it covers a null ConnectivityManager.
        if (networkCallbackHttp != null) {
            if (connMgr != null) {
                try {
                    connMgr.unregisterNetworkCallback(networkCallbackHttp);
                } catch (Exception e) {
                    AppLog.e(TAG, "unregisterNetworkCallback， " + e.getMessage());
                } finally {
                    networkCallbackHttp = null;
                }
            }

            networkCallbackHttp = null;
        }

        // 10000 ms total with a 1000 ms tick: onTick does nothing, and after 10 s without
        // onAvailable the cellular request is unregistered and code 4 is reported.
        CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                // This reads the static field when the timer fires, so it unregisters whichever
                // cellular callback is current at that moment.
                if (networkCallbackCellular != null) {
                    try {
                        if (connMgr != null) {
                            connMgr.unregisterNetworkCallback(networkCallbackCellular);
                        }
                    } catch (Exception e) {
                        AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
                    } finally {
                        networkCallbackCellular = null;
                    }
                }
                if (NetworkUtil.mNetworkListener != null) {
                    sCurrentNetworkMode = -1;
                    AppLog.i(TAG, "bringUpCellularNetwork overtime failure " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                    sendMsg(mainHandler, false, ON_CELLULAR_AVAILABLE_OVERTIME);
                }
            }
        };
        // A request left from an earlier call is dropped with its timeout, so requests don't pile
        // up and that timeout can't drop this request.
        if (cellularTimer != null) {
            cellularTimer.cancel();
        }
        cellularTimer = countDownTimer;
        countDownTimer.start();

        // The earlier cellular request is unregistered here without nulling the field, because the
        // field is overwritten on the next line.
        if (networkCallbackCellular != null && connMgr != null) {
            try {
                connMgr.unregisterNetworkCallback(networkCallbackCellular);
            } catch (Exception e) {
                AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
            }
        }
        networkCallbackCellular = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                // The timer is cancelled first, so a timeout cannot report code 4 after the
                // network has arrived.
                countDownTimer.cancel();

                if (isCellularStarted) {
                    isCellularStarted = false;

                    if (connMgr != null) {
                        // Unbinding before binding clears any earlier Wi-Fi or cellular binding.
                        // The static setProcessDefaultNetwork is the fallback when no
                        // ConnectivityManager was obtained.
                        connMgr.bindProcessToNetwork(null);
                        connMgr.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    if (NetworkUtil.mNetworkListener != null) {
                        sCurrentNetworkMode = 2;
                        AppLog.i(TAG, "bringUpCellularNetwork success " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                        sendMsg(mainHandler, false, ON_CELLULAR_AVAILABLE_SUCCESS);
                    }
                }
            }
        };

        if (connMgr != null) {
            try {
                connMgr.requestNetwork(request, networkCallbackCellular);
            } catch (Exception e) {
                // If registering fails, the timer is stopped so it cannot also report. The process
                // is unbound, and code 5 follows.
                countDownTimer.cancel();
                e.printStackTrace();
                AppLog.e(TAG, "ex:" + e.getMessage());
                if (NetworkUtil.mNetworkListener != null) {
                    sCurrentNetworkMode = -1;
                    AppLog.i(TAG, "bringUpCellularNetwork failed " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                    resetNetwork(context);
                    sendMsg(mainHandler, false, ON_CELLULAR_AVAILABLE_EXCEPTION);
                }
            }
        }
    }

    /**
     * Results are posted to the handler rather than called inline, so the listener runs on the
     * main looper.
     */
    private static void sendMsg(Handler handler, boolean isWifi, int code) {
        handler.post(() -> {
            // The listener is read when the task runs, not when it is posted. For example, if A is
            // set, a code is posted, and setNetworkListener(B) runs before the task, then B
            // receives the code. If null is set in between, the message is dropped.
            INetworkChangeOnAvailable listener = mNetworkListener;
            if (listener != null) {
                if (isWifi) {
                    listener.onWifiAvailable();
                } else {
                    listener.onCellularAvailable(code);
                }
            }
        });
    }

    /**
     * Calls the listener synchronously on the caller's thread. For Wi-Fi the success flag is not
     * passed on: onWifiAvailable is called for both outcomes.
     */
    private static void handleSwitchResult(INetworkChangeOnAvailable listener, boolean isWifi, boolean success) {
        if (listener != null) {
            if (isWifi) {
                listener.onWifiAvailable();
            } else {
                listener.onCellularAvailable2(success);
            }
        }
    }

    public static void bringUpHttpNetwork(Context context, INetworkChangeOnAvailable networkListener) {
        NetworkUtil.mNetworkListener = networkListener;

        // TRANSPORT_WIFI is 1, which matches the Wi-Fi mode value. This shortcut needs a non-null
        // listener; with a null listener a new request is registered anyway.
        if (sCurrentNetworkMode == NetworkCapabilities.TRANSPORT_WIFI && NetworkUtil.mNetworkListener != null) {
            AppLog.i(TAG, "bringUpHttpNetwork already success " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
            sendMsg(mainHandler, true, 0);
            return;
        }

        isHttpStarted = true;

        AppLog.i(TAG, "bringUpHttpNetwork start");
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The request asks for a Wi-Fi transport that is not a VPN. There is no timeout here, so
        // the result waits until a matching network appears or registration fails.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();

        // Any pending cellular request is dropped so it cannot rebind the process after Wi-Fi is
        // bound.
        if (networkCallbackCellular != null) {
            if (connMgr != null) {
                try {
                    connMgr.unregisterNetworkCallback(networkCallbackCellular);
                } catch (Exception e) {
                    AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
                } finally {
                    networkCallbackCellular = null;
                }
            }
            networkCallbackCellular = null;
        }
        // A request left from an earlier call is dropped, so requests don't pile up.
        if (networkCallbackHttp != null && connMgr != null) {
            try {
                connMgr.unregisterNetworkCallback(networkCallbackHttp);
            } catch (Exception e) {
                AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
            }
        }
        networkCallbackHttp = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Only the first onAvailable of this request binds the process and reports; later
                // ones are ignored.
                if (isHttpStarted) {
                    isHttpStarted = false;

                    if (connMgr != null) {
                        connMgr.bindProcessToNetwork(null);
                        connMgr.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(null);
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    if (NetworkUtil.mNetworkListener != null) {
                        sCurrentNetworkMode = NetworkCapabilities.TRANSPORT_WIFI;
                        AppLog.i(TAG, "bringUpHttpNetwork success " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                        sendMsg(mainHandler, true, 0);
                    }
                }

            }
        };

        if (connMgr != null) {
            try {
                connMgr.requestNetwork(request, networkCallbackHttp);
            } catch (Exception e) {
                AppLog.e(TAG, "ex:" + e.getMessage());
                if (NetworkUtil.mNetworkListener != null) {
                    sCurrentNetworkMode = -1;
                    AppLog.i(TAG, "bringUpHttpNetwork failed " + NetworkUtil.mNetworkListener.getClass().getSimpleName());
                    resetNetwork(context);
                    // On failure the listener gets the same onWifiAvailable call as on success,
                    // after resetNetwork has already unbound the process and set the mode to -1.
                    sendMsg(mainHandler, true, 0);
                }
            }
        }
    }

    /**
     * Uses the listener passed in, without storing it in mNetworkListener, and calls it directly
     * from whatever thread runs onAvailable, not through mainHandler.
     */
    public static void bringUpHttpNetwork2(Context context, INetworkChangeOnAvailable listener) {

        // handleSwitchResult does nothing for a null listener, so this branch only returns.
        if (listener == null) {
            handleSwitchResult(listener, true, false);
            return;
        }

        // If Wi-Fi is already bound, success is reported at once and no request is registered.
        if (sCurrentNetworkMode == NetworkCapabilities.TRANSPORT_WIFI) {
            AppLog.i(TAG, "bringUpHttpNetwork already success ");
            handleSwitchResult(listener, true, true);
            return;
        }

        isHttpStarted = true;

        AppLog.i(TAG, "bringUpHttpNetwork start");
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkRequest request = builder.build();

        if (networkCallbackCellular != null) {
            if (connMgr != null) {
                try {
                    connMgr.unregisterNetworkCallback(networkCallbackCellular);
                } catch (Exception e) {
                    AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
                } finally {
                    networkCallbackCellular = null;
                }
            }
            networkCallbackCellular = null;
        }
        networkCallbackHttp = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // After the first event has bound the process, later onAvailable calls report
                // failure without rebinding.
                if (!isHttpStarted) {
                    handleSwitchResult(listener, true, false);
                    return;
                }

                isHttpStarted = false;

                if (connMgr != null) {
                    connMgr.bindProcessToNetwork(null);
                    connMgr.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }

                sCurrentNetworkMode = NetworkCapabilities.TRANSPORT_WIFI;
                AppLog.i(TAG, "bringUpHttpNetwork success ");
                handleSwitchResult(listener, true, true);

            }
        };

        if (connMgr != null) {
            try {
                connMgr.requestNetwork(request, networkCallbackHttp);
            } catch (Exception e) {
                AppLog.e(TAG, "ex:" + e.getMessage());
                // On failure the mode is cleared and the process unbound; because this is a Wi-Fi
                // result, the listener still receives onWifiAvailable.
                sCurrentNetworkMode = -1;
                AppLog.i(TAG, "bringUpHttpNetwork failed ");
                resetNetwork(context);
                handleSwitchResult(listener, true, false);
            }
        }
    }

    /**
     * Follows the same steps as bringUpCellularNetwork, but reports booleans directly to the
     * listener passed in. A null listener returns before any check or request.
     */
    public static void bringUpCellularNetwork2(Context context, INetworkChangeOnAvailable listener) {

        if (listener == null) {
            return;
        }

        if (sCurrentNetworkMode == 2) {
            AppLog.i(TAG, "bringUpCellularNetwork already success ");
            handleSwitchResult(listener, false, true);
            return;
        }

        // Mobile data off or no SIM is reported as false, with no request registered.
        if (!isMobileEnabled(context) || !hasSIMCard(context)) {
            sCurrentNetworkMode = -1;
            AppLog.i(TAG, "bringUpCellularNetwork no mobile success ");
            handleSwitchResult(listener, false, false);
            return;
        }

        isCellularStarted = true;
        AppLog.i(TAG, "bringUpCellularNetwork start");
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        builder.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        NetworkRequest request = builder.build();

        if (networkCallbackHttp != null) {
            if (connMgr != null) {
                try {
                    connMgr.unregisterNetworkCallback(networkCallbackHttp);
                } catch (Exception e) {
                    AppLog.e(TAG, "unregisterNetworkCallback， " + e.getMessage());
                } finally {
                    networkCallbackHttp = null;
                }
            }

            networkCallbackHttp = null;
        }

        // A 10 s timeout that unregisters the cellular callback and reports false. This timer is
        // kept only in this method, so only this request's onAvailable or failure path cancels it.
        CountDownTimer countDownTimer = new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {
                if (networkCallbackCellular != null) {
                    try {
                        if (connMgr != null) {
                            connMgr.unregisterNetworkCallback(networkCallbackCellular);
                        }
                    } catch (Exception e) {
                        AppLog.e(TAG, "unregisterNetworkCallback " + e.getMessage());
                    } finally {
                        networkCallbackCellular = null;
                    }
                }
                sCurrentNetworkMode = -1;
                AppLog.i(TAG, "bringUpCellularNetwork overtime failure ");
                handleSwitchResult(listener, false, false);
            }
        };
        countDownTimer.start();

        networkCallbackCellular = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {

                countDownTimer.cancel();

                // Later onAvailable calls for the same request report true again but do not rebind
                // the process.
                if (!isCellularStarted) {
                    AppLog.i(TAG, "bringUpCellularNetwork, isCellularStarted");
                    handleSwitchResult(listener, false, true);
                    return;
                }

                isCellularStarted = false;

                if (connMgr != null) {
                    connMgr.bindProcessToNetwork(null);
                    connMgr.bindProcessToNetwork(network);
                } else {
                    ConnectivityManager.setProcessDefaultNetwork(null);
                    ConnectivityManager.setProcessDefaultNetwork(network);
                }

                // Unlike the first cellular method, the mode is set here regardless of any shared
                // listener.
                sCurrentNetworkMode = 2;
                AppLog.i(TAG, "bringUpCellularNetwork success ");
                handleSwitchResult(listener, false, true);

            }
        };

        if (connMgr != null) {
            try {
                connMgr.requestNetwork(request, networkCallbackCellular);
            } catch (Exception e) {
                // A registration error cancels the timer so the listener is not told twice, then
                // unbinds and reports false.
                countDownTimer.cancel();
                e.printStackTrace();
                AppLog.e(TAG, "ex:" + e.getMessage());
                sCurrentNetworkMode = -1;
                AppLog.i(TAG, "bringUpCellularNetwork failed ");
                resetNetwork(context);
                handleSwitchResult(listener, false, false);
            }
        }
    }

    /**
     * Clears the process binding and the recorded mode; any registered network callbacks are left
     * in place.
     */
    public static void resetNetwork(Context context) {
        AppLog.i(TAG, "resetNetwork");

        ConnectivityManager connMgr = null;
        if (context != null) {
            connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        AppLog.i(TAG, "connMgr: " + connMgr + ", sdk: " + Build.VERSION.SDK_INT);

        boolean success;

        // A null context gives no ConnectivityManager, so the static setProcessDefaultNetwork is
        // used instead.
        if (connMgr != null) {
            success = connMgr.bindProcessToNetwork(null);
        } else {
            success = ConnectivityManager.setProcessDefaultNetwork(null);
        }
        // The mode is cleared even if unbinding returned false, so the next bring-up call always
        // registers a new request rather than taking the shortcut.
        sCurrentNetworkMode = -1;
        AppLog.i(TAG, "resetNetwork success: " + success);
    }

    /**
     * Replaces the shared listener. Results already posted by sendMsg go to whichever listener is
     * set when they run, and setting null silences them.
     */
    public static void setNetworkListener(INetworkChangeOnAvailable listener) {
        mNetworkListener = listener;
    }
}
