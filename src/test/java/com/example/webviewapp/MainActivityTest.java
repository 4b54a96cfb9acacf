/*
 * Drives MainActivity under Robolectric from its launch intent and checks it through the views and
 * shadows it leaves behind. The root layout's children are the progress indicator, the error panel
 * and the WebView. The WebView and chrome clients are called directly, and page messages reach the
 * activity through SupportLibReflectionUtil.postMessage. Each test starts from a freshly set-up
 * activity, and launch(config) can inject a mobile.json asset before setup. Timing is driven by
 * idling or advancing the main looper.
 */
package com.example.webviewapp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ApkAssets;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.media.session.ISessionCallback;
import android.net.Uri;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * HOME is the page expected at launch; ORIGIN is the same host without the trailing slash, as
     * listener origin rules and message sources carry it.
     */
    private static final String HOME = "https://uralsoundfm.ru/";
    private static final String ORIGIN = "https://uralsoundfm.ru";
    /**
     * Every fresh load and reload is expected to send exactly these headers, so assertions compare
     * whole maps.
     */
    private static final Map<String, String> NO_CACHE =
            Map.of("Cache-Control", "no-cache", "Pragma", "no-cache");

    /**
     * Its shadow supplies the package manager, permission grants and the notification manager used
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void launch() {
        launch(null);
    }

    /** Starts the activity as the launcher does, with config text in place of mobile.json. */
    private void launch(String config) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Building from the package's launch intent checks that the manifest makes MainActivity
        // the launcher entry and gives the activity the intent it gets in real use.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        if (config == null) {
            controller.setup();
            return;
        }
        // The asset apk added last is searched first.
        AssetManager assets = activity.getAssets();
        ApkAssets[] original = assets.getApkAssets();
        try {
            // A temporary apk whose only entry is assets/mobile.json, holding config encoded as
            // UTF-8.
            File apk = File.createTempFile("config", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/mobile.json"));
                zip.write(config.getBytes(UTF_8));
            }
            // Appending instead of replacing keeps every bundled resource reachable while the new
            // entry wins for mobile.json.
            ApkAssets[] withConfig = Arrays.copyOf(original, original.length + 1);
            withConfig[original.length] = ApkAssets.loadFromPath(apk.getPath());
            assets.setApkAssets(withConfig, true);
            controller.setup();
        } catch (Exception exception) {
            throw new AssertionError(exception);
        } finally {
            // Restored once setup, which reads the config, has run, and also when building the apk
            // fails, so the injected asset never reaches later reads.
            assets.setApkAssets(original, true);
        }
    }

    private ViewGroup root() {
        // The layout's root is the content frame's first child; its children in order are progress
        // indicator, error panel and WebView, and the error panel holds the message text and then
        // the retry button.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private WebView webView() {
        return (WebView) root().getChildAt(2);
    }

    private ViewGroup errorView() {
        return (ViewGroup) root().getChildAt(1);
    }

    private String errorText() {
        return ((TextView) errorView().getChildAt(0)).getText().toString();
    }

    private void clickRetry() {
        errorView().getChildAt(1).performClick();
    }

    private WebViewClient client() {
        return shadowOf(webView()).getWebViewClient();
    }

    private static WebResourceRequest request(String url, boolean gesture, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private void awayFor(Duration duration) {
        // Leaves the app through pause and stop, advances the main-looper clock so any delayed
        // work falls due, then comes back through restart and resume.
        controller.pause().stop();
        idle(duration);
        controller.restart().resume();
    }

    private void post(String json) {
        // Delivers json to every listener registered on the current WebView, as a main-frame page
        // at ORIGIN would post it.
        SupportLibReflectionUtil.postMessage(webView(), json, ORIGIN, true);
    }

    private Notification notification() {
        // Null when notification 42 was cancelled or never posted.
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(42);
    }

    @Test
    public void launchLoadsHomeWithoutCache() {
        assertEquals(HOME, shadowOf(webView()).getLastLoadedUrl());
        assertEquals(NO_CACHE, shadowOf(webView()).getLastAdditionalHttpHeaders());
        assertEquals(View.GONE, errorView().getVisibility());
    }

    @Test
    public void badConfigShowsConfigErrorAndRetryDoesNothing() {
        // Two bad configs are tried: JSON cut off after the key, and a well-formed config whose
        // url uses plain http. Each launches a new activity that must show config_error.
        for (String config : new String[] { "{\"url\":", "{\"url\":\"http://uralsoundfm.ru/\"}" }) {
            launch(config);
            assertEquals(View.VISIBLE, errorView().getVisibility());
            assertEquals(activity.getString(R.string.config_error), errorText());
            // Retry must load nothing, since no valid URL exists.
            clickRetry();
            assertNull(shadowOf(webView()).getLastLoadedUrl());
        }
    }

    @Test
    public void linksStayOpenOutsideOrAreDropped() {
        String search = "https://music.yandex.ru/search?text=song";
        // Each of these returns false and stays in the WebView: a same-host link with a gesture,
        // the search link without a gesture, and this other-host link with section=all.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(HOME + "news", true, true)));
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(search, false, true)));
        assertFalse(client().shouldOverrideUrlLoading(
                webView(), request("https://vk.com/audio?section=all", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With a gesture, these links return true and each opens outside through an ACTION_VIEW
        // intent carrying the exact URL.
        for (String url : new String[] { search, "https://vk.com/audio?section=search", "tel:+73430000000" }) {
            assertTrue(client().shouldOverrideUrlLoading(webView(), request(url, true, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(url, started.getDataString());
        }

        // A plain-http link to the home host is cancelled and opens nothing.
        assertTrue(client().shouldOverrideUrlLoading(webView(), request("http://uralsoundfm.ru/", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With no app for it, a search link loads in place.
        shadowOf(app).checkActivities(true);
        // Robolectric now refuses to start an activity that nothing resolves, so the same link
        // that returned true above now returns false.
        assertFalse(client().shouldOverrideUrlLoading(webView(), request(search, true, true)));
    }

    @Test
    public void pageStatesShowErrorAndRetryReloadsCurrentPage() {
        View progress = root().getChildAt(0);
        client().onPageStarted(webView(), HOME, null);
        assertEquals(View.VISIBLE, progress.getVisibility());

        // A subresource error leaves the error panel hidden; the error object can be null because
        // the client reads only the request.
        client().onReceivedError(webView(), request(HOME + "logo.png", false, false), null);
        assertEquals(View.GONE, errorView().getVisibility());

        // A main-frame error followed by page finish must hide progress and the WebView and show
        // load_error, so finishing a failed load does not undo the error state.
        client().onReceivedError(webView(), request(HOME, false, true), null);
        client().onPageFinished(webView(), HOME);
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.GONE, webView().getVisibility());
        assertEquals(View.VISIBLE, errorView().getVisibility());
        assertEquals(activity.getString(R.string.load_error), errorText());

        // Retry reloads the URL the WebView is on now, not HOME, and again sends the no-cache
        // headers.
        webView().loadUrl(HOME + "news");
        clickRetry();
        assertEquals(HOME + "news", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(NO_CACHE, shadowOf(webView()).getLastAdditionalHttpHeaders());

        client().onPageStarted(webView(), HOME + "news", null);
        assertEquals(View.GONE, errorView().getVisibility());
        // Starting the next load clears the error state and brings the WebView back.
        assertEquals(View.VISIBLE, webView().getVisibility());
    }

    @Test
    public void rendererCrashReplacesWebViewAndReloads() {
        WebView failed = webView();
        failed.loadUrl(HOME + "news");
        // Returning true tells WebView the app handled the renderer's death; the detail can be
        // null here.
        assertTrue(client().onRenderProcessGone(failed, null));

        // The root must now hold a new WebView while the old one is destroyed. The new view
        // reloads the old view's page with no-cache headers and has exactly one message listener,
        // so the bridge is reattached but not doubled.
        assertNotSame(failed, webView());
        assertTrue(shadowOf(failed).wasDestroyCalled());
        assertEquals(HOME + "news", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(NO_CACHE, shadowOf(webView()).getLastAdditionalHttpHeaders());
        assertEquals(1, SupportLibReflectionUtil.listeners(webView()).size());
    }

    /**
     * A PermissionRequest double asking for one resource from one origin and recording whether
     * grant or deny was called.
     */
    private static final class CameraRequest extends PermissionRequest {
        final String origin;
        final String resource;
        String[] granted;
        boolean denied;

        CameraRequest(String origin, String resource) {
            this.origin = origin;
            this.resource = resource;
        }

        @Override public Uri getOrigin() { return Uri.parse(origin); }
        @Override public String[] getResources() { return new String[] { resource }; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /** Answers the permission prompt as the system does, through the activity's result. */
    private void answerCameraPrompt(int result) {
        // Robolectric records the runtime permission request as an activity started for result; 71
        // is the request code the activity must use.
        ShadowActivity.IntentForResult prompt = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(71, prompt.requestCode);
        // The result carries the CAMERA name and the given outcome, in the extras the system's
        // permission screen returns.
        shadowOf(activity).receiveResult(prompt.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES,
                        new String[] { Manifest.permission.CAMERA })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result }));
    }

    @Test
    public void cameraIsGrantedOnlyToHomeVideoCaptureAfterPermission() {
        WebChromeClient chrome = shadowOf(webView()).getWebChromeClient();
        // Other origins, and other resources from the home origin, are denied at once, before any
        // runtime prompt.
        CameraRequest foreign = new CameraRequest("https://example.org/", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        CameraRequest audio = new CameraRequest(ORIGIN, PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        chrome.onPermissionRequest(foreign);
        chrome.onPermissionRequest(audio);
        assertTrue(foreign.denied && audio.denied);

        CameraRequest refused = new CameraRequest(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(refused);
        // A home-origin camera request refused at the system prompt ends in deny.
        answerCameraPrompt(PackageManager.PERMISSION_DENIED);
        assertTrue(refused.denied);

        CameraRequest camera = new CameraRequest(ORIGIN, PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        chrome.onPermissionRequest(camera);
        // Nothing is granted before the prompt is answered.
        assertNull(camera.granted);
        // Granting in the shadow as well as in the result matches the system, where accepting the
        // prompt also grants the permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        answerCameraPrompt(PackageManager.PERMISSION_GRANTED);
        assertEquals(PermissionRequest.RESOURCE_VIDEO_CAPTURE, camera.granted[0]);
    }

    @Test
    public void nowPlayingMessagesDriveTheNotification() {
        // The first listener must use this JS object name and have ORIGIN as its first origin
        // rule, which limits the pages whose messages arrive.
        SupportLibReflectionUtil.Listener listener = SupportLibReflectionUtil.listeners(webView()).get(0);
        assertEquals("uralsoundNativeMediaSession", listener.jsObjectName);
        assertEquals(ORIGIN, listener.allowedOriginRules[0]);

        post("{\"playbackState\":\"playing\",\"title\":\"Песня\",\"artist\":\"Певец\"}");
        assertEquals("Песня", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Певец", notification().extras.getString(Notification.EXTRA_TEXT));
        // While playing, the notification carries the ongoing flag; paused clears it and none
        // removes the notification.
        assertTrue((notification().flags & Notification.FLAG_ONGOING_EVENT) != 0);

        post("{\"playbackState\":\"paused\",\"title\":\"Песня\",\"artist\":\"Певец\"}");
        assertEquals(0, notification().flags & Notification.FLAG_ONGOING_EVENT);

        post("{\"playbackState\":\"none\"}");
        assertNull(notification());

        post("{\"playbackState\":\"playing\",\"title\":\"Песня\"}");
        // After a title-only playing message, a message with metadataEnabled false removes the
        // notification even though its state is playing.
        post("{\"metadataEnabled\":false,\"playbackState\":\"playing\",\"title\":\"Песня\"}");
        assertNull(notification());
    }

    @Test
    public void ignoredMessagesChangeNothing() {
        // This first, valid message sets the title that no later message may change.
        post("{\"playbackState\":\"playing\",\"title\":\"Песня\"}");
        String other = "{\"playbackState\":\"playing\",\"title\":\"Другая\"}";
        // None of the following may change the notification: a foreign origin, a non-main frame, a
        // message padded with 16 KiB of spaces, a buffering state, a blank title, and a haptic
        // message whose playbackState is none.
        SupportLibReflectionUtil.postMessage(webView(), other, "https://example.org", true);
        SupportLibReflectionUtil.postMessage(webView(), other, ORIGIN, false);
        char[] padding = new char[16 * 1024];
        Arrays.fill(padding, ' ');
        post(other.replace("{", "{" + new String(padding)));
        post("{\"playbackState\":\"buffering\",\"title\":\"Другая\"}");
        post("{\"playbackState\":\"playing\",\"title\":\" \"}");
        post("{\"haptic\":\"selection\",\"playbackState\":\"none\"}");

        assertEquals("Песня", notification().extras.getString(Notification.EXTRA_TITLE));
        // The haptic message still acts: selection becomes CLOCK_TICK feedback on the WebView.
        assertEquals(HapticFeedbackConstants.CLOCK_TICK, shadowOf(webView()).lastHapticFeedbackPerformed());
    }

    @Test
    public void artworkFromAllowedHostIsDownloadedAndShown() throws Exception {
        // uralsoundfm.ru resolves to this machine (hosts file in the pom); the key is made here.
        Path keys = Files.createTempDirectory("artwork").resolve("keys.p12");
        char[] password = "artwork".toCharArray();
        // keytool writes a self-signed RSA key pair for the home host into a PKCS12 store; a
        // non-zero exit fails the test before any TLS setup.
        assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-dname", "CN=uralsoundfm.ru",
                "-ext", "SAN=dns:uralsoundfm.ru", "-keystore", keys.toString(),
                "-storepass", "artwork").inheritIO().start().waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keys)) {
            store.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("PKIX");
        keyManagers.init(store, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        // The one store serves as both server key and client trust, so connections through this
        // context accept the self-signed certificate.
        trustManagers.init(store);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);

        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 8 by 8 PNG, so the decoded icon's width of 8 identifies this image.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // Port 0 picks a free port, read back when the artwork URL is built.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/cover.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        SSLSocketFactory defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // HttpsURLConnection connections that use the default factory now trust the test
        // certificate. The previous factory comes back in finally, so other tests keep the JVM
        // default.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        try {
            post("{\"playbackState\":\"playing\",\"title\":\"Песня\",\"artworkUrl\":"
                    + "\"https://uralsoundfm.ru:" + server.getAddress().getPort() + "/cover.png\"}");
            // The download completes asynchronously. The loop polls up to 100 times at 50 ms,
            // about five seconds, and idles the looper each time so a posted result can reach the
            // notification.
            for (int wait = 0; wait < 100 && notification().getLargeIcon() == null; wait++) {
                Thread.sleep(50);
                idle(Duration.ZERO);
            }
            assertEquals(8, notification().getLargeIcon().loadDrawable(activity).getIntrinsicWidth());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory);
            server.stop(0);
        }
    }

    @Test
    public void mediaControlsDispatchActionsIntoThePage() throws Exception {
        // The system reaches the session's callback through its binder stub.
        ISessionCallback session = ReflectionHelpers.getField(
                ReflectionHelpers.getField(activity, "mediaSession"), "mCbStub");
        // The arguments are caller package, pid and uid; only the resulting scripts are checked.
        session.onPlay("com.android.systemui", 0, 1000);
        session.onPause("com.android.systemui", 0, 1000);
        session.onNext("com.android.systemui", 0, 1000);
        // The callbacks reach the WebView through the main looper, so it is idled before the last
        // evaluated script is read. Only the last of play, pause and next is checked.
        idle(Duration.ZERO);
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("{action:'nexttrack'}"));
        session.onPrevious("com.android.systemui", 0, 1000);
        idle(Duration.ZERO);
        // The script dispatches a custom event whose detail object carries the action.
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains(
                "'uralsound:native-media-action',{detail:{action:'previoustrack'}}"));
    }

    @Test
    public void backGoesBackInHistoryOrFinishes() {
        // With history, back calls goBack once and keeps the activity; without history, it
        // finishes.
        shadowOf(webView()).setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        shadowOf(webView()).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void longAbsenceReloadsUnlessMediaPlays() {
        webView().loadUrl(HOME + "live");
        // Four minutes away triggers nothing, so any reload threshold lies above that.
        awayFor(Duration.ofMinutes(4));
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());

        post("{\"playbackState\":\"playing\",\"title\":\"Песня\"}");
        // Six minutes away while media is reported playing still evaluates no script.
        awayFor(Duration.ofMinutes(6));
        assertNull(shadowOf(webView()).getLastEvaluatedJavascript());
        post("{\"playbackState\":\"paused\",\"title\":\"Песня\"}");

        // Once paused, six minutes away evaluates a script testing !media.paused in the page, and
        // the callback's answer decides.
        awayFor(Duration.ofMinutes(6));
        assertTrue(shadowOf(webView()).getLastEvaluatedJavascript().contains("!media.paused"));
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        // An answer of true keeps the page, so no reload with headers is recorded.
        assertNull(shadowOf(webView()).getLastAdditionalHttpHeaders());

        awayFor(Duration.ofMinutes(6));
        // false reloads the current page with the no-cache headers.
        shadowOf(webView()).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(HOME + "live", shadowOf(webView()).getLastLoadedUrl());
        assertEquals(NO_CACHE, shadowOf(webView()).getLastAdditionalHttpHeaders());
    }

    @Test
    public void destroyClearsMediaAndDestroysWebView() {
        // Held directly because the checks run after the activity is gone.
        WebView view = webView();
        post("{\"playbackState\":\"playing\",\"title\":\"Песня\"}");
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());
        controller.stop().destroy();

        // Destroy cancels the notification and runs a script mentioning pagehide. The WebView
        // itself is destroyed only once the looper advances, within 500 ms here.
        assertNull(notification());
        assertTrue(shadowOf(view).getLastEvaluatedJavascript().contains("pagehide"));
        idle(Duration.ofMillis(500));
        assertTrue(shadowOf(view).wasDestroyCalled());
    }
}
