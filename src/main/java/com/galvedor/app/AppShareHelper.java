/*
 * Lists the device's launcher and TV-launcher apps through the PackageManager and turns them into
 * AppInfo records or JSON, including a small PNG icon and the installer name. It also reads the
 * APK behind any package: a single APK is used in place, while an app with split APKs is first
 * zipped with its splits into the cache directory. That file can then be read into a base64
 * string, streamed to an upload endpoint with OkHttp, or copied and handed to a share chooser.
 * Another path hashes base APKs and reports where each app came from. All methods share the one
 * Context and PackageManager set in the constructor.
 */
package com.galvedor.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Methods resolve packages through the stored PackageManager, and every file this class writes
 * goes under the context's cache directory.
 */
public class AppShareHelper {
    private static final String TAG = "AppShareHelper";
    private Context context;
    /**
     * Fetched once in the constructor and reused by every lookup below.
     */
    private PackageManager packageManager;
    
    public AppShareHelper(Context context) {
        this.context = context;
        this.packageManager = context.getPackageManager();
    }
    
    /**
     * Mutable record filled by getInstalledApps and getAppInfo. apkPath and splitApkPaths are kept
     * for native callers, but toJson leaves them out, so JSON readers see only the summed size and
     * the hasSplitApks flag.
     */
    public static class AppInfo {
        public String packageName;
        public String appName;
        public String versionName;
        public String versionCode;
        public long apkSize;
        public String iconBase64;
        public String apkPath;
        public String[] splitApkPaths;
        public boolean hasSplitApks;
        public String installerPackage;
        
        /**
         * A failing put is only logged, so the caller always gets an object back, at worst a
         * partly filled one. A null installerPackage is written as an empty string so that key is
         * present.
         */
        public JSONObject toJson() {
            JSONObject json = new JSONObject();
            try {
                json.put("packageName", packageName);
                json.put("appName", appName);
                json.put("versionName", versionName);
                json.put("versionCode", versionCode);
                json.put("apkSize", apkSize);
                json.put("apkSizeFormatted", formatFileSize(apkSize));
                json.put("iconBase64", iconBase64);
                json.put("hasSplitApks", hasSplitApks);
                json.put("installerPackage", installerPackage != null ? installerPackage : "");
            } catch (Exception e) {
                Log.e(TAG, "Error creating JSON", e);
            }
            return json;
        }
        
        /**
         * Kept as its own copy because a static nested class cannot call the outer instance method
         * without an instance. Units step at powers of 1024: 512 gives "512 B", 1536 gives "1.5
         * KB", 5242880 gives "5.0 MB". The largest constant, 1024*1024*1024, still fits in an int.
         * String.format uses the default locale, so the decimal separator may be a comma.
         */
        private String formatFileSize(long bytes) {
            if (bytes < 1024) return bytes + " B";
            if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
            if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
            return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
        }
    }
    
