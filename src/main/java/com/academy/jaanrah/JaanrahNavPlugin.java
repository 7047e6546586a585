/*
 * Exposes three Capacitor plugin methods that steer the bridge's WebView from page script.
 * openRemote and openLocalShell only rewrite the call's "url" value and hand the same call to
 * openUrl, which trims it, checks it against an https host allow list and loads it on the UI
 * thread. openRemote swaps a bare portal entry address for the last saved portal page, read from
 * the app files-dir file that MainActivity writes.
 */
package com.academy.jaanrah;

import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@CapacitorPlugin(name = "JaanrahNav")
public class JaanrahNavPlugin extends Plugin {
    private static final String DEFAULT_REMOTE = "https://portal.example/?native=1&app=portal-android";
    private static final String LAST_URL_FILE = "jaanrah-last-url.txt";
    private static final String LOCAL_SHELL = "https://localhost/offline.html";

    @PluginMethod
    public void openUrl(PluginCall call) {
        // A present but blank value comes back as "", so the trim check below still falls back to
        // DEFAULT_REMOTE.
        String requested = call.getString("url", DEFAULT_REMOTE);
        if (requested == null || requested.trim().isEmpty()) {
            requested = DEFAULT_REMOTE;
        }
        final String target = requested.trim();
        if (!isAllowedTarget(target)) {
            call.reject("url not allowed");
            return;
        }

        bridge.getActivity().runOnUiThread(() -> {
            try {
                WebView wv = bridge.getWebView();
                if (wv == null) {
                    call.reject("no webview");
                    return;
                }
                // Only portal loads reset the cache mode to LOAD_DEFAULT, undoing the cache-first
                // mode MainActivity sets while offline; localhost loads keep whatever mode is
                // active.
                if (target.startsWith("https://portal.example") || target.startsWith("https://www.portal.example")) {
                    wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
                }
                wv.loadUrl(target);
                // Resolves once loadUrl has been issued, not when the page has finished loading.
                call.resolve();
            } catch (Throwable t) {
                call.reject(t.getMessage() != null ? t.getMessage() : "load failed");
            }
        });
    }

    /** Вернуться на продакшен: последний URL или стартовый адрес */
    @PluginMethod
    public void openRemote(PluginCall call) {
        String requested = call.getString("url", DEFAULT_REMOTE);
        // A whitespace-only value becomes "" here, matches neither test below, and openUrl then
        // replaces it with DEFAULT_REMOTE.
        String url = requested == null || requested.isEmpty() ? DEFAULT_REMOTE : requested.trim();
        if (url.equals(DEFAULT_REMOTE) || url.matches("^https://(www\\.)?portal\\.example/?(\\?.*)?$")) {
            String last = readLastUrl();
            if (last != null) {
                url = last;
            }
        }
        // openUrl reads the target back from the call data, so overwriting "url" is how the chosen
        // address is passed on.
        call.getData().put("url", url);
        openUrl(call);
    }

    @PluginMethod
    public void openLocalShell(PluginCall call) {
        call.getData().put("url", LOCAL_SHELL);
        openUrl(call);
    }

    private static boolean isAllowedTarget(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        // A string without a scheme, such as "portal.example/x", parses with no host and is
        // rejected.
        if (!"https".equalsIgnoreCase(uri.getScheme()) || host == null) {
            return false;
        }
        return host.equalsIgnoreCase("portal.example")
                || host.equalsIgnoreCase("www.portal.example")
                || host.equalsIgnoreCase("localhost");
    }

    private String readLastUrl() {
        try {
            File f = new File(getContext().getFilesDir(), LAST_URL_FILE);
            if (!f.isFile()) {
                return null;
            }
            String url = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim();
            // Only portal URLs with a path slash are accepted; anything else, a missing file or a
            // read error yields null, leaving the requested URL in place.
            if (url.startsWith("https://portal.example/") || url.startsWith("https://www.portal.example/")) {
                return url;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }
}
