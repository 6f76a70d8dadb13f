/*
 * Builds MainActivity under Robolectric to check its tabs and help text, and the remove-ads button
 * against the billing purchase set. It also checks that the Jaw service is started and stopped to
 * follow the enabled setting, and that a suspension shows in the status line.
 */
package com.jalvelin.zombieeatmybatteryfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Context;
import android.os.BatteryManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.Billing;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Every test sets a sticky battery intent at 80 percent discharging first, so the activity
     * finds a battery state when it is set up.
     */
    @Before
    public void battery() {
        MainTabFragmentTest.battery(context, 80, BatteryManager.BATTERY_STATUS_DISCHARGING, 0);
    }

    @Test
    public void startsWithThreeTabsAndHelpGivesAdbSteps() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActionBar actionBar = activity.getActionBar();
        assertEquals(3, actionBar.getTabCount());
        assertEquals("Main", actionBar.getTabAt(0).getText());
        assertEquals("Hibernate", actionBar.getTabAt(1).getText());
        actionBar.selectTab(actionBar.getTabAt(2));
        // Runs the pending tab switch so the help views exist before findViewById looks for them.
        ShadowLooper.idleMainLooper();
        String help = ((TextView) activity.findViewById(R.id.textViewHelp1)).getText().toString();
        assertTrue(help.contains("$ adb shell pm grant com.jalvelin.zombieeatmybatteryfull android.permission.DUMP"));
    }

    @Test
    public void removeAdsButtonShowsWhileUnpaidAndHidesOncePurchased() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        View button = activity.findViewById(R.id.buttonRemoveAds);
        assertTrue(button.isShown());
        // While the purchase set is empty, the click must leave adsRemoved false.
        button.performClick();
        assertFalse(activity.adsRemoved);
        // purchased is a private static set, so it is reached by reflection to mark remove_ads as
        // bought.
        Field field = Billing.class.getDeclaredField("purchased");
        field.setAccessible(true);
        @SuppressWarnings("unchecked") Set<String> purchased = (Set<String>) field.get(null);
        purchased.add("remove_ads");
        try {
            button.performClick();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            assertEquals(View.GONE, button.getVisibility());
        } finally {
            // The set is static, so the purchase is cleared even when an assertion fails, which
            // keeps it from reaching other tests.
            purchased.clear();
        }
    }

    @Test
    public void serviceFollowsTheSettingAndSuspendShowsOnMainTab() {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("enabled", true).apply();
        // With enabled stored as true, setting up the activity must request the Jaw service.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(Jaw.class.getName(), shadowOf(controller.get()).getNextStartedService().getComponent().getClassName());

        shadowOf(controller.get()).clickMenuItem(MainActivity.MENU_SUSPEND);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String status = ((TextView) controller.get().findViewById(R.id.text_status)).getText().toString();
        // A fresh suspension is expected to show 59m, which fits an hour counted down in whole
        // minutes.
        assertTrue(status, status.startsWith("Service is suspended for 59m. "));

        shadowOf(controller.get()).clickMenuItem(MainActivity.MENU_SETTINGS);
        assertEquals(SettingsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // A separate SettingsActivity unchecks enabled, and the checkbox preference writes that to
        // the shared preferences the main activity reads.
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        ((CheckBoxPreference) settings.findPreference("enabled")).setChecked(false);

        // Pausing and resuming makes the activity check the setting again, and it must now stop
        // the service.
        controller.pause().resume();
        assertEquals(Jaw.class.getName(), shadowOf(controller.get()).getNextStoppedService().getComponent().getClassName());
    }
}
