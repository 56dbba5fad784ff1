package com.galvedor.app;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * BroadcastReceiver that handles download completion and triggers APK installation.
 *
 * This receiver listens for Android's DOWNLOAD_COMPLETE broadcast, which is sent
 * when any download managed by DownloadManager completes. When a download finishes,
 * this receiver checks if it's an APK file and, if so, launches Android's package
 * installer automatically.
 *
 * Key responsibilities:
 * - Listen for download completion broadcasts
 * - Detect if completed download is an APK file
 * - Trigger Android's package installer via Intent
 * - Log download information for debugging
 * - Prevent duplicate installation attempts for the same download
 *
 * How it works:
 * 1. Android broadcasts DOWNLOAD_COMPLETE when any download finishes
 * 2. This receiver queries DownloadManager for download details (filename, MIME type)
 * 3. If it's an APK (detected by extension or MIME type), it creates an install Intent
 * 4. The Intent opens Android's package installer with the downloaded file
 */
public class DownloadCompleteReceiver extends BroadcastReceiver {

    private static final String TAG = "GalveDor";

    // Track which download IDs we've already processed to prevent
    // duplicate installations
    private static final Set<Long> processedDownloads = new HashSet<>();

    // SharedPreferences keys for pending APK cleanup
    public static final String PREF_PENDING_CLEANUP_DOWNLOAD_ID = "pending_cleanup_download_id";
    public static final String PREF_PENDING_CLEANUP_FILENAME = "pending_cleanup_filename";
    public static final String PREF_AUTO_DELETE_APKS = "auto_delete_apks_after_install";

    // Cleanup delay after install intent is sent
    private static final long APK_DELETE_DELAY_MS = 60000; // 60 seconds

    @Override
    public void onReceive(Context context, Intent intent) {
        // Validate this is a download completion broadcast
        if (!DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
            return;
        }

        // -1 is the default when the extra is absent, and the check below rejects it.
        long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        Log.d(TAG, "Download complete broadcast received, ID: " + downloadId);

        if (downloadId == -1) {
            Log.w(TAG, "Invalid download ID received");
            return;
        }

        // Check if we've already processed this download
        // (prevents duplicate installation attempts)
        synchronized (processedDownloads) {
            // The set is static, so it lives as long as the process and is shared by every
            // receiver instance. It does not survive a process restart.
            if (processedDownloads.contains(downloadId)) {
                Log.d(TAG, "Download ID " + downloadId + " already processed this session, skipping");
                return;
            }
        }

        // When this app has an active download, only auto-install that one.
        long currentDownloadId = MainActivity.getCurrentDownloadId();
        // A current ID of -1 is treated as no active download, and any completed APK qualifies.
        // Otherwise only the download MainActivity reports is installed.
        if (currentDownloadId != -1 && downloadId != currentDownloadId) {
            Log.d(TAG, "Download ID " + downloadId + " is not the current active download (" + currentDownloadId + "), skipping auto-install");
            return;
        }

        // Query DownloadManager for details about this download
        // We need to check if it's an APK before attempting installation
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);

        Cursor cursor = downloadManager.query(query);
        // No row means the ID is unknown to DownloadManager, for instance because it was already
        // removed. There is nothing to install.
        if (cursor == null || !cursor.moveToFirst()) {
            if (cursor != null) {
                cursor.close();
            }
            return;
        }