    /**
     * Get list of all installed apps (both regular and leanback/TV apps)
     */
    public List<AppInfo> getInstalledApps() {
        List<AppInfo> apps = new ArrayList<>();
        // contains is a linear scan, so the dedupe costs grow with the square of the app count.
        // That is acceptable for launcher-sized lists.
        List<String> addedPackages = new ArrayList<>(); // Track added packages to avoid duplicates
        
        // Query for regular launcher apps
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> launcherApps = packageManager.queryIntentActivities(mainIntent, 0);
        Log.d(TAG, "getInstalledApps: Found " + launcherApps.size() + " standard launcher apps");
        
        // Also query for LEANBACK_LAUNCHER apps (TV apps that don't have regular launcher icons)
        Intent leanbackIntent = new Intent(Intent.ACTION_MAIN, null);
        leanbackIntent.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        List<ResolveInfo> leanbackApps = packageManager.queryIntentActivities(leanbackIntent, 0);
        Log.d(TAG, "getInstalledApps: Found " + leanbackApps.size() + " leanback launcher apps");
        
        // Combine both lists
        List<ResolveInfo> resolveInfos = new ArrayList<>();
        // Launcher results go first, so when a package appears in both queries, its regular
        // launcher entry is the one that builds the record.
        resolveInfos.addAll(launcherApps);
        resolveInfos.addAll(leanbackApps);
        
        int systemAppsSkipped = 0;
        int userAppsFound = 0;
        
        // Each ResolveInfo is one activity, so a package with several launcher activities appears
        // several times here. The addedPackages check keeps only the first one that succeeds.
        for (ResolveInfo resolveInfo : resolveInfos) {
            try {
                String packageName = resolveInfo.activityInfo.packageName;
                
                // Skip if already added (dedupe between LAUNCHER and LEANBACK)
                if (addedPackages.contains(packageName)) {
                    continue;
                }
                
                // Get ApplicationInfo - try from resolveInfo first, fallback to query
                ApplicationInfo appInfo = resolveInfo.activityInfo.applicationInfo;
                // The fallback lookup skips the package with a warning if it has vanished since
                // the query.
                if (appInfo == null) {
                    try {
                        appInfo = packageManager.getApplicationInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.w(TAG, "Skipping package - cannot get app info: " + packageName);
                        continue;
                    }
                }
                
                // Count system apps for logging (they are still included)
                boolean isSystemApp = (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                if (isSystemApp) {
                    systemAppsSkipped++;
                }
                
                // Get package info for version details
                PackageInfo packageInfo;
                try {
                    packageInfo = packageManager.getPackageInfo(packageName, 0);
                    // Counts every package whose PackageInfo resolved, system or not, so this
                    // number and the system count can overlap.
                    userAppsFound++;
                } catch (PackageManager.NameNotFoundException e) {
                    Log.w(TAG, "Cannot get package info: " + packageName);
                    continue;
                }
                
                AppInfo app = new AppInfo();
                app.packageName = packageName;
                app.appName = appInfo.loadLabel(packageManager).toString();
                // A missing versionName falls back to "1.0". That value also ends up in upload
                // filenames built from this record.
                app.versionName = packageInfo.versionName != null ? packageInfo.versionName : "1.0";
                app.versionCode = String.valueOf(packageInfo.versionCode);
                app.apkPath = appInfo.sourceDir;
                app.splitApkPaths = appInfo.splitSourceDirs;
                // Both a null and an empty splitSourceDirs array give false. The same test decides
                // elsewhere whether getApkFile builds a zip.
                app.hasSplitApks = (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length > 0);
                
                // Calculate total APK size
                File apkFile = new File(appInfo.sourceDir);
                // File.length returns 0 for a missing or unreadable file, so the total then
                // undercounts instead of failing. For example, a 20 MB base plus splits of 3 MB
                // and 1 MB gives 24 MB.
                app.apkSize = apkFile.length();
                if (app.hasSplitApks) {
                    for (String splitPath : appInfo.splitSourceDirs) {
                        app.apkSize += new File(splitPath).length();
                    }
                }
                
                // Get app icon as base64
                try {
                    Drawable icon = appInfo.loadIcon(packageManager);
                    // Any icon failure leaves an empty string rather than null. drawableToBase64
                    // also returns "" on its own errors, so JSON always carries a string.
                    app.iconBase64 = drawableToBase64(icon);
                } catch (Exception e) {
                    app.iconBase64 = "";
                }
                
                // Get installer package (Play Store, sideloaded, etc.)
                app.installerPackage = getInstallerPackage(packageName);
                
                apps.add(app);
                // The package is recorded only after the record is built. If an earlier entry of
                // the same package threw, a later activity of that package still gets a chance.
                addedPackages.add(packageName);
                Log.d(TAG, "Added app: " + app.appName + " (" + app.packageName + ") installer: " + app.installerPackage);
            } catch (Exception e) {
                Log.e(TAG, "Error processing app: " + resolveInfo.activityInfo.packageName, e);
            }
        }
        
        Log.d(TAG, "getInstalledApps: Found " + userAppsFound + " user apps, " + systemAppsSkipped + " system apps skipped, returning " + apps.size() + " apps");
        
        // Sort by app name
        Collections.sort(apps, (a, b) -> a.appName.toLowerCase().compareTo(b.appName.toLowerCase()));
        
        return apps;
    }
    
    /**
     * Get list of all installed apps as JSON string
     */
    public String getInstalledAppsJson() {
        // Rebuilds the whole list each call, including icon rendering and installer lookups.
        // Nothing is cached between calls.
        List<AppInfo> apps = getInstalledApps();
        JSONArray jsonArray = new JSONArray();
        for (AppInfo app : apps) {
            jsonArray.put(app.toJson());
        }
        return jsonArray.toString();
    }
    
    /**
     * Get APK file for a package. If it has split APKs, bundle them into one zip file.
     */
    public File getApkFile(String packageName) {
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            
            // A split app gets a new zip in the cache on every call. A single-APK app gets a File
            // pointing at the installed APK itself, not a copy, so callers must only read it.
            if (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length > 0) {
                // Has split APKs - combine them into one file
                return createCombinedApk(packageName, appInfo);
            } else {
                // Single APK - return the source directly
                return new File(appInfo.sourceDir);
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + packageName, e);
            // An unknown package gives null, and every caller in this class checks for that.
            return null;
        }
    }
    
