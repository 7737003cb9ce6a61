/*
 * Shows a page from BASE_URL in this layout. loadUrl prefixes the given path with the base, the
 * stored code and the current language, shows a loading view and loads an unattached WebView; that
 * WebView's client later replaces the loading view with the page or an error layout. The state of
 * the latest load (its arguments, success flag, WebView and the handler's retry timer) lives in
 * fields shared by the client, the retry button and the timer. Each loadUrl call ends the previous
 * load, and until a load succeeds a timer starts it again every RETRY_MILLIS. Without a network
 * only a no-network layout is shown.
 */
package de.norvifen.kiosk.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.annimon.stream.Stream;

import de.norvifen.kiosk.R;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.util.LocaleHelper;
import de.norvifen.kiosk.util.Log;
import de.norvifen.kiosk.util.LogUtils;
import de.norvifen.kiosk.util.NetworkUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Create a embedded old webview
 */
public class EmbeddedOldWebView extends LinearLayout {

    private static final String TAG = LogUtils.makeLogTag(EmbeddedOldWebView.class);

    /**
     * Full-size placeholder with centered white loading text, shown while the WebView loads
     * unattached.
     */
    public static class LoadingLayout extends RelativeLayout {
        public LoadingLayout(Context context) {
            super(context);

            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            TextView loadingTextView = new TextView(context);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            loadingTextView.setLayoutParams(params);
            loadingTextView.setText(R.string.loading_content);
            loadingTextView.setTextColor(Color.WHITE);
            addView(loadingTextView);
        }
    }

    /**
     * Shown when the page finished with an error; its button restarts the last load with the same
     * path and JavaScript commands.
     */
    private class ErrorLayout extends LinearLayout {
        public ErrorLayout(Context context) {
            super(context);

            setOrientation(VERTICAL);

            TextView errorTextView = new TextView(context);
            errorTextView.setText(R.string.loading_content_error);
            errorTextView.setTextColor(Color.WHITE);
            addView(errorTextView);

            Button loadButton = new Button(context);
            loadButton.setText(R.string.retry);
            loadButton.setTextColor(Color.WHITE);
            loadButton.setBackgroundColor(PrefUtils.getAccentColor());
            loadButton.setOnClickListener(view -> {
                loadUrl(lastUrl, lastJavascriptCommands);
            });
            addView(loadButton);
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        /**
         * Stays 0 unless an error is reported; it is never reset, but each load makes a new
         * client.
         */
        private int errorCode = 0;
        private List<String> javascriptCommands;

        public CustomWebViewClient(List<String> javascriptCommands) {
            this.javascriptCommands = javascriptCommands;
        }

        @Override
        public void onPageFinished(WebView webView, String url) {
            // Only pages under BASE_URL of the latest load replace the loading view. The WebView
            // loads unattached and is added only here.
            if (url.startsWith(BASE_URL) && webView == EmbeddedOldWebView.this.webView) {
                removeAllViews();
                // Setting success keeps the pending retry timer from reloading.
                if (errorCode == 0) {
                    success = true;
                    // The commands are joined without separators into one function body that runs
                    // as a javascript: URL, so ["a();", "b();"] gives javascript:(function()
                    // {a();b();})(); each command must end its own statement.
                    if (!javascriptCommands.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        sb.append("javascript:(function() {");
                        Stream.of(javascriptCommands).forEach(sb::append);
                        sb.append("})()");
                        webView.loadUrl(sb.toString());
                    }
                    addView(webView);
                } else {
                    addView(new ErrorLayout(getContext()));
                }
            }
            super.onPageFinished(webView, url);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.M)
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // This overload runs on API 23 and later, the four-argument one below on older
            // versions. Both store the code through the shared handler; here only for the page
            // itself, as a failed image or script leaves the page working.
            if (request.isForMainFrame()) {
                onReceivedError(view, error.getErrorCode(), error.getDescription().toString());
            }
            super.onReceivedError(view, request, error);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            onReceivedError(view, errorCode, description);
        }

        /**
         * Both overloads use this method; a stored nonzero code makes onPageFinished show
         * ErrorLayout instead of the page.
         */
        private void onReceivedError(WebView view, int errorCode, String description) {
            Log.e(TAG, String.format("%d\t%s", errorCode, description));
            this.errorCode = errorCode;
        }
    }

    /**
     * If a load has not succeeded after this delay, it is started again, and that schedules
     * another retry. So reloads repeat every 5 s until success, including after errors, or until
     * the view is detached.
     */
    private static final int RETRY_MILLIS = 5000;

