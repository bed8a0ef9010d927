/*
 * Reads stored profiles through the ProfileStore that ManagerFactory returns for the application:
 * it finds the first always-on profile, counts the profiles, and inserts or updates a profile by
 * name. ManagementConnector writes the two static volatile fields when OpenVPN reports CONNECTED,
 * and other threads read them, so they describe only the tunnel of this process.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.ui.model.VpnInfo;

import java.util.List;

/**
 * Finds the always-on profile and saves profiles; holds what the VPN running in this process has
 * connected (empty in a fresh process).
 */
public class AlwaysOnChecker {

    public static final String TAG = AlwaysOnChecker.class.getSimpleName();

    /** Id of the profile the running VPN connected, set when the tunnel comes up, cleared when it goes down. */
    public static volatile String alwaysOnProfileId;
    /** Address the running VPN was assigned, set and cleared with alwaysOnProfileId. */
    public static volatile String currentAssignedIp;

    /**
     * The store is fetched again on every call, so each query goes to whatever store the factory
     * holds at that moment.
     */
    private static ProfileStore store() {
        return ManagerFactory.getInstance().getProfileManager(MaaS360SecureVpnApplication.getInstance());
    }

    /** The first profile whose VpnInfo is always-on, else null. */
    public static Profile getAlwaysOnProfile() {
        List<Profile> profiles = store().queryProfiles(null, null, null);
        if (profiles != null) {
            for (Profile profile : profiles) {
                // A profile whose JSON gives a null VpnInfo is skipped rather than stopping the
                // search, and the order of the search is the order queryProfiles returns.
                VpnInfo vpnInfo = VpnInfo.fromJson(profile.getVpnInfoJson());
                if (vpnInfo != null && vpnInfo.isAlwaysOn()) {
                    return profile;
                }
            }
        }
        return null;
    }

    public static int getProfileCount() {
        List<Profile> profiles = store().queryProfiles(null, null, null);
        return profiles == null ? 0 : profiles.size();
    }

    /** Inserts the profile, or updates the stored profile of the same name. */
    public void saveProfile(Profile profile) {
        // The name is the match key, and the Profiles table declares NAME UNIQUE, so saving a
        // profile whose name already exists overwrites that row's columns and keeps its id.
        Profile existing = store().findProfile(profile.getName());
        if (existing == null) {
            store().insertProfile(profile.toContentValues());
        } else {
            Logger.info(TAG, "Updating the existing profile ", profile.getName());
            store().updateProfile(existing.getId(), profile.toContentValues());
        }
    }
}
