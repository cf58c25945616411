/*
 * Manages an offline device licence with a trial fallback, kept in two private SharedPreferences
 * files and mirrored to a JSON backup file in the app's files directory. getHardwareMachineId
 * hashes device and build identifiers into a cached ID, and computeOfflineKey derives the expected
 * activation key from that ID through a salted rolling hash. getLicenseStateJson reconciles
 * preferences with the backup, checks the clock and the stored key, computes days left, writes
 * both stores back and reports the result as JSON. activateLicense and syncCloudLicense write
 * activation into the same stores, and the public entry points are synchronized on the class so
 * they do not interleave.
 */
package com.ralledor.mobileverify;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.UUID;

import org.json.JSONObject;

public class LicensingManager {
    private static final String TAG = "NovaLicensing";
    /**
     * Holds activation, key, client name and the install and last-run times in seconds.
     */
    private static final String PREF_NAME = "nova_license_secure_prefs";
    /**
     * Kept apart from the licence file, so the machine ID survives changes to licence state.
     */
    private static final String HARDWARE_PREF = "nova_hardware_prefs";
    /**
     * Overwritten on every save and read back only when the licence preferences look empty.
     */
    private static final String BACKUP_FILE_NAME = "nova_secure_lic.dat";

    // Lifetime master override key
    private static final String MASTER_OVERRIDE_KEY = "MASTER-OVERRIDE-KEY-PLACEHOLDER";
    /**
     * Appended to the normalized machine ID before hashing, so changing it changes every offline
     * key.
     */
    private static final String SECRET_SALT = "SECRET_KEY_SALT_PLACEHOLDER";

    // Generate or retrieve secure persistent hardware Machine ID (NOV-XXXX-XXXX-XXXX format)
    public static synchronized String getHardwareMachineId(Context context) {
        try {
            // A cached ID is reused so the value stays stable across launches.
            SharedPreferences prefs = context.getSharedPreferences(HARDWARE_PREF, Context.MODE_PRIVATE);
            String cached = prefs.getString("hardware_machine_id", null);
            // A proper ID is 18 characters, so anything without the prefix or shorter than 14 is
            // regenerated.
            if (cached != null && cached.startsWith("NOV-") && cached.length() >= 14) {
                return cached;
            }

            // Generate secure MachineId from Android Device Identifier and Build Hardware String
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A random UUID makes the result unrepeatable, so once the cache is cleared a
            // different machine ID, and so a different offline key, results.
            if (deviceId == null || deviceId.trim().isEmpty() || "9774d56d682e549c".equals(deviceId)) {
                // Fall back to a random UUID if Android ID is blank or the known broken default value
                deviceId = UUID.randomUUID().toString();
            }

            // Pipes separate the fields, so the input changes whenever any one field changes.
            String buildInfo = deviceId + "|" + Build.MANUFACTURER + "|" + Build.MODEL + "|" + Build.BOARD + "|" + Build.HARDWARE;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(buildInfo.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte b : hashBytes) {
                // Two uppercase hex digits per byte turn the 32-byte digest into 64 characters.
                sb.append(String.format("%02X", b));
            }

            // Only the first 12 hex characters are used; a hash starting A1B2C3D4E5F6 gives
            // NOV-A1B2-C3D4-E5F6.
            String hexStr = sb.toString();
            // Structure: NOV-HEX4-HEX4-HEX4
            String finalMachineId = "NOV-" + hexStr.substring(0, 4) + "-" + hexStr.substring(4, 8) + "-" + hexStr.substring(8, 12);
            // apply() writes asynchronously, but later reads in this process already see the
            // value.
            prefs.edit().putString("hardware_machine_id", finalMachineId).apply();
            return finalMachineId;
        } catch (Exception e) {
            Log.e(TAG, "Error generating hardware Machine ID", e);
            // This fixed ID is returned on any failure and is not cached, so a later call may
            // produce a different ID.
            return "NOV-ANDR-POS1-2026";
        }
    }

