package com.academy.jaanrah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.webkit.CookieManager;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class MainActivityTest extends LaunchedApp {
    @Test
    public void startOnlineLeavesTheLocalShellForTheEntryUrl() {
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
}
