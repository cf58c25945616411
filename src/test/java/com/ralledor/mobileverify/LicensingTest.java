/*
 * Checks the license state the bridge reports. It covers the machine id's format and stability,
 * the five-day trial counted from a synced start date, refused keys, revocation of an activated
 * flag whose key does not hold, and detection of a last run time set in the future.
 */
package com.ralledor.mobileverify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONObject;
import org.junit.Test;

public class LicensingTest extends AppTestBase {

    private JSONObject state() throws Exception {
        return new JSONObject(bridge.getNativeLicenseState());
    }

    private SharedPreferences prefs() {
        return activity.getSharedPreferences("nova_license_secure_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Instant.toString gives an ISO-8601 UTC timestamp, the form the sync payload carries.
     */
    private void syncTrialStartedDaysAgo(int days) {
        bridge.syncNativeLicense("{\"isActivated\":false,\"trialStartDate\":\""
                + Instant.now().minus(Duration.ofDays(days)) + "\"}");
    }

    @Test
    public void firstRunIsFiveDayTrialWithStableMachineId() throws Exception {
        String machineId = bridge.getNativeMachineId();
        assertTrue(machineId.matches("NOV-[0-9A-F]{4}-[0-9A-F]{4}-[0-9A-F]{4}"));
        assertEquals(machineId, bridge.getNativeMachineId());

        JSONObject state = state();
        assertEquals(machineId, state.getString("MachineId"));
        assertFalse(state.getBoolean("IsActivated"));
        assertFalse(state.getBoolean("IsTampered"));
        assertEquals(5, state.getInt("TrialDays"));
        assertEquals(5, state.getInt("DaysLeft"));
    }

    @Test
    public void syncedTrialStartCountsDownAndSurvivesClearedPreferences() throws Exception {
        syncTrialStartedDaysAgo(3);
        // 5 trial days minus 3 elapsed leaves 2.
        assertEquals(2, state().getInt("DaysLeft"));

        // Clearing this preferences file must not reset the trial, so the count cannot rest on
        // these preferences alone.
        prefs().edit().clear().commit();
        assertEquals(2, state().getInt("DaysLeft"));

        syncTrialStartedDaysAgo(9);
        // 9 days into a 5-day trial is floored at 0, not shown as negative.
        assertEquals(0, state().getInt("DaysLeft"));
    }

    @Test
    public void refusedKeysLeaveTrialAndInvalidSyncedKeyIsRevoked() throws Exception {
        assertFalse(bridge.activateNativeLicense("", "Shop"));
        assertFalse(bridge.activateNativeLicense("WRONG-1234-5678-9ABC", "Shop"));
        JSONObject state = state();
        assertFalse(state.getBoolean("IsActivated"));
        assertEquals(5, state.getInt("DaysLeft"));

        // The sync stores is_activated true as given. Reading the state re-checks the key, reports
        // not activated with the trial intact, and writes false back.
        bridge.syncNativeLicense("{\"isActivated\":true,\"licenseKey\":\"FAKE-0000-0000-0000\",\"clientName\":\"Shop\"}");
        assertTrue(prefs().getBoolean("is_activated", false));
        state = state();
        assertFalse(state.getBoolean("IsActivated"));
        assertEquals(5, state.getInt("DaysLeft"));
        assertFalse(prefs().getBoolean("is_activated", true));
    }

    @Test
    public void lastRunInTheFutureMarksTampered() throws Exception {
        // last_run_utc is in seconds; a value 3 hours (10800 s) ahead of now counts as tampering.
        long threeHoursAhead = System.currentTimeMillis() / 1000L + 3 * 3600;
        prefs().edit().putLong("last_run_utc", threeHoursAhead).commit();
        assertTrue(state().getBoolean("IsTampered"));
    }
}
