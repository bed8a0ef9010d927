/*
 * Constant aliases of drawable ids: two button backgrounds, the notification icon
 * VpnConnectionManager sets, and the background for a selected profile.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's drawables, one per name the code reads, each the aapt-generated R value.
 */
public final class ProfileResources {
    public static final int connect_button_bg = R.drawable.connect_button_bg;
    public static final int diconnect_button_bg = R.drawable.diconnect_button_bg;
    public static final int ic_vpn_notification = R.drawable.ic_vpn_notification;
    public static final int selected_profile_background = R.drawable.selected_profile_background;
}