    /**
     * The path as passed, before the prefix and the noframe parameter are added, so retries
     * rebuild the same full URL.
     */
    private String lastUrl;
    private List<String> lastJavascriptCommands;
    /**
     * Reset by each loadUrl and set by onPageFinished on an error-free page; the retry timer
     * reloads only while it is false.
     */
    private boolean success = false;
    // The WebView of the latest load, and the handler of its retry timer.
    private WebView webView;
    /**
     * Bound to the looper of the constructing thread, so retries run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Prefix of every loaded URL and the only origin whose permission requests are granted.
     */
    private final String BASE_URL = "https://view.kiosk-host.example";

    public EmbeddedOldWebView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Centers the loading, error and no-network layouts.
        setGravity(Gravity.CENTER);
    }

    public void loadUrl(String url, String... javascriptCommands) {
        // Arrays.asList gives a fixed-size list backed by the array.
        loadUrl(url, Arrays.asList(javascriptCommands));
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadUrl(String url, List<String> javascriptCommands) {
        Log.v(TAG, "load: " + url);
        lastUrl = url;
        lastJavascriptCommands = javascriptCommands;
        success = false;
        // The previous load ends here: its retry timer is cancelled and its WebView destroyed.
        handler.removeCallbacksAndMessages(null);
        if (webView != null) {
            webView.destroy();
        }
        removeAllViews();

        // When offline no timer is set, so nothing retries until loadUrl is called again.
        if (NetworkUtil.isConnected()) {
            addView(new LoadingLayout(getContext()));

            webView = new WebView(getContext());
            webView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            // The transparent background lets this layout's own background show behind the page.
            webView.setBackgroundColor(Color.TRANSPARENT);
            webView.setLayerType(LAYER_TYPE_SOFTWARE, null);

            WebSettings webSettings = webView.getSettings();

            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            String cacheDirPath = String.format("%s/cache", getContext().getCacheDir().getPath());
            webSettings.setAppCachePath(cacheDirPath);
            webSettings.setAllowFileAccess(true);
            webSettings.setAppCacheEnabled(true);
            // LOAD_DEFAULT uses cached resources while they are valid and fetches from the network
            // otherwise.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);

            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    Log.v(TAG, "onPermissionRequest");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Pages with BASE_URL's scheme, host and port get every resource they
                        // request; requests from other origins are denied.
                        if (isBaseOrigin(request.getOrigin())) {
                            request.grant(request.getResources());
                        } else {
                            request.deny();
                        }
                    }
                }
            });
            webView.setWebViewClient(new CustomWebViewClient(javascriptCommands));

            // The path "menu?x=1" becomes "menu?x=1&noframe=true" and then
            // BASE_URL/<code>/<language>/menu?x=1&noframe=true, while "menu" gets "?noframe=true".
            url += url.contains("?") ? "&" : "?";
            url += "noframe=true";
            url = String.format("%s/%s/%s/%s", BASE_URL, PrefUtils.getCode(), LocaleHelper.getLanguage(getContext()), url);
            Log.i(TAG, "Loading url: " + url);
            final String finalUrl = url;
            // The timer reloads from lastUrl, not from finalUrl, which is only logged, so the
            // prefix is added only once; the reload then posts the next timer.
            handler.postDelayed(() -> {
                if (!success) {
                    Log.i(TAG, "Retry url: " + finalUrl);
                    loadUrl(lastUrl, lastJavascriptCommands);
                }
            }, RETRY_MILLIS);
            // The timer is posted before loading and any earlier one was cancelled above, so each
            // load has at most one pending retry.
            webView.loadUrl(url);
        } else {
            addView(new NetworkUtil.NoNetworkLayout(getContext()));
        }
    }

    /**
     * The retry timer ends with the view: its screen is gone, and a new screen makes a new view.
     */
    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * Scheme and host match ignoring case, ports must be equal as parsed (-1 when a URI names
     * none), and a null origin never matches.
     */
    private boolean isBaseOrigin(@Nullable Uri origin) {
        if (origin == null) return false;
        Uri base = Uri.parse(BASE_URL);
        return base.getScheme() != null && base.getScheme().equalsIgnoreCase(origin.getScheme())
                && base.getHost() != null && base.getHost().equalsIgnoreCase(origin.getHost())
                && base.getPort() == origin.getPort();
    }
}
