/*
 * Shows the help screen in a fragment under a toolbar, with an options menu for viewing logs and,
 * when one is offered, updating the app. Each onResume asks UpdateManager on a background thread
 * whether an update exists, stores the answer in updateAvailable and invalidates the menu on the
 * UI thread, so onPrepareOptionsMenu then shows or hides the update item. Choosing update starts
 * the update on another new thread, and choosing view logs opens LogWindowActivity.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.IdResources;
import unnamed.LayoutResources;
import unnamed.Logger;
import unnamed.MenuResources;
import unnamed.UpdateManager;
import unnamed.VpnHelpFragment;

/**
 * Help Activity
 */
public class HelpActivity extends BaseActivity {

    public static final String TAG = HelpActivity.class.getSimpleName();

    public Toolbar toolbar;
    /**
     * Written by the background check in onResume and read in onPrepareOptionsMenu; false until
     * the first check finishes.
     */
    public boolean updateAvailable;
    /**
     * Set only when a fragment is found by the tag HelpView; after a fresh commit it stays null,
     * so the home action then skips calling onStop on it.
     */
    public VpnHelpFragment helpFragment;

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);

        setContentView(LayoutResources.activity_help);

        toolbar = findViewById(IdResources.maas_common_toolbar);
        toolbar.setTitle(AppResources.help_toolbar_title);
        setSupportActionBar(toolbar);
        // The up arrow arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        loadHelpFragment();
    }

    public final void loadHelpFragment() {
        // instantiate fragment only for the first time.
        try {
            // A fragment restored with the activity is found here by its tag, so a recreated
            // activity does not add a second one on top.
            helpFragment = (VpnHelpFragment) getSupportFragmentManager().findFragmentByTag("HelpView");
            if (helpFragment == null) {
                // display help screen.
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                // The tag given here is the same one looked up above.
                fragmentTransaction.replace(IdResources.help_fragment_placeholder,
                        new VpnHelpFragment(), "HelpView");
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.commit();
            }
        } catch (Exception e) {
            // Any failure is only logged, and the screen is left without the help content.
            Logger.error(TAG, e, "Exception while loading help fragment");
        }
    }

    public void openLogs() {
        Intent intent = new Intent(HelpActivity.this, LogWindowActivity.class);
        startActivity(intent);
    }


    /**
     * Inflate the menu; this adds items to the action bar if it is present.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuResources.help_fragment_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (helpFragment != null) {
                // The fragment's onStop is called directly, before finish tears the activity down.
                helpFragment.onStop();
            }
            finish();
        }
        // This is a separate if, not else-if, so after home the checks go on, but the home id
        // matches neither item.
        if (item.getItemId() == IdResources.action_viewLogs) {
            openLogs();
        } else if (item.getItemId() == IdResources.action_update) {
            new Thread() {
                @Override
                public void run() {
                    // startUpdate is passed this activity and 0 and runs off the UI thread.
                    UpdateManager.getInstance(getApplicationContext()).startUpdate(HelpActivity.this, 0);
                }
            }.start();
        }
        // Every item, handled or not, is reported as consumed.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show the update option only when an update is available.
        if (!updateAvailable) {
            // The item is only hidden, so a later pass can show it again.
            menu.findItem(IdResources.action_update).setVisible(false);
            // setOptionalIconsVisible exists only on the appcompat MenuBuilder, hence the
            // instanceof check on each branch.
            if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
                ((androidx.appcompat.view.menu.MenuBuilder) menu)
                        .setOptionalIconsVisible(false);
            }
        } else {
            MenuItem updateOption = menu.findItem(IdResources.action_update);
            // If the inflated menu has no update item, icons are hidden just as when no update is
            // available.
            if (updateOption != null) {
                updateOption.setVisible(true);
                // The update_app string is a format whose single argument is the app label.
                updateOption.setTitle(String.format(getString(AppResources.update_app),
                        getString(AppResources.app_label)));
                if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
                    ((androidx.appcompat.view.menu.MenuBuilder) menu)
                            .setOptionalIconsVisible(true);
                }
            } else if (menu instanceof androidx.appcompat.view.menu.MenuBuilder) {
                ((androidx.appcompat.view.menu.MenuBuilder) menu)
                        .setOptionalIconsVisible(false);
            }
        }
        return true;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Check in the background whether an update is available for the menu option "update".
        new Thread() {
            @Override
            public void run() {
                // updateAvailable is set from this background thread and takes effect when the
                // menu is prepared again, which is requested on the UI thread.
                UpdateManager.UpdateInfo updateInfo = UpdateManager
                        .getInstance(HelpActivity.this).getUpdateInfo();
                // A null UpdateInfo counts as no update available.
                updateAvailable = (updateInfo != null) && updateInfo.available;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // invalidateOptionsMenu is posted to the UI thread, which causes
                        // onPrepareOptionsMenu to run again with the new flag.
                        invalidateOptionsMenu();
                    }
                });
            }
        }.start();
    }
}
