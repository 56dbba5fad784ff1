package com.galvedor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AppShareTest extends AppTestBase {
    private static final String PLAYER = "com.example.player";
    private static final String SUITE = "com.example.suite";

    private File apk(String name, String content) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /** Installs an app with real APK files, listed under the given launcher categories. */
    private ApplicationInfo install(String pkg, String label, File base, File[] splits, String... categories) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        app.sourceDir = base.getPath();
        if (splits != null) {
            app.splitSourceDirs = java.util.Arrays.stream(splits).map(File::getPath).toArray(String[]::new);
        }
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "2.1";
        info.applicationInfo = app;
        shadowOf(activity.getPackageManager()).installPackage(info);
        for (String category : categories) {
            resolves(new Intent(Intent.ACTION_MAIN).addCategory(category), pkg, pkg + ".Main", app);
        }
        return app;
    }

    private void installBoth() throws Exception {
        install(PLAYER, "player", apk("player.apk", "PLAYER-APK"), null, Intent.CATEGORY_LAUNCHER, Intent.CATEGORY_LEANBACK_LAUNCHER);
        install(SUITE, "My Suite!", apk("suite.apk", "SUITE-BASE"),
                new File[] {apk("suite-a.apk", "SPLIT-A"), apk("suite-b.apk", "SPLIT-BB")}, Intent.CATEGORY_LEANBACK_LAUNCHER);
    }

    private static List<String> entries(File zip) throws Exception {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new java.io.FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        return names;
    }

    @Test
    public void siteListsAndSharesApps() throws Exception {
        installBoth();
        MainActivity.AppShareBridge bridge = bridge("AndroidAppShare");
        JSONArray apps = new JSONArray(bridge.getInstalledApps());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) names.add(apps.getJSONObject(i).getString("appName"));
        assertEquals(List.of("GalveDor", "My Suite!", "player"), names);
        JSONObject suite = apps.getJSONObject(1);
        assertEquals(10 + 7 + 8, suite.getLong("apkSize"));
        assertTrue(suite.getBoolean("hasSplitApks"));
        assertEquals("2.1", suite.getString("versionName"));
        assertTrue(suite.getString("iconBase64").startsWith("data:image/png;base64,"));

        assertEquals("{}", bridge.getAppInfo("com.example.missing"));
        assertEquals("player", new JSONObject(bridge.getAppInfo(PLAYER)).getString("appName"));
        assertEquals(new File(activity.getFilesDir(), "player.apk").getAbsolutePath(), bridge.getApkPath(PLAYER));
        assertEquals("PLAYER-APK", new String(Base64.getDecoder().decode(bridge.getApkBase64(PLAYER)), StandardCharsets.UTF_8));
        assertNull(bridge.getApkBase64("com.example.missing"));

        bridge.shareApp(SUITE);
        File bundle = new File(activity.getCacheDir(), "My_Suite__bundle.zip");
        assertEquals(List.of("base.apk=SUITE-BASE", "split_0.apk=SPLIT-A", "split_1.apk=SPLIT-BB"), entries(bundle));
        String js = main().getLastEvaluatedJavascript();
        assertTrue(js.contains("new CustomEvent('appShareReady'"));
        assertTrue(js.contains("appName: 'My Suite!', fileName: 'My_Suite__v2.1.zip', filePath: '" + bundle.getAbsolutePath()
                + "', fileSize: " + bundle.length() + ", hasSplitApks: true"));

        bridge.shareApp("com.example.missing");
        assertEquals("App not found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hashesInstallersAndSecurityInfo() throws Exception {
        installBoth();
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(PLAYER, null, "com.android.vending");
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(SUITE, null, null);
        AppShareHelper helper = new AppShareHelper(activity);
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("PLAYER-APK".getBytes(StandardCharsets.UTF_8)));
        assertEquals(sha, helper.getApkHash(PLAYER));
        assertEquals("", helper.getApkHash("com.example.missing"));

        assertEquals("com.android.vending", helper.getInstallerPackage(PLAYER));
        assertTrue(helper.isFromPlayStore(PLAYER));
        assertFalse(helper.isSideloaded(PLAYER));
        assertEquals("sideloaded", helper.getInstallerPackage(SUITE));
        assertTrue(helper.isSideloaded(SUITE));
        assertFalse(helper.isFromAmazonStore(SUITE));
        shadowOf(activity.getPackageManager()).setInstallSourceInfo(SUITE, null, "com.amazon.venezia");
        assertTrue(helper.isFromAmazonStore(SUITE));
        assertEquals("unknown", helper.getInstallerPackage("com.example.missing"));
        assertTrue(helper.isSideloaded("com.example.missing"));

        JSONObject info = new JSONObject(helper.getAppSecurityInfo(PLAYER));
        assertEquals(sha, info.getString("sha256Hash"));
        assertEquals("com.android.vending", info.getString("installer"));
        assertTrue(info.getBoolean("isFromPlayStore"));
        assertEquals(10, info.getLong("apkSize"));
        assertTrue(new JSONObject(helper.getAppSecurityInfo("com.example.missing")).has("error"));

        JSONArray hashes = new JSONArray(helper.getAllAppHashes());
        assertEquals(3, hashes.length());
        assertEquals(sha, hashes.getJSONObject(2).getString("sha256Hash"));
        assertFalse(hashes.getJSONObject(1).getBoolean("isSideloaded"));
    }

    @Test
    public void nativeUploadIsForLargeOrSplitApps() throws Exception {
        installBoth();
        File big = apk("big.apk", "");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            file.setLength(50L * 1024 * 1024 + 1);
        }
        install("com.example.big", "Big", big, null);
        AppShareHelper helper = new AppShareHelper(activity);
        assertFalse(helper.shouldUseNativeUpload(PLAYER));
        assertTrue(helper.shouldUseNativeUpload(SUITE));
        assertTrue(helper.shouldUseNativeUpload("com.example.big"));
        assertFalse(helper.shouldUseNativeUpload("com.example.missing"));
    }

    @Test
    public void sharesACopyForScanningThroughTheFileProvider() throws Exception {
        installBoth();
        assertTrue(new AppShareHelper(activity).shareApkForScanning(SUITE));
        File copy = new File(activity.getCacheDir(), "apk_share/My_Suite_.apk");
        assertEquals("SUITE-BASE", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.galvedor.app.fileprovider/apk_share/My_Suite_.apk"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertFalse(new AppShareHelper(activity).shareApkForScanning("com.example.missing"));
    }

    @Test
    public void uploadsTheApkOrBundleToTheServer() throws Exception {
        installBoth();
        AppShareHelper helper = new AppShareHelper(activity);
        try (MockWebServer server = new MockWebServer()) {
            server.start();
            System.setProperty("galvedor.upload.base", server.url("/").toString().replaceAll("/$", ""));
            server.enqueue(new MockResponse().setBody("{\"file\": {\"id\": \"f1\"}}"));
            JSONObject ok = new JSONObject(helper.uploadAppNative(PLAYER, "u42", "secret"));
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/upload/u42", request.getPath());
            assertEquals("secret", request.getHeader("X-Session-Token"));
            String body = request.getBody().readUtf8();
            assertTrue(body.contains("Content-Disposition: form-data; name=\"file\"; filename=\"player_v2.1.apk\""));
            assertTrue(body.contains("PLAYER-APK"));
            assertTrue(ok.getBoolean("success"));
            assertEquals("f1", ok.getJSONObject("file").getString("id"));
            assertEquals(10, ok.getLong("fileSize"));

            server.enqueue(new MockResponse().setResponseCode(413).setBody("{\"message\": \"Too large\", \"error\": \"E413\"}"));
            JSONObject tooLarge = new JSONObject(helper.uploadAppNative(SUITE, "u43", null));
            RecordedRequest bundle = server.takeRequest();
            assertNull(bundle.getHeader("X-Session-Token"));
            assertTrue(bundle.getBody().readUtf8().contains("filename=\"My_Suite__v2.1.zip\""));
            assertFalse(tooLarge.getBoolean("success"));
            assertEquals("Too large", tooLarge.getString("error"));
            assertFalse(new File(activity.getCacheDir(), "My_Suite__bundle.zip").exists());

            server.enqueue(new MockResponse().setResponseCode(400).setBody("{\"error\": \"Bad upload\"}"));
            assertEquals("Bad upload", new JSONObject(helper.uploadAppNative(PLAYER, "u44", "s")).getString("error"));
            server.enqueue(new MockResponse().setResponseCode(500).setBody("oops"));
            assertEquals("Upload failed (status 500)", new JSONObject(helper.uploadAppNative(PLAYER, "u45", "s")).getString("error"));
            assertEquals("App not found", new JSONObject(helper.uploadAppNative("com.example.missing", "u46", "s")).getString("error"));
            assertEquals(4, server.getRequestCount());
        } finally {
            System.clearProperty("galvedor.upload.base");
        }
    }
}
