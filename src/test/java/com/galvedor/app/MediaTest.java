/*
 * Drives the activity's media paths under Robolectric: downloads started from the in-app browser,
 * the fullscreen video mode run by the remote, and the page's file chooser. Each test acts through
 * the browser's or main view's client callbacks. It then checks views, shadow download requests,
 * evaluated scripts or toasts. Download progress is fed by changing the shadow request's sizes and
 * status and then waiting for the overlay to react, so each change must come before its await. The
 * fullscreen checks depend on the decor view, cursor and browser container being rearranged while
 * fullscreen and put back on hide.
 */
package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class MediaTest extends AppTestBase {
    /**
     * Reads a TextView's text by id; an id naming any other view type throws ClassCastException.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void browserDownloadShowsItsProgressUntilDone() throws Exception {
        openBrowser("https://example.org/");
        // The disposition's filename has a folder part, which the title check below expects to be
        // dropped, leaving only the last segment.
        browser().getDownloadListener().onDownloadStart("https://files.example/get?id=7", "ua",
                "attachment; filename=\"reports/report 2.pdf\"", "application/pdf", 2048);
        ShadowDownloadManager.ShadowRequest request = request(0);
        assertEquals("report 2.pdf", request.getTitle().toString());
        // With 1024 of 2048 bytes done, progress is 50%, shown as 1.0 KB / 2.0 KB, and the
        // progress bar reads 50.
        request.setTotalSize(2048);
        request.setBytesSoFar(1024);
        // Progress is polled rather than pushed, so the test waits for the text before asserting.
        await(() -> text(R.id.download_progress_text).startsWith("50%"));
        View overlay = activity.findViewById(R.id.download_overlay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertEquals("Downloading: report 2.pdf", text(R.id.download_filename));
        assertEquals("50% - 1.0 KB / 2.0 KB", text(R.id.download_progress_text));
        assertEquals(50, ((android.widget.ProgressBar) activity.findViewById(R.id.download_progress_bar)).getProgress());
        // Speed and ETA depend on timing, so only their shape is checked.
        assertTrue(text(R.id.download_speed).endsWith("/s"));
        assertTrue(text(R.id.download_eta).startsWith("ETA: "));

        // A failed download hides the overlay just as a finished one does.
        request.setStatus(DownloadManager.STATUS_FAILED);
        await(() -> overlay.getVisibility() == View.GONE);
        assertEquals(View.GONE, overlay.getVisibility());

        // With no disposition and no MIME type, the title comes from the URL's last path segment,
        // with %20 decoded to a space.
        browser().getDownloadListener().onDownloadStart("https://files.example/dl/app%20one.apk", "ua", null, null, 0);
        assertEquals("app one.apk", request(1).getTitle().toString());
        // After a short idle the overlay shows again for the new request, even though the previous
        // one failed.
        idle(10);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        request(1).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> overlay.getVisibility() == View.GONE);
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void browserDownloadOnAndroid9ResumesWhenStorageIsGranted() {
        int sdk = Build.VERSION.SDK_INT;
        // Pretends to be API 28, where the storage permission is requested before anything is
        // enqueued; the finally block restores the level so other tests see the real one.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            browser().getDownloadListener().onDownloadStart("https://files.example/get?id=7", "ua",
                    "attachment; filename=\"report.pdf\"", "application/pdf", 0);
            // Nothing is enqueued while the permission request is pending.
            assertEquals(0, shadowOf(dm()).getRequestCount());
            String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            assertEquals(storage[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
            shadowOf(activity.getApplication()).grantPermissions(storage);
            // Passing the same request code back lets the activity resume the held download, which
            // then shows up as the first request.
            activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                    storage, new int[] {PackageManager.PERMISSION_GRANTED});
            assertEquals("report.pdf", request(0).getTitle().toString());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void browserDownloadNeedsHttps() {
        // Plain http is refused with a toast and never reaches the download manager.
        browser().getDownloadListener().onDownloadStart("http://files.example/a.zip", "ua", null, null, 0);
        assertEquals("Download blocked: requires HTTPS", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(dm()).getRequestCount());
    }

    @Test
    public void fullscreenVideoTakesTheRemote() {
        openBrowser("https://video.example/");
        View cursor = activity.findViewById(R.id.cursor_view);
        ViewGroup container = activity.findViewById(R.id.browser_container);
        View video = new FrameLayout(activity);
        int[] hidden = {0};
        WebChromeClient chrome = browser().getWebChromeClient();
        // The callback counts how often the activity asks the page to leave fullscreen.
        chrome.onShowCustomView(video, () -> hidden[0]++);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The video sits in one wrapper layout attached directly to the decor view.
        assertSame(decor, video.getParent().getParent());
        // The cursor becomes the decor's last child, so it draws above the video.
        assertSame(cursor, decor.getChildAt(decor.getChildCount() - 1));
        assertEquals(View.GONE, container.getVisibility());

        // Pairs of key code and seconds added to currentTime: D-pad left and right step 10 s,
        // rewind and fast-forward step 30 s.
        int[][] seeks = {{KeyEvent.KEYCODE_DPAD_LEFT, -10}, {KeyEvent.KEYCODE_DPAD_RIGHT, 10},
                {KeyEvent.KEYCODE_MEDIA_REWIND, -30}, {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, 30}};
        for (int[] seek : seeks) {
            press(seek[0]);
            assertTrue(browser().getLastEvaluatedJavascript().contains("video.currentTime + " + seek[1] + ")"));
        }
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(browser().getLastEvaluatedJavascript().contains("video.play(); return 'playing'"));
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertTrue(browser().getLastEvaluatedJavascript().contains("video.pause(); return 'paused'"));
        // Cleared so the count below sees only the two toggle presses.
        browser().scripts.clear();
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        // Play/pause and centre both run the same paused-check toggle script.
        assertEquals(2, browser().scripts.stream().filter(s -> s.contains("if (video.paused)")).count());

        // Up and down still move the cursor by 45 px while the video is fullscreen.
        float y = cursor.getY();
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals(y - 45, cursor.getY(), 0.01);
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(y, cursor.getY(), 0.01);

        // With no input, the cursor stays opaque at 2.9 s and has faded out by 3.9 s.
        idle(2_900);
        assertEquals(1f, cursor.getAlpha(), 0.01);
        idle(1_000);
        assertEquals(0f, cursor.getAlpha(), 0.01);

        // Back triggers the exit callback exactly once; the views are rearranged only when the
        // chrome client's hide runs.
        press(KeyEvent.KEYCODE_BACK);
        assertEquals(1, hidden[0]);
        chrome.onHideCustomView();
        // Hiding puts the cursor back in the browser container, shows the container, resets alpha
        // to 1 and detaches the video.
        assertSame(container, cursor.getParent());
        assertEquals(View.VISIBLE, container.getVisibility());
        assertEquals(1f, cursor.getAlpha(), 0.01);
        assertNull(video.getParent());
    }

    @Test
    public void fileChooserHandsThePickedFileToThePage() {
        // One slot per chooser round; calls counts callback invocations, cancels included.
        Uri[][] picked = new Uri[2][];
        int[] calls = {0};
        WebChromeClient chrome = main().getWebChromeClient();
        // Minimal params whose createIntent supplies the GET_CONTENT intent that the activity
        // starts for a result.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
        };
        // Round 0 returns one picked URI; round 1 cancels, and the callback must still run, with
        // null.
        for (int i = 0; i < 2; i++) {
            int n = i;
            assertTrue(chrome.onShowFileChooser(webView, uris -> { picked[n] = uris; calls[0]++; }, params));
            Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
            shadowOf(activity).receiveResult(chooser, i == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                    i == 0 ? new Intent().setData(Uri.parse("content://media/external/file/9")) : null);
        }
        assertEquals(2, calls[0]);
        assertEquals(Uri.parse("content://media/external/file/9"), picked[0][0]);
        assertNull(picked[1]);

        // A multi-select result sent as ClipData reaches the page as an array in item order, here
        // two entries.
        assertTrue(chrome.onShowFileChooser(webView, uris -> picked[0] = uris, params));
        ClipData both = ClipData.newRawUri(null, Uri.parse("content://media/external/file/1"));
        both.addItem(new ClipData.Item(Uri.parse("content://media/external/file/2")));
        Intent multiple = new Intent();
        multiple.setClipData(both);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, multiple);
        assertEquals(2, picked[0].length);
        assertEquals(Uri.parse("content://media/external/file/2"), picked[0][1]);
    }
}