    /**
     * Bundle the base and split APKs into a zip file in the cache directory
     */
    private File createCombinedApk(String packageName, ApplicationInfo appInfo) {
        try {
            // Every non-alphanumeric character becomes "_", so "My App!" gives "My_App_". Two apps
            // whose labels sanitize the same share one path, and the later call replaces the
            // earlier zip.
            String appName = appInfo.loadLabel(packageManager).toString().replaceAll("[^a-zA-Z0-9]", "_");
            File cacheDir = context.getCacheDir();
            File combinedFile = new File(cacheDir, appName + "_bundle.zip");
            
            // Delete if exists
            if (combinedFile.exists()) {
                combinedFile.delete();
            }
            
            // Create a zip containing all APKs
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(combinedFile))) {
                // Add base APK
                addFileToZip(zos, new File(appInfo.sourceDir), "base.apk");
                
                // Add split APKs
                if (appInfo.splitSourceDirs != null) {
                    for (int i = 0; i < appInfo.splitSourceDirs.length; i++) {
                        addFileToZip(zos, new File(appInfo.splitSourceDirs[i]), "split_" + i + ".apk");
                    }
                }
            }
            
            Log.d(TAG, "Created combined APK bundle: " + combinedFile.getAbsolutePath() + " (" + formatFileSize(combinedFile.length()) + ")");
            return combinedFile;
            
        } catch (IOException e) {
            Log.e(TAG, "Error creating combined APK", e);
            return null;
        }
    }
    
    /**
     * Copies one file into a new entry in 8 KB chunks. With a non-empty buffer, read only returns
     * -1 at end of file, so the "> 0" test ends the loop there. The entry is closed before the
     * next putNextEntry. The input file is closed even if a write throws, but the zip stream stays
     * open for the caller.
     */
    private void addFileToZip(ZipOutputStream zos, File file, String entryName) throws IOException {
        try (FileInputStream fis = new FileInputStream(file)) {
            zos.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[8192];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                zos.write(buffer, 0, length);
            }
            zos.closeEntry();
        }
    }
    
    /**
     * Get the file path for an APK (for direct file access)
     */
    public String getApkFilePath(String packageName) {
        // For split apps this leaves a zip in the cache that this method does not remove.
        File apkFile = getApkFile(packageName);
        if (apkFile != null && apkFile.exists()) {
            return apkFile.getAbsolutePath();
        }
        return null;
    }
    
    /**
     * Get app info for a specific package
     */
    public AppInfo getAppInfo(String packageName) {
        try {
            // Fills the same fields as getInstalledApps, but for any installed package, not only
            // ones with a launcher activity. Unlike the list path, it uses the ApplicationInfo
            // carried inside the PackageInfo.
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            
            AppInfo app = new AppInfo();
            app.packageName = packageInfo.packageName;
            app.appName = appInfo.loadLabel(packageManager).toString();
            app.versionName = packageInfo.versionName != null ? packageInfo.versionName : "1.0";
            app.versionCode = String.valueOf(packageInfo.versionCode);
            app.apkPath = appInfo.sourceDir;
            app.splitApkPaths = appInfo.splitSourceDirs;
            app.hasSplitApks = (appInfo.splitSourceDirs != null && appInfo.splitSourceDirs.length > 0);
            
            // Calculate total APK size
            File apkFile = new File(appInfo.sourceDir);
            app.apkSize = apkFile.length();
            if (app.hasSplitApks) {
                for (String splitPath : appInfo.splitSourceDirs) {
                    app.apkSize += new File(splitPath).length();
                }
            }
            
            // Get app icon as base64
            try {
                Drawable icon = appInfo.loadIcon(packageManager);
                app.iconBase64 = drawableToBase64(icon);
            } catch (Exception e) {
                app.iconBase64 = "";
            }
            
            // Get installer package
            app.installerPackage = getInstallerPackage(packageName);
            
            return app;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package not found: " + packageName, e);
            return null;
        }
    }
    
    /**
     * Convert drawable to base64 string
     */
    private String drawableToBase64(Drawable drawable) {
        // Each side is clamped to 48..96 on its own. An intrinsic size of -1, as color drawables
        // report, becomes 48; 192 becomes 96; 72 stays 72. A 200x50 drawable is therefore drawn at
        // 96x48, which can change its aspect ratio.
        try {
            // Use a reasonable size for the icon (not too large)
            int width = Math.max(drawable.getIntrinsicWidth(), 48);
            int height = Math.max(drawable.getIntrinsicHeight(), 48);
            
            // Cap at 96x96 to save space
            width = Math.min(width, 96);
            height = Math.min(height, 96);
            
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG is lossless, so Android ignores the quality value of 80 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, baos);
            byte[] iconBytes = baos.toByteArray();
            // The bitmap is recycled only after compress has copied the pixels into the byte
            // array, so its memory is freed right away.
            bitmap.recycle();
            
            // The data-URI prefix lets the string be used directly as an image source. NO_WRAP
            // keeps it on one line.
            return "data:image/png;base64," + Base64.encodeToString(iconBytes, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(TAG, "Error converting drawable to base64", e);
            return "";
        }
    }
    
    /**
     * Format file size for display
     */
    private String formatFileSize(long bytes) {
        // Same thresholds as AppInfo.formatFileSize. For example, 3221225472 bytes shows as "3.00
        // GB".
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        if (bytes < 1024 * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
    
    /**
     * Read APK file and encode to base64 for upload
     */
    public String getApkBase64(String packageName) {
        try {
            File apkFile = getApkFile(packageName);
            if (apkFile == null || !apkFile.exists()) {
                Log.e(TAG, "APK file not found for: " + packageName);
                return null;
            }
            
            Log.d(TAG, "Reading APK file: " + apkFile.getAbsolutePath() + " (" + formatFileSize(apkFile.length()) + ")");
            
            // The whole APK or zip is held in memory, and the base64 text needs about 4/3 as much
            // again. For example, 30 MB of bytes become about 40 million characters. This is why
            // large or split apps are steered to uploadAppNative.
            byte[] bytes = new byte[(int) apkFile.length()];
            FileInputStream fis = new FileInputStream(apkFile);
            int offset = 0;
            int bytesRead;
            // read may return fewer bytes than asked for, so the loop advances the offset until
            // the array is full or the stream ends.
            while (offset < bytes.length && (bytesRead = fis.read(bytes, offset, bytes.length - offset)) != -1) {
                offset += bytesRead;
            }
            fis.close();
            
            String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
            Log.d(TAG, "Encoded APK to base64, length: " + base64.length());
            return base64;
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting APK base64 for: " + packageName, e);
            return null;
        }
    }
    
    /**
     * Upload app APK directly from native code using streaming
     * Returns JSON: {"success": true} or {"success": false, "error": "message"}
     */
    public String uploadAppNative(String packageName, String uploadId, String sessionToken) {
        JSONObject result = new JSONObject();
        
        try {
            // getAppInfo supplies the name, version and split flag. getApkFile then resolves the
            // actual file, and builds a fresh zip for split apps.
            AppInfo appInfo = getAppInfo(packageName);
            if (appInfo == null) {
                result.put("success", false);
                result.put("error", "App not found");
                return result.toString();
            }
            
            File apkFile = getApkFile(packageName);
            if (apkFile == null || !apkFile.exists()) {
                result.put("success", false);
                result.put("error", "Cannot access app file");
                return result.toString();
            }
            
            Log.d(TAG, "Native upload starting for: " + appInfo.appName + " (" + formatFileSize(apkFile.length()) + ")");
            
            // Build filename
            String baseFilename = appInfo.appName.replaceAll("[^a-zA-Z0-9]", "_");
            String fileName;
            if (appInfo.hasSplitApks) {
                fileName = baseFilename + "_v" + appInfo.versionName + ".zip";
            } else {
                fileName = baseFilename + "_v" + appInfo.versionName + ".apk";
            }
            
            // Create OkHttp client with long timeouts for large files
            OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.MINUTES)  // 10 min write timeout for large files
                .readTimeout(60, TimeUnit.SECONDS)
                .build();
            
            // The media type follows the same split flag as the file extension, so a .zip is sent
            // as application/zip and a .apk as a package archive.
            MediaType mediaType = appInfo.hasSplitApks 
                ? MediaType.parse("application/zip")
                : MediaType.parse("application/vnd.android.package-archive");
            
            // Use streaming request body to avoid loading entire file into memory
            RequestBody streamingBody = new RequestBody() {
                @Override
                public MediaType contentType() {
                    return mediaType;
                }
                
                @Override
                public long contentLength() {
                    return apkFile.length();
                }
                
                @Override
                public void writeTo(BufferedSink sink) throws IOException {
                    try (Source source = Okio.source(apkFile)) {
                        sink.writeAll(source);
                    }
                }
            };
            
            // Form with a single part named "file" that carries the generated filename.
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", fileName, streamingBody)
                    .build();
            
            // The base address comes from a system property with a built-in default, and uploadId
            // is appended as the last path segment.
            Request.Builder requestBuilder = new Request.Builder()
                    .url(System.getProperty("galvedor.upload.base", "https://uploads.example") + "/api/upload/" + uploadId)
                    .post(requestBody);
            
            // The session header is sent only for a non-empty token, so null and "" both upload
            // without it.
            if (sessionToken != null && !sessionToken.isEmpty()) {
                requestBuilder.addHeader("X-Session-Token", sessionToken);
            }
            
            Request request = requestBuilder.build();
            
            // execute blocks until the response arrives, and Android rejects network calls on the
            // main thread, so this method must run on a worker thread. The body is read inside the
            // try so the response is closed afterward.
            try (Response response = client.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                
                if (!response.isSuccessful()) {
                    Log.e(TAG, "Native upload failed: " + response.code() + " - " + responseBody);
                    result.put("success", false);
                    
                    // Try to extract error message from response
                    String errorMsg = "Upload failed (status " + response.code() + ")";
                    try {
                        JSONObject errorJson = new JSONObject(responseBody);
                        if (errorJson.has("message")) {
                            errorMsg = errorJson.getString("message");
                        } else if (errorJson.has("error")) {
                            errorMsg = errorJson.getString("error");
                        }
                    } catch (Exception e) {
                        // Response is not JSON, use default message
                    }
                    result.put("error", errorMsg);
                } else {
                    Log.d(TAG, "Native upload successful for: " + appInfo.appName);
                    result.put("success", true);
                    result.put("fileName", fileName);
                    // fileSize is the size of the uploaded file, which for split apps is the zip
                    // rather than the summed apkSize.
                    result.put("fileSize", apkFile.length());
                    
                    // Include the server's file info if available
                    try {
                        // The server's "file" object is passed through only when the body parses
                        // as JSON and has that key. Otherwise the result simply lacks it.
                        JSONObject serverResponse = new JSONObject(responseBody);
                        if (serverResponse.has("file")) {
                            result.put("file", serverResponse.getJSONObject("file"));
                        }
                    } catch (Exception e) {
                        // Ignore parse errors
                    }
                }
            } finally {
                // Clean up temporary combined APK if created
                if (appInfo.hasSplitApks && apkFile.getAbsolutePath().contains(context.getCacheDir().getAbsolutePath())) {
                    apkFile.delete();
                    Log.d(TAG, "Cleaned up temporary bundle file");
                }
            }
            
        } catch (Exception e) {
            Log.e(TAG, "Native upload error for: " + packageName, e);
            try {
                result.put("success", false);
                result.put("error", e.getMessage() != null ? e.getMessage() : "Upload failed");
            } catch (Exception ex) {
                // Used only if even building the error object fails, so the return value is still
                // valid JSON.
                return "{\"success\":false,\"error\":\"Upload error\"}";
            }
        }
        
        return result.toString();
    }
    
    /**
     * Check if an app should use native upload (large files or split APKs)
     */
    public boolean shouldUseNativeUpload(String packageName) {
        try {
            AppInfo appInfo = getAppInfo(packageName);
            if (appInfo == null) return false;
            
            // Use native upload for files > 50MB or apps with split APKs
            long NATIVE_UPLOAD_THRESHOLD = 50 * 1024 * 1024; // 50MB
            boolean shouldUse = appInfo.apkSize > NATIVE_UPLOAD_THRESHOLD || appInfo.hasSplitApks;
            
            Log.d(TAG, "shouldUseNativeUpload: " + appInfo.appName + 
                  " size=" + formatFileSize(appInfo.apkSize) + 
                  " split=" + appInfo.hasSplitApks + 
                  " result=" + shouldUse);
            
            return shouldUse;
        } catch (Exception e) {
            Log.e(TAG, "Error checking native upload eligibility", e);
            return false;
        }
    }
    
    /**
     * Calculate SHA-256 hash of an app's base APK file
     */
    public String getApkHash(String packageName) {
        // Hashes only the base APK at sourceDir. Splits are left out, so two installs that differ
        // only in splits hash the same.
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            String apkPath = appInfo.sourceDir;
            
            Log.d(TAG, "Computing SHA256 hash for: " + packageName);
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            FileInputStream fis = new FileInputStream(apkPath);
            byte[] buffer = new byte[8192];
            int bytesRead;
            
            while ((bytesRead = fis.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }
            fis.close();
            
            byte[] hashBytes = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte b : hashBytes) {
                // Formatter writes a negative byte as its unsigned value, so each byte becomes two
                // lowercase hex digits and the result is always 64 characters. Failures return ""
                // rather than null.
                hexString.append(String.format("%02x", b));
            }
            
            String hash = hexString.toString();
            Log.d(TAG, "SHA256 hash for " + packageName + ": " + hash);
            return hash;
            
        } catch (Exception e) {
            Log.e(TAG, "Error computing hash for: " + packageName, e);
            return "";
        }
    }
    
    /**
     * Copy the APK into the cache directory and open a share chooser so it can be sent for scanning.
     * Returns true if the intent was launched, false otherwise.
     */
    public boolean shareApkForScanning(String packageName) {
        // Only the base APK is copied. The copy goes to cache/apk_share because FileProvider can
        // serve files only from directories set up for it.
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            File apkFile = new File(appInfo.sourceDir);
            
            if (!apkFile.exists()) {
                Log.e(TAG, "APK file not found for: " + packageName);
                return false;
            }
            
            // Create a temporary copy in cache directory
            File cacheDir = new File(context.getCacheDir(), "apk_share");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            
            // Use app name for the filename
            String appName = packageManager.getApplicationLabel(appInfo).toString();
            // Unlike the other filename rules, this keeps dots and hyphens, so "Foo-Bar 2.0"
            // becomes "Foo-Bar_2.0.apk". An existing copy under that name is overwritten.
            String safeAppName = appName.replaceAll("[^a-zA-Z0-9.-]", "_");
            File shareFile = new File(cacheDir, safeAppName + ".apk");
            
            // Copy APK to cache
            try (FileInputStream fis = new FileInputStream(apkFile);
                 FileOutputStream fos = new FileOutputStream(shareFile)) {
                byte[] buffer = new byte[8192];
                int len;
                while ((len = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
            }
            
            // Create share intent
            Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".fileprovider",
                shareFile
            );
            
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/vnd.android.package-archive");
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an Activity. It is
            // set on the chooser too, since the chooser is what actually gets started.
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            Intent chooser = Intent.createChooser(shareIntent, "Scan APK with...");
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
            
            Log.d(TAG, "Opened share dialog for: " + packageName);
            // True means the chooser was started, not that the user picked a target or sent
            // anything.
            return true;
            
        } catch (Exception e) {
            Log.e(TAG, "Error sharing APK for scanning: " + packageName, e);
            return false;
        }
    }
    
    /**
     * Get the installer package for an app (Play Store, sideloaded, etc.)
     */
    public String getInstallerPackage(String packageName) {
        // Three kinds of value come back: the installer's package name, "sideloaded" when none is
        // recorded, or "unknown" when the lookup throws, for example for a package that does not
        // exist.
        try {
            String installer = null;
            // getInstallSourceInfo exists from API 30. Older releases fall back to the deprecated
            // getInstallerPackageName.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ - use new API
                android.content.pm.InstallSourceInfo installSource = packageManager.getInstallSourceInfo(packageName);
                installer = installSource.getInstallingPackageName();
            } else {
                // Older versions
                @SuppressWarnings("deprecation")
                String legacyInstaller = packageManager.getInstallerPackageName(packageName);
                installer = legacyInstaller;
            }
            
            // No installer recorded means the app was sideloaded
            if (installer == null || installer.isEmpty()) {
                return "sideloaded";
            }
            return installer;
        } catch (Exception e) {
            Log.e(TAG, "Error getting installer for: " + packageName, e);
            return "unknown";
        }
    }
    
    /**
     * Check if an app was installed from Google Play Store
     */
    public boolean isFromPlayStore(String packageName) {
        String installer = getInstallerPackage(packageName);
        // Each check repeats the installer lookup instead of reusing an earlier result.
        return "com.android.vending".equals(installer);
    }
    
    /**
     * Check if an app was installed from Amazon Appstore
     */
    public boolean isFromAmazonStore(String packageName) {
        String installer = getInstallerPackage(packageName);
        return "com.amazon.venezia".equals(installer);
    }
    
    /**
     * Check if an app was sideloaded (installed outside of an app store)
     */
    public boolean isSideloaded(String packageName) {
        String installer = getInstallerPackage(packageName);
        // Because getInstallerPackage maps lookup errors to "unknown", a failed lookup also counts
        // as sideloaded here.
        return "sideloaded".equals(installer) || "unknown".equals(installer) || installer == null;
    }
    
    /**
     * Get detailed security info about an app as JSON
     */
    public String getAppSecurityInfo(String packageName) {
        // If a lookup fails partway, the keys already written stay and an "error" key is added. A
        // partial report can therefore look like a full one apart from that key.
        JSONObject info = new JSONObject();
        
        try {
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageName, 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            
            info.put("packageName", packageName);
            info.put("sha256Hash", getApkHash(packageName));
            // Together with the three checks that follow, this runs the installer lookup four
            // times for the same package.
            info.put("installer", getInstallerPackage(packageName));
            info.put("isFromPlayStore", isFromPlayStore(packageName));
            info.put("isFromAmazonStore", isFromAmazonStore(packageName));
            info.put("isSideloaded", isSideloaded(packageName));
            info.put("isSystemApp", (appInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
            info.put("isUpdatedSystemApp", (appInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
            info.put("isDebuggable", (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
            info.put("versionName", packageInfo.versionName);
            info.put("versionCode", packageInfo.versionCode);
            // Both times are in milliseconds since the epoch, as PackageInfo reports them.
            info.put("firstInstallTime", packageInfo.firstInstallTime);
            info.put("lastUpdateTime", packageInfo.lastUpdateTime);
            // Unlike AppInfo.apkSize, this counts only the base APK and leaves out the splits.
            info.put("apkSize", new File(appInfo.sourceDir).length());
            
        } catch (Exception e) {
            Log.e(TAG, "Error getting security info for: " + packageName, e);
            try {
                info.put("error", e.getMessage());
            } catch (Exception ex) {
                // Ignore
            }
        }
        
        return info.toString();
    }
    
    /**
     * Get all installed apps with their hashes as JSON
     */
    public String getAllAppHashes() {
        // Reads every launcher app's base APK in full, so the run time grows with the total size
        // of the installed APKs. getInstalledApps also renders icons that this method never uses.
        JSONArray results = new JSONArray();
        List<AppInfo> apps = getInstalledApps();
        
        Log.d(TAG, "Computing hashes for " + apps.size() + " apps");
        
        for (AppInfo app : apps) {
            try {
                JSONObject appHash = new JSONObject();
                appHash.put("packageName", app.packageName);
                appHash.put("appName", app.appName);
                // A hash failure gives "" for that app rather than dropping it. Only an exception
                // in this block removes the entry from the results.
                appHash.put("sha256Hash", getApkHash(app.packageName));
                appHash.put("installer", getInstallerPackage(app.packageName));
                appHash.put("isSideloaded", isSideloaded(app.packageName));
                results.put(appHash);
            } catch (Exception e) {
                Log.e(TAG, "Error processing app: " + app.packageName, e);
            }
        }
        
        Log.d(TAG, "Completed hashing " + results.length() + " apps");
        return results.toString();
    }
}
