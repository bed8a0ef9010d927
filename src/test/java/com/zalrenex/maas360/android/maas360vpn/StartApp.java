/*
 * Launches the splash activity under Robolectric and lets the main looper run for 100 ms so the
 * splash can start its next activity. It then builds that activity from the captured intent and
 * prints the visible text of its view tree depth-first from the decor view.
 */
package com.zalrenex.maas360.android.maas360vpn;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalrenex.maas360.android.maas360vpn.ui.activities.VpnActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.VpnSplashActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start on this machine (README): launches VpnSplashActivity under Robolectric, follows
 * it to the screen it opens and prints what that screen shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        VpnSplashActivity splash = Robolectric.buildActivity(VpnSplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        System.out.println("Opened: " + next.getComponent().getShortClassName());
        // Passes the captured intent so VpnActivity gets the same action and extras the splash
        // sent.
        VpnActivity main = Robolectric.buildActivity(VpnActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        print(main.getWindow().getDecorView());
    }

    /**
     * Prints each visible TextView with non-empty text, buttons included since they extend
     * TextView; a hidden view is skipped along with its whole subtree.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
