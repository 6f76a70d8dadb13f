/*
 * The launcher activity: an action bar with the Main, Hibernate and Help tabs, an options menu
 * that opens the settings or suspends the service for an hour, and the remove-ads purchase. It
 * starts the service Jaw while the "enabled" setting is on and stops it while it is off.
 */
package com.jalvelin.zombieeatmybatteryfull;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.vending.billing.Billing;

public class MainActivity extends Activity {
    static final String PRODUCT_REMOVE_ADS = "remove_ads";
    static final int MENU_SETTINGS = 1;
    static final int MENU_SUSPEND = 2;

    /** Read by MainTabFragment to show or hide the remove-ads button. */
    Boolean adsRemoved;
    private final MainTabFragment mainTab = new MainTabFragment();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adsRemoved = Billing.isPurchased(this, PRODUCT_REMOVE_ADS);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.addTab(actionBar.newTab().setText("Main").setTabListener(new TabListener(mainTab)));
        actionBar.addTab(actionBar.newTab().setText("Hibernate").setTabListener(new TabListener(new HibernateFragment())));
        actionBar.addTab(actionBar.newTab().setText("Help").setTabListener(new TabListener(new HelpFragment())));
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent service = new Intent(this, Jaw.class);
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("enabled", false)) {
            startService(service);
        } else {
            stopService(service);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
        menu.add(Menu.NONE, MENU_SUSPEND, Menu.NONE, "Suspend for 1 hour");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        if (item.getItemId() == MENU_SUSPEND) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putLong("disableTemporary", System.currentTimeMillis()).apply();
            if (mainTab.isVisible()) {
                // shows the suspension at once
                mainTab.setUserVisibleHint(true);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** The remove-ads button's onClick: asks the app store to buy the product. */
    public void removeAds(View view) {
        adsRemoved = Billing.purchase(this, PRODUCT_REMOVE_ADS);
    }

    /** Shows its fragment while its tab is selected and tells the fragment whether it is seen. */
    private static class TabListener implements ActionBar.TabListener {
        private final Fragment fragment;

        TabListener(Fragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
            if (fragment.isAdded()) {
                ft.show(fragment);
            } else {
                ft.add(android.R.id.content, fragment);
            }
            fragment.setUserVisibleHint(true);
        }

        @Override
        public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
            ft.hide(fragment);
            fragment.setUserVisibleHint(false);
        }

        @Override
        public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
        }
    }
}
