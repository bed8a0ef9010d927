/*
 * Constant aliases of the two menu resource ids, so callers read them here instead of R.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's menus, one per name the code reads, each the aapt-generated R value.
 */
public final class MenuResources {
    public static final int help_fragment_menu = R.menu.help_fragment_menu;
    public static final int log_window_menu = R.menu.log_window_menu;
}
