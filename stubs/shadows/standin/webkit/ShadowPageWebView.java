// Stand-in for the WebView's page engine (Chromium), which Robolectric's WebView lacks: a page
// loaded from a string that redirects (<meta http-equiv="refresh" content="N; url=...">) navigates
// after N seconds as a browser does: its WebViewClient is asked first (shouldOverrideUrlLoading),
// and when it doesn't take the URL, the URL is loaded. Registered in robolectric.properties.
package standin.webkit;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends Robolectric's ShadowWebView so that a refresh found in loaded data is posted to the main
 * looper. Under Robolectric the navigation runs only once the test advances that looper's clock by
 * N seconds, and it is skipped if destroy was called.
 */
@Implements(WebView.class)
public class ShadowPageWebView extends ShadowWebView {
    private static final Pattern REFRESH = Pattern.compile(
            "<meta[^>]*http-equiv=[\"']?refresh[\"']?[^>]*content=[\"']?\\s*(\\d+)\\s*;\\s*url=([^\"'>\\s]+)",
            Pattern.CASE_INSENSITIVE);

    @RealObject
    private WebView page;

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        Matcher refresh = REFRESH.matcher(data == null ? "" : data);
        if (refresh.find()) {
            String url = refresh.group(2);
            new Handler(Looper.getMainLooper()).postDelayed(() -> navigate(url), Long.parseLong(refresh.group(1)) * 1000);
        }
    }

    private void navigate(String url) {
        if (wasDestroyCalled()) {
            return;
        }
        WebViewClient client = getWebViewClient();
        if (client == null || !client.shouldOverrideUrlLoading(page, redirect(url))) {
            page.loadUrl(url);
        }
    }

    private static WebResourceRequest redirect(String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return true;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
