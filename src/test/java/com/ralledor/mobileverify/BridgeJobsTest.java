/*
 * Drives the bridge's device jobs the way the page would, calling WebAppInterface methods directly
 * and checking the results in Robolectric shadows. The checks cover toasts, the vibrator, location
 * providers and fixes, share intents, MediaStore inserts and USB devices. Results that come back
 * asynchronously as evaluated scripts are waited for with awaitScript from AppTestBase. Shares are
 * wrapped in a chooser, which sharedIntent unwraps.
 */
package com.ralledor.mobileverify;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbManager;

public class BridgeJobsTest extends AppTestBase {

    /**
     * getNextStartedActivity removes the intent it returns, so each call yields the next share in
     * the order the shares were made.
     */
    private Intent sharedIntent() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    @Test
    public void deviceModelJoinsMakerOnlyWhereModelLacksIt() {
        // First case: the model lacks the maker, so the maker is put in front with a capital first
        // letter. Second case: the model already starts with the maker in lower case, so the
        // result is only capitalised, not doubled.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A525F");
        assertEquals("Samsung SM-A525F", bridge.getDeviceModel());
        ShadowBuild.setManufacturer("Google");
        ShadowBuild.setModel("google Pixel 8");
        assertEquals("Google Pixel 8", bridge.getDeviceModel());
    }

    @Test
    public void toastShowsTextAndVibrateRunsVibrator() {
        bridge.showToast("Sale saved");
        assertEquals("Sale saved", ShadowToast.getTextOfLatestToast());

        // The argument is the vibration length in milliseconds and reaches the vibrator unchanged.
        bridge.vibrate(120);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(120, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void locationFollowsProvidersPermissionAndFixes() throws Exception {
        ShadowLocationManager locations = shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE));
        // With both providers off the answer is gps_off, before permission is even considered.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(bridge.isNativeGpsEnabled());
        assertEquals("gps_off", new JSONObject(bridge.getNativeHardwareLocation()).getString("status"));

        // GPS on but no permission gives permission_denied, so the check order is provider, then
        // permission, then fix.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        assertTrue(bridge.isNativeGpsEnabled());
        assertEquals("permission_denied", new JSONObject(bridge.getNativeHardwareLocation()).getString("status"));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission and no last known fix, the call answers waiting_gps and starts
        // listening. The simulated fix then arrives as a script with six decimals, so 12.5 shows
        // as 12.500000.
        assertEquals("waiting_gps", new JSONObject(bridge.getNativeHardwareLocation()).getString("status"));
        Location fresh = new Location(LocationManager.GPS_PROVIDER);
        fresh.setLatitude(12.5);
        fresh.setLongitude(77.25);
        fresh.setTime(System.currentTimeMillis());
        locations.simulateLocation(fresh);
        String script = awaitScript("window.onNativeHardwareLocationReceived({lat:12.500000,lng:77.250000");
        assertTrue(script, script.contains("provider:'gps'"));

        Location recent = new Location(LocationManager.GPS_PROVIDER);
        recent.setLatitude(-33.75);
        recent.setLongitude(151.5);
        recent.setTime(System.currentTimeMillis());
        // A recent last known fix is returned directly with status ok instead of waiting.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, recent);
        JSONObject ok = new JSONObject(bridge.getNativeHardwareLocation());
        assertEquals("ok", ok.getString("status"));
        assertEquals(-33.75, ok.getDouble("lat"), 1e-6);
        assertEquals(151.5, ok.getDouble("lng"), 1e-6);

        bridge.requestLocationPermission();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Both fine and coarse permissions are requested in one call with request code 2003.
        assertEquals(2003, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                request.requestedPermissions);
    }

