package com.galvedor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DownloadTest extends AppTestBase {
    private static final String APK_URL = "https://galvedor.download/api/download/My%20App%201.2.apk?token=t";

    private void complete(long id) {
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle(10);
    }

    /** A download as DownloadManager lists it; Robolectric's cursor needs its destination. */
    private long enqueue(String title, int status) {
        long id = dm().enqueue(new DownloadManager.Request(Uri.parse("https://galvedor.download/" + title))
                .setTitle(title).setDestinationUri(Uri.parse("file:///sdcard/Download/" + title)));
        request(id).setStatus(status);
        return id;
    }

    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void siteDownloadReportsStartProgressAndCompletion() throws Exception {
        MainActivity.DownloadBridge bridge = bridge("AndroidDownload");
        bridge.startDownloadWithSize(APK_URL, 1234);
        assertEquals("My App 1.2.apk", request(0).getTitle().toString());
        assertEquals(0, MainActivity.getCurrentDownloadId());
        assertTrue(bridge.isDownloading());
        idle(10);
        assertTrue(main().ran("window.onDownloadStart({\"fileName\": \"My App 1.2.apk\", \"fileSize\": 1234})"));

        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        await(() -> main().ran("onDownloadComplete("));
        assertTrue(main().ran("window.onDownloadProgress({\"progress\": 100"));
        assertTrue(main().ran("window.onDownloadComplete({\"fileName\": \"My App 1.2.apk\"})"));
        assertFalse(bridge.isDownloading());
    }

    @Test
    public void failedDownloadTellsThePage() throws Exception {
        main().getDownloadListener().onDownloadStart(APK_URL, "ua", null, "application/vnd.android.package-archive", 10);
        assertEquals("application/vnd.android.package-archive", request(0).getMimeType().toString());
        request(0).setStatus(DownloadManager.STATUS_FAILED);
        await(() -> main().ran("onDownloadError("));
        assertTrue(main().ran("window.onDownloadError({\"error\": \"Download failed\"})"));
        assertFalse(main().ran("onDownloadComplete("));
    }

    @Test
    public void onlyGalveDorOverHttpsIsAccepted() {
        MainActivity.DownloadBridge bridge = bridge("AndroidDownload");
        for (String url : new String[] {"https://evil.example/api/download/x.apk", "http://galvedor.download/api/download/x.apk"}) {
            main().scripts.clear();
            bridge.startDownload(url);
            idle(10);
            assertEquals("Download blocked: untrusted source", ShadowToast.getTextOfLatestToast());
            assertTrue(main().ran("window.onDownloadError({\"error\": \"Untrusted source\"})"));
        }
        assertEquals(0, shadowOf(dm()).getRequestCount());
    }

    @Test
    public void cancelRemovesTheDownloadAndTellsThePage() {
        MainActivity.DownloadBridge bridge = bridge("AndroidDownload");
        bridge.startDownload("https://galvedor.download/file.zip");
        assertEquals("download", request(0).getTitle().toString());
        bridge.cancelDownload();
        idle(10);
        assertEquals(0, shadowOf(dm()).getRequestCount());
        assertFalse(bridge.isDownloading());
        assertEquals(-1, MainActivity.getCurrentDownloadId());
        assertTrue(main().ran("window.onDownloadCancelled({})"));
    }

    @Test
    public void completedApkOpensTheInstallerOnceAndIsCleanedUpLater() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        SharedPreferences prefs = activity.getSharedPreferences("GalveDorPrefs", Context.MODE_PRIVATE);
        prefs.edit().putBoolean(DownloadCompleteReceiver.PREF_AUTO_DELETE_APKS, true).apply();
        ((MainActivity.DownloadBridge) bridge("AndroidDownload")).startDownload(APK_URL);
        request(0).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        complete(0);
        Intent install = nextStarted();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("content://downloads/all_downloads/0"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals(0, prefs.getLong(DownloadCompleteReceiver.PREF_PENDING_CLEANUP_DOWNLOAD_ID, -1));
        assertEquals("My App 1.2.apk", prefs.getString(DownloadCompleteReceiver.PREF_PENDING_CLEANUP_FILENAME, null));

        complete(0);
        assertNull(nextStarted());

        idle(59_000);
        assertEquals(1, shadowOf(dm()).getRequestCount());
        idle(1_000);
        assertEquals(0, shadowOf(dm()).getRequestCount());
        assertEquals("APK installation file cleaned up", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withoutInstallPermissionOpensTheUnknownSourcesPage() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(false);
        // The title lacks .apk: the local file name tells it is one.
        DownloadManager.Request r = new DownloadManager.Request(Uri.parse("https://galvedor.download/x"))
                .setTitle("Player").setDestinationUri(Uri.parse("file:///sdcard/Download/player.APK"));
        long id = dm().enqueue(r);
        request(id).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        complete(id);
        Intent settings = nextStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.galvedor.app"), settings.getData());
        assertEquals(-1, activity.getSharedPreferences("GalveDorPrefs", Context.MODE_PRIVATE)
                .getLong(DownloadCompleteReceiver.PREF_PENDING_CLEANUP_DOWNLOAD_ID, -1));
    }

    @Test
    public void nonApkFailedOrOtherDownloadsInstallNothing() {
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        complete(enqueue("a.pdf", DownloadManager.STATUS_SUCCESSFUL));
        complete(enqueue("b.apk", DownloadManager.STATUS_FAILED));
        assertNull(nextStarted());

        long other = enqueue("c.apk", DownloadManager.STATUS_SUCCESSFUL);
        ((MainActivity.DownloadBridge) bridge("AndroidDownload")).startDownload(APK_URL);
        complete(other);
        assertNull(nextStarted());
    }

    @Test
    public void cleanupRemovesOnlyCompletedApks() {
        String[] titles = {"a.apk", "b.APK", "c.apk", "d.zip"};
        for (String title : titles) {
            enqueue(title, title.equals("c.apk") ? DownloadManager.STATUS_RUNNING : DownloadManager.STATUS_SUCCESSFUL);
        }
        DownloadCompleteReceiver.cleanupAllApkDownloads(activity);
        assertEquals("Cleaned up 2 APK file(s)", ShadowToast.getTextOfLatestToast());
        assertEquals(2, shadowOf(dm()).getRequestCount());
        assertEquals("c.apk", request(2).getTitle().toString());

        DownloadCompleteReceiver.cleanupAllApkDownloads(activity);
        assertEquals(2, shadowOf(dm()).getRequestCount());
    }
}
