/*
 * Robolectric tests of a no-root hibernation run, from the screen-off receiver in Jaw through
 * Finger's accessibility handling to the end of the run. Jaw, Finger and the tests share state
 * only through the default SharedPreferences, where the @Before method turns on enabled and
 * noRootMode for every test. Accessibility events are built by hand: each window node holds one
 * button whose performed actions are appended to clicks, and the event is passed straight to
 * finger.onAccessibilityEvent. The assertions then read fingerState, fingerCnt, the wake lock, the
 * screen timeout, notifications and started or stopped components.
 */
package com.jalvelin.zombieeatmybatteryfull;

import static com.jalvelin.zombieeatmybatteryfull.HibernateFragmentTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accessibilityservice.AccessibilityService;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.NotificationManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAccessibilityNodeInfo;
import org.robolectric.shadows.ShadowAccessibilityRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The Config below installs ShadowWindowNode for every test in the class, so Finger's lookups by
 * view id search the hand-built windows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FingerTest.ShadowWindowNode.class)
public class FingerTest {
    /**
     * Used as the event class name so that an event looks like it comes from the settings app's
     * app details screen.
     */
    private static final String DETAILS = "com.android.settings.applications.InstalledAppDetailsTop";
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * The same default preferences that Jaw and Finger read, so values written here steer both.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private Finger finger;

    @Before
    public void noRootMode() {
        prefs.edit().putBoolean("enabled", true).putBoolean("noRootMode", true).apply();
    }

    private void screenOff() {
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // sendBroadcast only queues delivery on the main looper; idling it runs Jaw's receiver
        // before the assertions that follow.
        ShadowLooper.idleMainLooper();
    }

