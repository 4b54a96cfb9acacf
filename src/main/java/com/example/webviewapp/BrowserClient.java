/*
 * Forwards each WebView callback to MainActivity. Navigation decisions return whatever
 * handleNavigation answers, and page start and finish bracket a load. Only main-frame errors show
 * load_error. A gone renderer goes to recoverWebView, whose answer tells WebView whether the app
 * handled the crash.
 */
package com.example.webviewapp;

import android.graphics.Bitmap;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Hands the WebView's navigations and page load states to MainActivity.
 */
final class BrowserClient extends WebViewClient {

    private final MainActivity activity;

    BrowserClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // A true answer cancels the WebView's own load of the URL; false lets it load in place.
        return activity.handleNavigation(
                request.getUrl(), request.hasGesture(), request.isForMainFrame());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.beginNavigation();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        activity.finishNavigation();
    }

    @Override
    public void onReceivedError(
            WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources leave the page as it is.
        if (request.isForMainFrame()) {
            activity.showError(R.string.load_error);
        }
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        return activity.recoverWebView(view);
    }
}
