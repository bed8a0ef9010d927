/*
 * Lists the stored VPN profiles in a RecyclerView fed by a cursor loader and keeps track of the
 * selected profile. The loader callbacks swap each loaded cursor into the adapter. A local
 * SET_PROFILE_SELECTED_ACTION broadcast carries the chosen id, which is saved under
 * "profileSelected" and kept in memory as a string. A content observer that is registered in
 * onStart and removed in onStop redraws the list when connection data changes.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;

import unnamed.AppResources;
import unnamed.BaseActivity;
import unnamed.IdResources;
import unnamed.KeyValueStore;
import unnamed.LayoutResources;
import androidx.loader.content.Loader;
import androidx.loader.app.LoaderManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.Logger;
import unnamed.ManagerFactory;
import unnamed.ProfileContract;
import unnamed.ProfileCursorLoader;
import unnamed.ProfileUris;
import unnamed.VpnProfilesAdapter;

/**
 * Lists the VPN profiles and lets the user choose the selected profile.
 */
public class VpnProfilesActivity extends BaseActivity {

    private static final String TAG = VpnProfilesActivity.class.getSimpleName();

    private RecyclerView profilesList;
    private LinearLayoutManager layoutManager;
    private VpnProfilesAdapter adapter;
    private Toolbar toolbar;

    private BroadcastReceiver selectReceiver = null;
    /**
     * String form of the selected id, read from "profileSelected" at creation and updated after
     * each save; exposed through getSelectedProfileId.
     */
    private String selectedProfileId;

    private KeyValueStore prefs = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());


    
    private ProfilesObserver profilesObserver = new ProfilesObserver(new Handler(Looper.getMainLooper()));

    /**
     * onLoadFinished hands each new cursor to the adapter and onLoaderReset detaches it with null;
     * both skip the call when no adapter exists yet.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new ProfileCursorLoader(getApplicationContext(), ProfileUris.CONTENT_URI);
        }

        @Override public void onLoaderReset(Loader<Cursor> loader) {
            if (adapter != null) {
                adapter.swapCursor(null);
            }

        }
        @Override public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            if (adapter != null) {
                adapter.swapCursor(data);
            }
        }
        
    };

    /**
     * Restarts an already started loader so it queries again, otherwise initializes it, which
     * reuses an existing loader with that id. The method's own type parameter named Cursor hides
     * android.database.Cursor inside it.
     */
    public static <Cursor> void initOrRestartLoader(int loaderId, Bundle args, LoaderManager.LoaderCallbacks<Cursor> callbacks, LoaderManager loaderManager) {
        Loader loader = loaderManager.getLoader(loaderId);
        if (loader != null && loader.isStarted()) {
            loaderManager.restartLoader(loaderId, args, callbacks);
        } else {
            loaderManager.initLoader(loaderId, args, callbacks);
        }
    }

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        
        setContentView(LayoutResources.activity_vpn_profiles);
        
        toolbar = findViewById(IdResources.maas_common_toolbar);
        toolbar.setTitle(AppResources.vpn_profiles_toolbar_title);
        setSupportActionBar(toolbar);
        // Show the up button
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        
        profilesList = findViewById(IdResources.vpn_profiles_recycler_view);
        layoutManager = new LinearLayoutManager(this);
        profilesList.setLayoutManager(layoutManager);
        adapter = new VpnProfilesAdapter(this);
        selectedProfileId = prefs.get("profileSelected");
        Logger.d( TAG,"selected profile from DB is " ,selectedProfileId);
        profilesList.setAdapter(adapter);
        // The adapter is attached before loading starts, so the first cursor has somewhere to go.
        startLoader();
        
    }

    public String getSelectedProfileId() {
        return selectedProfileId;
    }



    private void startLoader() {
        // Loader id 100 with no arguments.
        initOrRestartLoader(100, null, loaderCallbacks, getSupportLoaderManager());

    }

    private void registerSelectReceiver() {
        selectReceiver = new SelectProfileReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("SET_PROFILE_SELECTED_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(selectReceiver, filter);
    }

    /**
     * Saves the id from the BUNDLE_DATA bundle; a missing VPN_PROFILE_ID key reads as 0 under
     * Bundle.getLong.
     */
    class SelectProfileReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("SET_PROFILE_SELECTED_ACTION".equals(action)) {
                final Bundle bundleData = intent.getBundleExtra("BUNDLE_DATA");
                if (null != bundleData) {
                    final long id = bundleData.getLong("VPN_PROFILE_ID");
                    saveSelectedProfile(id);
                }
            }
        }
    }

    public void setSelectedProfileId(long selectedProfileId) {
        this.selectedProfileId = String.valueOf(selectedProfileId);
    }
    
    /**
     * Writes the id as a KEY/VALUE pair, then updates the in-memory copy and redraws the list so
     * the new selection shows at once.
     */
    private void saveSelectedProfile(long profileId) {
        ContentValues values = new ContentValues();
        values.put("KEY", "profileSelected");
        values.put("VALUE", profileId);
        prefs.saveValues(values);
        setSelectedProfileId(profileId);
        adapter.refresh();
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // The up button closes the screen; every item is reported as handled by returning true.
        if (itemId == android.R.id.home) {
            this.finish();
        } 
        return true;
    }
    @Override
    protected void onStart() {
        super.onStart();
        registerSelectReceiver();
        // Register content observers
        getContentResolver().registerContentObserver(ProfileContract.CONTENT_URI, true, profilesObserver);

    }

    @Override
    protected void onStop() {

        if (selectReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(selectReceiver);
        }

        // Unregister content observers
        getContentResolver().unregisterContentObserver(profilesObserver);

        super.onStop();
    }

    /**
     * When a connection is recorded, clears any stale connecting flag before redrawing the list.
     */
    private class ProfilesObserver extends ContentObserver {

        public ProfilesObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            if(!TextUtils.isEmpty(prefs.get("profileConnected"))) {
                prefs.remove("profileConnecting");
            }
            adapter.refresh();
        }
    }

}
