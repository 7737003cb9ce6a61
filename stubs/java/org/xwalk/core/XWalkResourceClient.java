/*
 * Stand-in for org.xwalk.core.XWalkResourceClient of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView calls it from its
 * WebView's WebViewClient and WebChromeClient; the methods here are the hooks an app overrides, and
 * their bodies are what the view does when the app leaves them alone.
 */
package org.xwalk.core;

import android.net.http.SslError;
import android.util.Log;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.util.Map;

public class XWalkResourceClient {

    private static final String TAG = "XWalkResourceClient";

    public XWalkResourceClient(XWalkView view) {
    }

    /**
     * A page of the main frame starts loading.
     */
    public void onLoadStarted(XWalkView view, String url) {
    }

    /**
     * A page of the main frame has finished loading, also after an error.
     */
    public void onLoadFinished(XWalkView view, String url) {
    }

    /**
     * Loading progress of the current page, 0 to 100.
     */
    public void onProgressChanged(XWalkView view, int progressInPercent) {
    }

    /**
     * The page navigates to url. Returning false lets the view load it.
     */
    public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
        return false;
    }

    /**
     * A resource is about to be requested. Returning null lets the view load it from the network;
     * a response from createXWalkWebResourceResponse is used instead of loading.
     */
    public XWalkWebResourceResponse shouldInterceptLoadRequest(XWalkView view, XWalkWebResourceRequest request) {
        return null;
    }

    /**
     * The server answered a request with an HTTP error (status 400 or above).
     */
    public void onReceivedResponseHeaders(XWalkView view, XWalkWebResourceRequest request, XWalkWebResourceResponse response) {
    }

    /**
     * The page of the main frame could not be loaded.
     */
    public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
        Log.w(TAG, "load error " + errorCode + " (" + description + "): " + failingUrl);
    }

    /**
     * The server's certificate is not trusted. callback takes true to go on loading, false to
     * cancel; unless the app decides otherwise, the load is cancelled.
     */
    public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
        callback.onReceiveValue(false);
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, data));
    }

    public XWalkWebResourceResponse createXWalkWebResourceResponse(String mimeType, String encoding, InputStream data, int statusCode, String reasonPhrase, Map<String, String> responseHeaders) {
        return new XWalkWebResourceResponse(new WebResourceResponse(mimeType, encoding, statusCode, reasonPhrase, responseHeaders, data));
    }
}
