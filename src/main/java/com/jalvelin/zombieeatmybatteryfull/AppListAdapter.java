/*
 * Renders each app entry, a map of string fields, into a list row showing its label, type, system
 * flag, status and icon. The row's style comes from two fields. The system field makes user apps
 * bold, and the excluded status adds italics and picks a status color.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class AppListAdapter extends ArrayAdapter<HashMap<String, String>> {

    private final Context context;
    private final List<HashMap<String, String>> items;
    private final int layoutResId;

    /**
     * The same list is passed to ArrayAdapter and kept here, so getView reads from the list the
     * adapter counts.
     */
    public AppListAdapter(Context context, int layoutResId, List<HashMap<String, String>> items) {
        super(context, layoutResId, items);
        this.context = context;
        this.layoutResId = layoutResId;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused as they are given, so every text, typeface and color is set on
        // each call. This replaces values left over from another position.
        int statusStyle = Typeface.NORMAL;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layoutResId, parent, false);
        }
        HashMap<String, String> item = items.get(position);
        TextView textView1 = (TextView) convertView.findViewById(R.id.listtextView1);
        textView1.setText(item.get("label"));
        int labelStyle = Typeface.NORMAL;
        // Every item must carry a system value, or compareTo throws on null. The flags combine:
        // system "User" with excluded "Hibernated" gives BOLD_ITALIC, and a non-user hibernated
        // app gives ITALIC.
        if (item.get("system").compareTo("User") == 0) {
            labelStyle = Typeface.BOLD;
        }
        if (item.containsKey("excluded") && item.get("excluded").compareTo("Hibernated") == 0) {
            if (labelStyle == Typeface.BOLD) {
                labelStyle = Typeface.BOLD_ITALIC;
            } else {
                labelStyle = Typeface.ITALIC;
            }
            statusStyle = Typeface.ITALIC;
        }
        textView1.setTypeface(null, labelStyle);
        TextView textView2 = (TextView) convertView.findViewById(R.id.listtextView2);
        textView2.setText(item.get("type"));
        TextView textView3 = (TextView) convertView.findViewById(R.id.listtextView3);
        textView3.setText(item.get("system"));
        TextView textView4 = (TextView) convertView.findViewById(R.id.listtextView4);
        textView4.setText(item.get("excluded"));
        textView4.setTypeface(null, statusStyle);
        // Active and Running share one color and Hibernated gets another. Any other status, or
        // none, gets the default light-theme primary text color.
        if (item.containsKey("excluded") && (item.get("excluded").compareTo("Active") == 0 || item.get("excluded").compareTo("Running") == 0)) {
            textView4.setTextColor(Color.parseColor("#43A047"));
        } else if (item.containsKey("excluded") && item.get("excluded").compareTo("Hibernated") == 0) {
            textView4.setTextColor(Color.parseColor("#E64A19"));
        } else {
            textView4.setTextColor(context.getResources().getColor(android.R.color.primary_text_light));
        }
        ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
        PackageManager manager = context.getPackageManager();
        // If the package can't be found, the row shows the default icon.
        try {
            imageView.setImageDrawable(manager.getApplicationIcon(item.get("package")));
        } catch (final PackageManager.NameNotFoundException ex) {
            imageView.setImageDrawable(manager.getDefaultActivityIcon());
        }
        return convertView;
    }
}
