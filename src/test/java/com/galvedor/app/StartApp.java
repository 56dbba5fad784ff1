/*
 * Builds the main activity on a landscape 1280x720 television configuration. It prints the main
 * WebView's loaded URL, whether the loading overlay is showing, and which of the four named
 * JavaScript bridges are registered, with their class names. It asserts nothing and only reports
 * for a manual run.
 */
package com.galvedor.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the app under Robolectric as Android does and prints what it shows: mvn test -Dtest=StartApp */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television")
public class StartApp {
    /**
     * Fails only if activity setup or a view lookup throws.
     */
    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        System.out.println("Main WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Loading overlay showing: "
                + (activity.findViewById(R.id.loading_overlay).getVisibility() == View.VISIBLE));
        for (String name : new String[] {"AndroidDownload", "AndroidBrowser", "AndroidAppShare", "AndroidIntent"}) {
            Object bridge = shadowOf(webView).getJavascriptInterface(name);
            System.out.println("Bridge " + name + ": " + (bridge == null ? "missing" : bridge.getClass().getSimpleName()));
        }
    }
}
