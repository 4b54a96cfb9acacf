/*
 * Test stand-in, not shipped, for the support-library glue that the WebView provider (Chromium)
 * holds and that cannot run here. androidx.webkit looks it up under this name. It answers only
 * what androidx.webkit calls for web message listeners, records each listener with its allowed
 * origin rules, and delivers a page's message to the listeners of a WebView.
 */
package org.chromium.support_lib_glue;

import android.net.Uri;
import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface;
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil;

public final class SupportLibReflectionUtil {

    /** A listener as addWebMessageListener registered it. */
    public static final class Listener {
        public final WebView view;
        public final String jsObjectName;
        public final String[] allowedOriginRules;
        final InvocationHandler handler;

        Listener(WebView view, String jsObjectName, String[] allowedOriginRules,
                InvocationHandler handler) {
            this.view = view;
            this.jsObjectName = jsObjectName;
            this.allowedOriginRules = allowedOriginRules;
            this.handler = handler;
        }
    }

    private static final List<Listener> LISTENERS = new ArrayList<>();

    private SupportLibReflectionUtil() {
    }

    /** Called by androidx.webkit through reflection. */
    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> {
            switch (method.getName()) {
                case "getSupportedFeatures":
                    return new String[] { "WEB_MESSAGE_LISTENER" };
                case "createWebView":
                    return createWebViewProvider((WebView) args[0]);
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
    }

    private static InvocationHandler createWebViewProvider(WebView view) {
        return (proxy, method, args) -> {
            if (!"addWebMessageListener".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            LISTENERS.add(new Listener(
                    view, (String) args[0], (String[]) args[1], (InvocationHandler) args[2]));
            return null;
        };
    }

    public static List<Listener> listeners(WebView view) {
        List<Listener> found = new ArrayList<>();
        for (Listener listener : LISTENERS) {
            if (listener.view == view) found.add(listener);
        }
        return found;
    }

    /** Delivers data to each listener of view, as a page at sourceOrigin posts it. */
    public static void postMessage(
            WebView view, String data, String sourceOrigin, boolean isMainFrame) {
        InvocationHandler message = (proxy, method, args) -> {
            switch (method.getName()) {
                case "getData":
                    return data;
                case "getPorts":
                    return new InvocationHandler[0];
                default:
                    throw new UnsupportedOperationException(method.getName());
            }
        };
        Object[] peer = new Object[1];
        InvocationHandler replyProxy = (proxy, method, args) -> {
            if (!"getOrCreatePeer".equals(method.getName())) {
                throw new UnsupportedOperationException(method.getName());
            }
            if (peer[0] == null) peer[0] = ((Callable<?>) args[0]).call();
            return peer[0];
        };
        for (Listener listener : listeners(view)) {
            BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                    WebMessageListenerBoundaryInterface.class, listener.handler)
                    .onPostMessage(view, message, Uri.parse(sourceOrigin), isMainFrame, replyProxy);
        }
    }
}
