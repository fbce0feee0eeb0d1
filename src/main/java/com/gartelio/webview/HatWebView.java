/*
 * Wraps an Android WebView as a Flutter platform view. It has its own method channel, named by the
 * creation arguments. Dart can load a URL or an HTML string into it. Navigations to URLs with a
 * payment-app prefix are reported to Dart through "method:onPayDetected" and handed to an external
 * app when one can handle them. Downloads are handed to an ACTION_VIEW activity. The constructor
 * builds the channel first and the WebView second.
 */
package com.gartelio.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.gartelio.log.AppLog;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import org.json.JSONException;
import org.json.JSONObject;

public class HatWebView implements PlatformView {
    private static final String TAG = HatWebView.class.getSimpleName();

    /**
     * Set in init. Also used by dispose and by the navigation client to notify Dart.
     */
    protected MethodChannel methodChannel;

    private WebView webView;

    /**
     * MethodCall调用时触发
     */
    private final MethodChannel.MethodCallHandler methodCallHandler = new MethodChannel.MethodCallHandler() {
        @Override
        public void onMethodCall(MethodCall call, MethodChannel.Result result) {
            AppLog.d(TAG,"webview onMethodCall, method: " + call.method + "\nparams: "
                    + call.arguments);
            switch (call.method) {
                case "method:loadUrl":
                    String url = call.argument("param:url");
                    webView.loadUrl(url);
                    // The reply comes once loading is started, not when the page finishes.
                    result.success(null);
                    break;
                case "method:loadDataFromString":
                    String data = call.argument("param:data");
                    String mimeType = call.argument("param:mimeType");
                    String encoding = call.argument("param:encoding");
                    // A null base URL and null history URL. The MIME type and encoding come from
                    // Dart as given.
                    webView.loadDataWithBaseURL(null, data, mimeType, encoding, null);
                    result.success(null);
                    break;
                default:
                    result.notImplemented();
                    break;
            }
        }
    };


    @Override
    public View getView() {
        return webView;
    }

    @Override
    public void dispose() {
        // Unregistering first stops the channel from routing calls to a WebView that is about to
        // be destroyed.
        methodChannel.setMethodCallHandler(null);
        webView.destroy();
    }


    public HatWebView(Context context, BinaryMessenger messenger, JSONObject args) {
        init(context, messenger, args);
        initWebView(context);
    }

    private void init(Context context, BinaryMessenger messenger, JSONObject args) {
        try {
            // Without "param:channel_name" the exception is printed and methodChannel stays null,
            // so the next line throws NullPointerException and creation fails.
            methodChannel = new MethodChannel(messenger, args.getString("param:channel_name"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        methodChannel.setMethodCallHandler(methodCallHandler);

    }

    private void initWebView(final Context context) {
        webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        // Pinch zoom stays on while the on-screen zoom buttons are hidden.
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        // Honours the page's viewport meta tag and zooms out so wide pages fit the view.
        settings.setLoadWithOverviewMode(true);
        // Compatibility mode lets an HTTPS page load some HTTP content, such as images.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setDomStorageEnabled(true);
        settings.setBlockNetworkImage(false);
        // Every load goes to the network rather than the HTTP cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                AppLog.d(TAG, "download url: " + url);

                //启动默认浏览器进行文件下载
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Needed to start an activity from a context that may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                // If no app handles the URL, the exception is logged and the download is dropped.
                try {
                    webView.getContext().startActivity(intent);
                } catch (Exception e) {
                    AppLog.e(TAG, "启动下载失败: " + e.getMessage());
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webReq) {
                String url = webReq.getUrl().toString();

                AppLog.d(TAG, "shouldOverrideUrlLoading url: " + url);

                if (url.startsWith("alipays:") || url.startsWith("alipay")
                        || url.startsWith("weixin://wap/pay?")) {
                    // Dart is told about the payment before the launch is attempted, even when no
                    // app can take it.
                    methodChannel.invokeMethod("method:onPayDetected", null);

                    try {
                        //跳转支付客户端
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        // 防止没有安装的情况
                        if (intent.resolveActivity(context.getPackageManager()) != null) {
                            webView.getContext().startActivity(intent);
                            // Returning true stops the WebView from loading the payment URL
                            // itself.
                            return true;
                        } else {
                            AppLog.d(TAG, "支付宝、微信未安装或不支持");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        AppLog.e(TAG, "启动客户端失败: " + e.getMessage());
                    }
                }

                // False lets the WebView load the URL as normal.
                return false;
            }
        });
    }
}
