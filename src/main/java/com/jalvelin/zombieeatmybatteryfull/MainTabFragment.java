/*
 * Shows the battery level, a charge or discharge estimate, time since unplug, screen-on time and a
 * deep sleep percentage, plus a status message built from preferences. onCreateView builds
 * everything once with the bars at zero. When setUserVisibleHint is called with true, the text
 * refreshes and a Handler loop starts in which run refreshes every second and reposts itself, until
 * setUserVisibleHint(false) or onDestroy removes the callback. onPause and setUserVisibleHint(false)
 * reset the bars to zero, and the next refresh animates them up from zero.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainTabFragment extends Fragment implements Runnable {
    /**
     * Set in onAttach; updateAdsButton reads its adsRemoved, so that call must come before the
     * view is built.
     */
    private MainActivity activity;
    private Context appContext;
    /**
     * Created lazily by onCreateView or setUserVisibleHint, whichever runs first; run relies on it
     * being non-null.
     */
    private Handler handler;
    private SharedPreferences prefs;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.tab_main, viewGroup, false);
        this.appContext = this.rootView.getContext().getApplicationContext();
        if (this.handler == null) {
            this.handler = new Handler();
        }
        this.prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        updateStatusText();
        updateStats(false);
        resetProgressBars();
        updateAdsButton(this.rootView);
        return this.rootView;
    }

    /**
     * Picks one service message by priority: hotspot first, then the data setting, then Wi-Fi
     * connected together with the Wi-Fi setting, else the default. An active one-hour suspension
     * replaces that message, and low battery while not charging appends the actions taken. The
     * saved count is appended even when the service is off.
     */
    private void updateStatusText() {
        String str = "Please turn on service to save battery. ";
        if (this.prefs.getBoolean("enabled", false)) {
            String str2;
            if (Jaw.isHotspotEnabled(this.rootView.getContext())) {
                str2 = "Service is active, will not turning off connection because Hotspot is enabled. ";
            } else if (this.prefs.getBoolean("donotmanagedata", false)) {
                str2 = "Service is active, battery saving is reduced. Will not turning off data connection. ";
            } else if (Jaw.isWifiConnected(this.rootView.getContext()) && this.prefs.getBoolean("donotmanagewifi", false)) {
                str2 = "Service is active, enjoy more battery. Wi-Fi is connected. ";
            } else {
                str2 = "Service is active, enjoy more battery. ";
            }
            str = str2;
            if (this.prefs.contains("disableTemporary")) {
                long j = this.prefs.getLong("disableTemporary", 0);
                // remaining time of a one-hour suspension
                j = 3600000 - (System.currentTimeMillis() - j);
                // For example, a suspension stored 20 minutes ago leaves 3600000 - 1200000 =
                // 2400000 ms; once the hour has passed the value is negative and the normal
                // message stays.
                if (j > 0) {
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("Service is suspended for ");
                    stringBuilder.append(DurationFormat.formatDuration(j));
                    stringBuilder.append(". ");
                    str = stringBuilder.toString();
                }
            }
            int level = Jaw.getBatteryLevel(this.appContext);
            // At 30% or less the timeout and vibration note is added, and at 15% or less sync is
            // added too; at 12% the text ends "disable vibration, disable apps sync. ".
            if (!Jaw.isCharging(this.appContext) && level <= 30) {
                StringBuilder stringBuilder2 = new StringBuilder();
                stringBuilder2.append(str);
                stringBuilder2.append("We will reduce screen timeout, disable vibration");
                str2 = stringBuilder2.toString();
                if (level <= 15) {
                    stringBuilder2 = new StringBuilder();
                    stringBuilder2.append(str2);
                    stringBuilder2.append(", disable apps sync");
                    str2 = stringBuilder2.toString();
                }
                stringBuilder2 = new StringBuilder();
                stringBuilder2.append(str2);
                stringBuilder2.append(". ");
                str = stringBuilder2.toString();
            }
        }
        StringBuilder stringBuilder3 = new StringBuilder();
        stringBuilder3.append(str);
        stringBuilder3.append("We have saved you for ");
        stringBuilder3.append(this.prefs.getInt("saved", 0));
        stringBuilder3.append(" times. ");
        str = stringBuilder3.toString();
        ((TextView) this.rootView.findViewById(R.id.text_status)).setText(str);
    }

    private void refreshStats() {
        updateStats(true);
    }

    private void resetProgressBars() {
        ((ProgressBar) this.rootView.findViewById(R.id.progressBar_batt)).setProgress(0);
        ((ProgressBar) this.rootView.findViewById(R.id.progressBar_ds)).setProgress(0);
    }

    /**
     * With animate true this call animates the bars, but only if the battery bar was at zero before
     * this update, that is, just reset.
     */
    private void updateStats(boolean animate) {
        int level = Jaw.getBatteryLevel(this.appContext);
        int unplugLevel = this.prefs.getInt("lastUnplugBatt", 0);
        int status = Jaw.getBatteryStatus(this.appContext);
        String estimate;
        if (status == BatteryManager.BATTERY_STATUS_CHARGING && this.prefs.getInt("startChargeBatt", 100) < 100) {
            // Time per gained point times the points left. Started at 40, now 50, with 30 minutes
            // since lastCharge: 1800000 / 10 = 180000 ms per point, times 50 = 9000000 ms until
            // full. At least three points must be gained, and the default 100 means no estimate
            // until a lower start level is stored.
            int charged = level - this.prefs.getInt("startChargeBatt", 100);
            estimate = charged > 2 && this.prefs.contains("lastCharge")
                    ? ", " + DurationFormat.formatDuration((System.currentTimeMillis()
                    - this.prefs.getLong("lastCharge", 0)) / charged * (100 - level)) + " until full" : "";
        } else {
            // Same rate method from the unplug level and time. Unplugged at 90, now 80, two hours
            // ago: 7200000 / 10 = 720000, times 80 = 57600000 ms left; the division is done before
            // the multiply.
            estimate = status == BatteryManager.BATTERY_STATUS_DISCHARGING && unplugLevel - level > 2
                    && this.prefs.getLong("lastUnplugHist", 0) > 0
                    ? ", " + DurationFormat.formatDuration((System.currentTimeMillis()
                    - this.prefs.getLong("lastUnplugHist", 0)) / (unplugLevel - level) * level) + " left" : "";
        }
        ((TextView) this.rootView.findViewById(R.id.text_batt)).setText(Jaw.getBatteryStatusText(this.appContext) + estimate);
        ((TextView) this.rootView.findViewById(R.id.text_batt_pct)).setText(level + "%");
        ProgressBar progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressBar_batt);
        // Read before setProgress so it shows whether resetProgressBars ran since the last
        // refresh; afterwards the bar holds the level and per-second refreshes do not re-animate.
        boolean wasReset = progressBar.getProgress() == 0;
        progressBar.setProgress(level);
        TextView robView = (TextView) this.rootView.findViewById(R.id.text_rob);
        if (this.prefs.getLong("lastUnplugHist", 0) > 0) {
            robView.setText(DurationFormat.formatTime(System.currentTimeMillis() - this.prefs.getLong("lastUnplugHist", 0), true));
        } else {
            robView.setText("Unknown");
        }
        // The stored screen-on total, plus the running session measured from lastScreenOn when
        // that key exists.
        long screenOnTime = this.prefs.getLong("SOT", 0);
        ((TextView) this.rootView.findViewById(R.id.text_sot)).setText(DurationFormat.formatTime(this.prefs.contains("lastScreenOn")
                ? screenOnTime + System.currentTimeMillis() - this.prefs.getLong("lastScreenOn", 0) : screenOnTime, true));
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long uptimeMillis = SystemClock.uptimeMillis();
        long elapsedSinceUnplug = elapsedRealtime - this.prefs.getLong("elapsedAtUplugged", 0);
        long uptimeSinceUnplug = uptimeMillis - this.prefs.getLong("uptimeAtUplugged", 0);
        // deep sleep share since boot and since unplug; the larger one is shown
        long sleepSinceBoot = (elapsedRealtime - uptimeMillis) * 100 / elapsedRealtime;
        long deepSleep = 100 * (elapsedSinceUnplug - uptimeSinceUnplug) / elapsedSinceUnplug;
        if (sleepSinceBoot >= deepSleep) {
            deepSleep = sleepSinceBoot;
        }
        ((TextView) this.rootView.findViewById(R.id.text_ds_pct)).setText(deepSleep + "%");
        ((ProgressBar) this.rootView.findViewById(R.id.progressBar_ds)).setProgress((int) deepSleep);
        if (animate && wasReset) {
            animateProgressBars();
        }
    }

    /**
     * Changes the button's visibility only when its shown state disagrees with adsRemoved; a null
     * adsRemoved leaves it as it is.
     */
    private void updateAdsButton(View view) {
        View button = view.findViewById(R.id.buttonRemoveAds);
        Boolean adsRemoved = this.activity.adsRemoved;
        if (!button.isShown() && adsRemoved != null && !adsRemoved.booleanValue()) {
            button.setVisibility(View.VISIBLE);
        } else if (button.isShown() && adsRemoved != null && adsRemoved.booleanValue()) {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Animates each bar from 0 to the progress already set, the deep sleep bar over twice the
     * battery bar's time; clearAnimation first drops any animation still running.
     */
    void animateProgressBars() {
        ProgressBar progressBar = (ProgressBar) this.rootView.findViewById(R.id.progressBar_batt);
        ProgressBarAnimation progressBarAnimation = new ProgressBarAnimation(progressBar, 0.0f, (float) progressBar.getProgress());
        progressBarAnimation.setDuration(600);
        progressBar.clearAnimation();
        progressBar.startAnimation(progressBarAnimation);
        ProgressBar progressBar2 = (ProgressBar) this.rootView.findViewById(R.id.progressBar_ds);
        ProgressBarAnimation progressBarAnimation2 = new ProgressBarAnimation(progressBar2, 0.0f, (float) progressBar2.getProgress());
        progressBarAnimation2.setDuration(1200);
        progressBar2.clearAnimation();
        progressBar2.startAnimation(progressBarAnimation2);
    }

    /**
     * Keeps the activity cast to MainActivity; any other activity type throws ClassCastException
     * here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (MainActivity) activity;
    }

    /**
     * Zeroes the bars when a view exists so that the next refresh animates them again.
     */
    @Override
    public void onPause() {
        if (this.rootView != null) {
            resetProgressBars();
        }
        super.onPause();
    }

    /**
     * With true, refreshes the view if it exists and starts the one-second loop; removeCallbacks
     * before posting keeps repeated calls from running two loops at once. With false, zeroes the
     * bars and stops the loop.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (this.rootView != null) {
                updateStatusText();
                refreshStats();
            }
            if (this.handler == null) {
                this.handler = new Handler();
            }
            this.handler.removeCallbacks(this);
            this.handler.postDelayed(this, 1000);
        } else {
            if (this.rootView != null) {
                resetProgressBars();
            }
            if (this.handler != null) {
                this.handler.removeCallbacks(this);
            }
        }
    }

    /**
     * Removes the pending run so the refresh loop ends here.
     */
    @Override
    public void onDestroy() {
        if (this.handler != null) {
            this.handler.removeCallbacks(this);
        }
        super.onDestroy();
    }

    /**
     * Refreshes the stats and the ads button, then always reposts itself one second later; only
     * removeCallbacks in setUserVisibleHint or onDestroy ends the loop.
     */
    @Override
    public void run() {
        Log.d("ZEMB", "tabmain: run");
        if (this.rootView != null) {
            refreshStats();
            updateAdsButton(this.rootView);
        }
        this.handler.postDelayed(this, 1000);
    }
}
