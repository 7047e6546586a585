/*
 * Drives the JaanrahNav plugin the way a page would, through LaunchedApp.call, and then checks
 * where the WebView ended up and which cache mode it was left in. Each test calls launch() first,
 * so the bridge and WebView exist. Tests that need a page history build it with browse() before
 * the plugin call.
 */
package com.academy.jaanrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebSettings;

import org.junit.Test;

public class JaanrahNavPluginTest extends LaunchedApp {
    /**
     * Both markers are matched as substrings of the fromNative JavaScript that call returns, so
     * answers are checked without parsing any JSON.
     */
    private static final String RESOLVED = "\"success\":true";
    private static final String NOT_ALLOWED = "\"message\":\"url not allowed\"";

    @Test
    public void openUrlLoadsAnAllowedTargetTrimmedAndNetworkFirst() throws Exception {
        launch();
        // Cache-first is set before the call, so the LOAD_DEFAULT check below shows that openUrl
        // itself made the load network-first.
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // The URL carries a leading and a trailing space, while the URL expected next has neither,
        // so openUrl trims its input.
        assertTrue(call("openUrl", "{\"url\":\" https://www.portal.example/news \"}").contains(RESOLVED));
        assertEquals("https://www.portal.example/news", webView.getUrl());
        assertEquals(WebSettings.LOAD_DEFAULT, webView.getSettings().getCacheMode());
    }

    @Test
    public void openUrlRejectsOtherTargetsAndTakesEmptyForTheEntryUrl() throws Exception {
        launch();
        browse("https://portal.example/a");
        // The three rejected forms are the wrong scheme, a foreign host and a URL with no scheme.
        // The URL must stay at /a after each one, so a rejected call loads nothing.
        for (String url : new String[] {"http://portal.example/", "https://other.example/", "portal.example/a"}) {
            assertTrue(url, call("openUrl", "{\"url\":\"" + url + "\"}").contains(NOT_ALLOWED));
            assertEquals("https://portal.example/a", webView.getUrl());
        }
        // An empty url is not rejected; it resolves and loads ENTRY.
        assertTrue(call("openUrl", "{\"url\":\"\"}").contains(RESOLVED));
        assertEquals(ENTRY, webView.getUrl());
    }

    @Test
    public void openRemoteOpensTheRememberedPageForThePortalRootAndDeeperUrlsAsGiven() throws Exception {
        launch();
        browse("https://portal.example/a");
        // The offline page comes after /a, and openRemote with no url is expected to return to /a
        // rather than to the page just shown.
        browse(OFFLINE);
        assertTrue(call("openRemote", "{}").contains(RESOLVED));
        assertEquals("https://portal.example/a", webView.getUrl());
        // A bare host and a www host with a query both count as the portal root, so they lead to
        // the remembered /a rather than loading as given.
        for (String root : new String[] {"https://portal.example", "https://www.portal.example/?x=1"}) {
            browse(OFFLINE);
            call("openRemote", "{\"url\":\"" + root + "\"}");
            assertEquals(root, "https://portal.example/a", webView.getUrl());
        }
        // A deeper path, even with a trailing slash, is loaded exactly as passed.
        call("openRemote", "{\"url\":\"https://portal.example/b/\"}");
        assertEquals("https://portal.example/b/", webView.getUrl());
    }

    @Test
    public void openLocalShellLoadsTheOfflinePageKeepingTheCacheMode() throws Exception {
        launch();
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        assertTrue(call("openLocalShell", "{}").contains(RESOLVED));
        assertEquals(OFFLINE, webView.getUrl());
        // openLocalShell leaves the cache-first mode set above in place, unlike openUrl.
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, webView.getSettings().getCacheMode());
    }
}
