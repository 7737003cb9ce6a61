/*
 * Stand-in for org.xwalk.core.XWalkJavascriptResult of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. The stand-in XWalkView hands the
 * android.webkit.JsResult of the page's dialog through it.
 */
package org.xwalk.core;

public interface XWalkJavascriptResult {

    /**
     * Closes the page's JavaScript dialog as confirmed.
     */
    void confirm();
}
