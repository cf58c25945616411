/*
 * Bridges a WebView page to native Android features: device info, licensing and update
 * pass-throughs, location, printing and sharing, backup saving, and USB fingerprint-scanner
 * detection. Page script calls each @JavascriptInterface method on a WebView background thread.
 * Quick queries return a string or boolean directly, while work that needs the UI thread is posted
 * with runOnUiThread. Results that only exist later, such as a fresh location fix or a scanner
 * outcome, are pushed back by evaluating JavaScript on the activity's mWebView, calling
 * window.onNativeHardwareLocationReceived or window.onThumbprintCaptured when the page defines
 * them. The scanner path runs captureThumbprint, then findConnectedScanner, an optional USB
 * permission round-trip through a one-shot broadcast receiver, then performVendorSdkCapture and
 * emitThumbprintResult.
 */
package com.ralledor.mobileverify;

import android.Manifest;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Bridge calls arrive on a WebView background thread rather than the main thread, which is why
 * every method that touches views, toasts, intents or WebView evaluation hops through
 * runOnUiThread.
 */
public class WebAppInterface {
    /**
     * Owning activity; it is the Context for system services and permission checks, the launcher
     * of intents, and, through its mWebView field, the target for pushing late results back into
     * the page.
     */
    private final MainActivity activity;
    // Keeps the print WebView alive until its page has loaded and the print job has started
    private WebView printWebView;

    /**
     * Private broadcast action shared by the permission PendingIntent and the receiver's
     * IntentFilter in captureThumbprint; both sides must use the same string or the grant result
     * is never delivered.
     */
    private static final String ACTION_USB_PERMISSION = "com.ralledor.mobileverify.USB_PERMISSION";

    /**
     * Keyed by USB vendor ID. findConnectedScanner uses only the keys to spot a scanner, while
     * formatScannerLabel uses the values as display prefixes; two of the IDs map to the same
     * label.
     */
    private static final Map<Integer, String> SUPPORTED_SCANNER_VENDORS = new HashMap<>();
    static {
        // Vendor IDs for common OTG fingerprint scanners (Android USB host)
        SUPPORTED_SCANNER_VENDORS.put(0x2C0F, "Mantra (MFS100/MFS110)");
        SUPPORTED_SCANNER_VENDORS.put(0x1162, "SecuGen");
        SUPPORTED_SCANNER_VENDORS.put(0x05BA, "DigitalPersona");
        SUPPORTED_SCANNER_VENDORS.put(0x1B55, "ZKTeco");
        SUPPORTED_SCANNER_VENDORS.put(0x0BCA, "Startek");
        SUPPORTED_SCANNER_VENDORS.put(0x1491, "Futronic");
        SUPPORTED_SCANNER_VENDORS.put(0x079B, "Morpho / IDEMIA");
        SUPPORTED_SCANNER_VENDORS.put(0x225D, "Morpho / IDEMIA");
    }

