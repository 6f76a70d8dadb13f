/*
 * Runs the Jaw service through an unplug, screen-off, screen-on and replug by sending system
 * broadcasts. It then checks what the service stored in default shared preferences and what a
 * newly built main tab shows from those values.
 */
package com.jalvelin.zombieeatmybatteryfull;

import static com.jalvelin.zombieeatmybatteryfull.MainTabFragmentTest.battery;
import static com.jalvelin.zombieeatmybatteryfull.MainTabFragmentTest.mainTab;
import static com.jalvelin.zombieeatmybatteryfull.MainTabFragmentTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JawTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private void broadcast(String action) {
        context.sendBroadcast(new Intent(action));
        // Receivers only run once the main looper is idled, so a check made right after a send
        // would see old values.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Moves a stored time back, as if that much time had passed since it was written. */
    private void ago(String key, long ms) {
        // A missing key reads as 0 and would be written as -ms, so the key must already exist.
        prefs.edit().putLong(key, prefs.getLong(key, 0) - ms).apply();
    }

    @Test
    public void broadcastsRecordTheFiguresThatTheMainTabShows() {
        battery(context, 90, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        // SOT is nonzero before the unplug, so the check after the unplug shows that it is reset
        // to 0.
        prefs.edit().putLong("SOT", 5000).apply();
        // Starting the service alone, with no screen broadcast yet, must already write
        // lastScreenOn.
        Robolectric.setupService(Jaw.class);
        assertTrue(prefs.contains("lastScreenOn"));

        broadcast(Intent.ACTION_POWER_DISCONNECTED);
        assertEquals(90, prefs.getInt("lastUnplugBatt", 0));
        assertEquals(0, prefs.getLong("SOT", -1));
        // Two hours on battery while the level falls from 90 to 80 is 12 minutes a point, so the
        // 80 points left give the expected 16h.
        ago("lastUnplugHist", 7200000);
        ago("lastScreenOn", 600000);
        // Screen-off drops lastScreenOn and leaves the ten minutes moved back as the screen-on
        // time shown.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertFalse(prefs.contains("lastScreenOn"));
        battery(context, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        MainActivity activity = (MainActivity) mainTab();
        assertEquals("Discharging, 16h 0m left", text(activity, R.id.text_batt));
        assertTrue(text(activity, R.id.text_rob).startsWith("2h 0m "));
        assertTrue(text(activity, R.id.text_sot).startsWith("10m "));

        broadcast(Intent.ACTION_SCREEN_ON);
        assertTrue(prefs.contains("lastScreenOn"));
        battery(context, 40, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        // The sticky level is set to 40 before this broadcast, so 40 is what startChargeBatt
        // records.
        broadcast(Intent.ACTION_POWER_CONNECTED);
        assertEquals(40, prefs.getInt("startChargeBatt", 0));
        ago("lastCharge", 1800000);
        battery(context, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_USB);
        assertEquals("Charging, 2h 30m until full", text(mainTab(), R.id.text_batt));
    }
}