    @Test
    public void printReceiptRaisesNoError() {
        bridge.printReceipt("<p>Total 120.00</p>");
        // No toast means printing reported no error.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareInvoiceSendsTextWithSubjectOrDefault() {
        bridge.shareInvoice("Invoice #7: 120.00", "Invoice #7");
        Intent send = sharedIntent();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Invoice #7: 120.00", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Invoice #7", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A null subject falls back to the default subject text.
        bridge.shareInvoice("Invoice #8", null);
        assertEquals("Nova POS Invoice", sharedIntent().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void shareInvoiceSlipDecodesPngIntoSharedCache() throws Exception {
        // The bytes are only compared, never parsed. The bridge strips the data-URL prefix and
        // base64-decodes the rest.
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 1, 2};
        bridge.shareInvoiceSlip("data:image/png;base64," + Base64.getEncoder().encodeToString(png), "Bill #7");

        Intent send = sharedIntent();
        assertEquals("image/png", send.getType());
        assertEquals("Bill #7", send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("com.ralledor.mobileverify.fileprovider", uri.getAuthority());
        assertArrayEquals(png, read(activity.getContentResolver().openInputStream(uri)));
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getCacheDir(), "slips/nova_bill_slip.png").toPath()));
    }

    @Test
    public void saveBackupWritesToDownloadsWithSafeName() throws Exception {
        // The slash and colon in the name become underscores and ".json" is appended, giving
        // shop_2026_12.json under Download.
        JSONObject result = new JSONObject(bridge.saveBackupFile("shop/2026:12", "{\"sales\":3}"));
        assertTrue(result.getBoolean("ok"));
        assertEquals("Download/shop_2026_12.json", result.getString("path"));

        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The first insert carries the display name and the Downloads relative path; the first
        // update's URI is the saved item, whose content is read back.
        ContentValues values = resolver.getInsertStatements().get(0).getContentValues();
        assertEquals("shop_2026_12.json", values.getAsString(MediaStore.Downloads.DISPLAY_NAME));
        assertEquals(Environment.DIRECTORY_DOWNLOADS, values.getAsString(MediaStore.Downloads.RELATIVE_PATH));
        Uri saved = resolver.getUpdateStatements().get(0).getUri();
        assertEquals("{\"sales\":3}", new String(read(activity.getContentResolver().openInputStream(saved)), StandardCharsets.UTF_8));
    }

    @Test
    public void saveBackupFallsBackToCacheAndShareSheetWithoutMediaStoreUri() throws Exception {
        // Registering this provider makes the insert return null, which forces the fallback. The
        // backup is then written to cache backups/, offered through a JSON share sheet, and the
        // result carries shared true and the absolute path.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new RefusingProvider());

        JSONObject result = new JSONObject(bridge.saveBackupFile("backup", "{\"sales\":3}"));
        assertTrue(result.getBoolean("ok"));
        assertTrue(result.getBoolean("shared"));
        File cached = new File(activity.getCacheDir(), "backups/backup.json");
        assertEquals(cached.getAbsolutePath(), result.getString("path"));
        assertEquals("{\"sales\":3}", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));

        Intent send = sharedIntent();
        assertEquals("application/json", send.getType());
        assertEquals("com.ralledor.mobileverify.fileprovider",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).getAuthority());
    }

    /** A media provider that gives no URI for an insert. */
    private static class RefusingProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Returning null from insert is what triggers the cache-and-share fallback.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Only the device name, vendor id, product id and product name vary; the other fields are
     * fixed and there are no configurations.
     */
    private static UsbDevice usbDevice(String name, int vendorId, int productId, String productName) {
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "maker", productName, "1.0",
                new UsbConfiguration[0], "serial", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    private ShadowUsbManager usb() {
        return shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE));
    }

    @Test
    public void scannerStatusReportsOnlySupportedVendors() throws Exception {
        assertFalse(new JSONObject(bridge.getScannerStatus()).getBoolean("connected"));

        // A device whose vendor id is not on the supported list still leaves connected false.
        usb().addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/002", 0x046D, 0xC52B, "Receiver"), true);
        assertFalse(new JSONObject(bridge.getScannerStatus()).getBoolean("connected"));

        // A supported vendor is reported with a label made of the app's name for that vendor plus
        // the product name, its ids, and the permission flag given to the shadow.
        usb().addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/003", 0x2C0F, 0x1005, "MFS110"), true);
        JSONObject status = new JSONObject(bridge.getScannerStatus());
        assertTrue(status.getBoolean("connected"));
        assertEquals("Mantra (MFS100/MFS110) - MFS110", status.getString("device"));
        assertEquals(0x2C0F, status.getInt("vendorId"));
        assertEquals(0x1005, status.getInt("productId"));
        assertTrue(status.getBoolean("hasPermission"));
    }

    private String captureError() throws Exception {
        // Clearing first lets awaitScript see only this capture's callback. The JSON payload is
        // cut from the first "{" after onThumbprintCaptured( up to the last ");".
        scripts.clear();
        bridge.captureThumbprint();
        String script = awaitScript("window.onThumbprintCaptured(");
        JSONObject payload = new JSONObject(script.substring(script.indexOf('{', script.indexOf("onThumbprintCaptured(")),
                script.lastIndexOf(");")));
        assertFalse(payload.getBoolean("ok"));
        return payload.getString("error");
    }

    @Test
    public void captureThumbprintReportsScannerPermissionAndSdk() throws Exception {
        // With no USB device at all the error is NO_SCANNER.
        assertEquals("NO_SCANNER", captureError());

        UsbDevice scanner = usbDevice("/dev/bus/usb/001/004", 0x2C0F, 0x1005, "MFS110");
        // A scanner without permission makes the capture ask for permission and post nothing yet.
        // await(() -> true) drains the main looper once, so any early callback would have been
        // recorded.
        usb().addOrUpdateUsbDevice(scanner, false);
        scripts.clear();
        bridge.captureThumbprint();
        await(() -> true);
        assertTrue(scripts.isEmpty());
        assertTrue(shadowOf(activity.getApplication()).getRegisteredReceivers().stream()
                .anyMatch(r -> r.intentFilter.hasAction("com.ralledor.mobileverify.USB_PERMISSION")));
        // The broadcast goes to the app's own package with the device and a denied flag; the
        // registered receiver turns this into PERMISSION_DENIED.
        activity.sendBroadcast(new Intent("com.ralledor.mobileverify.USB_PERMISSION")
                .setPackage(activity.getPackageName())
                .putExtra(UsbManager.EXTRA_DEVICE, scanner)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        assertTrue(awaitScript("window.onThumbprintCaptured(").contains("PERMISSION_DENIED"));

        // With permission granted the capture gets past the permission check and stops at the SDK
        // check, giving SDK_NOT_INSTALLED.
        usb().addOrUpdateUsbDevice(scanner, true);
        assertEquals("SDK_NOT_INSTALLED", captureError());
    }
}
