/*
 * Exercises MainActivity across its lifecycle: settings at start, offline start from the
 * remembered URL, when portal URLs get written to the file, recovery from load errors, restoring a
 * page when the network returns, the persist loop, and teardown. State that must exist before
 * start, such as a remembered URL or an offline network, is set before launch(). Timing is checked
 * with after(), which moves the simulated clock.
 */
package com.academy.jaanrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;

public class MainActivityTest extends LaunchedApp {
    @Test
    public void startOnlineLeavesTheLocalShellForTheEntryUrl() {
        // An online start with no remembered URL ends on ENTRY, with the plugin registered,
        // cookies on, DOM storage and database on, autoplay allowed and network-first loading.
        launch();
        assertEquals(ENTRY, webView.getUrl());
        assertNotNull(activity.getBridge().getPlugin("JaanrahNav"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        WebSettings settings = webView.getSettings();
        assertTrue(settings.getDomStorageEnabled());
        assertTrue(settings.getDatabaseEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertEquals(WebSettings.LOAD_DEFAULT, settings.getCacheMode());
    }

    @Test
    public void startOfflineLoadsTheRememberedPageCacheFirst() throws Exception {
        // The file is written before launch so the activity reads it at startup; offline, it loads
        // that page cache-first.
        remember("https://portal.example/news");
        setOnline(false);
        launch();
        assertEquals("https://portal.example/news", webView.getUrl());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    @Test
    public void finishedPagesThePersistLoopAndPauseRememberThePortalPage() throws Exception {
        launch();
        // The test covers three routes to the file: a finished page is written at once; a load
        // that never finishes is written by the persist tick within 2500 ms; pause writes
        // immediately with no time passing.
        browse("https://portal.example/a");
        assertEquals("https://portal.example/a", remembered());
        webView.loadUrl("https://www.portal.example/b");
        after(2500);
        assertEquals("https://www.portal.example/b", remembered());
        webView.loadUrl("https://portal.example/c");
        controller.pause();
        assertEquals("https://portal.example/c", remembered());
    }

    @Test
    public void onlyPortalUrlsAreRememberedAndTrusted() throws Exception {
        launch();
        browse("https://portal.example/a");
        // The offline page, localhost, a foreign host and a host that merely begins with
        // portal.example are all left out, so /a stays remembered.
        for (String other : new String[] {OFFLINE, "https://localhost/", "https://other.example/",
                "https://portal.example.other.example/"}) {
            client().onPageFinished(webView, other);
            assertEquals("https://portal.example/a", remembered());
        }

        // A remembered foreign URL is ignored on an offline start and ENTRY loads instead; each
        // round builds a new activity.
        for (String other : new String[] {"https://other.example/x", "https://portal.example.other.example/x"}) {
            remember(other);
            setOnline(false);
            launch();
            assertEquals(ENTRY, webView.getUrl());
        }
    }

    @Test
    public void mainFrameErrorOnlineReopensTheRememberedPage() throws Exception {
        launch();
        browse("https://portal.example/a");
        webView.loadUrl("https://localhost/");
        // An online main-frame error reopens the remembered page rather than the URL that failed.
        loadError("https://localhost/", true);
        assertEquals("https://portal.example/a", webView.getUrl());
    }

    @Test
    public void mainFrameErrorsOfflineTryTheLastPageOnceThenTheOfflinePage() throws Exception {
        remember("https://portal.example/a");
        setOnline(false);
        launch();
        webView.loadUrl("https://portal.example/b");

        // A subresource error changes nothing; only main-frame errors trigger recovery.
        loadError("https://portal.example/img.png", false);
        assertEquals("https://portal.example/b", webView.getUrl());

        // The first main-frame error falls back to the remembered /a, and an error on /a then goes
        // to OFFLINE. Once the offline page has finished, its own error leaves it in place, so
        // there is no reload loop.
        loadError("https://portal.example/b", true);
        assertEquals("https://portal.example/a", webView.getUrl());

        loadError("https://portal.example/a", true);
        assertEquals(OFFLINE, webView.getUrl());

        client().onPageFinished(webView, OFFLINE);
        loadError(OFFLINE, true);
        assertEquals(OFFLINE, webView.getUrl());
    }

    @Test
    public void returningNetworkRestoresOnceAfterTheLastEvent() throws Exception {
        launch();
        browse("https://portal.example/a");
        browse("https://portal.example/offline.html");
        // getNetworkCallbacks is a set, and the tests treat its first entry as the activity's
        // callback.
        ConnectivityManager.NetworkCallback callback = networkCallback();
        Network network = connectivity.getActiveNetwork();

        // Events arrive at t=0 and t=1000. At t=2100 the page is still the offline page, and at
        // t=2200 it is /a, so the restore waits between 1100 and 1200 ms after the last event, not
        // the first.
        callback.onAvailable(network);
        after(1000);
        callback.onCapabilitiesChanged(network, internet(true));
        after(1100);
        assertEquals("https://portal.example/offline.html", webView.getUrl());
        after(100);
        assertEquals("https://portal.example/a", webView.getUrl());
    }

    @Test
    public void noRestoreOnAPortalPageOrWithoutInternet() throws Exception {
        launch();
        browse("https://portal.example/a");
        browse("https://portal.example/b");
        ConnectivityManager.NetworkCallback callback = networkCallback();
        callback.onAvailable(connectivity.getActiveNetwork());
        // On the portal page /b, 1300 ms after onAvailable, nothing has reloaded.
        after(1300);
        assertEquals("https://portal.example/b", webView.getUrl());

        browse("https://other.example/");
        // On a foreign page, capabilities without INTERNET trigger no restore.
        callback.onCapabilitiesChanged(connectivity.getActiveNetwork(), internet(false));
        after(1300);
        assertEquals("https://other.example/", webView.getUrl());
    }

    @Test
    public void thePersistLoopLeavesTheLocalShellWhileOnline() throws Exception {
        launch();
        browse("https://portal.example/a");
        // While online, the persist loop moves off OFFLINE to the remembered /a within 2500 ms; it
        // does the same for the bundled index page within 4000 ms.
        browse(OFFLINE);
        after(2500);
        assertEquals("https://portal.example/a", webView.getUrl());

        browse("file:///android_asset/public/index.html");
        after(4000);
        assertEquals("https://portal.example/a", webView.getUrl());

        // Offline, the loop leaves OFFLINE alone even after 4000 ms.
        setOnline(false);
        browse(OFFLINE);
        after(4000);
        assertEquals(OFFLINE, webView.getUrl());
    }

    @Test
    public void afterDestroyNoLoopOrRestoreRunsAndTheCallbackIsGone() {
        launch();
        browse(OFFLINE);
        // Both the loop and a restore would leave this page network-first; the detached WebView
        // runs no posted load.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        networkCallback().onAvailable(connectivity.getActiveNetwork());
        controller.pause().stop().destroy();
        // Destroy unregisters the network callback.
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
        after(10000);
        // Ten simulated seconds later the cache mode is still cache-first, so neither the loop nor
        // the restore touched the WebView.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }

    private ConnectivityManager.NetworkCallback networkCallback() {
        return shadowOf(connectivity).getNetworkCallbacks().iterator().next();
    }
}
