/*
 * Stand-in for org.xwalk.core.XWalkCookieManager of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView shows pages in an
 * android.webkit.WebView, so its cookies are the WebView's: this hands on to
 * android.webkit.CookieManager.
 */
package org.xwalk.core;

import android.webkit.CookieManager;

public class XWalkCookieManager {

    private final CookieManager cookieManager = CookieManager.getInstance();

    public void removeSessionCookie() {
        cookieManager.removeSessionCookies(null);
    }

    public void removeAllCookie() {
        cookieManager.removeAllCookies(null);
    }
}
