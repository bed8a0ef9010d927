/*
 * Shows the splash layout, then after a 100 ms delay opens VpnActivity and finishes, so back does
 * not return to the splash.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import unnamed.BaseActivity;
import unnamed.LayoutResources;

/**
 * Shows the splash screen briefly and then opens {@link VpnActivity}.
 */
public class VpnSplashActivity extends BaseActivity {
    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(LayoutResources.activity_vpn_splash);
        
        // The no-argument Handler binds to the calling thread's looper, here the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Intent intent = new Intent(VpnSplashActivity.this, VpnActivity.class);
                startActivity(intent);
                finish();
            }
        }, 100);
    }
}
