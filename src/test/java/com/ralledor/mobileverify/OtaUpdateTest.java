/*
 * Checks over-the-air web bundle updates end to end through the bridge. Each update serves a zip
 * from the local server, waits for the onOtaComplete script and for the NovaOtaDownloader thread
 * to end, and then parses the payload. The tests cover install and restart into files/web_ota,
 * checksum and content refusals, and how OtaUpdateManager.getEntryUrl falls back to the bundled
 * page.
 */
package com.ralledor.mobileverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

public class OtaUpdateTest extends AppTestBase {

    /**
     * Arguments alternate entry name and entry content, so an odd count would fail at index i + 1.
     */
    private static byte[] zip(String... namesAndContents) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /**
     * Lower-case hex, two digits per byte, 64 characters in all.
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Asks for an update through the bridge and returns the onOtaComplete payload once the download thread ends. */
    private JSONObject update(String version, byte[] bundle, String checksum) throws Exception {
        scripts.clear();
        bridge.checkAndDownloadOta(version, serve("/" + version + ".zip", 200, bundle), checksum, 21);
        String script = awaitScript("window.onOtaComplete(");
        // Waiting for the thread to end means the files are final before the assertions read them.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("NovaOtaDownloader")));
        // 21 is the length of "window.onOtaComplete(", so the substring starts at the JSON object.
        return new JSONObject(script.substring(script.indexOf("window.onOtaComplete(") + 21, script.lastIndexOf(");")));
    }

    private String entryUrl() {
        return OtaUpdateManager.getEntryUrl(activity, false);
    }

    @Test
    public void updateFromPageInstallsBundleAndRestartLoadsIt() throws Exception {
        byte[] bundle = zip("index.html", "<h1>2.1.0</h1>");
        JSONObject done = update("2.1.0", bundle, sha256(bundle));
        assertTrue(done.toString(), done.getBoolean("ok"));
        assertEquals("2.1.0", done.getString("version"));
        // The first script of an update reports progress 0.
        assertTrue(scripts.get(0).contains("window.onOtaProgress(0)"));

        JSONObject info = new JSONObject(bridge.getAppUpdateInfo());
        assertTrue(info.getBoolean("isOtaActive"));
        assertEquals("2.1.0", info.getString("currentVersion"));

        bridge.applyOtaRestart();
        await(() -> shadowOf(activity.mWebView).getLastLoadedUrl().contains("web_ota"));
        File entry = new File(activity.getFilesDir(), "web_ota/index.html");
        assertEquals("file://" + entry.getAbsolutePath(), shadowOf(activity.mWebView).getLastLoadedUrl());

        byte[] next = zip("index.html", "<h1>2.2.0</h1>");
        // A second update replaces the installed files in place, so the same entry file now holds
        // the new content.
        assertTrue(update("2.2.0", next, sha256(next)).getBoolean("ok"));
        assertEquals("2.2.0", new JSONObject(bridge.getAppUpdateInfo()).getString("currentVersion"));
        assertEquals("<h1>2.2.0</h1>", new String(Files.readAllBytes(entry.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void badBundlesAreRefusedAndStaleBundleIsWiped() throws Exception {
        String bundled = "file:///android_asset/index.html";
        byte[] bundle = zip("index.html", "<h1>ok</h1>");

        // A wrong checksum is refused and the entry page stays the bundled one.
        JSONObject mismatch = update("3.0.0", bundle, sha256(new byte[]{1}));
        assertFalse(mismatch.getBoolean("ok"));
        assertEquals("SHA-256 checksum mismatch", mismatch.getString("error"));
        assertEquals(bundled, entryUrl());

        // An empty checksum is refused instead of being skipped.
        JSONObject unchecked = update("2.9.9", bundle, "");
        assertFalse(unchecked.getBoolean("ok"));
        assertEquals("Missing SHA-256 checksum", unchecked.getString("error"));
        assertEquals(bundled, entryUrl());

        byte[] noEntry = zip("app.js", "x");
        // A zip without index.html is refused even though its checksum matches.
        JSONObject missing = update("3.0.1", noEntry, sha256(noEntry));
        assertFalse(missing.getBoolean("ok"));
        assertEquals("OTA bundle missing index.html", missing.getString("error"));

        byte[] climbing = zip("index.html", "<h1>ok</h1>", "../x", "escape");
        // One entry that climbs out with "../" blocks the whole bundle, and nothing is written
        // outside the target folder.
        JSONObject unsafe = update("3.0.2", climbing, sha256(climbing));
        assertFalse(unsafe.getBoolean("ok"));
        assertTrue(unsafe.getString("error").startsWith("Blocked unsafe ZIP path"));
        assertFalse(new File(activity.getFilesDir(), "x").exists());
        assertEquals(bundled, entryUrl());

        assertTrue(update("3.0.3", bundle, sha256(bundle)).getBoolean("ok"));
        File otaDir = new File(activity.getFilesDir(), "web_ota");
        // Rewriting the meta with nativeVersionCode 1 makes getEntryUrl treat the installed bundle
        // as stale; it returns the bundled page and deletes web_ota.
        try (FileWriter meta = new FileWriter(new File(otaDir, "ota_meta.json"))) {
            meta.write("{\"version\":\"3.0.3\",\"versionCode\":21,\"nativeVersionCode\":1}");
        }
        assertEquals(bundled, entryUrl());
        assertFalse(otaDir.exists());
    }
}
