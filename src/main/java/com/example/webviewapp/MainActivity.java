/*
 * Runs a single activity that hosts a WebView, loads an HTTPS home address read from a bundled
 * JSON asset, and mirrors the page's audio playback into a platform media session and
 * notification. The page posts JSON state through a web message listener limited to the home
 * origin. updateNativeMediaSession turns that state into the nowPlaying fields, and
 * publishNativeMediaSession pushes those fields to the session and notification. Artwork downloads
 * on one background thread and is applied on the UI thread only if the track is still current.
 * Transport buttons travel back to the page as a custom DOM event. Lifecycle hooks reload the site
 * after five minutes in the background unless audio is playing, and they stop page media before
 * destroying the WebView.
 */
package com.example.webviewapp;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowCompat;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainActivity extends ComponentActivity {

    /**
     * Pairs the runtime camera prompt with the WebView request parked in
     * pendingCameraPermissionRequest; onRequestPermissionsResult ignores results carrying any
     * other code.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 71;

    /**
     * A fixed ID means each publish replaces the same notification, and clearNativeMediaSession
     * can cancel it by this ID.
     */
    private static final int MEDIA_NOTIFICATION_ID = 42;
    private static final String MEDIA_CHANNEL_ID = "radio_now_playing";
    private static final String MEDIA_SESSION_TAG = "URALSOUND FM";

    /**
     * Name of the JavaScript object that the web message listener exposes to home-origin pages;
     * the page posts its now-playing JSON through it.
     */
    private static final String NATIVE_MEDIA_SESSION_BRIDGE = "uralsoundNativeMediaSession";

    /**
     * Checked against both the declared length and the bytes actually read.
     */
    private static final int MAX_ARTWORK_BYTES = 4 * 1024 * 1024;
    /**
     * Runs before the WebView is destroyed. It fires pagehide, pauses and unloads every audio and
     * video element, and clears the page's media session so playback does not outlive the
     * activity.
     */
    private static final String STOP_MEDIA_SCRIPT =
            "(function(){" +
            "window.dispatchEvent(new Event('pagehide'));" +
            "document.querySelectorAll('audio,video').forEach(function(media){" +
            "media.pause();" +
            "media.removeAttribute('src');" +
            "media.load();" +
            "});" +
            "if(navigator.mediaSession){navigator.mediaSession.playbackState='none';navigator.mediaSession.metadata=null;}" +
            "})();";

    /**
     * Evaluates to true when any audio or video element is neither paused nor ended;
     * evaluateJavascript hands the result back as the string "true" or "false".
     */
    private static final String PLAYBACK_ACTIVE_SCRIPT =
            "(function(){return Array.prototype.some.call(document.querySelectorAll('audio,video'),function(media){return !media.paused && !media.ended;});})();";

    /**
     * 5 * 60 * 1000 = 300000 ms of background time before a resume may reload the page.
     */
    private static final long SITE_REFRESH_AFTER_BACKGROUND_MS = 5 * 60L * 1000L;

    private WebView webView;
    private ProgressBar progress;
    private LinearLayout errorView;
    private TextView errorMessage;
    private String homeUrl;
    private PermissionRequest pendingCameraPermissionRequest;
    private NotificationManager notificationManager;
    private MediaSession mediaSession;
    private LinearLayout rootView;
    /**
     * Set by showError and cleared by beginNavigation. While it is true, finishNavigation keeps
     * the error panel and refreshSiteIfStale does nothing.
     */
    private boolean navigationFailed;
    /**
     * Wall-clock time of the last onStop. Zero means no check is pending; refreshSiteIfStale
     * resets it to zero after reading it.
     */
    private long backgroundedAt;
    /**
     * Holds the URL captured before the asynchronous playback check; handlePlaybackActiveResult
     * consumes it exactly once.
     */
    private String pendingRefreshUrl;
    private String nowPlayingTitle;
    private String nowPlayingArtist;
    private String nowPlayingAlbum;
    private String nowPlayingArtworkUrl;
    private Bitmap nowPlayingArtwork;
    /**
     * Holds "playing" or "paused" while a session is published, and null after
     * clearNativeMediaSession.
     */
    private String nowPlayingState;
    /**
     * A single thread runs artwork downloads one at a time, off the UI thread; onDestroy shuts it
     * down.
     */
    private final ExecutorService artworkExecutor = Executors.newSingleThreadExecutor();
    /**
     * Each artwork request and each clear increments this. A finished download is applied only if
     * its captured ID still matches, so late images for old tracks are dropped.
     */
    private int artworkRequestId;
    private AppUpdatePrompt updatePrompt;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(getColor(R.color.player_surface));

        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        rootView.addView(progress, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        // The error panel sits between the progress bar and the WebView and stays hidden until
        // showError.
        errorView = new LinearLayout(this);
        errorView.setOrientation(LinearLayout.VERTICAL);
        errorMessage = new TextView(this);
        errorView.addView(errorMessage);
        Button retry = new Button(this);
        retry.setText(R.string.retry);
        retry.setOnClickListener(clickedView -> {
            // Without a valid config there is no address to retry.
            if (homeUrl == null) return;
            String current = webView.getUrl();
            // Retries the page that failed if it is HTTPS; otherwise it falls back to the home
            // address.
            loadFreshSite(current != null && "https".equals(Uri.parse(current).getScheme())
                    ? current
                    : homeUrl);
        });
        errorView.addView(retry);
        errorView.setVisibility(View.GONE);
        rootView.addView(errorView);

        // Zero height with weight 1 lets the WebView fill whatever space the progress bar and
        // error panel leave.
        webView = createWebView();
        rootView.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(rootView);
        // Created before the first page load because publishNativeMediaSession returns early while
        // mediaSession is still null.
        initializeNativeMediaSession();

        // Reads the whole asset in 4 KB chunks and then parses it as UTF-8 JSON.
        try (InputStream input = getAssets().open("mobile.json")) {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int read; (read = input.read(buffer)) != -1; ) {
                data.write(buffer, 0, read);
            }
            JSONObject config = new JSONObject(new String(
                    data.toByteArray(),
                    StandardCharsets.UTF_8));
            homeUrl = config.getString("url");
            Uri home = Uri.parse(homeUrl);
            if (!"https".equals(home.getScheme())
                    || home.getHost() == null
                    || home.getUserInfo() != null) {
                throw new IllegalArgumentException(
                        "Expected an HTTPS URL without credentials");
            }
            configureNativeMediaBridge(home);
            loadFreshSite(homeUrl);
            updatePrompt = new AppUpdatePrompt(this);
        } catch (Exception exception) {
            homeUrl = null;
            showError(R.string.config_error);
        }

        // Back walks the WebView history first and closes the activity only when there is nothing
        // left to go back to.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                navigateBack();
            }
        });
    }

    /**
     * Returns true when the navigation is consumed here and the WebView should not load it, or
     * false to let it load. HTTPS stays in the WebView, unless a user-tapped main-frame link hits
     * a recognised track-search page, which opens in another app; if no app handles it, the
     * WebView loads it instead. tel, mailto and sms go to the system, and every other scheme is
     * blocked.
     */
    boolean handleNavigation(Uri url, boolean userGesture, boolean mainFrame) {
        String scheme = url.getScheme();
        if ("https".equals(scheme)) {
            if (userGesture && mainFrame && isTrackSearchUrl(url)) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, url));
                    return true;
                } catch (ActivityNotFoundException ignored) {
                    return false;
                }
            }
            return false;
        }
        if ("tel".equals(scheme) || "mailto".equals(scheme) || "sms".equals(scheme)) {
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, url));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        return true;
    }

    /**
     * Also used by recoverWebView, so any setting added here applies to replacement views too.
     * JavaScript and DOM storage are on, autoplay needs no gesture, file and content access are
     * off, and mixed content is refused.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private WebView createWebView() {
        WebView view = new WebView(this);
        WebSettings settings = view.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookie acceptance is set per WebView, so every new view needs this call.
        cookies.setAcceptThirdPartyCookies(view, true);

        view.setWebViewClient(new BrowserClient(this));
        view.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView changed, int value) {
                // Receives 0–100 and feeds the horizontal bar directly.
                progress.setProgress(value);
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Only a single video-capture request from the home host gets past this check;
                // anything else is denied without prompting the user.
                if (!isTrustedCameraRequest(request)) {
                    request.deny();
                    return;
                }

                if (ContextCompat.checkSelfPermission(
                        MainActivity.this,
                        Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
                    return;
                }

                // Parks the request until the runtime prompt answers. A request arriving before
                // then replaces the parked one.
                pendingCameraPermissionRequest = request;
                requestPermissions(
                        new String[] { Manifest.permission.CAMERA },
                        CAMERA_PERMISSION_REQUEST_CODE);
            }

            @Override
            public void onPermissionRequestCanceled(PermissionRequest request) {
                // The identity check keeps a cancellation of an older request from dropping a
                // newer parked one.
                if (pendingCameraPermissionRequest == request) {
                    pendingCameraPermissionRequest = null;
                }
            }
        });
        return view;
    }

    private boolean isTrustedCameraRequest(PermissionRequest request) {
        if (homeUrl == null || request.getResources().length != 1
                || !PermissionRequest.RESOURCE_VIDEO_CAPTURE
                        .equals(request.getResources()[0])) {
            return false;
        }
        Uri home = Uri.parse(homeUrl);
        Uri origin = request.getOrigin();
        return "https".equals(origin.getScheme())
                && home.getHost() != null
                && home.getHost().equalsIgnoreCase(origin.getHost());
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != CAMERA_PERMISSION_REQUEST_CODE) return;

        // Clears the field before answering, so a repeated callback finds null and cannot answer
        // the same request twice.
        PermissionRequest request = pendingCameraPermissionRequest;
        pendingCameraPermissionRequest = null;
        if (request == null) return;

        // Grants only when the user allowed the camera and the request still passes the origin
        // check against the current homeUrl.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && isTrustedCameraRequest(request)) {
            request.grant(new String[] { PermissionRequest.RESOURCE_VIDEO_CAPTURE });
        } else {
            request.deny();
        }
    }

    /**
     * Swaps a failed WebView for a fresh one and reloads it, returning true on every path. It does
     * nothing when the activity is finishing, has no layout yet, or the failed view is no longer
     * the current one.
     */
    boolean recoverWebView(WebView failed) {
        if (isFinishing() || rootView == null || failed != webView) return true;

        String current = failed.getUrl();
        // Removes and destroys the old view before building the new one, so rootView holds just
        // one WebView.
        rootView.removeView(failed);
        failed.destroy();

        webView = createWebView();
        // Appending after the error panel keeps the same child order that onCreate set up.
        rootView.addView(webView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        if (homeUrl == null) {
            showError(R.string.load_error);
            return true;
        }

        // The message listener was registered on the destroyed view, so the new view needs it
        // again.
        configureNativeMediaBridge(Uri.parse(homeUrl));
        Uri currentUrl = current == null ? null : Uri.parse(current);
        // Resumes the previous page only when it was HTTPS with a host and no user info; for
        // example, a null URL or "about:blank" falls back to homeUrl.
        String target = currentUrl != null
                && "https".equals(currentUrl.getScheme())
                && currentUrl.getHost() != null
                && currentUrl.getUserInfo() == null
                ? current
                : homeUrl;
        progress.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        loadFreshSite(target);
        return true;
    }

    /**
     * Does nothing without a view or URL. The no-cache headers ask servers and caches to
     * revalidate rather than return a stored copy.
     */
    private void loadFreshSite(String url) {
        if (webView == null || url == null) return;
        Map<String, String> headers = new HashMap<>();
        headers.put("Cache-Control", "no-cache");
        headers.put("Pragma", "no-cache");
        webView.loadUrl(url, headers);
    }

    /**
     * Called from onResume. Reading and resetting backgroundedAt means one background period
     * triggers at most one check.
     */
    private void refreshSiteIfStale() {
        if (webView == null || homeUrl == null || navigationFailed) return;
        long backgrounded = backgroundedAt;
        backgroundedAt = 0;
        // Skipped when back within SITE_REFRESH_AFTER_BACKGROUND_MS or when the bridge last
        // reported "playing".
        if (backgrounded == 0
                || System.currentTimeMillis() - backgrounded < SITE_REFRESH_AFTER_BACKGROUND_MS
                || "playing".equals(nowPlayingState)) {
            return;
        }

        String current = webView.getUrl();
        // Only pages on the home host are reloaded; a page on any other site is left alone.
        if (current == null || !isSameSite(current)) return;
        pendingRefreshUrl = current;
        // The playback check is asynchronous, so the target waits in pendingRefreshUrl until
        // handlePlaybackActiveResult runs.
        webView.evaluateJavascript(
                PLAYBACK_ACTIVE_SCRIPT,
                this::handlePlaybackActiveResult);
    }

    /**
     * Expects homeUrl to be non-null with a host, which the only caller guarantees. Hosts are
     * compared ignoring case, and ports are ignored.
     */
    private boolean isSameSite(String value) {
        Uri current = Uri.parse(value);
        Uri home = Uri.parse(homeUrl);
        return "https".equals(current.getScheme())
                && current.getHost() != null
                && home.getHost().equalsIgnoreCase(current.getHost());
    }

    private void handlePlaybackActiveResult(String result) {
        String target = pendingRefreshUrl;
        pendingRefreshUrl = null;
        // Anything other than the literal "true", such as "false" or "null" from a failed script,
        // counts as idle and triggers the reload.
        if (target != null && !"true".equals(result)) {
            loadFreshSite(target);
        }
    }

    /**
     * Matches two external music-search pages by case-insensitive host and exact path; the second
     * also requires the query parameter section=search.
     */
    private boolean isTrackSearchUrl(Uri url) {
        String host = url.getHost();
        String path = url.getPath();
        return ("music.yandex.ru".equalsIgnoreCase(host) && "/search".equals(path))
                || ("vk.com".equalsIgnoreCase(host)
                        && "/audio".equals(path)
                        && "search".equals(url.getQueryParameter("section")));
    }

    /**
     * Clears the failure flag and brings back the WebView and progress bar for a new page load.
     */
    void beginNavigation() {
        navigationFailed = false;
        errorView.setVisibility(View.GONE);
        webView.setVisibility(View.VISIBLE);
        progress.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the progress bar, but leaves the error panel visible if this load failed.
     */
    void finishNavigation() {
        progress.setVisibility(View.GONE);
        if (!navigationFailed) {
            errorView.setVisibility(View.GONE);
        }
    }

    /**
     * Setting navigationFailed makes a later finishNavigation keep the error panel on screen.
     */
    void showError(int resource) {
        navigationFailed = true;
        progress.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        errorMessage.setText(resource);
        errorView.setVisibility(View.VISIBLE);
    }

    private void navigateBack() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * The channel uses low importance, so updates appear without sound. Session callbacks forward
     * each transport command to the page as an action string.
     */
    private void initializeNativeMediaSession() {
        notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel channel = new NotificationChannel(
                MEDIA_CHANNEL_ID,
                "Воспроизведение URALSOUND FM",
                NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(channel);

        mediaSession = new MediaSession(this, MEDIA_SESSION_TAG);
        mediaSession.setFlags(
                MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                        | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mediaSession.setCallback(new MediaSession.Callback() {
            @Override
            public void onPlay() {
                dispatchNativeMediaAction("play");
            }

            @Override
            public void onPause() {
                dispatchNativeMediaAction("pause");
            }

            @Override
            public void onSkipToNext() {
                dispatchNativeMediaAction("nexttrack");
            }

            @Override
            public void onSkipToPrevious() {
                dispatchNativeMediaAction("previoustrack");
            }
        });
    }

    private void configureNativeMediaBridge(Uri home) {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            return;
        }

        String homeOrigin = home.getScheme() + "://" + home.getAuthority();
        WebViewCompat.addWebMessageListener(
                webView,
                NATIVE_MEDIA_SESSION_BRIDGE,
                Collections.singleton(homeOrigin),
                (view, message, sourceOrigin, isMainFrame, reply) -> {
                    // Sub-frames and non-matching origins are ignored on top of the listener's own
                    // origin rule. Payloads longer than 16 * 1024 = 16384 chars are dropped.
                    if (!isMainFrame || !isTrustedMediaOrigin(sourceOrigin, home)) {
                        return;
                    }
                    String payload = message.getData();
                    if (payload != null && payload.length() <= 16 * 1024) {
                        updateNativeMediaSession(payload);
                    }
                });
    }

    private boolean isTrustedMediaOrigin(Uri source, Uri home) {
        return home.getScheme().equals(source.getScheme())
                && home.getHost().equalsIgnoreCase(source.getHost())
                && home.getPort() == source.getPort();
    }

    /**
     * Handles one bridge message. "haptic":"selection" only plays a tick. metadataEnabled false,
     * or a playbackState of "none" or missing, clears everything. Other states besides playing and
     * paused, an empty title and malformed JSON are ignored.
     */
    private void updateNativeMediaSession(String payload) {
        try {
            JSONObject state = new JSONObject(payload);
            String haptic = state.optString("haptic");
            if ("selection".equals(haptic)) {
                if (webView != null) {
                    webView.performHapticFeedback(
                            HapticFeedbackConstants.CLOCK_TICK);
                }
                return;
            }
            if (!state.optBoolean("metadataEnabled", true)) {
                clearNativeMediaSession();
                return;
            }
            String playbackState = state.optString("playbackState", "none");
            if ("none".equals(playbackState)) {
                clearNativeMediaSession();
                return;
            }
            if (!"playing".equals(playbackState) && !"paused".equals(playbackState)) {
                return;
            }

            String title = boundedText(state.optString("title"), 300);
            String artist = boundedText(state.optString("artist"), 200);
            String album = boundedText(state.optString("album"), 200);
            if (title.isEmpty()) {
                return;
            }

            String artworkUrl = state.optString("artworkUrl", "");
            // Track identity rests on the artwork URL alone, so a new title with the same artwork
            // URL keeps the current image and skips the download.
            boolean sameTrack = artworkUrl.equals(nowPlayingArtworkUrl);
            nowPlayingTitle = title;
            nowPlayingArtist = artist;
            nowPlayingAlbum = album;
            nowPlayingState = playbackState;

            if (!sameTrack) {
                nowPlayingArtworkUrl = artworkUrl;
                nowPlayingArtwork = null;
                requestNowPlayingArtwork(artworkUrl);
            }
            publishNativeMediaSession();
        } catch (JSONException ignored) {
        }
    }

    /**
     * Trims and then truncates. For example, a 350-char title keeps its first 300 chars, and null
     * becomes "".
     */
    private String boundedText(String value, int maximum) {
        if (value == null) return "";
        String trimmed = value.trim();
        return trimmed.length() <= maximum ? trimmed : trimmed.substring(0, maximum);
    }

    /**
     * Needs a title and a state. Artist and album are set together with the title through
     * boundedText, so they are non-null here. Metadata, playback state and notification are
     * rebuilt from the fields on every call.
     */
    private void publishNativeMediaSession() {
        if (mediaSession == null || nowPlayingTitle == null || nowPlayingState == null) {
            return;
        }

        MediaMetadata.Builder metadata = new MediaMetadata.Builder()
                .putString(MediaMetadata.METADATA_KEY_TITLE, nowPlayingTitle)
                .putString(MediaMetadata.METADATA_KEY_ARTIST, nowPlayingArtist)
                .putString(MediaMetadata.METADATA_KEY_ALBUM, nowPlayingAlbum);
        if (nowPlayingArtwork != null) {
            metadata.putBitmap(MediaMetadata.METADATA_KEY_ART, nowPlayingArtwork);
        }
        mediaSession.setMetadata(metadata.build());

        // Any state other than "playing" is reported as paused, with speed 0.
        int sessionState = "playing".equals(nowPlayingState)
                ? PlaybackState.STATE_PLAYING
                : PlaybackState.STATE_PAUSED;
        long actions = PlaybackState.ACTION_PLAY
                | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE
                | PlaybackState.ACTION_SKIP_TO_NEXT
                | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(
                        sessionState,
                        PlaybackState.PLAYBACK_POSITION_UNKNOWN,
                        "playing".equals(nowPlayingState) ? 1.0f : 0f)
                .build());
        mediaSession.setActive(true);

        Notification.Builder notification = new Notification.Builder(this, MEDIA_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingTitle)
                .setContentText(nowPlayingArtist.isEmpty() ? nowPlayingAlbum : nowPlayingArtist)
                .setSubText(nowPlayingAlbum)
                .setCategory(Notification.CATEGORY_TRANSPORT)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setOngoing("playing".equals(nowPlayingState))
                .setStyle(new Notification.MediaStyle()
                        .setMediaSession(mediaSession.getSessionToken()));
        if (nowPlayingArtwork != null) {
            notification.setLargeIcon(nowPlayingArtwork);
        }
        // Tapping the notification reopens this activity. Request code 0 with FLAG_UPDATE_CURRENT
        // reuses one immutable pending intent across updates.
        notification.setContentIntent(PendingIntent.getActivity(
                this,
                0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        notificationManager.notify(MEDIA_NOTIFICATION_ID, notification.build());
    }

    private void requestNowPlayingArtwork(String artworkUrl) {
        // The counter moves even for rejected URLs, so any download still running for the previous
        // track is invalidated too.
        int requestId = ++artworkRequestId;
        // An empty or disallowed URL leaves the session without artwork.
        if (!isAllowedArtworkUrl(artworkUrl)) return;

        artworkExecutor.execute(() -> {
            Bitmap artwork = downloadArtwork(artworkUrl);
            if (artwork == null) return;
            runOnUiThread(() -> {
                // Runs on the UI thread and drops the image if a newer request or a clear happened
                // while it downloaded.
                if (requestId != artworkRequestId
                        || !artworkUrl.equals(nowPlayingArtworkUrl)) {
                    return;
                }
                nowPlayingArtwork = artwork;
                publishNativeMediaSession();
            });
        });
    }

    /**
     * Accepts HTTPS URLs of at most 2048 chars whose host is the station site, its www form, or
     * any subdomain under the one listed image-host suffix.
     */
    private boolean isAllowedArtworkUrl(String value) {
        if (value == null || value.length() > 2048) return false;
        Uri uri = Uri.parse(value);
        String host = uri.getHost();
        return "https".equals(uri.getScheme())
                && host != null
                && ("uralsoundfm.ru".equals(host)
                        || "www.uralsoundfm.ru".equals(host)
                        || host.endsWith(".mzstatic.com"));
    }

    /**
     * Returns null on any failure. Redirects are not followed, so a 3xx response counts as
     * failure, and connect and read each time out after 5000 ms.
     */
    private Bitmap downloadArtwork(String value) {
        HttpsURLConnection connection = null;
        try {
            connection = (HttpsURLConnection) new URL(value).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            // An unknown length comes back as -1 and passes here; the running count below still
            // caps the body.
            if (status < 200 || status >= 300
                    || connection.getContentLengthLong() > MAX_ARTWORK_BYTES) {
                return null;
            }

            try (InputStream input = connection.getInputStream();
                    ByteArrayOutputStream data = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = input.read(buffer)) != -1; ) {
                    total += read;
                    // Stops once the running total passes 4 * 1024 * 1024 = 4194304 bytes.
                    if (total > MAX_ARTWORK_BYTES) return null;
                    data.write(buffer, 0, read);
                }
                byte[] bytes = data.toByteArray();
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                bounds.inJustDecodeBounds = true;
                // The first pass reads only width and height into bounds, without allocating
                // pixels.
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // Scales by the longest side divided by 512. A 2000×1500 image gives 2000 / 512 =
                // 3, which the decoder rounds down to 2, giving about 1000×750. Undecodable bytes
                // leave the bounds at -1, giving 1, and the final decode returns null.
                options.inSampleSize = Math.max(1,
                        Math.max(bounds.outWidth, bounds.outHeight) / 512);
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        } catch (Exception ignored) {
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Session callbacks may arrive off the UI thread, so the script is posted to the WebView's
     * thread. The action is always one of the four fixed strings from the callbacks.
     */
    private void dispatchNativeMediaAction(String action) {
        if (webView == null) return;
        String script =
                "window.dispatchEvent(new CustomEvent('uralsound:native-media-action',"
                + "{detail:{action:'" + action + "'}}));";
        webView.post(() -> webView.evaluateJavascript(script, null));
    }

    /**
     * Resets every now-playing field, invalidates any in-flight artwork, marks the session stopped
     * and inactive, and removes the notification.
     */
    private void clearNativeMediaSession() {
        artworkRequestId++;
        nowPlayingTitle = null;
        nowPlayingArtist = null;
        nowPlayingAlbum = null;
        nowPlayingArtworkUrl = null;
        nowPlayingArtwork = null;
        nowPlayingState = null;
        if (mediaSession != null) {
            mediaSession.setPlaybackState(new PlaybackState.Builder()
                    .setState(PlaybackState.STATE_STOPPED, PlaybackState.PLAYBACK_POSITION_UNKNOWN, 0f)
                    .build());
            mediaSession.setMetadata(null);
            mediaSession.setActive(false);
        }
        if (notificationManager != null) {
            notificationManager.cancel(MEDIA_NOTIFICATION_ID);
        }
    }

    @Override
    protected void onPause() {
        if (webView != null) {
            webView.onPause();
        }
        super.onPause();
        // Persists cookies whenever the activity leaves the foreground.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onStop() {
        // Recorded on every stop; the next onResume measures the time away from this value.
        backgroundedAt = System.currentTimeMillis();
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
        // Runs after webView.onResume so the playback-check script evaluates on an active view.
        refreshSiteIfStale();
        if (updatePrompt != null) {
            updatePrompt.checkInBackground();
        }
    }

    @Override
    protected void onDestroy() {
        if (updatePrompt != null) {
            updatePrompt.dismiss();
            updatePrompt = null;
        }
        clearNativeMediaSession();
        if (mediaSession != null) {
            mediaSession.release();
            mediaSession = null;
        }
        // Interrupts any running download and discards queued ones.
        artworkExecutor.shutdownNow();
        if (webView != null) {
            // Gives the page a chance to silence its media first. Whichever comes first, the
            // script callback or the 500 ms delay, destroys the view; the other call then finds
            // webView null.
            webView.evaluateJavascript(STOP_MEDIA_SCRIPT, result -> destroyWebView());
            webView.postDelayed(this::destroyWebView, 500);
        }
        super.onDestroy();
    }

    /**
     * Nulls the field before tearing down, so repeated calls do nothing and other methods see no
     * view.
     */
    private void destroyWebView() {
        WebView current = webView;
        if (current == null) return;
        webView = null;
        current.stopLoading();
        current.onPause();
        current.pauseTimers();
        current.destroy();
    }
}
