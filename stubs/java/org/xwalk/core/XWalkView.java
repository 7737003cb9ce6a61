/*
 * Stand-in for org.xwalk.core.XWalkView of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. Instead of its own engine it holds an
 * android.webkit.WebView, hands the loads to it, and calls the XWalkResourceClient and XWalkUIClient
 * set on it from the WebView's WebViewClient and WebChromeClient.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class XWalkView extends FrameLayout {

    private final WebView webView;

    private XWalkResourceClient resourceClient = new XWalkResourceClient(this);

    private XWalkUIClient uiClient = new XWalkUIClient(this);

    // State of the page load in progress, read when it finishes.
    private boolean loadFailed = false;
    private boolean loadStopped = false;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        webView = new WebView(context);
        webView.setWebViewClient(new ViewClient());
        webView.setWebChromeClient(new ChromeClient());
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Hands out the WebView's android.webkit.WebSettings, whereas Crosswalk's XWalkView returns
     * its own XWalkSettings.
     */
    public WebSettings getSettings() {
        return webView.getSettings();
    }

    public void setResourceClient(XWalkResourceClient client) {
        resourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        uiClient = client;
    }

    public void setDownloadListener(XWalkDownloadListener listener) {
        webView.setDownloadListener(listener == null ? null : listener::onDownloadStart);
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public void loadUrl(String url) {
        webView.loadUrl(url);
    }

    /**
     * Loads url, or, when content is given, shows content as an HTML page whose address is url.
     */
    public void load(String url, String content) {
        if (content == null || content.isEmpty()) {
            webView.loadUrl(url);
        } else {
            webView.loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void setInitialScale(int scaleInPercent) {
        webView.setInitialScale(scaleInPercent);
    }

    public void clearCache(boolean includeDiskFiles) {
        webView.clearCache(includeDiskFiles);
    }

    public XWalkNavigationHistory getNavigationHistory() {
        return new XWalkNavigationHistory(webView);
    }

    public void stopLoading() {
        loadStopped = true;
        webView.stopLoading();
    }

    public void pauseTimers() {
        webView.pauseTimers();
    }

    public void resumeTimers() {
        webView.resumeTimers();
    }

    public void onDestroy() {
        webView.destroy();
    }

    @Override
    public void setBackgroundColor(int color) {
        super.setBackgroundColor(color);
        webView.setBackgroundColor(color);
    }

    /**
     * Nothing to order here: the page is drawn by the WebView inside this view, within the
     * window's own view tree, not on a surface of its own.
     */
    public void setZOrderOnTop(boolean onTop) {
    }

    private static XWalkWebResourceRequest toXWalkRequest(WebResourceRequest request) {
        // Only the URL is carried over. The request handed to XWalkResourceClient offers getUrl
        // alone, while Crosswalk's XWalkWebResourceRequest also gives the method, the headers and
        // whether the request is for the main frame.
        return request::getUrl;
    }

    private class ViewClient extends WebViewClient {

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loadFailed = false;
            loadStopped = false;
            resourceClient.onLoadStarted(XWalkView.this, url);
            uiClient.onPageLoadStarted(XWalkView.this, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            resourceClient.onLoadFinished(XWalkView.this, url);
            XWalkUIClient.LoadStatus status = loadStopped ? XWalkUIClient.LoadStatus.CANCELLED
                    : loadFailed ? XWalkUIClient.LoadStatus.FAILED
                    : XWalkUIClient.LoadStatus.FINISHED;
            uiClient.onPageLoadStopped(XWalkView.this, url, status);
        }

        // The WebView's request-based variant hands on to this one.
        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return resourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            XWalkWebResourceResponse response = resourceClient.shouldInterceptLoadRequest(XWalkView.this, toXWalkRequest(request));
            return response == null ? null : response.toWebResourceResponse();
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            resourceClient.onReceivedResponseHeaders(XWalkView.this, toXWalkRequest(request), new XWalkWebResourceResponse(errorResponse));
        }

        // The WebView's request-based variant hands main-frame errors on to this one.
        @Override
        @SuppressWarnings("deprecation")
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            loadFailed = true;
            resourceClient.onReceivedLoadError(XWalkView.this, errorCode, description, failingUrl);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            resourceClient.onReceivedSslError(XWalkView.this, proceed -> {
                if (Boolean.TRUE.equals(proceed)) {
                    handler.proceed();
                } else {
                    handler.cancel();
                }
            }, error);
        }
    }

    private class ChromeClient extends WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            resourceClient.onProgressChanged(XWalkView.this, newProgress);
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            // The result passed on can only confirm the dialog, whereas Crosswalk's
            // XWalkJavascriptResult also offers cancel.
            return uiClient.onJsAlert(XWalkView.this, url, message, result::confirm);
        }

        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
            String[] acceptTypes = params.getAcceptTypes();
            uiClient.openFileChooser(XWalkView.this,
                    uri -> filePathCallback.onReceiveValue(uri == null ? null : new Uri[] {uri}),
                    acceptTypes == null ? "" : String.join(",", acceptTypes),
                    String.valueOf(params.isCaptureEnabled()));
            return true;
        }
    }
}
