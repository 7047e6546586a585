/*
 * Calls the activity's WebViewClient directly to check two decisions. One is that the offline URL
 * is answered from the app's own files with a page that calls openRemote. The other is that portal
 * links load inside the WebView while any other link is sent out as an ACTION_VIEW intent.
 */
package com.academy.jaanrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebResourceResponse;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class WebAssetsTest extends LaunchedApp {
    @Test
    public void theOfflinePageIsServedFromTheAppsAssetsAndLeadsBackToThePortal() throws Exception {
        launch();
        // The request is answered with a response and not left to the network; the page body is
        // expected to contain the openRemote call that leads back to the portal.
        WebResourceResponse page = client().shouldInterceptRequest(webView, request(OFFLINE, true));
        String html = new String(page.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html, html.contains("Capacitor.Plugins.JaanrahNav.openRemote()"));
    }

    @Test
    public void portalLinksStayInTheWebViewAndOthersGoToABrowser() {
        launch();
        for (String portal : new String[] {"https://portal.example/news", "https://www.portal.example/"}) {
            // false keeps the load in the WebView, and no activity is started for portal or www
            // portal links.
            assertFalse(portal, client().shouldOverrideUrlLoading(webView, request(portal, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // true means the WebView skips the load; the next started activity is an ACTION_VIEW
        // intent carrying the same URL.
        assertTrue(client().shouldOverrideUrlLoading(webView, request("https://other.example/", true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/", browser.getDataString());
    }
}
