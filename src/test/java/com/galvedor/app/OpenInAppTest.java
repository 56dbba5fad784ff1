/*
 * Checks how the intent bridge opens a streaming link. It tries a package-targeted deep link to
 * the TV app if one resolves, then the regular app, then an untargeted deep link, and finally the
 * original web URL in a browser with a toast. Each test registers installed packages and
 * resolvable activities on the shadow package manager, calls openUrl, then reads the next started
 * intent.
 */
package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class OpenInAppTest extends AppTestBase {
    /**
     * The web URL and the deep link share host and path; only the scheme differs.
     */
    private static final String SHOW = "https://www.netflix.com/watch/81";
    private static final Uri DEEP_LINK = Uri.parse("nflx://www.netflix.com/watch/81");

    private MainActivity.AndroidIntentInterface bridge() {
        return bridge("AndroidIntent");
    }

    /**
     * Only registers the package; unless handles is also called, no activity resolves the deep
     * link inside it.
     */
    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    /** An activity that takes the deep link, in the given package or, with null, in any. */
    private void handles(String pkg) {
        resolves(new Intent(Intent.ACTION_VIEW, DEEP_LINK).addCategory(Intent.CATEGORY_BROWSABLE).setPackage(pkg),
                pkg == null ? "com.example.any" : pkg, "Watch", null);
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void streamingLinkOpensItsTvAppFirst() {
        // With both variants installed and resolvable, the TV package wins.
        for (String pkg : new String[] {"com.netflix.ninja", "com.netflix.mediaclient"}) {
            install(pkg);
            handles(pkg);
        }
        bridge().openUrl(SHOW);
        Intent intent = started();
        assertEquals("com.netflix.ninja", intent.getPackage());
        assertEquals(DEEP_LINK, intent.getData());
        // isAppInstalled reports only packages registered through install.
        assertTrue(bridge().isAppInstalled("com.netflix.ninja"));
        assertFalse(bridge().isAppInstalled("com.example.missing"));
    }

    @Test
    public void thenItsRegularAppThenTheDeepLink() {
        install("com.netflix.mediaclient");
        handles("com.netflix.mediaclient");
        bridge().openUrl(SHOW);
        assertEquals("com.netflix.mediaclient", started().getPackage());

        // Once the app is removed and a handler in some other package is added, the untargeted
        // deep link is chosen and opened without a toast.
        shadowOf(activity.getPackageManager()).deletePackage("com.netflix.mediaclient");
        handles(null);
        bridge().openUrl(SHOW);
        Intent intent = started();
        assertNull(intent.getPackage());
        assertEquals(DEEP_LINK, intent.getData());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutAppsTheBrowserOpensIt() {
        bridge().openUrl(SHOW);
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(SHOW), intent.getData());
        // The toast appears only when a streaming link falls back to the browser.
        assertEquals("App not installed, opening in browser", ShadowToast.getTextOfLatestToast());

        // Reset so the earlier toast cannot fail the null check; an ordinary URL opens directly
        // without one.
        ShadowToast.reset();
        bridge().openUrl("https://example.org/page");
        assertEquals(Uri.parse("https://example.org/page"), started().getData());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
