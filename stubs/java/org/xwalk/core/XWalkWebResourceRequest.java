/*
 * Stand-in for org.xwalk.core.XWalkWebResourceRequest of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView hands the
 * android.webkit.WebResourceRequest of its WebView through it.
 */
package org.xwalk.core;

import android.net.Uri;

public interface XWalkWebResourceRequest {

    /**
     * The address of the requested resource.
     */
    Uri getUrl();
}
