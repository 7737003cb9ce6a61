/*
 * Stand-in for org.xwalk.core.XWalkNavigationHistory of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves: the history of the stand-in XWalkView's
 * android.webkit.WebView.
 */
package org.xwalk.core;

import android.webkit.WebView;

public class XWalkNavigationHistory {

    private final WebView webView;

    XWalkNavigationHistory(WebView webView) {
        this.webView = webView;
    }

    public void clear() {
        webView.clearHistory();
    }
}
