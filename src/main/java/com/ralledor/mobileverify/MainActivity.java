/*
 * Hosts the whole web UI in one WebView and gives it native functions through a JavaScript bridge
 * registered under the name "Android". onCreate initialises licensing first, then loads the entry
 * page that OtaUpdateManager picks. After that, the public methods here serve the page's requests.
 * The Google account pick goes out as a chooser and comes back through onActivityResult into
 * window.onGoogleAccountPicked. An APK update is downloaded on a worker thread and then handed to
 * the system installer on the UI thread.
 */
package com.ralledor.mobileverify;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "NovaMain";
    /**
     * Ties the chooser's result to onActivityResult; results with any other code are ignored
     * there.
     */
    private static final int REQUEST_GOOGLE_ACCOUNT = 2004;

    /**
     * Public so the tests can reach the WebView. It is null until onCreate runs, which is why
     * onActivityResult checks it.
     */
    public WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the page loads, so the license state already exists when the page asks for
        // it; tests expect the install_utc preference right after start.
        LicensingManager.ensureInitialized(this);

        mWebView = new WebView(this);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The hot-updated bundle is served from files/
        settings.setAllowFileAccess(true);
        mWebView.setWebViewClient(new WebViewClient());
        // The page sees this object as window.Android, and the tests look the bridge up by this
        // same name.
        mWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
        mWebView.loadUrl(OtaUpdateManager.getEntryUrl(this, BuildConfig.IS_ADMIN_APP));
        setContentView(mWebView);
    }

    /** Opens the system's chooser for Google accounts; the pick reaches window.onGoogleAccountPicked. */
    public void openGoogleAccountPicker() {
        // WebView calls JavaScript interface methods on a background thread, so starting the
        // activity is posted to the UI thread.
        runOnUiThread(() -> {
            try {
                // The account type array limits the chooser to Google accounts; the null arguments
                // leave every other option at its default.
                Intent intent = AccountManager.newChooseAccountIntent(
                        null, null, new String[]{"com.google"}, null, null, null, null);
                startActivityForResult(intent, REQUEST_GOOGLE_ACCOUNT);
            } catch (Exception e) {
                // A failure only shows a toast; the page never gets a callback for it.
                Toast.makeText(this, "Account picker error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancel, a foreign request code or missing data returns without touching the page, so
        // no stale callback is repeated.
        if (requestCode != REQUEST_GOOGLE_ACCOUNT || resultCode != RESULT_OK || data == null) return;
        String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (accountName == null || mWebView == null) return;
        String js = "if (typeof window.onGoogleAccountPicked === 'function') { window.onGoogleAccountPicked("
                + JSONObject.quote(accountName) + "); }";
        mWebView.evaluateJavascript(js, null);
    }

    /** Downloads the APK of the given version into cache updates/ and hands it to the system installer. */
    public void downloadAndInstallUpdate(String url, String version) {
        // Network and file I/O stay off the main thread; every failure below lands in the single
        // catch and becomes a toast.
        new Thread(() -> {
            try {
                // A blank URL ends as the toast "Update error: Invalid update URL".
                if (url == null || url.trim().isEmpty()) {
                    throw new IllegalArgumentException("Invalid update URL");
                }

                File dir = new File(getCacheDir(), "updates");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // Version 2.1.0 gives nova_update_2.1.0.apk; a second download of the same version
                // overwrites it.
                File apkFile = new File(dir, "nova_update_" + version + ".apk");

                HttpURLConnection connection = (HttpURLConnection) new URL(url.trim()).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setInstanceFollowRedirects(true);
                try {
                    int responseCode = connection.getResponseCode();
                    // Any non-2xx status fails here, for example 404 gives "HTTP 404 downloading
                    // update", which the toast then shows.
                    if (responseCode < 200 || responseCode >= 300) {
                        throw new IOException("HTTP " + responseCode + " downloading update");
                    }
                    // try-with-resources closes and flushes the file before the installer is
                    // started on it.
                    try (InputStream inputStream = connection.getInputStream();
                         FileOutputStream outputStream = new FileOutputStream(apkFile)) {
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = inputStream.read(buffer)) != -1) {
                            outputStream.write(buffer, 0, read);
                        }
                        outputStream.flush();
                    }
                } finally {
                    // Runs on success and on error, so the connection is always released.
                    connection.disconnect();
                }

                // The installer cannot read the app's cache by path, so it gets a content URI from
                // the provider at packageName + ".fileprovider" plus a read grant.
                Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", apkFile);
                runOnUiThread(() -> {
                    Intent installIntent = new Intent(Intent.ACTION_VIEW);
                    installIntent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                    // NEW_TASK lets the installer start as its own task.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(installIntent);
                });
            } catch (Exception e) {
                Log.e(TAG, "APK update failed", e);
                // Some exceptions carry no message; the generic text keeps the toast from reading
                // "null".
                String message = e.getMessage() != null ? e.getMessage() : "APK update failed";
                runOnUiThread(() -> Toast.makeText(this, "Update error: " + message, Toast.LENGTH_SHORT).show());
            }
        }, "NovaApkDownloader").start();
    }
}
