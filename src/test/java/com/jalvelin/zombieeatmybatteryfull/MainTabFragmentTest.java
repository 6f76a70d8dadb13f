/*
 * Sets a sticky battery state and shared preference values directly, builds the main tab, and
 * checks the texts and bars it derives from them. The static helpers here are also used by the
 * other tests.
 */
package com.jalvelin.zombieeatmybatteryfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainTabFragmentTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    /**
     * The scale is fixed at 100, so level is the percentage. The intent is sticky, so a later
     * registration for ACTION_BATTERY_CHANGED still receives it.
     */
    static void battery(Context context, int level, int status, int plugged) {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
    }

    /**
     * Each call builds a new activity, so it reads the preferences as they stand at that moment.
     */
    static Activity mainTab() {
        return Robolectric.setupActivity(MainActivity.class);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void dischargingShowsEstimateTimeSinceUnplugAndDeepSleep() {
        battery(context, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        long now = System.currentTimeMillis();
        // Ninety to eighty over two hours is 12 minutes a point, so 80 points give 16h. Awake time
        // of 24000 out of 99000 ms since the unplug leaves about 75.8 percent in deep sleep, which
        // is expected to show as 75%.
        prefs.edit().putInt("lastUnplugBatt", 90).putLong("lastUnplugHist", now - 7200000)
                .putLong("SOT", 600000).putLong("elapsedAtUplugged", SystemClock.elapsedRealtime() - 99000)
                .putLong("uptimeAtUplugged", SystemClock.uptimeMillis() - 24000).apply();
        Activity activity = mainTab();
        assertEquals("Discharging, 16h 0m left", text(activity, R.id.text_batt));
        assertEquals("80%", text(activity, R.id.text_batt_pct));
        assertTrue(text(activity, R.id.text_rob).startsWith("2h 0m "));
        assertTrue(text(activity, R.id.text_sot).startsWith("10m "));
        assertEquals("75%", text(activity, R.id.text_ds_pct));
        // The progress bars are checked only after the looper has run for two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.progressBar_batt)).getProgress());
        assertEquals(75, ((ProgressBar) activity.findViewById(R.id.progressBar_ds)).getProgress());
    }

    @Test
    public void chargingEstimateNeedsThreePointsGained() {
        battery(context, 50, BatteryManager.BATTERY_STATUS_CHARGING, BatteryManager.BATTERY_PLUGGED_AC);
        // Ten points in 30 minutes is 3 minutes a point, so the 50 points still missing make 2h
        // 30m.
        prefs.edit().putInt("startChargeBatt", 40).putLong("lastCharge", System.currentTimeMillis() - 1800000).apply();
        assertEquals("Charging, 2h 30m until full", text(mainTab(), R.id.text_batt));
        // A gain of only 2 points must leave the text with no estimate.
        prefs.edit().putInt("startChargeBatt", 48).apply();
        assertEquals("Charging", text(mainTab(), R.id.text_batt));
    }

    @Test
    public void statusMessageFollowsServiceSuspensionAndLowBattery() {
        battery(context, 50, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        prefs.edit().putInt("saved", 3).apply();
        assertEquals("Please turn on service to save battery. We have saved you for 3 times. ", text(mainTab(), R.id.text_status));
        prefs.edit().putBoolean("enabled", true).apply();
        assertEquals("Service is active, enjoy more battery. We have saved you for 3 times. ", text(mainTab(), R.id.text_status));
        // The suspension started 19m 50s ago, and the expected 40m fits a one-hour suspension
        // shown in whole minutes.
        prefs.edit().putLong("disableTemporary", System.currentTimeMillis() - 1190000).apply();
        assertEquals("Service is suspended for 40m. We have saved you for 3 times. ", text(mainTab(), R.id.text_status));
        // An hour on, the suspension has run out and the service counts as active again. With
        // donotmanagedata set and the battery at 12 percent, the reduced-saving text is expected.
        prefs.edit().putLong("disableTemporary", System.currentTimeMillis() - 3600000).putBoolean("donotmanagedata", true).apply();
        battery(context, 12, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
        assertEquals("Service is active, battery saving is reduced. Will not turning off data connection. "
                + "We will reduce screen timeout, disable vibration, disable apps sync. We have saved you for 3 times. ",
                text(mainTab(), R.id.text_status));
    }
}
