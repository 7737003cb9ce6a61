/*
 * Stand-in for org.xwalk.core.XWalkWebResourceResponse of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. It wraps the
 * android.webkit.WebResourceResponse that the stand-in XWalkView's WebView receives or is given.
 */
package org.xwalk.core;

import android.webkit.WebResourceResponse;

public class XWalkWebResourceResponse {

    private final WebResourceResponse response;

    XWalkWebResourceResponse(WebResourceResponse response) {
        this.response = response;
    }

    public String getMimeType() {
        return response.getMimeType();
    }

    public int getStatusCode() {
        return response.getStatusCode();
    }

    public String getReasonPhrase() {
        return response.getReasonPhrase();
    }

    WebResourceResponse toWebResourceResponse() {
        return response;
    }
}
