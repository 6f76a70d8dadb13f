/*
 * The background service and the helpers the tabs share. While it runs, a receiver records the
 * unplug, charge and screen-on figures that the Main tab reads. At screen off it puts back a
 * screen timeout that Finger cut and, in no-root mode, opens the details screen of each listed
 * app to hibernate so that Finger can force-stop it.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * onCreate registers the receiver and onDestroy removes it, so figures are recorded only while the
 * service runs. The static helpers need no instance and take their context as a parameter.
 */
public class Jaw extends Service {
    /** Held from the start of a no-root run until Finger releases it at the end. */
    public static PowerManager.WakeLock wakeLock;

    /**
     * Each broadcast writes through one editor that is applied once at the end, so all of an
     * event's keys are stored together; reads through prefs still see the values from before this
     * broadcast.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            String action = intent.getAction();
            if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                editor.putInt("lastUnplugBatt", getBatteryLevel(context));
                editor.putLong("lastUnplugHist", System.currentTimeMillis());
                // elapsedRealtime keeps counting in deep sleep while uptimeMillis does not, so
                // storing both at unplug lets a later reading separate sleep from awake time since
                // then.
                editor.putLong("elapsedAtUplugged", SystemClock.elapsedRealtime());
                editor.putLong("uptimeAtUplugged", SystemClock.uptimeMillis());
                editor.putLong("SOT", 0);
            } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                editor.putInt("startChargeBatt", getBatteryLevel(context));
                editor.putLong("lastCharge", System.currentTimeMillis());
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                editor.putLong("lastScreenOn", System.currentTimeMillis());
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                if (prefs.contains("lastScreenOn")) {
                    // Adds the span since the last screen on to the total: with SOT at 600000 and
                    // lastScreenOn 300000 ms ago, SOT becomes 900000. Removing lastScreenOn makes
                    // a second screen off without a screen on in between add nothing.
                    editor.putLong("SOT", prefs.getLong("SOT", 0) + System.currentTimeMillis() - prefs.getLong("lastScreenOn", 0));
                    editor.remove("lastScreenOn");
                }
                // The key exists only while Finger has cut the timeout, so the timeout is restored
                // once and the key removed; given the contains check, the 30000 default is not
                // used.
                if (prefs.contains("fingerScreenTimeout")) {
                    Settings.System.putInt(context.getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, prefs.getInt("fingerScreenTimeout", 30000));
                    editor.remove("fingerScreenTimeout");
                }
                // Shares the editor, so the run's counters are saved by the same apply below.
                startHibernation(context, prefs, editor);
            }
            editor.apply();
        }
    };

    /**
     * Opens the details screen of each listed app that is neither excluded, disabled nor stopped,
     * with the screen woken, and stores the count for Finger. Runs only in no-root mode, outside a
     * suspension and when no run is in progress.
     */
    private static void startHibernation(Context context, SharedPreferences prefs, SharedPreferences.Editor editor) {
        // Returns unless the service is enabled, no-root mode is on, fingerState is 0 and 3600000
        // ms have passed since disableTemporary. A suspension at time T blocks a screen off at T
        // plus 59 minutes, because 3540000 is below 3600000; with no suspension stored, the
        // default 0 lets the check pass.
        if (!prefs.getBoolean("enabled", false) || !prefs.getBoolean("noRootMode", false) || prefs.getInt("fingerState", 0) != 0
                || System.currentTimeMillis() - prefs.getLong("disableTemporary", 0) < 3600000) {
            return;
        }
        ArrayList<HashMap<String, String>> items = new ArrayList<>();
        HibernateFragment.loadItems(context, items);
        ArrayList<String> packages = new ArrayList<>();
        for (HashMap<String, String> item : items) {
            // Skips rows marked Excluded and apps already disabled or stopped. For an ordinary
            // app, an excluded one and a stopped one, only the first is opened.
            if (!"Excluded".equals(item.get("excluded")) && !HibernateFragment.isDisabledOrHibernated(context, item.get("package"))) {
                packages.add(item.get("package"));
            }
        }
        // Returns before any wake lock or state change, so the next screen off tries again.
        if (packages.isEmpty()) {
            return;
        }
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // ACQUIRE_CAUSES_WAKEUP turns the screen back on just after it went off, so the details
        // screens are shown. The lock is taken without a timeout and stays in the static field for
        // Finger to release.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "ZEMB:hibernate");
        wakeLock.acquire();
        for (String packageName : packages) {
            openAppDetails(context, packageName);
        }
        // fingerState 1 marks a run in progress, so further screen offs stop at the guard above;
        // saved counts the runs started.
        editor.putInt("fingerCnt", packages.size());
        editor.putInt("fingerState", 1);
        editor.putInt("saved", prefs.getInt("saved", 0) + 1);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_DISCONNECTED);
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // Screen on and off broadcasts reach only receivers registered at runtime.
        registerReceiver(receiver, filter);
        // started from the app in front, so the screen is on now
        PreferenceManager.getDefaultSharedPreferences(this).edit().putLong("lastScreenOn", System.currentTimeMillis()).apply();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private static Intent getBatteryIntent(Context context) {
        // A null receiver registers nothing and returns the last sticky battery intent, or null
        // when there is none.
        return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public static int getBatteryLevel(Context context) {
        Intent battery = getBatteryIntent(context);
        if (battery == null) {
            return 0;
        }
        // Integer division gives the percentage: level 45 of scale 50 gives 4500 / 50 = 90. A
        // missing level reads as 0, and a missing scale as 100.
        return battery.getIntExtra(BatteryManager.EXTRA_LEVEL, 0) * 100 / battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
    }

    public static int getBatteryStatus(Context context) {
        Intent battery = getBatteryIntent(context);
        return battery == null ? BatteryManager.BATTERY_STATUS_UNKNOWN
                : battery.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
    }

    public static String getBatteryStatusText(Context context) {
        switch (getBatteryStatus(context)) {
            case BatteryManager.BATTERY_STATUS_CHARGING:
                return "Charging";
            case BatteryManager.BATTERY_STATUS_DISCHARGING:
                return "Discharging";
            case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                return "Not charging";
            case BatteryManager.BATTERY_STATUS_FULL:
                return "Full";
            default:
                return "Unknown";
        }
    }

    public static boolean isCharging(Context context) {
        Intent battery = getBatteryIntent(context);
        // EXTRA_PLUGGED is nonzero for any power source, so this means plugged in, even when the
        // status is Full.
        return battery != null && battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
    }

    public static boolean isWifiConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifi != null && wifi.isConnected();
    }