    // Offline key hashing algorithm (FNV-style + non-linear bitwise rolling hashing)
    public static String computeOfflineKey(String machineId) {
        if (machineId == null || machineId.trim().isEmpty()) return "";

        // Case and hyphens are removed, so nov-a1b2-c3d4-e5f6 and NOVA1B2C3D4E5F6 hash
        // identically.
        String normalizedMachine = machineId.trim().toUpperCase().replace("-", "");
        String stringToHash = normalizedMachine + SECRET_SALT;

        // Four 32-bit accumulators, each masked back to 32 bits after every character.
        long hashA = 2166136261L;
        long hashB = 1431655765L;
        long hashC = 1732584193L;
        long hashD = 4023233417L;

        for (int i = 0; i < stringToHash.length(); i++) {
            long c = stringToHash.charAt(i);
            hashA = (hashA ^ c) * 16777619L;
            hashA = hashA & 0xFFFFFFFFL; // clamp to u32

            // Addition binds tighter than XOR, so this is (hashB + c*(i+1)) XOR (hashA >> 3),
            // weighting each character by its position.
            hashB = (hashB + c * (i + 1) ^ (hashA >> 3));
            hashB = hashB & 0xFFFFFFFFL;

            // The shift cycles through 0 to 6 with the character index.
            hashC = (hashC ^ (c << (i % 7))) * 1540483477L;
            hashC = hashC & 0xFFFFFFFFL;

            // Feeding in hashB chains this accumulator to the others.
            hashD = (hashD + (c ^ hashB)) * 668265263L;
            hashD = hashD & 0xFFFFFFFFL;
        }

        // Each group is the hash modulo 65535 plus an offset, masked to 16 bits; hashA = 70000
        // gives 4465 + 4096 = 8561, printed as 2171.
        long v1 = ((hashA % 65535) + 4096) & 0xFFFFL;
        long v2 = ((hashB % 65535) + 8192) & 0xFFFFL;
        long v3 = ((hashC % 65535) + 12288) & 0xFFFFL;
        long v4 = ((hashD % 65535) + 16384) & 0xFFFFL;

        // Each value fits 16 bits, so every group is exactly four uppercase hex digits.
        return String.format("NOVA-%04X-%04X-%04X-%04X", v1, v2, v3, v4);
    }

    public static boolean validateKey(String inputKey, String machineId) {
        if (inputKey == null || inputKey.trim().isEmpty()) return false;
        // Spaces and hyphens are stripped from the input and the expected keys alike, so only the
        // letters and digits must match.
        String normalizedInput = inputKey.trim().toUpperCase().replace(" ", "").replace("-", "");

        // 1. Check super custom MASTER OVERRIDE (lifetime)
        String normalizedMaster = MASTER_OVERRIDE_KEY.replace("-", "");
        // The override key is accepted on any machine before the machine-bound key is checked.
        if (normalizedInput.equals(normalizedMaster)) {
            return true;
        }

        // 2. Verify hash match of machineId
        String expectedKey = computeOfflineKey(machineId).replace("-", "");
        return normalizedInput.equals(expectedKey);
    }

