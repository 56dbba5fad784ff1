/*
 * Checks startup: the main WebView loads the site with the loading overlay up and all four bridges
 * registered, gives up into a retry after a timeout, and loads nothing when there is no network.
 */
package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestBase {
    @Test
    public void loadsTheSiteWithTheOverlayAndTimesOut() {
        assertEquals("https://galvedor.download", main().getLastLoadedUrl());
        View overlay = activity.findViewById(R.id.loading_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.browser_container).getVisibility());
        // All four bridge names must be registered on the main WebView.
        for (String name : new String[] {"AndroidDownload", "AndroidBrowser", "AndroidAppShare", "AndroidIntent"}) {
            org.junit.Assert.assertNotNull(name, bridge(name));
        }

        // After 15 s without the page finishing, the overlay hides, a retry toast shows and the
        // page reloads once.
        idle(15_000);
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals("Loading slow. Tap to retry.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, main().getReloadInvocations());
    }

    @Test
    public void withoutNetworkLoadsNothingAndSaysSo() {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Network state is read while the activity is created, so a fresh activity is built after
        // the active network is cleared.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offline, nothing is loaded and only a toast explains why.
        assertNull(shadowOf((android.webkit.WebView) offline.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("No internet connection. Please check your network settings.", ShadowToast.getTextOfLatestToast());
    }
}
