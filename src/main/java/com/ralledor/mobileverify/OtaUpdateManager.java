/*
 * Installs and serves over-the-air web bundles for the app's WebView, falling back to the HTML
 * entry pages packaged in the APK assets. downloadAndInstallOta fetches a ZIP on a background
 * thread and checks its SHA-256. It then builds a staging directory from packaged assets, the ZIP
 * contents and a metadata file, and swaps staging into the active directory under the class lock.
 * getEntryUrl and getAppUpdateInfoJson read the active directory and its metadata, and discard it
 * when it was built for a different native version code. Progress and the final result reach the
 * page through window.onOtaProgress and window.onOtaComplete, called on the UI thread.
 */
package com.ralledor.mobileverify;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class OtaUpdateManager {
    private static final String TAG = "NovaOTA";
    /**
     * The active, staging and backup bundle directories are siblings under the app's files
     * directory. That is what lets a plain rename move a whole bundle between them.
     */
    private static final String OTA_DIR_NAME = "web_ota";
    private static final String OTA_STAGING_DIR_NAME = "web_ota_staging";
    private static final String OTA_BACKUP_DIR_NAME = "web_ota_old";
    /**
     * The metadata file lives inside the bundle directory itself, so it moves with the bundle
     * during the swap and is wiped together with it.
     */
    private static final String META_FILE_NAME = "ota_meta.json";
    /**
     * Process-wide guard that keeps downloads to one at a time. It is set by compareAndSet before
     * the worker thread starts and cleared in that thread's finally block.
     */
    private static final AtomicBoolean isDownloading = new AtomicBoolean(false);

    public static File getOtaDir(Context context) {
        return new File(context.getFilesDir(), OTA_DIR_NAME);
    }

    /**
     * The admin build and the shop build each have their own entry page, and the same name is used
     * for both the OTA copy and the packaged asset.
     */
    public static String getEntryFileName(boolean isAdmin) {
        return isAdmin ? "admin.html" : "index.html";
    }

    /**
     * Returns null when the file is absent or cannot be parsed. Callers treat null the same as a
     * version mismatch.
     */
    private static JSONObject readMeta(File otaDir) {
        File metaFile = new File(otaDir, META_FILE_NAME);
        if (!metaFile.isFile()) return null;
        try {
            StringBuilder sb = new StringBuilder();
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(metaFile), StandardCharsets.UTF_8))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined without separators, which JSONObject parsing tolerates
                    // because whitespace between tokens is insignificant.
                    sb.append(line);
                }
            }
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            Log.w(TAG, "Failed to read OTA metadata", e);
            return null;
        }
    }

    /**
     * Deletes depth-first so each directory is empty before its own delete. Failed deletes are
     * ignored, so a leftover file can leave the directory in place.
     */
    private static void wipeDir(File dir) {
        if (dir == null || !dir.exists()) return;
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    wipeDir(child);
                } else {
                    child.delete();
                }
            }
        }
        dir.delete();
    }

    /**
     * Shares the class monitor with getAppUpdateInfoJson and the swap block in the installer, so
     * it never observes a half-renamed bundle.
     */
    public static synchronized String getEntryUrl(Context context, boolean isAdmin) {
        String entryFileName = getEntryFileName(isAdmin);
        File otaDir = getOtaDir(context);

        if (otaDir.exists()) {
            JSONObject meta = readMeta(otaDir);
            // Missing or unreadable metadata yields -1, which counts as a mismatch. For example,
            // metadata recording 41 against a build with code 42 wipes the bundle and serves the
            // packaged asset instead.
            int metaNativeVersion = meta != null ? meta.optInt("nativeVersionCode", -1) : -1;
            if (metaNativeVersion != BuildConfig.VERSION_CODE) {
                Log.i(TAG, "Native version changed (" + metaNativeVersion + " -> " + BuildConfig.VERSION_CODE + "), wiping stale OTA bundle.");
                wipeDir(otaDir);
            } else {
                File entryFile = new File(otaDir, entryFileName);
                // A zero-length entry file is treated as absent, so the packaged page is served
                // while the OTA directory stays in place.
                if (entryFile.isFile() && entryFile.length() > 0) {
                    return "file://" + entryFile.getAbsolutePath();
                }
            }
        }

        // Reached when there is no OTA directory, when it was just wiped, or when the entry file
        // is missing or empty.
        return "file:///android_asset/" + entryFileName;
    }

    public static synchronized String getAppUpdateInfoJson(Context context, boolean isAdmin) {
        JSONObject info = new JSONObject();
        try {
            // Wipes a stale bundle before its metadata is read
            getEntryUrl(context, isAdmin);
            File otaDir = getOtaDir(context);
            File entryFile = new File(otaDir, getEntryFileName(isAdmin));

            JSONObject meta = readMeta(otaDir);
            // Uses the same conditions as getEntryUrl, so the reported state matches whichever
            // page is actually being served.
            boolean isOtaActive = meta != null && 
                                  meta.optInt("nativeVersionCode", -1) == BuildConfig.VERSION_CODE && 
                                  entryFile.isFile() && entryFile.length() > 0;

            // Version name and code come from the bundle's metadata only while the OTA copy is
            // active, and otherwise from the native build.
            String currentVersion = isOtaActive ? meta.optString("version", BuildConfig.VERSION_NAME) : BuildConfig.VERSION_NAME;
            int currentVersionCode = isOtaActive ? meta.optInt("versionCode", BuildConfig.VERSION_CODE) : BuildConfig.VERSION_CODE;

            info.put("currentVersion", currentVersion);
            info.put("currentVersionCode", currentVersionCode);
            info.put("nativeVersionCode", BuildConfig.VERSION_CODE);
            info.put("isOtaActive", isOtaActive);
            info.put("edition", isAdmin ? "admin" : "shop");
        } catch (Exception e) {
            // On any failure the reply falls back to the native build values with isOtaActive
            // false, so the caller always receives a complete object.
            try {
                info.put("currentVersion", BuildConfig.VERSION_NAME);
                info.put("currentVersionCode", BuildConfig.VERSION_CODE);
                info.put("nativeVersionCode", BuildConfig.VERSION_CODE);
                info.put("isOtaActive", false);
                info.put("edition", isAdmin ? "admin" : "shop");
            } catch (Exception ignored) {
            }
        }
        return info.toString();
    }

    /**
     * Returns immediately and does all network and file work on a new thread. Every outcome after
     * the guard ends in exactly one onOtaComplete call to the page.
     */
    public static void downloadAndInstallOta(Activity activity, WebView webView, String bundleUrl, String expectedSha256, String targetVersion, int targetVersionCode) {
        if (activity == null) return;

        // A second request made while one is running is answered with a failure instead of being
        // queued. The flag is not touched in that case, so the running download keeps it.
        if (!isDownloading.compareAndSet(false, true)) {
            emitComplete(activity, webView, false, targetVersion, targetVersionCode, "OTA download already in progress");
            return;
        }

        new Thread(() -> {
            // The ZIP is written to a fixed cache path, which the single-download guard keeps from
            // being shared. It is deleted in the finally block whatever the outcome.
            File tempZip = new File(activity.getCacheDir(), "nova_ota_bundle.zip");
            File stagingDir = new File(activity.getFilesDir(), OTA_STAGING_DIR_NAME);

            try {
                if (bundleUrl == null || bundleUrl.trim().isEmpty()) {
                    throw new IllegalArgumentException("Invalid bundleUrl");
                }
                if (expectedSha256 == null || expectedSha256.trim().isEmpty()) {
                    throw new IllegalArgumentException("Missing SHA-256 checksum");
                }

                // Validation happens inside the try block, so a bad URL or a missing checksum
                // still reaches the catch, the failure callback and the flag reset.
                emitProgress(activity, webView, 0);

                URL url = new URL(bundleUrl.trim());
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode >= 300) {
                    connection.disconnect();
                    throw new IOException("HTTP " + responseCode + " downloading OTA bundle");
                }

                // getContentLength returns -1 when the server sends no length. In that case no
                // intermediate progress is reported until the 92 mark.
                int contentLength = connection.getContentLength();
                MessageDigest digest = MessageDigest.getInstance("SHA-256");

                if (tempZip.exists()) {
                    tempZip.delete();
                }

                try (InputStream inputStream = new BufferedInputStream(connection.getInputStream());
                     FileOutputStream outputStream = new FileOutputStream(tempZip)) {
                    byte[] buffer = new byte[8192];
                    long bytesRead = 0;
                    int lastProgress = 0;
                    int read;

                    while ((read = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, read);
                        digest.update(buffer, 0, read);
                        bytesRead += read;

                        if (contentLength > 0) {
                            // Download progress is scaled to 0–90 and sent only in steps of at
                            // least 2. For example, 500 of 1000 bytes gives 500*90/1000 = 45.
                            int currentProgress = (int) Math.min(90, (bytesRead * 90L) / contentLength);
                            if (currentProgress - lastProgress >= 2) {
                                lastProgress = currentProgress;
                                emitProgress(activity, webView, currentProgress);
                            }
                        }
                    }
                    outputStream.flush();
                } finally {
                    connection.disconnect();
                }

                // The digest was updated with the same bytes written to disk, so the file on disk
                // is never re-read. The comparison is case-insensitive and trims the expected
                // value.
                String actualSha256 = bytesToHex(digest.digest());
                if (!actualSha256.equalsIgnoreCase(expectedSha256.trim())) {
                    throw new IOException("SHA-256 checksum mismatch");
                }

                emitProgress(activity, webView, 92);
                // Any staging left from an earlier failed run is removed first. mkdirs then
                // returns false only when creation actually fails.
                wipeDir(stagingDir);
                if (!stagingDir.mkdirs()) {
                    throw new IOException("Failed to create OTA staging directory");
                }

                AssetManager assets = activity.getAssets();
                // Packaged assets are copied before the ZIP is extracted. A ZIP entry with the
                // same path therefore replaces the packaged file, because FileOutputStream
                // truncates it.
                copyAssetDir(assets, "assets", new File(stagingDir, "assets"));
                copyAssetFileIfExists(assets, "js/tailwind.min.js", new File(stagingDir, "js/tailwind.min.js"));

                emitProgress(activity, webView, 95);

                // Each entry's canonical path must begin with this root plus a separator. Entries
                // containing ".." or resolving outside staging abort the whole install.
                String canonicalRoot = stagingDir.getCanonicalPath();
                try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(tempZip)))) {
                    ZipEntry entry;
                    byte[] buffer = new byte[8192];

                    while ((entry = zipInputStream.getNextEntry()) != null) {
                        String entryName = entry.getName();
                        if (entryName == null || entryName.isEmpty()) continue;

                        File outputFile = new File(stagingDir, entryName);
                        String canonicalOutput = outputFile.getCanonicalPath();
                        if (!canonicalOutput.startsWith(canonicalRoot + File.separator)) {
                            throw new SecurityException("Blocked unsafe ZIP path: " + entryName);
                        }

                        if (entry.isDirectory()) {
                            outputFile.mkdirs();
                        } else {
                            File parent = outputFile.getParentFile();
                            if (parent != null && !parent.exists()) {
                                parent.mkdirs();
                            }

                            try (FileOutputStream fileOutputStream = new FileOutputStream(outputFile)) {
                                int len;
                                while ((len = zipInputStream.read(buffer)) != -1) {
                                    fileOutputStream.write(buffer, 0, len);
                                }
                                fileOutputStream.flush();
                            }
                        }
                        zipInputStream.closeEntry();
                    }
                }

                // The required entry page follows the build flag, not the isAdmin argument used
                // elsewhere, and the install fails before the swap if that page is absent or
                // empty.
                String entryFileName = getEntryFileName(BuildConfig.IS_ADMIN_APP);
                File stagedEntry = new File(stagingDir, entryFileName);
                if (!stagedEntry.isFile() || stagedEntry.length() == 0) {
                    throw new IOException("OTA bundle missing " + entryFileName);
                }

                // Recording the current native version code here is what makes getEntryUrl accept
                // this bundle after activation.
                JSONObject newMeta = new JSONObject();
                newMeta.put("version", targetVersion != null ? targetVersion : BuildConfig.VERSION_NAME);
                newMeta.put("versionCode", targetVersionCode);
                newMeta.put("nativeVersionCode", BuildConfig.VERSION_CODE);

                try (FileWriter writer = new FileWriter(new File(stagingDir, META_FILE_NAME))) {
                    writer.write(newMeta.toString());
                    writer.flush();
                }

                // The swap order is: clear the old backup, move the active bundle aside, rename
                // staging into place, then drop the backup. The other synchronized methods cannot
                // run in between.
                synchronized (OtaUpdateManager.class) {
                    File activeDir = getOtaDir(activity);
                    File backupDir = new File(activity.getFilesDir(), OTA_BACKUP_DIR_NAME);

                    wipeDir(backupDir);

                    if (activeDir.exists()) {
                        // If moving the active bundle aside fails, it is deleted so the staging
                        // rename can still take its name. No backup is kept in that case.
                        if (!activeDir.renameTo(backupDir)) {
                            wipeDir(activeDir);
                        }
                    }

                    if (!stagingDir.renameTo(activeDir)) {
                        // On failure the previous bundle is renamed back when a backup exists. The
                        // thrown exception then sends control to the catch, which wipes staging.
                        backupDir.renameTo(activeDir);
                        throw new IOException("Failed to activate OTA bundle");
                    }

                    wipeDir(backupDir);
                }

                emitProgress(activity, webView, 100);
                emitComplete(activity, webView, true, targetVersion, targetVersionCode, null);

            } catch (Exception e) {
                Log.e(TAG, "OTA update failed", e);
                // Staging is always discarded on failure, while the active directory is left as
                // the swap block ended.
                wipeDir(stagingDir);
                emitComplete(activity, webView, false, targetVersion, targetVersionCode,
                        e.getMessage() != null ? e.getMessage() : "OTA update failed");
            } finally {
                if (tempZip.exists()) {
                    tempZip.delete();
                }
                // Clearing the flag last means a new request cannot start while this thread still
                // deletes the temporary ZIP.
                isDownloading.set(false);
            }
        }, "NovaOtaDownloader").start();
    }

    /**
     * The URL is resolved on the UI thread right before loading, so it reflects any swap that has
     * completed.
     */
    public static void reloadOtaEntry(Activity activity, WebView webView, boolean isAdmin) {
        if (activity == null || webView == null) return;

        activity.runOnUiThread(() -> {
            String servingUrl = getEntryUrl(activity, isAdmin);
            webView.loadUrl(servingUrl);
        });
    }

    /**
     * AssetManager.list returns an empty array for a plain file, which is why an empty listing is
     * treated as a single file to copy.
     */
    private static void copyAssetDir(AssetManager assetManager, String assetPath, File destinationDir) throws IOException {
        String[] nestedAssets = assetManager.list(assetPath);
        if (nestedAssets == null || nestedAssets.length == 0) {
            copyAssetFileIfExists(assetManager, assetPath, destinationDir);
            return;
        }

        if (!destinationDir.exists()) {
            destinationDir.mkdirs();
        }

        for (String nested : nestedAssets) {
            String childAssetPath = assetPath + "/" + nested;
            File childDestination = new File(destinationDir, nested);

            // Each child is listed again to decide whether to recurse into it as a directory or
            // copy it as a file.
            String[] childNestedAssets = assetManager.list(childAssetPath);
            if (childNestedAssets != null && childNestedAssets.length > 0) {
                copyAssetDir(assetManager, childAssetPath, childDestination);
            } else {
                copyAssetFileIfExists(assetManager, childAssetPath, childDestination);
            }
        }
    }

    // Missing assets are skipped; copy I/O errors fail the update
    private static void copyAssetFileIfExists(AssetManager assetManager, String assetPath, File destinationFile) throws IOException {
        try (InputStream inputStream = assetManager.open(assetPath)) {
            File parent = destinationFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            try (FileOutputStream outputStream = new FileOutputStream(destinationFile)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, read);
                }
                outputStream.flush();
            }
        } catch (FileNotFoundException ignored) {
        }
    }

    private static String bytesToHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Each byte becomes exactly two lowercase hex digits, with a negative byte shown
            // unsigned, so 0x0a becomes "0a" and a 32-byte SHA-256 gives 64 characters. Locale.US
            // keeps the digits ASCII.
            builder.append(String.format(Locale.US, "%02x", b));
        }
        return builder.toString();
    }

    private static void emitProgress(Activity activity, WebView webView, int progress) {
        if (activity == null || webView == null) return;

        activity.runOnUiThread(() -> {
            // The typeof check lets pages without a handler ignore the call instead of throwing a
            // script error.
            String js = "if (typeof window.onOtaProgress === 'function') { window.onOtaProgress(" + progress + "); }";
            webView.evaluateJavascript(js, null);
        });
    }

    private static void emitComplete(Activity activity, WebView webView, boolean success, String version, int versionCode, String error) {
        if (activity == null || webView == null) return;

        JSONObject payload = new JSONObject();
        try {
            payload.put("ok", success);
            payload.put("version", version != null ? version : "");
            payload.put("versionCode", versionCode);
            // A null error becomes JSON null rather than an empty string, so the page can tell
            // success apart from a failure that has an empty message.
            payload.put("error", error != null ? error : JSONObject.NULL);
        } catch (Exception ignored) {
        }

        String payloadString = payload.toString();
        activity.runOnUiThread(() -> {
            // The payload's JSON text is embedded directly as a JavaScript object literal
            // argument.
            String js = "if (typeof window.onOtaComplete === 'function') { window.onOtaComplete(" + payloadString + "); }";
            webView.evaluateJavascript(js, null);
        });
    }
}
