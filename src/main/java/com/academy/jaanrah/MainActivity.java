/*
 * Hosts the Capacitor bridge WebView and keeps it on the remote portal while online, falling back
 * to the last saved portal page from cache, then a local offline page, when not. onCreate
 * configures cookies and settings, makes the first load, installs a client whose page-finished and
 * main-frame-error hooks drive recovery, registers a network callback and starts a polling loop.
 * The openingRemote and openingOffline flags drop repeated load requests until onPageFinished
 * clears them. Navigation runs on the main thread through mainHandler or WebView.post, and the
 * last portal URL is persisted to a files-dir file that JaanrahNavPlugin also reads.
 */
package com.academy.jaanrah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class MainActivity extends BridgeActivity {
    private static final String REMOTE_ENTRY = "https://portal.example/?native=1&app=portal-android";
    private static final String OFFLINE_FALLBACK = "https://localhost/offline.html";
    private static final String LAST_URL_FILE = "jaanrah-last-url.txt";

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ConnectivityManager.NetworkCallback networkCallback;
    private Runnable urlPersistLoop;
    private boolean openingRemote = false;
    private boolean openingOffline = false;
    /** Delayed reload scheduled when the network comes back. */
    private Runnable pendingNetworkRestore;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate, which builds the bridge with the plugins registered so
        // far.
        registerPlugin(JaanrahNavPlugin.class);
        super.onCreate(savedInstanceState);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);

        // Without a WebView the rest of onCreate is skipped: no custom client, network watcher or
        // polling loop is set up.
        WebView webView = bridge != null ? bridge.getWebView() : null;
        if (webView == null) {
            return;
        }

        cookies.setAcceptThirdPartyCookies(webView, true);

        WebSettings settings = webView.getSettings();
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setKeepScreenOn(false);

        // Online, the current page is kept unless it is a localhost or asset URL, in which case
        // the saved or entry portal URL is opened.
        if (isNetworkAvailable()) {
            webView.post(() -> ensureRemoteIfStuckOnLocal(webView));
        } else {
            // Cache-first lets the saved page render from the HTTP cache; openLastOrEntry and
            // openOfflineFallback later restore LOAD_DEFAULT.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            final String last = readLastUrlOrDefault();
            webView.post(() -> {
                try {
                    webView.loadUrl(last);
                } catch (Throwable e) {
                    openOfflineFallback(webView);
                }
            });
        }

        try {
            // Subclassing BridgeWebViewClient and calling super keeps the bridge's own page
            // handling in place.
            bridge.setWebViewClient(new BridgeWebViewClient(bridge) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Clearing both flags on any finished page re-enables openLastOrEntry and
                    // openOfflineFallback.
                    openingRemote = false;
                    openingOffline = false;
                    rememberUrl(url);
                    CookieManager.getInstance().flush();
                }

                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    super.onReceivedError(view, request, error);
                    // Failed subresources such as images or scripts are ignored; only a failed
                    // top-level document triggers recovery.
                    if (request == null || !request.isForMainFrame()) {
                        return;
                    }
                    String failing = request.getUrl() != null ? request.getUrl().toString() : "";
                    // A failing offline page is left alone so the fallback never reloads itself in
                    // a loop.
                    if (isOfflineFallbackUrl(failing)) {
                        return;
                    }
                    if (isNetworkAvailable()) {
                        openLastOrEntry(view);
                    } else {
                        String last = readLastUrlOrDefault();
                        String cur = view.getUrl();
                        if (cur == null || !cur.equals(last)) {
                            try {
                                view.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                                view.loadUrl(last);
                                return;
                            } catch (Throwable ignored) {
                            }
                        }
                        openOfflineFallback(view);
                    }
                }
            });
        } catch (Throwable ignored) {
        }

        // The first pass runs after 2500 ms and then every 4000 ms; the catch sits before
        // postDelayed so an exception never stops the loop.
        registerNetworkWatcher();
        urlPersistLoop = new Runnable() {
            @Override
            public void run() {
                try {
                    WebView wv = bridge != null ? bridge.getWebView() : null;
                    if (wv != null) {
                        rememberUrl(wv.getUrl());
                        if (isNetworkAvailable()) {
                            ensureRemoteIfStuckOnLocal(wv);
                        }
                    }
                } catch (Throwable ignored) {
                }
                mainHandler.postDelayed(this, 4000L);
            }
        };
        mainHandler.postDelayed(urlPersistLoop, 2500L);
    }

    private void registerNetworkWatcher() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return;
            }
            // These callbacks run on the connectivity thread, so the restore is scheduled on the
            // main thread, which alone touches pendingNetworkRestore.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // onAvailable and onCapabilitiesChanged can both fire for one network;
                    // scheduleNetworkRestore merges them into one run.
                    mainHandler.post(MainActivity.this::scheduleNetworkRestore);
                }

                @Override
                public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                    if (caps == null) {
                        return;
                    }
                    // Capability updates for networks without internet access do not trigger a
                    // restore.
                    if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                        return;
                    }
                    mainHandler.post(MainActivity.this::scheduleNetworkRestore);
                }
            };
            NetworkRequest req = new NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();
            cm.registerNetworkCallback(req, networkCallback);
        } catch (Throwable ignored) {
        }
    }

    private void scheduleNetworkRestore() {
        // Debounces bursts: each call cancels the pending run, so onAvailable at 0 ms and a
        // capability change at 300 ms give a single run at 1500 ms.
        if (pendingNetworkRestore != null) {
            mainHandler.removeCallbacks(pendingNetworkRestore);
        }
        pendingNetworkRestore = () -> {
            // Cleared first so a later schedule does not try to cancel a run that is already
            // executing.
            pendingNetworkRestore = null;
            if (!isNetworkAvailable()) {
                return;
            }
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv == null) {
                return;
            }
            String cur = wv.getUrl();
            // A portal page that is not the offline page is already on target, so nothing is
            // reloaded.
            if (cur != null && (cur.startsWith("https://portal.example/") || cur.startsWith("https://www.portal.example/"))
                    && !isOfflineFallbackUrl(cur)) {
                return;
            }
            openLastOrEntry(wv);
        };
        mainHandler.postDelayed(pendingNetworkRestore, 1200L);
    }

    private void ensureRemoteIfStuckOnLocal(WebView webView) {
        if (webView == null || !isNetworkAvailable()) {
            return;
        }
        String cur = webView.getUrl();
        if (cur == null) {
            return;
        }
        if (isLocalAssetUrl(cur)) {
            openLastOrEntry(webView);
        }
    }

    private void openLastOrEntry(WebView webView) {
        // openingRemote blocks repeat calls from the loop, the network callback and the error hook
        // until onPageFinished runs or loadUrl throws.
        if (webView == null || openingRemote) {
            return;
        }
        String cur = webView.getUrl();
        if (cur != null && (cur.startsWith("https://portal.example/") || cur.startsWith("https://www.portal.example/"))
                && !isOfflineFallbackUrl(cur)) {
            return;
        }
        // Flags are set before the post, so calls arriving before the load starts are dropped.
        openingRemote = true;
        openingOffline = false;
        final String target = readLastUrlOrDefault();
        try {
            // Restores normal caching after the offline branches switched to cache-first.
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } catch (Throwable ignored) {
        }
        webView.post(() -> {
            try {
                webView.loadUrl(target);
            } catch (Throwable e) {
                openingRemote = false;
            }
        });
    }

    private void openOfflineFallback(WebView webView) {
        // openingOffline plays the same role for the offline page that openingRemote plays for
        // portal loads.
        if (webView == null || openingOffline) {
            return;
        }
        String cur = webView.getUrl();
        if (isOfflineFallbackUrl(cur)) {
            return;
        }
        openingOffline = true;
        webView.post(() -> {
            try {
                webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                webView.loadUrl(OFFLINE_FALLBACK);
            } catch (Throwable e) {
                openingOffline = false;
            }
        });
    }

    private static boolean isOfflineFallbackUrl(String url) {
        if (url == null) {
            return false;
        }
        // Any URL with this path segment counts, on any host, not only OFFLINE_FALLBACK.
        return url.contains("/offline.html");
    }

    private static boolean isLocalAssetUrl(String url) {
        if (url == null) {
            return false;
        }
        // Both localhost schemes and any URL containing android_asset count as local content.
        return url.startsWith("https://localhost")
                || url.startsWith("http://localhost")
                || url.contains("android_asset");
    }

    @Override
    public void onDestroy() {
        // Stops the polling loop so it no longer touches the WebView after destruction.
        if (urlPersistLoop != null) {
            mainHandler.removeCallbacks(urlPersistLoop);
        }
        if (pendingNetworkRestore != null) {
            mainHandler.removeCallbacks(pendingNetworkRestore);
        }
        try {
            if (networkCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    cm.unregisterNetworkCallback(networkCallback);
                }
            }
        } catch (Throwable ignored) {
        }
        // A restore that a callback posted before it was unregistered is dropped too.
        mainHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Flushing cookies and saving the current URL here keeps the session and position if the
        // process is killed while in the background.
        CookieManager.getInstance().flush();
        try {
            WebView wv = bridge != null ? bridge.getWebView() : null;
            if (wv != null) {
                rememberUrl(wv.getUrl());
            }
        } catch (Throwable ignored) {
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        CookieManager.getInstance().flush();
        super.onStop();
    }

    private void rememberUrl(String url) {
        if (url == null) {
            return;
        }
        String trimmed = url.trim();
        // Only portal URLs with a path slash are stored; localhost, the offline page and other
        // hosts never overwrite the saved entry.
        if (!trimmed.startsWith("https://portal.example/") && !trimmed.startsWith("https://www.portal.example/")) {
            return;
        }
        if (trimmed.contains("android_asset") || trimmed.startsWith("data:") || isOfflineFallbackUrl(trimmed)) {
            return;
        }
        try {
            File f = new File(getFilesDir(), LAST_URL_FILE);
            // Files.write with default options truncates the file, so it always holds just the
            // latest URL.
            Files.write(f.toPath(), trimmed.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }

    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                // With no ConnectivityManager, or on any exception, the device is treated as
                // online.
                return true;
            }
            Network net = cm.getActiveNetwork();
            if (net == null) {
                return false;
            }
            NetworkCapabilities caps = cm.getNetworkCapabilities(net);
            if (caps == null) {
                return false;
            }
            // Any active network with the internet capability counts as online, whether or not it
            // has been validated.
            return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable ignored) {
            return true;
        }
    }

    private String readLastUrlOrDefault() {
        try {
            File f = new File(getFilesDir(), LAST_URL_FILE);
            if (!f.isFile()) {
                // A missing file, a read error or content outside the portal prefixes all yield
                // REMOTE_ENTRY.
                return REMOTE_ENTRY;
            }
            byte[] raw = Files.readAllBytes(f.toPath());
            String url = new String(raw, StandardCharsets.UTF_8).trim();
            if (url.startsWith("https://portal.example/") || url.startsWith("https://www.portal.example/")) {
                return url;
            }
        } catch (Throwable ignored) {
        }
        return REMOTE_ENTRY;
    }
}