    // Fetch and calculate license status dynamically
    public static synchronized String getLicenseStateJson(Context context) {
        // Called first so the ID is created and cached before the licence is evaluated.
        String machineId = getHardwareMachineId(context);
        long currentUtc = System.currentTimeMillis() / 1000L;

        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        boolean isActivated = prefs.getBoolean("is_activated", false);
        String key = prefs.getString("license_key", "");
        String clientName = prefs.getString("client_name", "");
        long installUtc = prefs.getLong("install_utc", 0L);
        long lastRunUtc = prefs.getLong("last_run_utc", 0L);

        // Retrieve from fallback backup file if Shared Preferences were cleared / reset
        if (installUtc == 0 || (!isActivated && key.isEmpty())) {
            try {
                File backupFile = new File(context.getFilesDir(), BACKUP_FILE_NAME);
                if (backupFile.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(backupFile));
                    StringBuilder content = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        content.append(line);
                    }
                    br.close();

                    JSONObject bJson = new JSONObject(content.toString());
                    if (installUtc == 0 && bJson.has("install_utc")) {
                        installUtc = bJson.optLong("install_utc", 0L);
                    }
                    // Activation is restored from the backup but never removed by it.
                    if (!isActivated && bJson.optBoolean("is_activated", false)) {
                        isActivated = true;
                        key = bJson.optString("license_key", "");
                        clientName = bJson.optString("client_name", "");
                    }
                }
            } catch (Exception ignored) {}
        }

        // A first run starts the trial now.
        if (installUtc == 0) {
            installUtc = currentUtc;
        }

        // time tamper protection
        boolean tampered = false;
        // Flags a clock moved back more than 7200 seconds before the last recorded run; the flag
        // is reported but does not change days left.
        if (lastRunUtc > 0 && (currentUtc + 7200) < lastRunUtc) { // 2 hour leeway
            tampered = true;
        }

        boolean isLifetime = isActivated;
        if (isActivated && !key.isEmpty()) {
            boolean isValid = validateKey(key, machineId);
            String normMaster = MASTER_OVERRIDE_KEY.replace("-", "");
            // Activation is kept if the key validates, equals the override key or starts with
            // NOVA-; an activated state with an empty key also stays activated.
            if (!isValid && !key.replace("-", "").equals(normMaster) && !key.startsWith("NOVA-")) {
                // Key is invalid or tampered with. Revoke activation and revert to trial.
                isLifetime = false;
            }
        }

        int trialDays = 5;
        int daysLeft = 0;
        if (isLifetime) {
            daysLeft = 99999;
        } else {
            long elapsedSecs = currentUtc - installUtc;
            double elapsedDays = elapsedSecs / 86400.0;
            // Whole elapsed days are subtracted from five: 2.5 days gives 3, and 7 days gives 0
            // rather than -2.
            daysLeft = Math.max(0, trialDays - (int) Math.floor(elapsedDays));
        }

        // Save current run parameters
        prefs.edit()
                .putBoolean("is_activated", isLifetime)
                .putString("license_key", key)
                .putString("client_name", clientName)
                .putLong("install_utc", installUtc)
                .putLong("last_run_utc", currentUtc)
                .apply();

        // Both stores are rewritten on every call, so last_run_utc moves forward with each check.
        saveBackupFile(context, isLifetime, key, clientName, installUtc, currentUtc);

        try {
            JSONObject jsonResult = new JSONObject();
            jsonResult.put("MachineId", machineId);
            jsonResult.put("IsActivated", isLifetime);
            jsonResult.put("LicenseKey", isLifetime ? key : "");
            jsonResult.put("ClientName", clientName);
            jsonResult.put("FirstInstallUtc", installUtc);
            jsonResult.put("LastRunUtc", currentUtc);
            jsonResult.put("DaysLeft", daysLeft);
            jsonResult.put("IsTampered", tampered);
            jsonResult.put("TrialDays", trialDays);
            return jsonResult.toString();
        } catch (Exception e) {
            // Hand-built JSON with fewer fields, used only if building the JSONObject throws.
            return "{\"MachineId\":\"" + machineId + "\",\"IsActivated\":" + isLifetime + ",\"DaysLeft\":" + daysLeft + "}";
        }
    }

    // Activate device license
    public static synchronized boolean activateLicense(Context context, String key, String clientName) {
        String machineId = getHardwareMachineId(context);
        // key must not be null, because the next line dereferences it.
        boolean isOffline = validateKey(key, machineId);
        boolean isMaster = key.replace("-", "").equalsIgnoreCase(MASTER_OVERRIDE_KEY.replace("-", ""));
        boolean isServerPrefix = key.startsWith("NOVA-");

        if (!isOffline && !isMaster && !isServerPrefix) {
            return false;
        }

        long currentUtc = System.currentTimeMillis() / 1000L;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // install_utc is not written here; when absent, the current time is passed to the backup
        // only.
        long installUtc = prefs.getLong("install_utc", currentUtc);

        String cleanKey = key.trim().toUpperCase();

        prefs.edit()
                .putBoolean("is_activated", true)
                .putString("license_key", cleanKey)
                .putString("client_name", clientName != null ? clientName : "")
                .putLong("last_run_utc", currentUtc)
                .apply();

        // The backup is written before returning, so activation survives a later clearing of
        // preferences.
        saveBackupFile(context, true, cleanKey, clientName, installUtc, currentUtc);
        Log.i(TAG, "Android License Permanently Activated");
        return true;
    }

    // SYNC Cloud License states to device
    public static synchronized void syncCloudLicense(Context context, String cloudJson) {
        try {
            JSONObject json = new JSONObject(cloudJson);
            boolean isActivated = json.optBoolean("isActivated", false);
            String key = json.optString("licenseKey", "");
            String clientName = json.optString("clientName", "");
            
            // parse FirstInstallUtc if present, otherwise check trialStartDate
            long firstInstallUtc = json.optLong("firstInstallUtc", 0);
            if (firstInstallUtc == 0 && json.has("trialStartDate")) {
                try {
                    String startStr = json.optString("trialStartDate", "");
                    // Instant.parse expects an ISO-8601 instant ending in Z; unparseable text
                    // leaves the value at zero.
                    Instant instant = Instant.parse(startStr);
                    firstInstallUtc = instant.getEpochSecond();
                } catch (Exception ignored) {}
            }

            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // The cloud can grant activation but never revoke it, and an empty client name keeps
            // the local one.
            if (isActivated && !key.isEmpty()) {
                editor.putBoolean("is_activated", true);
                editor.putString("license_key", key.trim().toUpperCase());
                if (!clientName.isEmpty()) {
                    editor.putString("client_name", clientName);
                }
            }

            long localInstallUtc = prefs.getLong("install_utc", 0L);
            // The install time only moves earlier, so a sync cannot lengthen the trial.
            if (firstInstallUtc > 0 && (localInstallUtc == 0 || firstInstallUtc < localInstallUtc)) {
                editor.putLong("install_utc", firstInstallUtc);
            }

            editor.putLong("last_run_utc", System.currentTimeMillis() / 1000L);
            editor.apply();
            
            // also update backup file
            saveBackupFile(context, prefs.getBoolean("is_activated", false), prefs.getString("license_key", ""), prefs.getString("client_name", ""), prefs.getLong("install_utc", System.currentTimeMillis() / 1000L), System.currentTimeMillis() / 1000L);
            Log.i(TAG, "Synced license from cloud into native Android storage!");
        } catch (Exception e) {
            Log.e(TAG, "Error syncing cloud license into native", e);
        }
    }

    private static void saveBackupFile(Context context, boolean active, String key, String clientName, long installUtc, long lastRunUtc) {
        try {
            File file = new File(context.getFilesDir(), BACKUP_FILE_NAME);
            JSONObject dataJson = new JSONObject();
            dataJson.put("is_activated", active);
            dataJson.put("license_key", key);
            dataJson.put("client_name", clientName);
            dataJson.put("install_utc", installUtc);
            dataJson.put("last_run_utc", lastRunUtc);

            // Replaces the whole file; any write failure is silently dropped and the preferences
            // remain the main store.
            FileWriter writer = new FileWriter(file);
            writer.write(dataJson.toString());
            writer.flush();
            writer.close();
        } catch (Exception ignored) {}
    }

    // Ensures the machine ID and license state are created and persisted
    public static void ensureInitialized(Context context) {
        // Creates the machine ID, then runs one full licence evaluation so both stores and the
        // backup exist.
        getHardwareMachineId(context);
        getLicenseStateJson(context);
    }
}