    /** Finds a window's nodes by view id, as the system does for an accessibility service. */
    @Implements(AccessibilityNodeInfo.class)
    public static class ShadowWindowNode extends ShadowAccessibilityNodeInfo {
        /**
         * Only direct children are searched, which is enough because window() nests its button one
         * level down.
         */
        @Implementation
        protected List<AccessibilityNodeInfo> findAccessibilityNodeInfosByViewId(String viewId) {
            List<AccessibilityNodeInfo> found = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                if (viewId.equals(getChild(i).getViewIdResourceName())) {
                    found.add(getChild(i));
                }
            }
            return found;
        }
    }

    /**
     * Action ids from every button of a test, in the order they were performed.
     */
    private final List<Integer> clicks = new ArrayList<>();

    /** A window holding one button that records the actions performed on it. */
    private AccessibilityNodeInfo window(String viewId, boolean enabled) {
        AccessibilityNodeInfo button = AccessibilityNodeInfo.obtain();
        button.setViewIdResourceName(viewId);
        button.setEnabled(enabled);
        // Records each action id instead of acting on a view, so clicks shows exactly what Finger
        // pressed.
        shadowOf(button).setOnPerformActionListener((action, arguments) -> clicks.add(action));
        AccessibilityNodeInfo window = AccessibilityNodeInfo.obtain();
        shadowOf(window).addChild(button);
        return window;
    }

    private void event(String className, AccessibilityNodeInfo source) {
        AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
        event.setPackageName("com.android.settings");
        event.setClassName(className);
        ((ShadowAccessibilityRecord) Shadow.extract(event)).setSourceNode(source);
        finger.onAccessibilityEvent(event);
    }

    /** Starts a run for one app as the service does, and lets Finger force-stop it. */
    private void forceStopOneApp() {
        prefs.edit().putInt("fingerState", 1).putInt("fingerCnt", 1).apply();
        // Sets and holds Jaw.wakeLock the way startHibernation leaves it, so the end of the run
        // can be checked by assertNull below.
        Jaw.wakeLock = ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "test");
        Jaw.wakeLock.acquire();
        finger = Robolectric.setupService(Finger.class);
        // With fingerState 1 and an enabled force-stop button, Finger must press it and move to
        // state 2. The confirmation dialog's OK then brings fingerCnt from 1 to 0, giving two
        // clicks in all.
        event(DETAILS, window("com.android.settings:id/right_button", true));
        assertEquals(2, prefs.getInt("fingerState", 0));
        event("android.app.AlertDialog", window("android:id/button1", true));
        assertEquals(0, prefs.getInt("fingerCnt", -1));
        assertEquals(Arrays.asList(AccessibilityNodeInfo.ACTION_CLICK, AccessibilityNodeInfo.ACTION_CLICK), clicks);
        // A details screen without the force-stop button after the last app ends the run:
        // fingerState is removed and the wake lock is released and cleared.
        event(DETAILS, window("none", true));
        assertFalse(prefs.contains("fingerState"));
        assertNull(Jaw.wakeLock);
    }

    @Test
    public void screenOffOpensTheDetailsOfEachAppToHibernate() {
        install("com.example.a", 0);
        install("com.example.b", 0);
        // Of the three stored apps, b is marked Excluded in the list and c is stopped, so only a
        // should be opened.
        install("com.example.c", ApplicationInfo.FLAG_STOPPED);
        // Five comma-separated fields per app, the last holding the Excluded mark or null.
        prefs.edit().putString("hibernate_items", "com.example.a,A,Service,User,null,com.example.b,B,Service,User,Excluded,"
                + "com.example.c,C,Wake up,User,null,").apply();
        Robolectric.setupService(Jaw.class);
        screenOff();
        Intent details = shadowOf(context).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertEquals("package:com.example.a", details.getDataString());
        assertNull(shadowOf(context).getNextStartedActivity());
        assertEquals(1, prefs.getInt("fingerCnt", 0));
        assertEquals(1, prefs.getInt("fingerState", 0));
        assertEquals(1, prefs.getInt("saved", 0));
        assertTrue(Jaw.wakeLock.isHeld());

        // fingerState is now 1, so a second screen off is stopped by the guard and opens nothing.
        // The lock is then released by hand because no Finger ran.
        screenOff();
        assertNull(shadowOf(context).getNextStartedActivity());
        Jaw.wakeLock.release();
    }

    @Test
    public void afterTheLastAppTheScreenLocksThroughDeviceAdmin() {
        prefs.edit().putBoolean("lock_after_hibernate", true).apply();
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // An active admin for ReceiverAdmin lets Finger lock the screen itself.
        shadowOf(dpm).setActiveAdmin(new ComponentName(context, ReceiverAdmin.class));
        forceStopOneApp();
        assertTrue(((KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked());
        // With the screen locked, Finger stops the Dark service.
        assertEquals(Dark.class.getName(), shadowOf(context).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void withoutAdminTheTimeoutIsCutAndPutBackAtTheNextScreenOff() {
        prefs.edit().putBoolean("lock_after_hibernate", true).apply();
        // Without an active admin, the starting 60000 ms timeout is expected to be cut to 2000 and
        // saved in fingerScreenTimeout.
        Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        forceStopOneApp();
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(context.getString(R.string.allow_admin_setting),
                shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.text"));
        assertEquals(2000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertEquals(60000, prefs.getInt("fingerScreenTimeout", 0));

        // Jaw must be running for its receiver to catch the screen off that puts the 60000 back.
        Robolectric.setupService(Jaw.class);
        screenOff();
        assertEquals(60000, Settings.System.getInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, 0));
        assertFalse(prefs.contains("fingerScreenTimeout"));
    }

    @Test
    public void aDisabledForceStopIsBackedOutOf() {
        prefs.edit().putInt("fingerState", 1).putInt("fingerCnt", 2).apply();
        finger = Robolectric.setupService(Finger.class);
        // A disabled force-stop button means the app is already stopped. Finger backs out with a
        // single GLOBAL_ACTION_BACK and leaves fingerState and fingerCnt unchanged.
        event(DETAILS, window("com.android.settings:id/right_button", false));
        assertEquals(Collections.singletonList(AccessibilityService.GLOBAL_ACTION_BACK), shadowOf(finger).getGlobalActionsPerformed());
        assertEquals(1, prefs.getInt("fingerState", 0));
        assertEquals(2, prefs.getInt("fingerCnt", 0));
    }
}
