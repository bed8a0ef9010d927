/*
 * Mirrors the layout ids from R as constants in this package for the screens that inflate them:
 * the connect, help, log window, main, profile list, profile item and splash layouts.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's layouts, one per name the code reads, each the aapt-generated R value.
 */
public final class LayoutResources {
    public static final int activity_connect_vpn = R.layout.activity_connect_vpn;
    public static final int activity_help = R.layout.activity_help;
    public static final int activity_log_window = R.layout.activity_log_window;
    public static final int activity_vpn = R.layout.activity_vpn;
    public static final int activity_vpn_profiles = R.layout.activity_vpn_profiles;
    public static final int activity_vpn_profiles_item = R.layout.activity_vpn_profiles_item;
    public static final int activity_vpn_splash = R.layout.activity_vpn_splash;
}