        // Extract download metadata from cursor
        int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
        int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
        int mimeIndex = cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE);
        int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);

        // Verify download was successful
        if (statusIndex >= 0 && cursor.getInt(statusIndex) == DownloadManager.STATUS_SUCCESSFUL) {
            // A missing column (index -1) and a null column value both end up as null here. The
            // null checks below cover both.
            String uri = uriIndex >= 0 ? cursor.getString(uriIndex) : null;
            String mimeType = mimeIndex >= 0 ? cursor.getString(mimeIndex) : null;
            String title = titleIndex >= 0 ? cursor.getString(titleIndex) : null;

            Log.d(TAG, "Download complete - Title: " + title + ", MIME: " + mimeType + ", URI: " + uri);

            // Check if this is an APK file using any of:
            // 1. Filename ends with .apk
            // 2. Local URI ends with .apk
            // 3. MIME type is the official APK MIME type
            boolean isApk = false;
            // The checks run in order: title, then local URI, then MIME type, and any one match is
            // enough. Lower-casing lets names such as "App.APK" match.
            if (title != null && title.toLowerCase().endsWith(".apk")) {
                isApk = true;
            } else if (uri != null && uri.toLowerCase().endsWith(".apk")) {
                isApk = true;
            } else if (mimeType != null && mimeType.equals("application/vnd.android.package-archive")) {
                isApk = true;
            }

            if (isApk) {
                Log.d(TAG, "APK detected, triggering install");

                // Mark this download as processed before attempting install
                // to prevent duplicate installs if receiver is called again
                synchronized (processedDownloads) {
                    // The ID is recorded before installApk runs. It stays marked even if
                    // installApk only opens the permission settings or the install intent throws,
                    // so a later broadcast for the same ID is skipped.
                    processedDownloads.add(downloadId);

                    // Reset the set once it grows past 100 entries
                    // Prevents the Set from growing indefinitely over long sessions
                    if (processedDownloads.size() > 100) {
                        // Clearing forgets every earlier ID, so a repeated broadcast for one of
                        // them would be handled as new. Re-adding the current ID keeps just that
                        // one marked. For example, the 101st distinct APK triggers the clear and
                        // leaves a set of size 1.
                        processedDownloads.clear();
                        processedDownloads.add(downloadId); // Keep current one
                    }
                }

                installApk(context, downloadManager, downloadId);
            } else {
                Log.d(TAG, "Not an APK file, skipping install");
            }
        }

        cursor.close();
    }

    /**
     * Launches Android's package installer to install the downloaded APK.
     *
     * This method creates an Intent that opens Android's built-in package installer.
     * The installer will show a dialog asking the user to confirm the installation.
     * After launching it, the download ID and filename are saved for later cleanup.
     *
     * @param context Application context
     * @param downloadManager DownloadManager instance to get file URI
     * @param downloadId ID of the downloaded APK file
     */
    private void installApk(Context context, DownloadManager downloadManager, long downloadId) {
        Log.d(TAG, "installApk called for downloadId: " + downloadId);

        // Check if we have permission to install APK files (Android 8.0+)
        // Starting with Android 8.0 (API 26), apps must have the REQUEST_INSTALL_PACKAGES
        // permission granted by the user to install APK files
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            boolean canInstall = context.getPackageManager().canRequestPackageInstalls();
            Log.d(TAG, "Install permission check (Android 8+): " + canInstall);

            if (!canInstall) {
                // Permission not granted - open settings page for user to enable it
                Log.d(TAG, "No install permission, opening settings");
                android.widget.Toast.makeText(context, "Please allow GalveDor to install apps in Settings", android.widget.Toast.LENGTH_LONG).show();

                Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // The "package:" URI opens the install-unknown-apps page for this app itself
                // rather than the general list.
                settingsIntent.setData(Uri.parse("package:" + context.getPackageName()));
                settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(settingsIntent);
                // Nothing is installed on this path. The user has to grant the permission and the
                // install has to be started again.
                return;
            }
        }

        try {
            // Get the content URI for the downloaded file
            Uri downloadUri = downloadManager.getUriForDownloadedFile(downloadId);
            Log.d(TAG, "Download URI: " + downloadUri);

            // A null URI means DownloadManager has no file to hand over, so there is nothing to
            // pass to the installer.
            if (downloadUri != null) {
                // Create Intent to launch Android's package installer
                // ACTION_VIEW with APK MIME type tells Android to handle installation
                Intent installIntent = new Intent(Intent.ACTION_VIEW);
                // The APK MIME type is set explicitly. This selects the package installer even
                // when the download reported another type and was detected only by its .apk name.
                installIntent.setDataAndType(downloadUri, "application/vnd.android.package-archive");

                // FLAG_ACTIVITY_NEW_TASK: Required when launching from non-Activity context
                // FLAG_GRANT_READ_URI_PERMISSION: Lets the package installer read the content URI
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

                // Get download info for cleanup tracking
                String filename = getDownloadFilename(downloadManager, downloadId);

                // Launch the package installer
                // This opens a dialog asking user to confirm installation
                context.startActivity(installIntent);
                // Reaching here only means the activity launch didn't throw. The user may still
                // cancel the installation.
                Log.d(TAG, "Install intent started successfully");

                // Save pending cleanup info to SharedPreferences
                SharedPreferences prefs = context.getSharedPreferences("GalveDorPrefs", Context.MODE_PRIVATE);
                // Only one pending cleanup is kept, and a later install overwrites both the ID and
                // the name. "APK file" stands in so the stored name is never null. apply() writes
                // asynchronously.
                prefs.edit()
                        .putLong(PREF_PENDING_CLEANUP_DOWNLOAD_ID, downloadId)
                        .putString(PREF_PENDING_CLEANUP_FILENAME, filename != null ? filename : "APK file")
                        .apply();
                Log.d(TAG, "Saved pending cleanup info for: " + filename);

                // Schedule delayed cleanup if auto-delete is enabled
                if (prefs.getBoolean(PREF_AUTO_DELETE_APKS, false)) {
                    // Auto-delete is off unless the preference was explicitly set to true.
                    scheduleApkCleanup(context, downloadManager, downloadId);
                }
            } else {
                // Failed to get download URI - can't install
                Log.e(TAG, "Download URI is null");
            }
        } catch (Exception e) {
            // Log installation error for debugging
            Log.e(TAG, "Error triggering APK install", e);
            // Exceptions from startActivity land here. Because saving the cleanup info comes after
            // the launch, nothing is saved when the launch fails.
            android.widget.Toast.makeText(context, "Failed to install APK: " + e.getMessage(), android.widget.Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the filename of a downloaded file.
     *
     * @param downloadManager DownloadManager instance
     * @param downloadId ID of the download
     * @return Filename of the downloaded file, or null if not found
     */
    private String getDownloadFilename(DownloadManager downloadManager, long downloadId) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);
        String filename = null;
        // The title column is used as the filename. The result is null when there is no row or no
        // title column.
        if (cursor != null && cursor.moveToFirst()) {
            int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
            if (titleIndex >= 0) {
                filename = cursor.getString(titleIndex);
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return filename;
    }

    /**
     * Schedules deletion of an APK file after a delay.
     *
     * After the user initiates the APK installation, they need time to:
     * 1. Tap "Install" in the confirmation dialog
     * 2. Wait for installation to complete
     * 3. Return to the app
     *
     * We wait 60 seconds before deleting the file.
     *
     * @param context Application context
     * @param downloadManager DownloadManager instance used to delete file
     * @param downloadId ID of the downloaded APK file to delete
     */
    private void scheduleApkCleanup(Context context, DownloadManager downloadManager, long downloadId) {
        // Get the file URI before we can delete it
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(downloadId);
        Cursor cursor = downloadManager.query(query);

        // The cursor is closed on both the found and not-found branches before any delayed work is
        // posted.
        if (cursor != null && cursor.moveToFirst()) {
            int uriIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI);
            String localUri = uriIndex >= 0 ? cursor.getString(uriIndex) : null;
            cursor.close();

            if (localUri != null) {
                Log.d(TAG, "Scheduling APK cleanup for: " + localUri);

                // Schedule cleanup after delay using Handler with main thread Looper
                android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());
                // The runnable runs on the main thread after APK_DELETE_DELAY_MS (60000 ms). It
                // holds context and downloadManager until then. If the process ends first, nothing
                // is deleted.
                handler.postDelayed(() -> {
                    try {
                        // Remove from DownloadManager database (removes from Downloads UI)
                        int removed = downloadManager.remove(downloadId);
                        Log.d(TAG, "DownloadManager.remove returned: " + removed);

                        // Also try to directly delete the file using the path
                        Uri uri = Uri.parse(localUri);
                        String path = uri.getPath();
                        if (path != null) {
                            java.io.File file = new java.io.File(path);
                            if (file.exists()) {
                                boolean deleted = file.delete();
                                Log.d(TAG, "Direct file delete for " + path + ": " + deleted);
                            }
                        }

                        // This toast is shown whenever the steps above didn't throw, whatever
                        // remove() and delete() returned.
                        android.widget.Toast.makeText(context, "APK installation file cleaned up", android.widget.Toast.LENGTH_SHORT).show();
                    } catch (Exception e) {
                        Log.e(TAG, "Error cleaning up APK file", e);
                    }
                }, APK_DELETE_DELAY_MS);
            }
        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Cleans up all downloaded APK files from the device.
     *
     * @param context Application context
     */
    public static void cleanupAllApkDownloads(Context context) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query query = new DownloadManager.Query();

            // With no filter set, the query returns every download this app can see through
            // DownloadManager.
            Cursor cursor = downloadManager.query(query);
            int deletedCount = 0;

            if (cursor != null) {
                int idIndex = cursor.getColumnIndex(DownloadManager.COLUMN_ID);
                int titleIndex = cursor.getColumnIndex(DownloadManager.COLUMN_TITLE);
                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                while (cursor.moveToNext()) {
                    // Rows are skipped when any of the three columns is missing from the cursor.
                    if (idIndex >= 0 && titleIndex >= 0 && statusIndex >= 0) {
                        long id = cursor.getLong(idIndex);
                        String title = cursor.getString(titleIndex);
                        int status = cursor.getInt(statusIndex);

                        // Check if it's a completed APK file
                        if (status == DownloadManager.STATUS_SUCCESSFUL &&
                            title != null && title.toLowerCase().endsWith(".apk")) {

                            // Remove from DownloadManager (this deletes the file)
                            downloadManager.remove(id);
                            // Only the title's extension is checked here, not the MIME type or
                            // local URI as in onReceive. A completed APK whose title lacks ".apk"
                            // is left in place.
                            deletedCount++;
                            Log.d(TAG, "Cleaned up APK download: " + title);
                        }
                    }
                }
                cursor.close();
            }

            // A toast is shown either way, so the user gets feedback even when nothing matched.
            if (deletedCount > 0) {
                android.widget.Toast.makeText(context,
                    "Cleaned up " + deletedCount + " APK file(s)",
                    android.widget.Toast.LENGTH_SHORT).show();
            } else {
                android.widget.Toast.makeText(context,
                    "No APK files to clean up",
                    android.widget.Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            Log.e(TAG, "Error cleaning up APK downloads", e);
            android.widget.Toast.makeText(context,
                "Error cleaning up downloads",
                android.widget.Toast.LENGTH_SHORT).show();
        }
    }
}
