/*
 * Supplies the help tab. It inflates the tab's layout and fills one text view with fixed
 * instructions for turning on developer options and granting, over adb, the extra permissions the
 * no-root mode and the MIUI steps depend on.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_help, container, false);
        TextView textView1 = (TextView)view.findViewById(R.id.textViewHelp1);
        StringBuilder sb = new StringBuilder();
        // The package name is taken from the container's context so the adb commands name this
        // app's own package. This needs a non-null container.
        String packName =  container.getContext().getApplicationContext().getPackageName();
        sb.append("No root mode require additional permissions, please follow these steps:\n\n");
        sb.append("1) Enable Developer mode: Settings - About Phone - Tap Build Number or MIUI version 10x\n");
        sb.append("2) Allow USB debugging: Settings - Additional Settings - Developer Options - USB debugging\n");
        sb.append("Allow granting permission/Security settings (MIUI only)\n");
        sb.append("3) Install ADB on desktop and run these commands from terminal/command line:\n");
        sb.append("$ adb shell pm grant " + packName + " android.permission.DUMP\n");
        sb.append("$ adb shell pm grant " + packName + " android.permission.PACKAGE_USAGE_STATS\n");
        // The blank lines separate the general no-root steps from the MIUI-specific steps that
        // follow.
        sb.append("\n\n");
        sb.append("MIUI have built in Battery saver settings, you just need HIBERNATE tab to choose which app to be restricted\n");
        sb.append("1) Do not Turn On service and skip permissions request\n");
        sb.append("2) Enable Developer mode and grant additional permissions, follow steps above (no root mode)\n");
        sb.append("3) Go to HIBERNATE tab, click update\n");
        sb.append("4) Click on User app to be restricted -> Battery Saver - Restrict background activity");
        textView1.setText(sb.toString());
        return view;
    }
}
