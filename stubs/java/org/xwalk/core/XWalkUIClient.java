/*
 * Stand-in for org.xwalk.core.XWalkUIClient of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView calls it from its
 * WebView's WebViewClient and WebChromeClient; the methods here are the hooks an app overrides, and
 * their bodies are what the view does when the app leaves them alone.
 */
package org.xwalk.core;

import android.net.Uri;
import android.webkit.ValueCallback;

public class XWalkUIClient {

    /**
     * How a page load ended.
     */
    public enum LoadStatus {
        FINISHED,
        FAILED,
        CANCELLED
    }

    public XWalkUIClient(XWalkView view) {
    }

    /**
     * A page of the main frame starts loading.
     */
    public void onPageLoadStarted(XWalkView view, String url) {
    }

    /**
     * A page of the main frame has stopped loading, as status tells.
     */
    public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
    }

    /**
     * The page shows a JavaScript alert. Returning false leaves the dialog to the view.
     */
    public boolean onJsAlert(XWalkView view, String url, String message, XWalkJavascriptResult result) {
        return false;
    }

    /**
     * The page asks for a file to upload. The view offers no file picker of its own, so no file
     * is chosen.
     */
    public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
        uploadFile.onReceiveValue(null);
    }
}
