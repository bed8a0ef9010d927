/*
 * Displays the VPN connection log file and keeps the view current. loadLogs reads the whole file
 * into logsView, caches the text in logText and scrolls to the bottom; a FileObserver on the same
 * path calls it again on the main thread after each modify event. A locally registered receiver
 * redraws the view as the cached log text followed by byte counts from its broadcast. Both the
 * observer and the receiver are active only between onStart and onStop, and the clear option
 * empties the view, the cached text and the logs through Logger.
 */
package com.zalrenex.maas360.android.maas360vpn.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import unnamed.AppResources;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import unnamed.IdResources;
import unnamed.LayoutResources;
import unnamed.Logger;
import unnamed.MenuResources;
import unnamed.VpnAppsFormatter;

/**
 * Activity to view the SDK vpn logs.
 */

public class LogWindowActivity extends VpnActivity {

    public static final String TAG = LogWindowActivity.class.getSimpleName();
    public TextView logsView;
    public Toolbar toolbar;
    public LogFileObserver logObserver;
    public ScrollView scrollView;
    /**
     * Last text read from the file, reused by UpdateBytesReceiver so the counts are appended to
     * the log instead of replacing it.
     */
    public String logText;
    public BroadcastReceiver bytesReceiver = null;

    /**
     * Method to register the receiver for all bytes count service.
     */
    private void registerBytesReceiver() {
        // A new receiver is created on each onStart, and onStop unregisters the latest one.
        bytesReceiver = new UpdateBytesReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_BYTES_COUNT_LOG_FILE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(bytesReceiver, filter);
    }

    @Override
    public void onCreateActivity(Bundle savedInstanceState) {
        super.onCreateActivity(savedInstanceState);
        setContentView(LayoutResources.activity_log_window);
        toolbar = findViewById(IdResources.maas_common_toolbar);
        toolbar.setTitle(AppResources.log_window_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        logsView = findViewById(IdResources.logs_view);
        scrollView = findViewById(IdResources.scrollview);
        // Watches the same path that loadLogs reads.
        logObserver = new LogFileObserver(
                VpnAppsFormatter.getLogDirectory(this) + "MaaS360_vpn_connection_logs.txt");
        loadLogs();
    }

    public final void loadLogs() {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new FileReader(VpnAppsFormatter
                    .getLogDirectory(this) + "MaaS360_vpn_connection_logs.txt"));
            String line;

            // Every line, the last included, gets a trailing newline, so a file holding a and b
            // reads as "a\nb\n".
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
        } catch (IOException e) {
            // A missing or unreadable file leaves the text empty, so the view is cleared instead
            // of keeping old content.
            Logger.warn(TAG, "Cannot read the logs");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                // Nothing to be done here
            }
        }
        logsView.setText(text);
        // The 100 ms delay gives the view time to lay out the new text before scrolling to its
        // end.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fullScroll(View.FOCUS_DOWN);
            }
        }, 100);
        logText = text.toString();
    }

    /**
     * Method to add the clear logs option to the menu list
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(MenuResources.log_window_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // There is no return after finish, so the item checks below still run.
            finish();
        }
        if (item.getItemId() == IdResources.action_clearLog) {
            logsView.setText("");
            Logger.clearLogs();
            // Clearing logText keeps later byte-count updates from bringing back the old log text.
            logText="";
        }
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (logObserver != null) {
            // Watching only while started means no reloads happen when the screen is not visible.
            logObserver.startWatching();
        }
        registerBytesReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (logObserver != null) {
            logObserver.stopWatching();
        }
        if(bytesReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(bytesReceiver);
        }
    }


    public class LogFileObserver extends FileObserver {

        public LogFileObserver(String path) {
            super(path);
        }

        @Override
        public void onEvent(int event, String path) {
            switch (event) {
                // Only a plain MODIFY event triggers a reload; every other event is ignored.
                case FileObserver.MODIFY:
                    Logger.info(TAG, "Content has been modified");
                    // FileObserver delivers events on its own thread, so the reload is posted to
                    // the main looper, where views may be touched.
                    Handler uiThread = new Handler(getMainLooper());

                    uiThread.post(new Runnable() {
                        @Override
                        public void run() {
                            loadLogs();
                        }
                    });
                    break;
                default:
                    break;
            }
        }

    }

    public class UpdateBytesReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if ("UPDATE_BYTES_COUNT_LOG_FILE_ACTION".equals(action)) {
                Bundle bytesCountLogFileBundle = intent.getBundleExtra("BUNDLE_DATA");
                if (bytesCountLogFileBundle != null) {
                    // A missing count is shown as the text null.
                    String bytesIn = "BYTES IN : " + bytesCountLogFileBundle.getString("BYTES_IN") + "\n";
                    String bytesOut = "\nBYTES OUT : " + bytesCountLogFileBundle.getString("BYTES_OUT");
                    logsView.setText("");
                    // With logText "a\n", IN 5 and OUT 7, the view reads "a\nBYTES IN : 5\n\nBYTES
                    // OUT : 7", a blank line between the two counts.
                    logsView.setText(logText + bytesIn + bytesOut);
                }
            }
        }
    }
}
