package com.academy.jaanrah;

import org.junit.Test;

/**
 * Starts the app as Android does (README: the start command), lets it run past the first persist
 * tick, and prints where the WebView went and what the app remembered. Not a test: a plain
 * mvn test leaves it out.
 */
public class Launcher extends LaunchedApp {
    @Test
    public void start() throws Exception {
        launch();
        after(3000);
        System.out.println("WebView URL: " + webView.getUrl());
        System.out.println("jaanrah-last-url.txt: " + (lastUrlFile().isFile() ? remembered() : "(none)"));
    }
}
