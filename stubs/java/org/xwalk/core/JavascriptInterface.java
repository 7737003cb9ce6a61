/*
 * Stand-in for org.xwalk.core.JavascriptInterface of the Crosswalk web runtime
 * (org.xwalk:xwalk_core_library), which no registry serves. Marks the methods that pages may call;
 * the stand-in XWalkView hands the bridge object on to an android.webkit.WebView, which exposes the
 * methods that also carry android.webkit.JavascriptInterface.
 */
package org.xwalk.core;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface JavascriptInterface {
}
