/*
 * Binds VPN profile rows from a cursor into a RecyclerView. Each row shows the profile name, and
 * the server and app list parsed from the JSON DATA column. It marks the profile selected in the
 * hosting VpnProfilesActivity and the one stored under "profileConnected". A click changes the
 * selection only when no always-on profile exists. If nothing is connected, it saves
 * "profileSelected", tells the activity and rebinds every row; if another profile is connected, it
 * shows a switch alert. The context must be a VpnProfilesActivity, since it is cast to one.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.ui.activities.VpnProfilesActivity;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

public class VpnProfilesAdapter extends CursorRecyclerAdapter<VpnProfilesAdapter.ProfileViewHolder> {
    public static final String logTag = "c10";
    public Context context;
    /**
     * Fetched once at construction and shared by binding and the click listeners.
     */
    public KeyValueStore keyValueStore = ManagerFactory.getInstance().getKeyValueStore(MaaS360SecureVpnApplication.getInstance());

    public VpnProfilesAdapter(Context context) {
        this(context, null);
    }

    /**
     * cursor may be null; the one-argument constructor passes null.
     */
    public VpnProfilesAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        this.context = context;
    }

    @Override
    public void bindViewHolder(ProfileViewHolder profileViewHolder, int position, Cursor cursor) {
        SpannableStringBuilder appsText = null;
        // Holders are reused, so the id is reset on every bind; the click listener reads it at
        // click time.
        profileViewHolder.profileId = cursor.getLong(cursor.getColumnIndex("_id"));
        profileViewHolder.profileNameView.setText(cursor.getString(cursor.getColumnIndex("NAME")));
        String vpnData = cursor.getString(cursor.getColumnIndex("DATA"));
        Logger.debug(logTag, "the vpn data is ", vpnData);
        // If fromJson returns null, the else branch hides both server and apps views.
        VpnInfo vpnInfo = VpnInfo.fromJson(vpnData);
        if (vpnInfo != null) {
            int appsTextId;
            // A per-app profile lists its allowed apps. Any other type lists its disallowed apps,
            // which are still stored in allowedApps.
            if (VpnInfo.VPN_TYPE_PER_APP.equals(vpnInfo.getVpnType())) {
                profileViewHolder.allowedApps = vpnInfo.getAllowedApps();
                appsTextId = AppResources.allowed_apps_text;
            } else {
                profileViewHolder.allowedApps = vpnInfo.getDisAllowedApps();
                appsTextId = AppResources.disallowed_apps_text;
            }
            if (appsTextId != -1) {
                // Apps text is shown only when at least one label resolves. Otherwise the view
                // goes GONE below.
                if (!TextUtils.isEmpty(VpnAppsFormatter.getAppLabels(this.context, profileViewHolder.allowedApps))) {
                    appsText = VpnAppsFormatter.buildAppsText(appsTextId, VpnAppsFormatter.getAppLabels(this.context, profileViewHolder.allowedApps));
                }
            }
            // appsText stays null when no label resolves, and isEmpty(null) is true. For example,
            // empty labels leave null, so the view goes GONE.
            if (TextUtils.isEmpty(appsText)) {
                profileViewHolder.appsTextView.setVisibility(View.GONE);
            } else {
                profileViewHolder.appsTextView.setText(appsText);
                profileViewHolder.appsTextView.setVisibility(View.VISIBLE);
            }
            profileViewHolder.serverAddressView.setText(vpnInfo.getServerName());
            profileViewHolder.serverAddressView.setVisibility(View.VISIBLE);
        } else {
            profileViewHolder.serverAddressView.setVisibility(View.GONE);
            profileViewHolder.appsTextView.setVisibility(View.GONE);
        }
        // Throws ClassCastException if the context is not a VpnProfilesActivity.
        String selectedProfileIdStr = ((VpnProfilesActivity) this.context).getSelectedProfileId();
        // Short-circuit skips parseLong on an empty id. For example, a stored "7" and profileId 7
        // take the selected branch. A non-numeric id would throw NumberFormatException.
        if (TextUtils.isEmpty(selectedProfileIdStr) || profileViewHolder.profileId != Long.parseLong(selectedProfileIdStr)) {
            // INVISIBLE keeps the icon's space, so unselected rows stay aligned with the
            // selected one.
            profileViewHolder.selectIconView.setVisibility(View.INVISIBLE);
            profileViewHolder.itemLayout.setBackgroundResource(ColorResources.WHITE);
        } else {
            profileViewHolder.selectIconView.setVisibility(View.VISIBLE);
            profileViewHolder.itemLayout.setBackgroundResource(ProfileResources.selected_profile_background);
        }
        // The match is by string. profileId 7 becomes "7" and matches a stored "7"; a null stored
        // value never matches, so the indicator is GONE.
        if (String.valueOf(profileViewHolder.profileId).equals(this.keyValueStore.get("profileConnected"))) {
            profileViewHolder.connectedIndicatorView.setVisibility(View.VISIBLE);
        } else {
            profileViewHolder.connectedIndicatorView.setVisibility(View.GONE);
        }
        // The cast requires the border view to sit inside a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) profileViewHolder.itemLayoutBorder.getLayoutParams();
        // The last row's border spans from the left edge. Other rows are indented 15 pixels, since
        // setMargins takes pixels.
        if (cursor.isLast()) {
            params.setMargins(0, 2, 0, 0);
        } else {
            params.setMargins(15, 2, 0, 0);
        }
        // Setting the params again makes the margin change take effect in layout.
        profileViewHolder.itemLayoutBorder.setLayoutParams(params);
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches item views itself.
        return new ProfileViewHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutResources.activity_vpn_profiles_item, parent, false));
    }

    public class ProfileViewHolder extends RecyclerView.ViewHolder {
        /**
         * Holds -1 until the first bind.
         */
        public long profileId = -1L;
        public String allowedApps = "";
        public TextView profileNameView;
        public TextView serverAddressView;
        public TextView appsTextView;
        public ImageView selectIconView;
        public LinearLayout itemLayout;
        public TextView connectedIndicatorView;
        public View itemLayoutBorder;

        public ProfileViewHolder(View view) {
            super(view);
            profileNameView = view.findViewById(IdResources.profile_name);
            serverAddressView = view.findViewById(IdResources.server_address);
            appsTextView = view.findViewById(IdResources.apps_text);
            selectIconView = view.findViewById(IdResources.select_icon);
            itemLayout = view.findViewById(IdResources.itemlayout);
            connectedIndicatorView = view.findViewById(IdResources.connected_indicator);
            itemLayoutBorder = view.findViewById(IdResources.itemlayout_border);
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While an always-on profile exists, every selection change is blocked.
                    if (AlwaysOnChecker.getAlwaysOnProfile() != null) {
                        Logger.debug(logTag, "There is an always On profile; so cannot select any other profile");
                        return;
                    }
                    // With nothing connected, the selection is saved as a KEY/VALUE row and
                    // applied at once.
                    if (TextUtils.isEmpty(keyValueStore.get("profileConnected"))) {
                        Logger.info(logTag, "Change the selection to " + profileNameView.getText());
                        ContentValues values = new ContentValues();
                        values.put("KEY", "profileSelected");
                        values.put("VALUE", profileId);
                        keyValueStore.saveValues(values);
                        ((VpnProfilesActivity) context).setSelectedProfileId(profileId);
                        // Rebinding every row moves the highlight off the previously selected row.
                        VpnProfilesAdapter.this.notifyDataSetChanged();
                    } else if (!String.valueOf(profileId).equals(keyValueStore.get("profileConnected"))) {
                        VpnProfilesActivity activity = (VpnProfilesActivity) context;
                        VpnSwitchDialog.showChangeSelectionAlert(activity, profileId,
                                context.getResources().getString(AppResources.alert_changing_vpn_selection));
                    }
                }
            });
        }
    }
}
