/*
 * Stand-in for org.xwalk.core.XWalkDownloadListener of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView calls it from its
 * WebView's android.webkit.DownloadListener.
 */
package org.xwalk.core;

import android.content.Context;

public abstract class XWalkDownloadListener {

    public XWalkDownloadListener(Context context) {
    }

    /**
     * A link the page opened is to be downloaded rather than shown.
     */
    public abstract void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength);
}
