/*
 * Drives the system Settings app through the accessibility framework: it presses a button on each
 * app's details screen, confirms the dialog that follows, and finally puts the device to sleep.
 * All state lives in default SharedPreferences that other code also reads. fingerState tracks the
 * step: 0 is idle, 1 waits for a details screen, and 2 waits for the dialog. fingerCnt counts the
 * apps left. Each window-state change is matched against that state, and the service answers by
 * clicking or going back and then advancing the state. Nothing happens unless a non-zero state and
 * a counter are already stored.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.accessibilityservice.AccessibilityService;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;

public class Finger extends AccessibilityService {

    /**
     * Loaded in onCreate before any event arrives; every step of the handler reads and writes its
     * state keys through this one instance.
     */
    private SharedPreferences prefs;
    private PackageManager packageManager;

    /**
     * Runs the getprop shell command and returns the first line of its output. It returns null
     * when an IOException is thrown, or when the output is empty, because readLine returns null at
     * end of stream.
     */
    public static String getSystemProperty(String propName) {
        String line;
        BufferedReader input = null;
        try {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            line = input.readLine();
            input.close();
        } catch (IOException ex) {
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
        }
        return line;
    }

    /**
     * TextUtils.isEmpty covers both the null and the empty result, so only a non-empty property
     * value counts as MIUI.
     */
    public static boolean isMiui() {
        return !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Only window-state changes matter here, because each new Settings screen or dialog
        // arrives as one of these events.
        if (AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED != event.getEventType()) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) return;
        // Both enabled and noRootMode must be set. A fingerState of 0 or no stored value means no
        // sequence is in progress.
        if (!prefs.getBoolean("enabled", false)) return;
        if (!prefs.getBoolean("noRootMode", false)) return;
        if (prefs.getInt("fingerState", 0) != 0) {
            // The casts assume the event's CharSequence values are Strings. A window from any
            // package reaches the finish check below.
            String packageName = (String) event.getPackageName();
            String className = (String) event.getClassName();
            if (packageName != null) {
                // When no apps remain, the next window event ends the sequence. For example, with
                // fingerCnt at 3, three confirmed dialogs bring it to 0 and the following event
                // lands here. fingerState is then removed, so later events stop at the state check
                // above.
                if (prefs.getInt("fingerCnt", 0) <= 0) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("fingerState");
                    // A value of 2 means lock the screen through device admin. If admin isn't
                    // active, the user is notified and the value drops to 1, so the screen-timeout
                    // path below runs instead.
                    int hibernate = prefs.getBoolean("lock_after_hibernate", false) ? 2 : 1;
                    if (hibernate == 2) {
                        ComponentName deviceAdmin = new ComponentName(Finger.this, ReceiverAdmin.class);
                        DevicePolicyManager dpm = (DevicePolicyManager) getSystemService(Context.DEVICE_POLICY_SERVICE);
                        if (dpm.isAdminActive(deviceAdmin)) {
                            stopService(new Intent(getApplicationContext(), Dark.class));
                            dpm.lockNow();
                        } else {
                            Jaw.showNotification(Finger.this, getString(R.string.need_permission), getString(R.string.allow_admin_setting));
                            hibernate = 1;
                        }
                    }
                    if (hibernate == 1) {
                        // The current timeout is saved under fingerScreenTimeout, with 30000 ms
                        // used if none is set, before the timeout is cut to 2000 ms. The saved
                        // value is written by the same apply call.
                        editor.putInt("fingerScreenTimeout", android.provider.Settings.System.getInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 30000));
                        android.provider.Settings.System.putInt(getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 2000);
                    }
                    editor.apply();
                    // The shared wake lock is released and nulled, so a later check of
                    // Jaw.wakeLock sees it as gone.
                    if (Jaw.wakeLock != null && Jaw.wakeLock.isHeld()) {
                        Jaw.wakeLock.release();
                        Jaw.wakeLock = null;
                    }
                } else if (packageName.equals("com.android.settings") && className != null) {
                    // Both class names are matched so either details screen is handled. The screen
                    // is acted on only in state 1.
                    if ((className.equals("com.android.settings.applications.InstalledAppDetailsTop") || className.equals("com.android.settings.InstalledAppDetails")) && prefs.getInt("fingerState", 0) == 1) {
                        AccessibilityNodeInfo source = event.getSource();
                        // findAccessibilityNodeInfosByViewId needs API 18. On older versions, or
                        // with no source node, the event is ignored and the state stays unchanged.
                        if (source != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            if (prefs.getBoolean("is_miui", false)) {
                            }
                            List<AccessibilityNodeInfo> nodes = source.findAccessibilityNodeInfosByViewId("com.android.settings:id/right_button");
                            for (AccessibilityNodeInfo node : nodes) {
                                // A disabled button leaves nothing to press. The service backs out
                                // and stays in state 1 without touching fingerCnt. An enabled
                                // button is clicked, and state 2 then waits for its dialog.
                                if (!node.isEnabled()) {
                                    node.performAction(AccessibilityNodeInfo.ACTION_ACCESSIBILITY_FOCUS);
                                    this.performGlobalAction(GLOBAL_ACTION_BACK);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("fingerState", 1);
                                    editor.apply();
                                } else {
                                    node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                    SharedPreferences.Editor editor = prefs.edit();
                                    editor.putInt("fingerState", 2);
                                    editor.apply();
                                }
                            }
                            // If no right_button is found, the screen is backed out of in the same
                            // way and state 1 is kept.
                            if (nodes.size() == 0) {
                                this.performGlobalAction(GLOBAL_ACTION_BACK);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("fingerState", 1);
                                editor.apply();
                            }
                        }
                    } else if (className.equals("android.app.AlertDialog") && prefs.getInt("fingerState", 0) == 2) {
                        AccessibilityNodeInfo source = event.getSource();
                        if (source != null) {
                            SharedPreferences.Editor editor = prefs.edit();
                            // Below API 18 the lookup is skipped and fingerCnt is not decremented,
                            // though the state still returns to 1.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                List<AccessibilityNodeInfo> button1 = source.findAccessibilityNodeInfosByViewId("android:id/button1");
                                for (AccessibilityNodeInfo button : button1) {
                                    button.performAction(AccessibilityNodeInfo.ACTION_CLICK);
                                }
                                editor.putInt("fingerCnt", prefs.getInt("fingerCnt", 0) - 1);
                            }
                            editor.putInt("fingerState", 1);
                            editor.apply();
                        }
                    } else {
                        // Any other Settings window is backed out of, and the state is set to 1 so
                        // the sequence resumes at the next details screen.
                        this.performGlobalAction(GLOBAL_ACTION_BACK);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putInt("fingerState", 1);
                        editor.apply();
                    }
                }
            }
        }
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onAccessibilityEvent dereferences prefs without a null check, so it must be set here.
        // The MIUI result is cached under is_miui.
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        this.packageManager = getPackageManager();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("is_miui", isMiui());
        editor.apply();
    }
}
