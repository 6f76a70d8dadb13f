/*
 * Starts the app under Robolectric, its Android host here, and prints what each tab shows. It does
 * the device's part alone: the sticky battery state, the launcher intent and the tab taps.
 * Run it with: mvn -q test -Dtest=Start
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * This class asserts nothing; it only prints each tab's texts to standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The intent is sticky, so the activity receives this 75 percent discharging state when it
        // registers for battery changes. No plug type is added.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 75)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
        // The launcher activity is taken from the manifest through the package manager rather than
        // named, and it is started with that same intent.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ActionBar actionBar = activity.getActionBar();
        for (int i = 0; i < actionBar.getTabCount(); i++) {
            actionBar.selectTab(actionBar.getTabAt(i));
            // Lets the selected tab's views attach and any delayed updates run before the views
            // are printed.
            ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
            System.out.println("== " + actionBar.getTabAt(i).getText() + " ==");
            print(activity.findViewById(android.R.id.content));
        }
    }

    /**
     * Walks the view tree depth first and prints the text of each visible TextView, buttons
     * included since they extend TextView. An invisible or gone view is skipped along with all of
     * its children.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
