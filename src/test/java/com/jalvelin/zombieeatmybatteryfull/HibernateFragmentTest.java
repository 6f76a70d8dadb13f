/*
 * Robolectric tests of the Hibernate tab: the update scan, the stored list, the permission dialog,
 * tap and long press, and row styling. Each test installs apps through the shadow PackageManager.
 * It writes report files named after the dump sections into the directory given by
 * DUMPSYS_REPORTS, then checks the rows the tab builds. hibernateTab opens a fresh MainActivity on
 * the second tab, update clicks the button in row 0, and rows collects the adapter's items by
 * package. Reports are cleared before every test, so a test sees only the files it writes.
 */
package com.jalvelin.zombieeatmybatteryfull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HibernateFragmentTest {
    /**
     * The report directory comes from the environment variable, so the tests need it set.
     */
    private static final File REPORTS = new File(System.getenv("DUMPSYS_REPORTS"));
    private final Application context = RuntimeEnvironment.getApplication();

    /** Installs an app; flags may hold FLAG_SYSTEM or FLAG_STOPPED. */
    static void install(String packageName, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Flags are copied as given and every app is enabled. FingerTest reuses this method
        // through a static import.
        info.applicationInfo.flags = flags;
        info.applicationInfo.enabled = true;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    static void report(String name, String... lines) throws IOException {
        // Writes each line followed by a line separator, replacing any file of the same name.
        Files.write(new File(REPORTS, name).toPath(), Arrays.asList(lines));
    }

    @Before
    public void clearReports() {
        REPORTS.mkdirs();
        // Deletes the top-level files left by earlier tests, so a test that writes no report
        // leaves an empty directory.
        for (File file : REPORTS.listFiles()) {
            file.delete();
        }
    }

    private ListView hibernateTab() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ActionBar actionBar = activity.getActionBar();
        // Index 1 is the Hibernate tab, the second one added by MainActivity.
        actionBar.selectTab(actionBar.getTabAt(1));
        // Lets the tab's fragment transaction run, so the list view exists before findViewById.
        ShadowLooper.idleMainLooper();
        return (ListView) activity.findViewById(R.id.listView);
    }

    private static void update(ListView listView) {
        // Row 0 is the header that holds the update button; building it and clicking the button
        // starts the scan.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.button).performClick();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, HashMap<String, String>> rows(ListView listView) {
        Map<String, HashMap<String, String>> rows = new HashMap<>();
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            // Null items are skipped. Rows are keyed by package, so duplicates collapse into one
            // entry.
            if (item != null) {
                rows.put(((HashMap<String, String>) item).get("package"), (HashMap<String, String>) item);
            }
        }
        return rows;
    }

    private static void longPress(ListView listView, String packageName) {
        for (int i = 0; i < listView.getAdapter().getCount(); i++) {
            Object item = listView.getAdapter().getItem(i);
            if (item != null && packageName.equals(((HashMap<?, ?>) item).get("package"))) {
                // Calls the listener directly, with a null view and the row's position as both
                // position and id.
                listView.getOnItemLongClickListener().onItemLongClick(listView, null, i, i);
            }
        }
    }

    @Test
    public void updateScansServicesAlarmsAndWakeLocksIntoStates() throws IOException {
        for (String app : new String[]{"com.example.svc", "com.example.fg", "com.example.lock", "com.google.android.gms", "com.jalvelin.other"}) {
            install(app, 0);
        }
        // A system app, a stopped app, and an app disabled through setApplicationEnabledSetting,
        // to check the System, Hibernated and Disabled states.
        install("com.example.clock", ApplicationInfo.FLAG_SYSTEM);
        install("com.example.stopped", ApplicationInfo.FLAG_STOPPED);
        install("com.example.off", 0);
        context.getPackageManager().setApplicationEnabledSetting("com.example.off", PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        // Uid 10070 maps to com.example.lock, so the wake lock in the power report can be traced
        // to that app.
        shadowOf(context.getPackageManager()).setPackagesForUid(10070, "com.example.lock");
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo("com.example.lock", 1, new String[]{"com.example.lock"});
        // A running process of importance IMPORTANCE_FOREGROUND_SERVICE for com.example.lock.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND_SERVICE;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        // Service records of the kind a service dump prints. com.example.fg is marked
        // isForeground=true, and one packageName line names com.google.android.gms.
        report("activity_s",
                "  * ServiceRecord{1 u0 com.example.svc/.Sync}",
                "    packageName=com.example.svc",
                "    app=ProcessRecord{2 123:com.example.svc/u0a50}",
                "  * ServiceRecord{3 u0 com.example.fg/.Player}",
                "    packageName=com.example.fg",
                "    isForeground=true foregroundId=1",
                "    packageName=com.google.android.gms",
                "    app=ProcessRecord{4 124:com.google.android.gms/u0a51}");
        // Alarm lines placed before and after the Alarm Stats header. com.example.svc has no uid
        // prefix, and com.jalvelin.other has a uid prefix.
        report("alarm",
                "  u0a52:com.example.ignored +1s running, 1 wakeups:",
                "  Alarm Stats:",
                "  u0a53:com.example.clock +3s running, 4 wakeups:",
                "  com.example.svc +1s running, 2 wakeups:",
                "  u0a54:com.example.stopped +1s running, 2 wakeups:",
                "  u0a55:com.example.off +1s running, 2 wakeups:",
                "  u0a56:com.jalvelin.other +1s running, 2 wakeups:");
        // One partial wake lock held by uid 10070, followed by a blank line.
        report("power",
                "Wake Locks: size=1",
                "  PARTIAL_WAKE_LOCK              'sync' ACQ=-1s uid=10070 pid=400",
                "");
        ListView listView = hibernateTab();
        update(listView);

        Map<String, HashMap<String, String>> rows = rows(listView);
        // The key set is the failure message. The six expected rows are svc, fg, lock, clock,
        // stopped and off; ignored, gms and com.jalvelin.other, though named in the reports, must
        // be absent.
        assertEquals(rows.keySet().toString(), 6, rows.size());
        // svc appears in both the service and the alarm report, so its type holds both words on
        // two lines.
        assertEquals("Service\nWake up", rows.get("com.example.svc").get("type"));
        assertEquals("Running", rows.get("com.example.svc").get("excluded"));
        assertEquals("Active", rows.get("com.example.fg").get("excluded"));
        assertEquals("Wake Lock", rows.get("com.example.lock").get("type"));
        assertEquals("Active", rows.get("com.example.lock").get("excluded"));
        assertEquals("System", rows.get("com.example.clock").get("system"));
        assertEquals("Excluded", rows.get("com.example.clock").get("excluded"));
        assertEquals("Hibernated", rows.get("com.example.stopped").get("excluded"));
        assertEquals("Disabled", rows.get("com.example.off").get("excluded"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // the list is stored: the tab shows it again, with the mark kept and the states dropped
        rows = rows(hibernateTab());
        // A fresh activity reads the stored list instead of scanning, so clock keeps its Excluded
        // mark and svc's Running state is gone.
        assertEquals(6, rows.size());
        assertEquals("Excluded", rows.get("com.example.clock").get("excluded"));
        assertNull(rows.get("com.example.svc").get("excluded"));
    }

    @Test
    public void permissionDenialOrEmptyScanShowsAdbInstructions() throws IOException {
        install("com.example.clock", 0);
        // A service dump that reports a permission denial must end in the need_permission dialog
        // with the adb instructions and no rows.
        report("activity_s", "Permission Denial: can't dump ActivityManager from pid=1, uid=10000");
        report("alarm", "  Alarm Stats:", "  u0a53:com.example.clock +3s running, 4 wakeups:");
        ListView listView = hibernateTab();
        update(listView);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.need_permission), shadowOf(dialog).getTitle());
        assertEquals(context.getString(R.string.adb_instruction), shadowOf(dialog).getMessage());
        assertTrue(rows(listView).isEmpty());

        dialog.dismiss();
        // Resets the shadow's latest dialog so the next assertion sees only the dialog shown by
        // the second scan.
        ShadowAlertDialog.reset();
        // With both reports deleted the scan finds nothing, which must also show the permission
        // dialog.
        new File(REPORTS, "activity_s").delete();
        new File(REPORTS, "alarm").delete();
        update(listView);
        assertEquals(context.getString(R.string.need_permission), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    public void tapOpensDetailsAndLongPressMarksAndClearsExcluded() throws IOException {
        install("com.example.svc", 0);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo("com.example.svc").applicationInfo.nonLocalizedLabel = "Sync, 100%2C";
        install("com.example.clock", ApplicationInfo.FLAG_SYSTEM);
        report("activity_s", "    packageName=com.example.svc", "    packageName=com.example.clock");
        ListView listView = hibernateTab();
        update(listView);
        // Only activity_s is written, and its two packageName lines give the two rows.
        assertFalse("the header row can't be selected", listView.getAdapter().isEnabled(0));

        // Position 1 is the first app row, since position 0 is the header.
        listView.performItemClick(null, 1, 1);
        assertEquals("package:com.example.svc", shadowOf(context).getNextStartedActivity().getDataString());
        longPress(listView, "com.example.svc");
        assertEquals("Excluded", rows(listView).get("com.example.svc").get("excluded"));
        longPress(listView, "com.example.svc");
        assertNull(rows(listView).get("com.example.svc").get("excluded"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // A long press on a system app leaves it unmarked and asks to disable the app instead. The
        // stored list then holds two items, and the second has no excluded key.
        longPress(listView, "com.example.clock");
        assertNull(rows(listView).get("com.example.clock").get("excluded"));
        assertEquals("Disable app?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ArrayList<HashMap<String, String>> stored = new ArrayList<>();
        HibernateFragment.loadItems(context, stored);
        assertEquals(2, stored.size());
        assertEquals("Sync, 100%2C", stored.get(0).get("label"));
        assertFalse(stored.get(1).containsKey("excluded"));
    }

    @Test
    public void rowStyleFollowsSystemAndStatus() {
        HashMap<String, String> user = new HashMap<>();
        user.put("package", "com.example.user");
        user.put("system", "User");
        user.put("excluded", "Hibernated");
        HashMap<String, String> system = new HashMap<>();
        system.put("package", "com.example.system");
        system.put("system", "System");
        system.put("excluded", "Running");
        // The adapter is built directly from two hand-made rows, without the tab.
        AppListAdapter adapter = new AppListAdapter(context, R.layout.list_item_hibernate, new ArrayList<>(Arrays.asList(user, system)));

        View row = adapter.getView(0, null, null);
        assertEquals(Typeface.BOLD_ITALIC, ((TextView) row.findViewById(R.id.listtextView1)).getTypeface().getStyle());
        // The user row with Hibernated status is expected to show its label in bold italic and its
        // status in italic, coloured #E64A19.
        assertEquals(Typeface.ITALIC, ((TextView) row.findViewById(R.id.listtextView4)).getTypeface().getStyle());
        assertEquals(Color.parseColor("#E64A19"), ((TextView) row.findViewById(R.id.listtextView4)).getCurrentTextColor());
        // Reusing the first row's view checks that the styling is reset for a system row with
        // Running status: a plain label and #43A047.
        row = adapter.getView(1, row, null);
        Typeface plain = ((TextView) row.findViewById(R.id.listtextView1)).getTypeface();
        // A plain label may have no typeface set at all, so null counts as normal.
        assertTrue(plain == null || plain.getStyle() == Typeface.NORMAL);
        assertEquals(Color.parseColor("#43A047"), ((TextView) row.findViewById(R.id.listtextView4)).getCurrentTextColor());
    }
}