    /** WifiManager's hidden isWifiApEnabled; false when it can't be read. */
    public static boolean isHotspotEnabled(Context context) {
        try {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any failure, from a missing method to an exception inside it, gives false.
            return (Boolean) wifiManager.getClass().getMethod("isWifiApEnabled").invoke(wifiManager);
        } catch (Exception e) {
            return false;
        }
    }

    /** The command's output lines, or null when it can't be run. */
    public static ArrayList<String> runCommand(String command) {
        try {
            // exec splits the string on whitespace and uses no shell, so pipes and redirects
            // become plain arguments. Only standard output is read; null means the command could
            // not start, and an empty list means it printed nothing.
            Process process = Runtime.getRuntime().exec(command);
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            ArrayList<String> lines = new ArrayList<>();
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
            reader.close();
            return lines;
        } catch (IOException e) {
            return null;
        }
    }

    /** The packages of the running processes, with "!" appended to those in the foreground. */
    public static ArrayList<String> getRunningPackages(Context context) {
        ArrayList<String> packages = new ArrayList<>();
        List<ActivityManager.RunningAppProcessInfo> processes = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningAppProcesses();
        if (processes == null) {
            return packages;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            boolean foreground = process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    || process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
            // A process without a package list is listed under its process name. Duplicates are
            // matched on the whole entry, marker included, so a package with a background and a
            // foreground process yields both com.a and com.a!.
            for (String packageName : process.pkgList == null ? new String[]{process.processName} : process.pkgList) {
                String entry = foreground ? packageName + "!" : packageName;
                if (!packages.contains(entry)) {
                    packages.add(entry);
                }
            }
        }
        return packages;
    }

    public static void openAppDetails(Context context, String packageName) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName));
        // NEW_TASK is needed because startHibernation passes the receiver's context, which is not
        // an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void showAlert(Context context, String title, String message) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
    }

    public static void showNotification(Context context, String title, String text) {
        // The fixed id 1 makes each notification replace the one before it.
        Notification notification = new Notification.Builder(context)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setContentTitle(title)
                .setContentText(text)
                .build();
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(1, notification);
    }
}
