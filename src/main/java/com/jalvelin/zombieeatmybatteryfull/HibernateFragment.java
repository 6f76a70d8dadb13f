/*
 * Builds a list of apps found running services, holding alarm wakeups or partial wake locks. It
 * stores the list in the default SharedPreferences under "hibernate_items" and lets the user mark
 * apps as excluded or open their settings. onCreateView loads the stored list into items, which
 * backs the adapter. The scan buttons call scanForActiveApps to add packages parsed from dumpsys
 * output and collect running package names, then refreshItemStates to turn each item's "excluded"
 * value into a status. Each item is a map with keys package, label, type, system and an optional
 * excluded; saveItems and loadItems turn the list into a comma string and back.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HibernateFragment extends Fragment {
    /**
     * Filled by scanForActiveApps with plain package names from service blocks that show a process
     * record, and names ending in "!" for foreground services. refreshItemStates reads it to set
     * Running or Active. It is replaced with a new list on every button press.
     */
    private ArrayList<String> activePackages;
    private AppListAdapter adapter;
    private Context context;
    /**
     * Shared by the adapter, the click handlers and the static helpers; every change is followed
     * by notifyDataSetChanged so the list redraws. The "excluded" key doubles as a status:
     * "Excluded" is the user's mark, while Disabled, Hibernated, Running and Active are recomputed
     * by refreshItemStates.
     */
    private ArrayList<HashMap<String, String>> items;
    private ListView listView;
    private View rootView;
    /**
     * Item whose long press opened the system-app dialog; the dialog's Yes handler reads it later,
     * after the long-press handler has already returned.
     */
    private HashMap<String, String> selectedItem;

    /**
     * Inflates the tab, puts the button header above the list, loads the stored items and wires
     * the listeners. A second copy of the header goes below the list only when more than five
     * items were loaded at this moment, so later scans that grow the list never add it.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.tab_hibernate, viewGroup, false);
        this.context = this.rootView.getContext();
        this.listView = (ListView) this.rootView.findViewById(R.id.listView);
        View inflate = layoutInflater.inflate(R.layout.list_header_hibernate, null);
        this.listView.addHeaderView(inflate, null, false);
        this.items = new ArrayList();
        loadItems(this.context, this.items);
        this.adapter = new AppListAdapter(this.context, R.layout.list_item_hibernate, this.items);
        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                // The item comes from adapterView's adapter rather than this.adapter because the
                // header row added above shifts positions by one, and the list's own adapter
                // accounts for that offset.
                HashMap hashMap = (HashMap) adapterView.getAdapter().getItem(i);
                try {
                    // Opens the app's details through Jaw; any exception falls back to the general
                    // app-management settings action, and a failure there is swallowed so a tap
                    // never crashes the list.
                    Jaw.openAppDetails(HibernateFragment.this.getActivity(), (String) hashMap.get("package"));
                } catch (Exception unused) {
                    try {
                        HibernateFragment.this.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                    } catch (Exception unused2) {
                    }
                }
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long j) {
                HashMap hashMap = (HashMap) adapterView.getAdapter().getItem(i);
                // An explicit "Excluded" mark acts as a toggle that a long press clears. Status
                // values such as Running or Disabled take the else branch and are treated as not
                // excluded.
                if (hashMap.containsKey("excluded") && ((String) hashMap.get("excluded")).compareTo("Excluded") == 0) {
                    hashMap.remove("excluded");
                    // Only system apps get the dialog; a user app simply loses the mark and is
                    // saved below.
                    if (((String) hashMap.get("system")).compareTo("System") == 0) {
                        // Kept in a field because the dialog's handler runs after this method
                        // returns; the mark is already removed and is saved below whatever the
                        // user answers.
                        HibernateFragment.this.selectedItem = hashMap;
                        AlertDialog.Builder builder = new AlertDialog.Builder(HibernateFragment.this.context);
                        builder.setTitle("Disable app?");
                        builder.setMessage("System app can still run after hibernated. If you never use the app, consider to Disable instead.");
                        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (HibernateFragment.this.selectedItem != null) {
                                    try {
                                        // When isMiui reports true, the app-list screen of the
                                        // settings package is opened by explicit component instead
                                        // of the per-app details page, and the handler returns.
                                        if (HibernateFragment.isMiui()) {
                                            Intent intent = new Intent("android.intent.action.MAIN", null);
                                            intent.addCategory("android.intent.category.LAUNCHER");
                                            intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.applications.ManageApplications"));
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            HibernateFragment.this.startActivity(intent);
                                            return;
                                        }
                                        // Otherwise the selected app's details page is opened,
                                        // with the same settings-action fallback as a normal tap.
                                        Jaw.openAppDetails(HibernateFragment.this.getActivity(), (String) HibernateFragment.this.selectedItem.get("package"));
                                    } catch (Exception unused) {
                                        try {
                                            HibernateFragment.this.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                                        } catch (Exception unused2) {
                                        }
                                    }
                                }
                            }
                        });
                        // No only closes the dialog; the exclusion has already been cleared and
                        // will be saved regardless.
                        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                        builder.create().show();
                    }
                } else {
                    // Not currently excluded: a user app is simply marked Excluded, while a system
                    // app is marked only if it is still enabled.
                    if (((String) hashMap.get("system")).compareTo("System") == 0) {
                        if (HibernateFragment.isEnabled(HibernateFragment.this.context, (String) hashMap.get("package"))) {
                            hashMap.put("excluded", "Excluded");
                        } else {
                            // A disabled system app is not marked; its status is cleared and its
                            // details page is opened instead, with the usual settings fallback if
                            // that throws.
                            hashMap.remove("excluded");
                            try {
                                Jaw.openAppDetails(HibernateFragment.this.getActivity(), (String) hashMap.get("package"));
                            } catch (Exception e) {
                                e.printStackTrace();
                                try {
                                    HibernateFragment.this.startActivity(new Intent("android.settings.MANAGE_APPLICATIONS_SETTINGS"));
                                } catch (Exception unused) {
                                }
                            }
                        }
                    } else {
                        hashMap.put("excluded", "Excluded");
                    }
                }
                // Saved and redrawn on every long press, even when only the dialog was shown.
                // Returning true consumes the long press so the tap handler does not also fire.
                HibernateFragment.saveItems(HibernateFragment.this.context, HibernateFragment.this.items);
                HibernateFragment.this.adapter.notifyDataSetChanged();
                return true;
            }
        });
        ((Button) inflate.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A fresh list on each press keeps packages seen in earlier scans from keeping
                // their Running or Active status. The scan must run before refreshItemStates,
                // which reads what it collected.
                HibernateFragment.this.activePackages = new ArrayList();
                HibernateFragment.scanForActiveApps(HibernateFragment.this.context, HibernateFragment.this.items, HibernateFragment.this.activePackages);
                HibernateFragment.refreshItemStates(HibernateFragment.this.context, HibernateFragment.this.items, HibernateFragment.this.activePackages);
                // An empty list after scanning shows the permission dialog built from string
                // resources.
                if (HibernateFragment.this.items.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(HibernateFragment.this.context);
                    builder.setTitle(R.string.need_permission);
                    builder.setMessage(R.string.adb_instruction);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
                    builder.create().show();
                }
                HibernateFragment.this.adapter.notifyDataSetChanged();
            }
        });
        // The footer is a second inflate of the header layout with its text view's visibility
        // changed, leaving only its button in use; that button scans and refreshes like the header
        // button but never shows the empty-list dialog.
        if (this.items.size() > 5) {
            inflate = layoutInflater.inflate(R.layout.list_header_hibernate, null);
            ((TextView) inflate.findViewById(R.id.textViewLhh)).setVisibility(View.GONE);
            this.listView.addFooterView(inflate, null, false);
            ((Button) inflate.findViewById(R.id.button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    HibernateFragment.this.activePackages = new ArrayList();
                    HibernateFragment.scanForActiveApps(HibernateFragment.this.context, HibernateFragment.this.items, HibernateFragment.this.activePackages);
                    HibernateFragment.refreshItemStates(HibernateFragment.this.context, HibernateFragment.this.items, HibernateFragment.this.activePackages);
                    HibernateFragment.this.adapter.notifyDataSetChanged();
                }
            });
        }
        return this.rootView;
    }

    /**
     * Returns true when the ro.miui.ui.version.code system property is non-empty. SystemProperties
     * is reached by reflection, and any of the caught reflection failures yields false.
     */
    private static boolean isMiui() {
        try {
            Class cls = Class.forName("android.os.SystemProperties");
            // SystemProperties.get returns an empty string when the property is not set
            String version = (String) cls.getMethod("get", new Class[]{String.class}).invoke(cls, new Object[]{"ro.miui.ui.version.code"});
            return version != null && version.length() > 0;
        } catch (ClassNotFoundException | IllegalAccessException | NoSuchMethodException | InvocationTargetException unused) {
            return false;
        }
    }

    /**
     * Linear search by exact package name that returns the first matching map, or null when none
     * matches. Every item must carry a "package" value.
     */
    private static HashMap<String, String> findItemByPackage(String str, ArrayList<HashMap<String, String>> arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            HashMap<String, String> hashMap = (HashMap) it.next();
            if (((String) hashMap.get("package")).compareTo(str) == 0) {
                return hashMap;
            }
        }
        return null;
    }

    /**
     * Clears the list and rebuilds it from "hibernate_items". Each record is five tokens: package,
     * label (its "%2C" and "%25" turned back into "," and "%"), type, system, and either the
     * excluded text or "null". For example
     * "com.a,A,Service,User,null," splits into exactly five tokens and yields one map with no
     * excluded key. With nothing stored, the list stays empty.
     */
    public static void loadItems(Context context, ArrayList<HashMap<String, String>> arrayList) {
        arrayList.clear();
        String string = PreferenceManager.getDefaultSharedPreferences(context).getString("hibernate_items", null);
        try {
            if (string != null) {
                String[] split = string.split(",");
                int i = 0;
                // The loop also stops at an empty token. saveItems stores "" for an empty list,
                // which splits into one empty token and so loads nothing.
                while (i < split.length && split[i].length() != 0) {
                    HashMap hashMap = new HashMap();
                    // i and i2 leapfrog each other so that each put consumes the next token in
                    // order.
                    int i2 = i + 1;
                    hashMap.put("package", split[i]);
                    i = i2 + 1;
                    hashMap.put("label", split[i2].replace("%2C", ",").replace("%25", "%"));
                    i2 = i + 1;
                    hashMap.put("type", split[i]);
                    i = i2 + 1;
                    hashMap.put("system", split[i2]);
                    i2 = i + 1;
                    // The literal "null" is how saveItems writes an item without a kept mark, so
                    // it is turned back into a missing key.
                    if (split[i].compareTo("null") != 0) {
                        hashMap.put("excluded", split[i]);
                    }
                    // A map is added only after all five of its tokens are read, so a truncated
                    // last record throws before it is added and the catch keeps every complete
                    // record before it.
                    arrayList.add(hashMap);
                    i = i2;
                }
            }
        } catch (ArrayIndexOutOfBoundsException unused) {
        }
    }

    /**
     * Turns each unmarked item's "excluded" value into a status in priority order. A package that
     * is not enabled gives Disabled and the flag bit tested below gives Hibernated. Otherwise a
     * "!"-suffixed name in Jaw.getRunningPackages or the scan list gives Active, a plain name
     * gives Running, and anything else leaves no key. Items marked "Excluded" are skipped
     * unchanged.
     */
    public static void refreshItemStates(Context context, ArrayList<HashMap<String, String>> arrayList, ArrayList<String> arrayList2) {
        PackageManager packageManager = context.getPackageManager();
        // Uninstalled packages are collected here and removed after the loop, because removing
        // from the list during the for-each would throw ConcurrentModificationException.
        ArrayList<HashMap<String, String>> missingItems = new ArrayList<>();
        ArrayList runningPackages = Jaw.getRunningPackages(context);
        for (HashMap<String, String> hashMap : arrayList) {
            if (hashMap.containsKey("excluded") && ((String) hashMap.get("excluded")).compareTo("Excluded") == 0) {
                continue;
            }
            try {
                // getApplicationInfo throws NameNotFoundException for a package no longer
                // installed, which sends the item to missingItems.
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo((String) hashMap.get("package"), PackageManager.GET_META_DATA);
                if (!applicationInfo.enabled) {
                    hashMap.put("excluded", "Disabled");
                    continue;
                }
                // stopped apps count as hibernated
                if ((applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) != 0) {
                    hashMap.put("excluded", "Hibernated");
                    continue;
                }
                // The previous status is cleared before the running checks, so an app that has
                // stopped running ends up with no status.
                hashMap.remove("excluded");
                // a trailing "!" marks a package running in the foreground
                if (!runningPackages.contains((String) hashMap.get("package") + "!")
                        && !arrayList2.contains((String) hashMap.get("package") + "!")) {
                    if (!runningPackages.contains(hashMap.get("package")) && !arrayList2.contains(hashMap.get("package"))) {
                        continue;
                    }
                    hashMap.put("excluded", "Running");
                    continue;
                }
                hashMap.put("excluded", "Active");
            } catch (PackageManager.NameNotFoundException unused) {
                missingItems.add(hashMap);
            }
        }
        // Saved only when something was removed; status changes alone are not written, since
        // saveItems keeps only the "Excluded" mark anyway.
        arrayList.removeAll(missingItems);
        if (missingItems.size() > 0) {
            saveItems(context, arrayList);
        }
    }

    /**
     * Sets "system" and "label" for a newly found package; system apps start as Excluded unless
     * they already carry an excluded value. If the package cannot be found, the map, which the
     * caller has already added, is removed from the list again.
     */
    private static void fillAppDetails(PackageManager packageManager, String str, HashMap<String, String> hashMap, ArrayList<HashMap<String, String>> arrayList) {
        try {
            if (isSystemApp(packageManager.getPackageInfo(str, PackageManager.GET_META_DATA))) {
                hashMap.put("system", "System");
                if (!hashMap.containsKey("excluded")) {
                    hashMap.put("excluded", "Excluded");
                }
            } else {
                hashMap.put("system", "User");
            }
            hashMap.put("label", packageManager.getApplicationLabel(packageManager.getApplicationInfo(str, PackageManager.GET_META_DATA)).toString());
        } catch (PackageManager.NameNotFoundException unused) {
            arrayList.remove(hashMap);
        }
    }

    private static boolean isSystemApp(PackageInfo packageInfo) {
        return (packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Adds packages found in three dumpsys outputs and records running service packages in
     * arrayList2. A services line with packageName sets the current package, and later lines in
     * that block add it to arrayList2, plain for a process record and with "!" when foreground.
     * Alarm lines after "Alarm Stats:" and partial wake lock lines after the wake lock header add
     * packages too. A new item gets its first type, and an existing one gets a later type appended
     * once on its own line.
     */
    public static void scanForActiveApps(Context context, ArrayList<HashMap<String, String>> arrayList, ArrayList<String> arrayList2) {
        ArrayList serviceLines;
        // The size is taken before the reload below, so when the list started empty any non-empty
        // result is saved at the end.
        int size = arrayList.size();
        if (size == 0) {
            loadItems(context, arrayList);
        }
        PackageManager packageManager = context.getPackageManager();
        // The command differs by SDK level; 24 and above use the short services form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            serviceLines = Jaw.runCommand("dumpsys activity s");
        } else {
            serviceLines = Jaw.runCommand("dumpsys activity services");
        }
        Pattern compile = Pattern.compile("packageName=(.*)");
        String str = null;
        if (serviceLines != null) {
            Iterator it = serviceLines.iterator();
            while (it.hasNext()) {
                String line = (String) it.next();
                Matcher matcher = compile.matcher(line);
                // A packageName line starts a new service block. For an unmonitored package, str
                // becomes null so that block's following lines are ignored.
                if (matcher.find()) {
                    str = matcher.group(1);
                    if (isMonitoredPackage(str)) {
                        HashMap findItemByPackage = findItemByPackage(str, arrayList);
                        if (findItemByPackage == null) {
                            findItemByPackage = new HashMap();
                            findItemByPackage.put("package", str);
                            findItemByPackage.put("type", "Service");
                            arrayList.add(findItemByPackage);
                            fillAppDetails(packageManager, str, findItemByPackage, arrayList);
                        } else {
                            // An existing item's type is replaced by Service, dropping any Wake up
                            // or Wake Lock text it kept from an earlier scan.
                            findItemByPackage.remove("type");
                            findItemByPackage.put("type", "Service");
                        }
                    } else {
                        str = null;
                    }
                } else {
                    // Only lines without packageName reach here, and each is credited to the
                    // package of the block it sits in.
                    if (line.contains("isForeground=true") && str != null) {
                        String foregroundPackage = str + "!";
                        if (!arrayList2.contains(foregroundPackage)) {
                            arrayList2.add(foregroundPackage);
                        }
                    } else if (line.contains("app=ProcessRecord") && str != null) {
                        if (!arrayList2.contains(str)) {
                            arrayList2.add(str);
                        }
                    } else if (line.contains("Permission Denial:")) {
                        // Denied access ends the whole scan at once: alarm and wake lock parsing
                        // and the final save are all skipped after Jaw.showAlert.
                        Log.d("ZEMB", "Need DUMP and PACKAGE_USAGE_STATS permission");
                        Jaw.showAlert(context, context.getString(R.string.need_permission), context.getString(R.string.adb_instruction));
                        return;
                    }
                }
            }
        }
        ArrayList alarmLines = Jaw.runCommand("dumpsys alarm");
        // Two spaces, an optional user prefix, the package up to the next space, then "wakeups:"
        // later in the line. For "  u0a55:com.foo +3s 4 wakeups:" group 2 is "com.foo".
        Pattern compile2 = Pattern.compile("  (u[0-9]+a[0-9]+:)?(.*?) .* wakeups:");
        if (alarmLines != null) {
            Iterator it2 = alarmLines.iterator();
            // Lines before the exact "  Alarm Stats:" header are skipped.
            boolean alarmStatsStarted = false;
            while (it2.hasNext()) {
                String str2 = (String) it2.next();
                if (!alarmStatsStarted && str2.compareTo("  Alarm Stats:") == 0) {
                    alarmStatsStarted = true;
                } else if (alarmStatsStarted) {
                    Matcher matcher2 = compile2.matcher(str2);
                    if (matcher2.find()) {
                        str = matcher2.group(2);
                        if (isMonitoredPackage(str)) {
                            HashMap findItemByPackage2 = findItemByPackage(str, arrayList);
                            if (findItemByPackage2 == null) {
                                findItemByPackage2 = new HashMap();
                                findItemByPackage2.put("package", str);
                                findItemByPackage2.put("type", "Wake up");
                                arrayList.add(findItemByPackage2);
                                fillAppDetails(packageManager, str, findItemByPackage2, arrayList);
                            } else if (!((String) findItemByPackage2.get("type")).contains("Wake up")) {
                                String str3 = (String) findItemByPackage2.get("type") + "\nWake up";
                                findItemByPackage2.remove("type");
                                findItemByPackage2.put("type", str3);
                            }
                        }
                    }
                }
            }
        }
        ArrayList powerLines = Jaw.runCommand("dumpsys power");
        // Captures the quoted tag and the uid; only the uid is used, and it is mapped back to
        // packages through PackageManager.
        Pattern compile3 = Pattern.compile("  PARTIAL_WAKE_LOCK.*'(.*?)'.*uid=([0-9]+)");
        if (powerLines != null) {
            Iterator it3 = powerLines.iterator();
            boolean wakeLocksStarted = false;
            while (it3.hasNext()) {
                String str4 = (String) it3.next();
                // Either header starts parsing, and once started the first empty line ends the
                // section.
                if (!wakeLocksStarted && str4.contains("Wake Locks: size=")) {
                    wakeLocksStarted = true;
                } else if (!wakeLocksStarted && str4.contains("mLocks.size=")) {
                    wakeLocksStarted = true;
                } else if (wakeLocksStarted) {
                    Matcher matcher3 = compile3.matcher(str4);
                    if (matcher3.find()) {
                        // A uid shared by several packages is credited to the first package
                        // returned; an unknown uid gives null and is skipped.
                        String[] packagesForUid = packageManager.getPackagesForUid(Integer.parseInt(matcher3.group(2)));
                        if (packagesForUid != null) {
                            str = packagesForUid[0];
                            if (isMonitoredPackage(str)) {
                                HashMap findItemByPackage3 = findItemByPackage(str, arrayList);
                                if (findItemByPackage3 == null) {
                                    findItemByPackage3 = new HashMap();
                                    findItemByPackage3.put("package", str);
                                    findItemByPackage3.put("type", "Wake Lock");
                                    arrayList.add(findItemByPackage3);
                                    fillAppDetails(packageManager, str, findItemByPackage3, arrayList);
                                } else if (!((String) findItemByPackage3.get("type")).contains("Wake Lock")) {
                                    String str5 = (String) findItemByPackage3.get("type") + "\nWake Lock";
                                    findItemByPackage3.remove("type");
                                    findItemByPackage3.put("type", str5);
                                }
                            }
                        }
                    } else if (str4.compareTo("") == 0) {
                        break;
                    }
                }
            }
        }
        // Saved only when the count changed and is non-zero, so a scan that only updates the types
        // of known items is not written.
        if (arrayList.size() > 0 && arrayList.size() != size) {
            saveItems(context, arrayList);
        }
    }

    /**
     * Returns false for the platform package, the listed system packages and any name containing
     * the listed prefixes, including this app's own, so these never enter the list.
     */
    private static boolean isMonitoredPackage(String str) {
        return (str.compareTo("android") == 0 || str.compareTo("com.google.android.gms") == 0 || str.compareTo("com.google.android.googlequicksearchbox") == 0 || str.contains("com.google.android.inputmethod") || str.contains("com.qualcomm.") || str.contains("com.jalvelin.")) ? false : true;
    }

    /**
     * Writes each item as package, label, type, system and excluded, each followed by a comma, in
     * the layout loadItems reads back; a label's "%" and "," are written as "%25" and "%2C". Only
     * the "Excluded" mark is written; any status such as Running, or no status at all, becomes
     * "null", so statuses are recomputed rather than restored. An empty list writes an empty
     * string.
     */
    private static void saveItems(Context context, ArrayList<HashMap<String, String>> arrayList) {
        Iterator it = arrayList.iterator();
        String str = "";
        while (it.hasNext()) {
            HashMap hashMap = (HashMap) it.next();
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append((String) hashMap.get("package"));
            stringBuilder.append(",");
            str = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append(((String) hashMap.get("label")).replace("%", "%25").replace(",", "%2C"));
            stringBuilder.append(",");
            str = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append((String) hashMap.get("type"));
            stringBuilder.append(",");
            str = stringBuilder.toString();
            stringBuilder = new StringBuilder();
            stringBuilder.append(str);
            stringBuilder.append((String) hashMap.get("system"));
            stringBuilder.append(",");
            str = stringBuilder.toString();
            if (hashMap.containsKey("excluded") && ((String) hashMap.get("excluded")).compareTo("Excluded") == 0) {
                stringBuilder = new StringBuilder();
                stringBuilder.append(str);
                stringBuilder.append((String) hashMap.get("excluded"));
                stringBuilder.append(",");
                str = stringBuilder.toString();
            } else {
                stringBuilder = new StringBuilder();
                stringBuilder.append(str);
                stringBuilder.append("null");
                stringBuilder.append(",");
                str = stringBuilder.toString();
            }
        }
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor edit = defaultSharedPreferences.edit();
        edit.putString("hibernate_items", str);
        // apply writes asynchronously, so the caller does not wait on storage.
        edit.apply();
    }

    /**
     * True when the app is not enabled or has the same flag bit that refreshItemStates reports as
     * Hibernated. An unknown package returns false.
     */
    public static boolean isDisabledOrHibernated(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        boolean z = true;
        try {
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(str, PackageManager.GET_META_DATA);
            if (applicationInfo.enabled && (applicationInfo.flags & ApplicationInfo.FLAG_STOPPED) == 0) {
                z = false;
            }
        } catch (PackageManager.NameNotFoundException unused) {
            z = false;
        }
        return z;
    }

    /**
     * Returns false for a disabled or unknown package.
     */
    public static boolean isEnabled(Context context, String str) {
        PackageManager packageManager = context.getPackageManager();
        boolean z = false;
        try {
            z = packageManager.getApplicationInfo(str, PackageManager.GET_META_DATA).enabled;
        } catch (PackageManager.NameNotFoundException unused) {
        }
        return z;
    }
}
