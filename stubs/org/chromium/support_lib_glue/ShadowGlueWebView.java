/*
 * Test stand-in, not shipped: a Robolectric shadow of WebView whose getWebViewClassLoader() finds
 * the stand-in glue (SupportLibReflectionUtil) beside it, as a real WebView finds the provider's.
 */
package org.chromium.support_lib_glue;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowGlueWebView extends ShadowWebView {

    @Implementation
    protected static ClassLoader getWebViewClassLoader() {
        return SupportLibReflectionUtil.class.getClassLoader();
    }
}
