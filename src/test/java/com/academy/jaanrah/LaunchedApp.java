/*
 * Shared Robolectric base for the app's tests. Before each test, device() registers a WebView
 * package and gives the active network the INTERNET capability. launch() must then build
 * MainActivity, after which the helpers act as the WebView engine: they call the WebViewClient
 * callbacks directly, write and read the remembered-URL file, and post plugin messages on the
 * bridge. Because the main looper only advances through after(), delayed app tasks run at exact
 * simulated times.
 */
package com.academy.jaanrah;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.MessageHandler;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;

/**
 * What the tests and the launcher share: MainActivity started as Android starts it, with the
 * parts that the WebView engine, the network and a page play.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LaunchedApp {
    /**
     * ENTRY is the URL the tests expect after an online start; OFFLINE is the local offline page.
     */
    static final String ENTRY = "https://portal.example/?native=1&app=portal-android";
    static final String OFFLINE = "https://localhost/offline.html";

    /**
     * These are filled by launch() and stay null until then, so any helper that touches webView
     * needs launch() first.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView webView;
    ConnectivityManager connectivity;
    /**
     * This counter gives every call a fresh id (cb1, cb2, …), so an answer left over from an
     * earlier call is never taken for the current one.
     */
    private int callbackIds;

    @Before
    public void device() {
        // Stand-in for the device's WebView package, which Robolectric has none of.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // Every test starts online; tests that need no network use setOnline(false) or pass
        // internet(false) to a callback.
        connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet(true));
    }

    /**
     * Builds capabilities with or without NET_CAPABILITY_INTERNET; device() uses it for the
     * default network, and tests pass it to onCapabilitiesChanged.
     */
    static NetworkCapabilities internet(boolean internet) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (internet) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        }
        return capabilities;
    }

    void launch() {
        // setup() takes the activity through create, start and resume, as a real launch does.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        webView = activity.getBridge().getWebView();
        // after(0) runs tasks that are already posted, such as the first load, without moving the
        // clock.
        after(0);
    }

    void setOnline(boolean online) {
        shadowOf(connectivity).setDefaultNetworkActive(online);
    }

    /**
     * idleFor advances the main looper's simulated clock by millis and runs every task that falls
     * due, so timed work fires with no real waiting.
     */
    static void after(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    WebViewClient client() {
        return shadowOf(webView).getWebViewClient();
    }

    /** The user follows a link to url and the engine finishes loading it. */
    void browse(String url) {
        // The shadow WebView only records the URL it is given, so the test reports the finish
        // itself, as the engine would.
        webView.loadUrl(url);
        client().onPageFinished(webView, url);
    }

    static File lastUrlFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "jaanrah-last-url.txt");
    }

    static void remember(String content) throws Exception {
        Files.write(lastUrlFile().toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    static String remembered() throws Exception {
        return new String(Files.readAllBytes(lastUrlFile().toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Only the URL and the main-frame flag vary; the request is always a GET with a gesture, no
     * redirect and no headers.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The engine reports that loading url failed. */
    void loadError(String url, boolean mainFrame) {
        // The reported error is always a host-lookup failure, whatever the URL.
        client().onReceivedError(webView, request(url, mainFrame), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        // Drains whatever load the app posts in reaction to the error.
        after(0);
    }

    /**
     * Sends JaanrahNav.method(options) as a page does, on Capacitor's androidBridge, and returns
     * the bridge's answer, window.Capacitor.fromNative({...}).
     */
    String call(String method, String options) throws InterruptedException {
        String callbackId = "cb" + (++callbackIds);
        // This is the JavaScript interface that Capacitor's bridge registered on the WebView under
        // androidBridge.
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + callbackId
                + "\",\"pluginId\":\"JaanrahNav\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // The loop polls up to 500 times with 10 ms sleeps, about five seconds, because the
        // plugin's answer may come from another thread. Each round drains the main looper and then
        // inspects only the most recent evaluated script.
        for (int i = 0; i < 500; i++) {
            after(0);
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return js;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return after it is never reached.
        fail("no answer to " + method);
        return null;
    }
}
