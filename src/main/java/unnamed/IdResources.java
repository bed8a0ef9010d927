/*
 * Mirrors the view and menu ids from R as constants in this package, so that screens, menus and
 * list items look up their views by these names. Each value is read from R when the class is
 * initialised, so it matches the ids generated for the current resources. A new view id used in
 * code needs a line here with the same name as in the XML.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's view and menu item ids, one per name the code reads, each the aapt-generated R value.
 */
public final class IdResources {
    public static final int action_clearLog = R.id.action_clearLog;
    public static final int action_update = R.id.action_update;
    public static final int action_viewLogs = R.id.action_viewLogs;
    public static final int allowed_apps = R.id.allowed_apps;
    public static final int alwaysOn_profile_msg = R.id.alwaysOn_profile_msg;
    public static final int always_on_message = R.id.always_on_message;
    public static final int apps_text = R.id.apps_text;
    public static final int button_connect_disconnect = R.id.button_connect_disconnect;
    public static final int configure_profile_name = R.id.configure_profile_name;
    public static final int connected_indicator = R.id.connected_indicator;
    public static final int contact_admin = R.id.contact_admin;
    public static final int help_fab = R.id.help_fab;
    public static final int help_fragment_placeholder = R.id.help_fragment_placeholder;
    public static final int itemlayout = R.id.itemlayout;
    public static final int itemlayout_border = R.id.itemlayout_border;
    public static final int logs_view = R.id.logs_view;
    public static final int maas_common_toolbar = R.id.maas_common_toolbar;
    public static final int no_profiles_view = R.id.no_profiles_view;
    public static final int profile_name = R.id.profile_name;
    public static final int profile_name_layout = R.id.profile_name_layout;
    public static final int scrollview = R.id.scrollview;
    public static final int select_icon = R.id.select_icon;
    public static final int select_profile_text = R.id.select_profile_text;
    public static final int server_address = R.id.server_address;
    public static final int vpn_profiles_recycler_view = R.id.vpn_profiles_recycler_view;
}