    public WebAppInterface(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Builds the FileProvider authority from the runtime package name, e.g. package "a.b" gives
     * "a.b.fileprovider"; FileProvider.getUriForFile throws if no provider with this authority
     * covers the target directory.
     */
    private String getFileProviderAuthority() {
        return activity.getApplicationContext().getPackageName() + ".fileprovider";
    }

    @JavascriptInterface
    public void pickGoogleAccount() {
        activity.openGoogleAccountPicker();
    }

    @JavascriptInterface
    public void showToast(String msg) {
        // The toast is posted to the UI thread, so the bridge call returns before it appears.
        activity.runOnUiThread(() -> Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show());
    }

    /** Short haptic feedback triggered from the web layer. */
    @JavascriptInterface
    public void vibrate(long durationMs) {
        try {
            Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator == null || !vibrator.hasVibrator()) return;
            // API 26+ takes a VibrationEffect, and older releases use the long-duration overload.
            // A non-positive duration is rejected by createOneShot and ends in the catch, so the
            // call silently does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator.vibrate(VibrationEffect.createOneShot(durationMs, VibrationEffect.DEFAULT_AMPLITUDE));
            } else {
                vibrator.vibrate(durationMs);
            }
        } catch (Exception e) {
            // ignore — device may not support vibration
        }
    }

    @JavascriptInterface
    public String getDeviceModel() {
        try {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            // Null handling: both null gives "Android Device", only model null gives the raw
            // manufacturer, and only manufacturer null gives the raw model.
            if (model == null) return manufacturer == null ? "Android Device" : manufacturer;
            if (manufacturer == null) return model;
            String modelLower = model.toLowerCase();
            String manufacturerLower = manufacturer.toLowerCase();
            // The case-insensitive prefix test avoids repeating the brand, e.g. manufacturer "foo"
            // with model "foo Tab 2" gives "Foo Tab 2", while model "X1" gives "Foo X1". An empty
            // manufacturer always matches; when both strings are empty, model.substring(0, 1)
            // throws and the catch returns the fixed fallback.
            if (modelLower.startsWith(manufacturerLower)) {
                return model.substring(0, 1).toUpperCase() + model.substring(1);
            } else {
                return manufacturer.substring(0, 1).toUpperCase() + manufacturer.substring(1) + " " + model;
            }
        } catch (Exception e) {
            return "Android Mobile";
        }
    }

    /**
     * The licensing calls here forward their arguments to LicensingManager static methods, with
     * the activity as context, and return the result unchanged; they run on the bridge thread.
     */
    @JavascriptInterface
    public String getNativeMachineId() {
        return LicensingManager.getHardwareMachineId(activity);
    }

    @JavascriptInterface
    public String getNativeLicenseState() {
        return LicensingManager.getLicenseStateJson(activity);
    }

    @JavascriptInterface
    public boolean activateNativeLicense(String jsonKey, String email) {
        return LicensingManager.activateLicense(activity, jsonKey, email);
    }

    @JavascriptInterface
    public void syncNativeLicense(String licenseKey) {
        LicensingManager.syncCloudLicense(activity, licenseKey);
    }

    @JavascriptInterface
    public void downloadAndInstallApk(String url, String version) {
        // Forwards straight to the activity; no thread switch is done here.
        activity.downloadAndInstallUpdate(url, version);
    }

    @JavascriptInterface
    public boolean isNativeGpsEnabled() {
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return false;
            // Checks only the GPS provider. getNativeHardwareLocation also accepts the network
            // provider, so this can be false while a location is still obtainable; a missing
            // service or an exception also reads as false.
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    @JavascriptInterface
    public String getNativeHardwareLocation() {
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) {
                return "{\"status\":\"error\",\"message\":\"Location service unavailable\"}";
            }
            // Both providers are read up front; gpsEnabled is also echoed in every response and
            // captured by the async callback below.
            boolean gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            if (!gpsEnabled && !networkEnabled) {
                return "{\"status\":\"gps_off\",\"gpsEnabled\":false,\"error\":\"GPS is disabled on this device\"}";
            }
            
            // Only the fine permission counts: an app holding just coarse location still gets
            // permission_denied here, even if network location would work.
            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return "{\"status\":\"permission_denied\",\"error\":\"Location permission not granted\"}";
            }

            // Last-known lookup order is GPS, then network, then passive, each tried only if the
            // earlier one gave nothing; these are cached fixes read without waiting for a new one.
            Location loc = null;
            if (gpsEnabled) loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (loc == null && networkEnabled) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (loc == null) loc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            
            // Returned cached/last known location if it's recent (< 15 minutes)
            long now = System.currentTimeMillis();
            // 15 * 60 * 1000 = 900000 ms. A fix stamped 10 minutes ago (600000 ms) is returned at
            // once as ok with no fresh request, while one 20 minutes old falls through to start a
            // new fix. Locale.US keeps a dot as the decimal separator, and %f prints six decimals,
            // so 12.5 becomes 12.500000.
            if (loc != null && (now - loc.getTime()) < 15 * 60 * 1000) {
                return String.format(Locale.US,
                        "{\"status\":\"ok\",\"lat\":%f,\"lng\":%f,\"accuracy\":%f,\"provider\":\"%s\",\"gpsEnabled\":%b,\"timestamp\":%d}",
                        loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getProvider(),
                        gpsEnabled, loc.getTime());
            }

            // Asynchronously request a fresh location fix
            activity.runOnUiThread(() -> {
                try {
                    // Network is used whenever it is enabled, and GPS only when network is off;
                    // the earlier guard ensures at least one is on.
                    String provider = networkEnabled ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
                    // The holder gives the timeout lambda a final reference to the listener so it
                    // can unregister it.
                    final LocationListener[] listenerHolder = new LocationListener[1];
                    final Handler handler = new Handler(Looper.getMainLooper());
                    
                    listenerHolder[0] = new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            try {
                                // Removing all handler callbacks cancels the pending timeout, and
                                // removeUpdates stops further deliveries, so a fix is handled at
                                // most once.
                                handler.removeCallbacksAndMessages(null);
                                lm.removeUpdates(this);
                            } catch (Exception ignored) {}
                            if (location != null) {
                                // This is the only path by which a fix obtained after this method
                                // returned reaches the page, and it runs only if
                                // window.onNativeHardwareLocationReceived is defined.
                                String js = String.format(Locale.US,
                                        "if(window.onNativeHardwareLocationReceived){window.onNativeHardwareLocationReceived({lat:%f,lng:%f,accuracy:%f,timestamp:%d,provider:'%s',gpsEnabled:%b});}",
                                        location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                                        location.getTime(), location.getProvider(), gpsEnabled);
                                activity.runOnUiThread(() -> {
                                    if (activity.mWebView != null) {
                                        activity.mWebView.evaluateJavascript(js, null);
                                    }
                                });
                            }
                        }
                        @Override public void onProviderEnabled(String provider) {}
                        @Override public void onProviderDisabled(String provider) {}
                        @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
                    };
                    // Timeout after 3 seconds
                    handler.postDelayed(() -> {
                        try {
                            if (listenerHolder[0] != null) lm.removeUpdates(listenerHolder[0]);
                        } catch (Exception ignored) {}
                    }, 3000);
                    // Delivery happens on the main looper, the same thread as the handler, so the
                    // listener and the timeout never run concurrently.
                    lm.requestSingleUpdate(provider, listenerHolder[0], Looper.getMainLooper());
                } catch (Exception ignored) {}
            });

            // Reached only when the cached fix is older than 15 minutes. The stale fix is still
            // returned as ok with its original timestamp, so callers must check the timestamp to
            // tell it from a fresh one; any newer result arrives later through the JS callback.
            if (loc != null) {
                 return String.format(Locale.US,
                        "{\"status\":\"ok\",\"lat\":%f,\"lng\":%f,\"accuracy\":%f,\"provider\":\"%s\",\"gpsEnabled\":%b,\"timestamp\":%d}",
                        loc.getLatitude(), loc.getLongitude(), loc.getAccuracy(), loc.getProvider(),
                        gpsEnabled, loc.getTime());
            }
            // No provider had a cached fix, so the page can only wait for the callback.
            return String.format(Locale.US,
                    "{\"status\":\"waiting_gps\",\"gpsEnabled\":%b,\"message\":\"Waiting for location fix\"}",
                    gpsEnabled);
        } catch (Exception e) {
            return "{\"status\":\"error\",\"message\":\"" + e.getMessage() + "\"}";
        }
    }

    @JavascriptInterface
    public void requestLocationPermission() {
        // The result goes to the activity's permission callback under request code 2003; nothing
        // is returned to JS from here.
        activity.runOnUiThread(() -> activity.requestPermissions(
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                2003
        ));
    }

    @JavascriptInterface
    public String getAppVersion() {
        // Hard-coded literal, independent of BuildConfig and the package manager; it changes only
        // when this line is edited.
        return "2.7.0";
    }

    @JavascriptInterface
    public void printReceipt(String htmlContent) {
        activity.runOnUiThread(() -> {
            try {
                PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                if (printManager == null) {
                    Toast.makeText(activity, "Printing service unavailable", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The WebView is created inside runOnUiThread because WebViews belong to the UI
                // thread. Storing it in the field keeps a strong reference while the page loads
                // asynchronously, and each call replaces the previous one.
                WebView printWebView = new WebView(activity);
                this.printWebView = printWebView;
                WebSettings settings = printWebView.getSettings();
                // With JavaScript off, the printed HTML renders as static markup; file access
                // together with the asset base URL below lets relative references in the content
                // resolve against app assets.
                settings.setJavaScriptEnabled(false);
                settings.setLoadsImagesAutomatically(true);
                settings.setAllowFileAccess(true);

                final AtomicBoolean printTriggered = new AtomicBoolean(false);
                printWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        // compareAndSet starts the print job once even if onPageFinished fires
                        // more than once for the same load.
                        if (printTriggered.compareAndSet(false, true)) {
                            // The current millis in the job name gives consecutive receipts
                            // distinct names; default PrintAttributes leave paper size and
                            // orientation to the system print dialog.
                            PrintDocumentAdapter adapter = printWebView.createPrintDocumentAdapter(
                                    "Nova_Receipt_" + System.currentTimeMillis());
                            PrintAttributes attributes = new PrintAttributes.Builder().build();
                            printManager.print("Nova Receipt", adapter, attributes);
                        }
                    }
                });

                // Caller HTML is wrapped in a fixed document with receipt styles and the
                // text-right, text-center, font-bold and border-b helper classes; null content
                // yields an empty body that still prints.
                String fullHtml = "<!DOCTYPE html><html><head><meta charset='utf-8'><meta name='viewport' content='width=device-width, initial-scale=1.0'><style>" +
                        "body { font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, sans-serif; margin: 0; padding: 12px; font-size: 13px; color: #1e293b; background: #fff; }" +
                        "table { width: 100%; border-collapse: collapse; margin-top: 8px; }" +
                        "th, td { padding: 6px 4px; text-align: left; }" +
                        ".text-right { text-align: right; }" +
                        ".text-center { text-align: center; }" +
                        ".font-bold { font-weight: bold; }" +
                        ".border-b { border-bottom: 1px solid #e2e8f0; }" +
                        "@media print { body { padding: 0; } }" +
                        "</style></head><body>" + (htmlContent != null ? htmlContent : "") + "</body></html>";

                // Loading is asynchronous; printing happens only in onPageFinished above.
                printWebView.loadDataWithBaseURL("file:///android_asset/", fullHtml, "text/html", "utf-8", null);
            } catch (Exception e) {
                Toast.makeText(activity, "Print error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void shareInvoice(String message, String subject) {
        activity.runOnUiThread(() -> {
            try {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // A null subject falls back to a default, while a null message is passed as is;
                // createChooser shows the app picker every time.
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, (subject != null) ? subject : "Nova POS Invoice");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                Intent shareIntent = Intent.createChooser(sendIntent, "Share Invoice via");
                activity.startActivity(shareIntent);
            } catch (Exception e) {
                Toast.makeText(activity, "Sharing error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public void shareInvoiceSlip(String dataUrl, String message) {
        activity.runOnUiThread(() -> {
            try {
                String base64Data = dataUrl;
                // Accepts either a data URL or bare base64: everything up to and including the
                // first comma is dropped, e.g. "data:image/png;base64,AAAA" keeps "AAAA". A null
                // dataUrl throws here and ends in the error toast.
                if (base64Data.contains(",")) {
                    base64Data = base64Data.substring(base64Data.indexOf(",") + 1);
                }
                // Base64.decode throws IllegalArgumentException on malformed input, which the
                // catch turns into a toast.
                byte[] decodedBytes = Base64.decode(base64Data, Base64.DEFAULT);

                File dir = new File(activity.getCacheDir(), "slips");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                // The name is fixed under cache/slips, so every share overwrites the previous slip
                // file.
                File imgFile = new File(dir, "nova_bill_slip.png");
                try (FileOutputStream fos = new FileOutputStream(imgFile)) {
                    fos.write(decodedBytes);
                    fos.flush();
                }

                Uri fileUri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), imgFile);
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("image/png");
                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                if (message != null && !message.isEmpty()) {
                    shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                }
                // The read grant on the content URI lets the receiving app open a file that lives
                // in this app's private cache.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(shareIntent, "WhatsApp Bill / Share Slip");
                activity.startActivity(chooser);
            } catch (Exception e) {
                Toast.makeText(activity, "Share slip error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @JavascriptInterface
    public String saveBackupFile(String fileName, String content) {
        JSONObject result = new JSONObject();
        try {
            // Null or blank names get a millis-stamped default. Otherwise the name is trimmed and
            // each of \ / : * ? " < > | becomes an underscore, e.g. " my/backup:1 " becomes
            // "my_backup_1". The .json check is case-insensitive, so "DATA.JSON" is kept and
            // "notes" becomes "notes.json".
            String safeFileName = fileName == null || fileName.trim().isEmpty()
                    ? ("nova_verify_backup_" + System.currentTimeMillis() + ".json")
                    : fileName.trim().replaceAll("[\\\\/:*?\"<>|]", "_");
            if (!safeFileName.toLowerCase(Locale.US).endsWith(".json")) {
                safeFileName += ".json";
            }

            // Null content is written as "{}", and the text is encoded as UTF-8 on every path.
            byte[] bytes = (content == null ? "{}" : content).getBytes(StandardCharsets.UTF_8);

            // API 29+ writes through MediaStore into Downloads without a storage permission;
            // IS_PENDING = 1 keeps the entry hidden from other apps until the bytes are written
            // and the flag is cleared below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentResolver resolver = activity.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, safeFileName);
                values.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                values.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                // If insert returns null, nothing is written here and control falls through to the
                // cache-and-share fallback; a failed write instead throws to the catch.
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri != null) {
                    try (OutputStream os = resolver.openOutputStream(uri)) {
                        if (os == null) {
                            throw new IllegalStateException("Unable to open MediaStore output stream");
                        }
                        os.write(bytes);
                        os.flush();
                    }
                    values.clear();
                    values.put(MediaStore.Downloads.IS_PENDING, 0);
                    resolver.update(uri, values, null, null);
                    result.put("ok", true);
                    // The reported path is Environment.DIRECTORY_DOWNLOADS plus the name, which is
                    // relative rather than absolute, unlike the other two branches.
                    result.put("path", Environment.DIRECTORY_DOWNLOADS + "/" + safeFileName);
                    result.put("error", JSONObject.NULL);
                    return result.toString();
                }
            } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                if (downloads != null && (downloads.exists() || downloads.mkdirs())) {
                    File target = new File(downloads, safeFileName);
                    // FileOutputStream truncates an existing file of the same name, so repeated
                    // saves under one name replace it.
                    try (FileOutputStream fos = new FileOutputStream(target)) {
                        fos.write(bytes);
                        fos.flush();
                    }
                    result.put("ok", true);
                    result.put("path", target.getAbsolutePath());
                    result.put("error", JSONObject.NULL);
                    return result.toString();
                }
            }

            // Fallback: write to cache and open Android share sheet so user can save/send wherever allowed.
            File cacheDir = new File(activity.getCacheDir(), "backups");
            // In the cache fallback the file goes to cache/backups and a share sheet lets the user
            // pick a destination. The result reports ok with shared true once the file is written,
            // before the user acts, so ok does not mean the backup left the device.
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File cacheFile = new File(cacheDir, safeFileName);
            try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
                fos.write(bytes);
                fos.flush();
            }
            Uri shareUri = FileProvider.getUriForFile(activity, getFileProviderAuthority(), cacheFile);
            String shareSubject = safeFileName;
            // The chooser is posted to the UI thread while the JSON result returns to the page
            // immediately on the bridge thread.
            activity.runOnUiThread(() -> {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("application/json");
                shareIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(shareIntent, "Save or Share Backup"));
            });
            result.put("ok", true);
            result.put("path", cacheFile.getAbsolutePath());
            result.put("shared", true);
            result.put("error", JSONObject.NULL);
            return result.toString();
        } catch (Exception e) {
            // On any failure the result has ok false, a null path and the exception message or a
            // default text; JSON is always returned and nothing is thrown to JS.
            try {
                result.put("ok", false);
                result.put("path", JSONObject.NULL);
                result.put("error", e.getMessage() != null ? e.getMessage() : "Backup failed");
            } catch (Exception ignored) {}
            return result.toString();
        }
    }

    /**
     * Finds the first connected USB device whose VendorID matches a known
     * fingerprint scanner vendor. Returns null if no supported scanner is plugged in.
     */
    private UsbDevice findConnectedScanner(UsbManager usbManager) {
        // HashMap iteration order is unspecified, so with two supported scanners attached, which
        // one is chosen is not defined; USB devices from other vendors are skipped.
        if (usbManager == null) return null;
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        if (deviceList == null || deviceList.isEmpty()) return null;
        for (UsbDevice device : deviceList.values()) {
            if (SUPPORTED_SCANNER_VENDORS.containsKey(device.getVendorId())) {
                return device;
            }
        }
        return null;
    }

    /** Builds a human-readable label like "Mantra - MFS110" from a UsbDevice. */
    private String formatScannerLabel(UsbDevice device) {
        // A known vendor with product " X 1 " gives "<label> - X 1", and a known vendor without a
        // product name gives the label alone. An unknown vendor without a name gives e.g. "USB
        // Device 4660:1", with both IDs in decimal; a null device gives "".
        if (device == null) return "";
        String vendorLabel = SUPPORTED_SCANNER_VENDORS.get(device.getVendorId());
        String productName = device.getProductName();
        if (productName != null && !productName.trim().isEmpty()) {
            String prefix = vendorLabel != null ? vendorLabel + " - " : "";
            return prefix + productName.trim();
        }
        return vendorLabel != null ? vendorLabel : ("USB Device " + device.getVendorId() + ":" + device.getProductId());
    }

    /** Pushes a JSON payload back to JS through onThumbprintCaptured. */
    private void emitThumbprintResult(JSONObject payload) {
        // The payload is serialized before the thread hop and spliced in as a JavaScript object
        // literal. The typeof guard makes the call a no-op when the page has no handler, and
        // nothing is sent if mWebView is null.
        String json = payload.toString();
        activity.runOnUiThread(() -> {
            if (activity.mWebView != null) {
                activity.mWebView.evaluateJavascript(
                        "if (typeof window.onThumbprintCaptured === 'function') { window.onThumbprintCaptured(" + json + "); }",
                        null
                );
            }
        });
    }

    /** Current scanner detection snapshot for UI status indicators. */
    @JavascriptInterface
    public String getScannerStatus() {
        // hasPermission, vendorId and productId appear only when a scanner is found; on error the
        // snapshot still reads as disconnected, with an extra error field.
        JSONObject payload = new JSONObject();
        try {
            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            UsbDevice scanner = findConnectedScanner(usbManager);
            if (scanner != null) {
                payload.put("connected", true);
                payload.put("device", formatScannerLabel(scanner));
                payload.put("vendorId", scanner.getVendorId());
                payload.put("productId", scanner.getProductId());
                payload.put("hasPermission", usbManager.hasPermission(scanner));
            } else {
                payload.put("connected", false);
                payload.put("device", "");
            }
        } catch (Exception e) {
            try {
                payload.put("connected", false);
                payload.put("device", "");
                payload.put("error", e.getMessage());
            } catch (Exception ignored) {}
        }
        return payload.toString();
    }

    /**
     * Starts a thumbprint capture on a plugged-in OTG fingerprint scanner,
     * requesting USB permission first if needed. The vendor SDK is detected
     * at runtime and the outcome is reported to JS.
     *
     * JS callback signature:
     *   window.onThumbprintCaptured({
     *     ok: boolean,
     *     error?: "...",
     *     device?: "Mantra - MFS110",
     *     message?: "..."
     *   });
     */
    @JavascriptInterface
    public void captureThumbprint() {
        try {
            UsbManager usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
            UsbDevice scanner = findConnectedScanner(usbManager);

            // Every outcome of this method, including this one, reaches JS through the callback,
            // since the method returns nothing.
            if (scanner == null) {
                JSONObject payload = new JSONObject();
                payload.put("ok", false);
                payload.put("error", "NO_SCANNER");
                payload.put("device", "");
                payload.put("message", "No OTG fingerprint scanner connected. Plug in a supported USB OTG scanner (Mantra MFS100/MFS110, SecuGen, DigitalPersona, ZKTeco) or use the Camera/Ink-Pad fallback.");
                emitThumbprintResult(payload);
                return;
            }

            if (!usbManager.hasPermission(scanner)) {
                // Request USB host permission, then capture once granted via a one-shot receiver.
                Context appContext = activity.getApplicationContext();
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Only the custom action is handled. Unregistering first means later
                        // broadcasts are not received, and an unregister failure is swallowed.
                        if (!ACTION_USB_PERMISSION.equals(intent.getAction())) return;
                        try {
                            appContext.unregisterReceiver(this);
                        } catch (Exception ignored) {}
                        // The system fills EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED into the
                        // broadcast; a missing device or a false grant counts as denial. The
                        // denial label uses the scanner found before the request, not the intent's
                        // device.
                        UsbDevice granted = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        boolean allowed = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                        if (allowed && granted != null) {
                            performVendorSdkCapture(granted);
                        } else {
                            JSONObject denied = new JSONObject();
                            try {
                                denied.put("ok", false);
                                denied.put("error", "PERMISSION_DENIED");
                                denied.put("device", formatScannerLabel(scanner));
                                denied.put("message", "USB permission denied for " + formatScannerLabel(scanner));
                            } catch (Exception ignored) {}
                            emitThumbprintResult(denied);
                        }
                    }
                };
                // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts from this app; the
                // PendingIntent below is sent as this app and is made explicit with setPackage, so
                // it still reaches the receiver.
                ContextCompat.registerReceiver(
                        appContext,
                        receiver,
                        new IntentFilter(ACTION_USB_PERMISSION),
                        ContextCompat.RECEIVER_NOT_EXPORTED
                );

                Intent permissionIntent = new Intent(ACTION_USB_PERMISSION);
                permissionIntent.setPackage(activity.getPackageName());
                // On API 31+ the PendingIntent must be mutable because UsbManager adds the device
                // and grant extras to it; FLAG_UPDATE_CURRENT with request code 0 reuses one
                // PendingIntent across calls.
                int flags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags |= PendingIntent.FLAG_MUTABLE;
                }
                PendingIntent pi = PendingIntent.getBroadcast(appContext, 0, permissionIntent, flags);
                // Returns right away. Capture or denial continues later in onReceive, which runs
                // on the main thread.
                usbManager.requestPermission(scanner, pi);
                return;
            }

            // Permission is already held, so capture proceeds synchronously on the bridge thread.
            performVendorSdkCapture(scanner);
        } catch (Exception e) {
            // Failures while setting up the request, such as a throwing registerReceiver or
            // requestPermission, are reported as CAPTURE_ERROR without a device label.
            JSONObject payload = new JSONObject();
            try {
                payload.put("ok", false);
                payload.put("error", "CAPTURE_ERROR");
                payload.put("message", e.getMessage() != null ? e.getMessage() : "Unable to start thumbprint capture");
            } catch (Exception ignored) {}
            emitThumbprintResult(payload);
        }
    }

    /**
     * Checks whether the Mantra MFS100 SDK is on the classpath and reports
     * the capture status for the given scanner to JS.
     */
    private void performVendorSdkCapture(UsbDevice device) {
        JSONObject payload = new JSONObject();
        String label = formatScannerLabel(device);
        try {
            Class<?> mantraSdk = null;
            try {
                // Class.forName only probes the classpath; the class is not instantiated and no
                // device I/O happens in this method.
                mantraSdk = Class.forName("com.mantra.mfs100.MFS100");
            } catch (ClassNotFoundException ignored) {
            }

            // Both branches report ok false: VENDOR_SDK_INIT_REQUIRED when the probed class exists
            // and SDK_NOT_INSTALLED when it does not. Each includes the device label, so the page
            // can show what was detected.
            if (mantraSdk != null) {
                payload.put("ok", false);
                payload.put("error", "VENDOR_SDK_INIT_REQUIRED");
                payload.put("device", label);
                payload.put("message", "Mantra SDK detected for " + label + ". Complete device-specific capture binding in WebAppInterface.performVendorSdkCapture().");
            } else {
                // Known USB scanner but no vendor AAR bundled; tell the JS layer what is missing.
                payload.put("ok", false);
                payload.put("error", "SDK_NOT_INSTALLED");
                payload.put("device", label);
                payload.put("message", "OTG scanner connected (" + label + "), but vendor AAR/SDK is not bundled in android/app/libs/. Drop the vendor AAR (e.g. Mantra MFS100/MFS110 SDK) into android/app/libs/ or use the Camera/Ink-Pad fallback.");
            }
        } catch (Exception e) {
            try {
                payload.put("ok", false);
                payload.put("error", "CAPTURE_ERROR");
                payload.put("device", label);
                payload.put("message", e.getMessage() != null ? e.getMessage() : "Scanner capture error");
            } catch (Exception ignored) {}
        }
        // Exactly one callback is emitted per call, whichever branch ran.
        emitThumbprintResult(payload);
    }

    // ─── OTA / Web-layer hot-update bridge ───────────────────────────────

    /** Returns the current OTA update info as a JSON string. */
    @JavascriptInterface
    public String getAppUpdateInfo() {
        // BuildConfig.IS_ADMIN_APP is forwarded as is, and the returned JSON is passed to the page
        // unchanged.
        return OtaUpdateManager.getAppUpdateInfoJson(activity, BuildConfig.IS_ADMIN_APP);
    }

    /** Hands an OTA web-bundle download request to OtaUpdateManager. */
    @JavascriptInterface
    public void checkAndDownloadOta(String version, String downloadUrl, String checksum, int versionCode) {
        // The argument order differs from this method's signature: the manager receives
        // downloadUrl and checksum before version and versionCode. It also gets the activity's
        // current mWebView, which may be null.
        OtaUpdateManager.downloadAndInstallOta(activity, activity.mWebView, downloadUrl, checksum, version, versionCode);
    }

    /** Reloads the WebView with the OTA entry point. */
    @JavascriptInterface
    public void applyOtaRestart() {
        // Uses the same IS_ADMIN_APP flag as getAppUpdateInfo, so both calls refer to the same
        // build variant.
        OtaUpdateManager.reloadOtaEntry(activity, activity.mWebView, BuildConfig.IS_ADMIN_APP);
    }

    /**
     * Simple diagnostic: returns true if running inside the Android app.
     */
    @JavascriptInterface
    public boolean isAndroidApp() {
        // Fixed true; the answer carries no information beyond the bridge object being present.
        return true;
    }
}
