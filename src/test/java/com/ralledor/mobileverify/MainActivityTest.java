/*
 * Checks what MainActivity does on start and through its bridge entry points. It covers the entry
 * page and bridge registration, the licence state present after onCreate, the Google account round
 * trip into the page, and the APK download. The download is served by AppTestBase's local HTTP
 * server and ends either in the installer intent or in an error toast.
 */
package com.ralledor.mobileverify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startLoadsEntryPageWithBridgeAndLicenceState() throws Exception {
        // No OTA bundle is installed in a fresh test, so the bundled asset page loads.
        assertEquals("file:///android_asset/index.html", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertNotNull(bridge);
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.getSharedPreferences("nova_license_secure_prefs", Context.MODE_PRIVATE).contains("install_utc"));

        JSONObject state = new JSONObject(bridge.getNativeLicenseState());
        assertTrue(state.getString("MachineId").matches("NOV-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(5, state.getInt("DaysLeft"));
    }

    @Test
    public void googleAccountPickerHandsEachChosenNameToPage() {
        ShadowActivity shadow = shadowOf(activity);
        // Two picks in a row show that every result reaches the page, not only the first.
        for (String name : new String[]{"first@gmail.com", "second@gmail.com"}) {
            bridge.pickGoogleAccount();
            ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
            // The chooser intent carries the allowed account types under this extra key, read
            // straight from the intent.
            assertArrayEquals(new String[]{"com.google"}, chooser.intent.getStringArrayExtra("allowableAccountTypes"));
            shadow.receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, name));
            // JSONObject.quote wraps the plain name in double quotes inside the guarded call.
            assertEquals("if (typeof window.onGoogleAccountPicked === 'function') { window.onGoogleAccountPicked(\""
                    + name + "\"); }", shadowOf(activity.mWebView).getLastEvaluatedJavascript());
        }

        String before = shadowOf(activity.mWebView).getLastEvaluatedJavascript();
        bridge.pickGoogleAccount();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Reference equality shows that no new script was evaluated after the cancel, not merely
        // an equal one.
        assertTrue(before == shadowOf(activity.mWebView).getLastEvaluatedJavascript());
    }

    @Test
    public void apkUpdateDownloadsIntoSharedFolderAndStartsInstaller() throws Exception {
        byte[] apk = "apk bytes".getBytes(StandardCharsets.UTF_8);
        bridge.downloadAndInstallApk(serve("/app.apk", 200, apk), "2.1.0");
        // The download runs on its own thread, so the main looper is polled until the installer
        // intent is queued.
        await(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = install.getData();
        assertEquals("com.ralledor.mobileverify.fileprovider", uri.getAuthority());
        // Reading the content URI back must give exactly the bytes the server sent.
        assertArrayEquals(apk, read(activity.getContentResolver().openInputStream(uri)));
        assertTrue(new File(activity.getCacheDir(), "updates/nova_update_2.1.0.apk").isFile());
    }

    @Test
    public void apkUpdateErrorShowsToastAndStartsNothing() throws Exception {
        // A 404 with an empty body makes the download throw; the toast shows the HTTP message and
        // no activity is started.
        bridge.downloadAndInstallApk(serve("/missing.apk", 404, new byte[0]), "2.1.0");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Update error: HTTP 404 downloading update", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
