/*
 * Exposes a bound AIDL interface through which another app sends string commands with a Bundle to
 * add or update, remove, or remove all VPN profiles. Each call is checked with CallerVerifier. It
 * then blocks for up to about 20 seconds while MaaS360SecureVpnApplication finishes initializing,
 * and is dispatched by command name. Handlers read and write profiles and the "profileConnected"
 * and "profileConnecting" entries in the shared key-value store, and start or stop the tunnel.
 * They do that work under this app's own binder identity. Every path answers with a map whose
 * "result_code" is "success" or "failure".
 */
package com.zalrenex.maas360.android.maas360vpn.aidl.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.zalrenex.maas360.android.maas360vpn.MaaS360SecureVpnApplication;
import com.zalrenex.maas360.android.maas360vpn.core.OpenVPNService;

import java.util.HashMap;
import java.util.Map;

import unnamed.AlwaysOnChecker;
import unnamed.VpnConnectionManager;
import unnamed.CallerVerifier;
import unnamed.IVpnRemoteService;
import unnamed.Logger;
import unnamed.ManagerFactory;
import unnamed.ManagerProvider;
import unnamed.Profile;
import unnamed.VpnPolicyParser;

/**
 * Remote service that handles profile commands sent by a bound caller.
 */
public class VpnRemoteServiceImpl extends Service {

	private static final String TAG = VpnRemoteServiceImpl.class.getSimpleName();

	private final IVpnRemoteService.Stub binder = new IVpnRemoteService.Stub() {

		@Override
		public Map sendCommand(final String command, final Bundle extras) {
			Logger.info(TAG, "received command: ", command);
			return executeCommand(new RemoteCommand(command, extras));
		}
	};

	/**
	 * Executes commands sent by the caller.
	 * 
	 * @param remoteCommand
	 *            Remote command sent by the caller.
	 * @return a map of response values to be sent back to the caller.
	 */
	private Map<String, String> executeCommand(RemoteCommand remoteCommand) {

		Map<String, String> responseParams = new HashMap<String, String>();

		// Verification happens before the readiness wait, so a rejected caller gets its answer
		// without delay.
		if (!CallerVerifier.isCallerValid(getApplicationContext())) {
			Logger.warn(TAG, "Caller is not valid.");
			responseParams.put("result_code", "failure");
			responseParams.put("error_code", "unspecified_exception");
			return responseParams;
		}

		if (remoteCommand.getCommand() != null) {
			Logger.info(TAG, "Received command : ", remoteCommand.getCommand());
			// Unknown commands, and update or remove commands with null extras, fall through to
			// the same generic failure as a timeout.
			if(waitForAppReady())
			{
				if ("update_profile".equals(remoteCommand.getCommand())) {
					if (remoteCommand.getExtras() != null) {
						return updateProfile(remoteCommand.getExtras());
					}
				} else if ("remove_profile".equals(remoteCommand.getCommand())) {
					if (remoteCommand.getExtras() != null) {
						return removeProfile(remoteCommand.getExtras());
					}
				} else if ("remove_all_profiles".equals(remoteCommand.getCommand())) {
					return removeAllProfiles();
				}
			}
		}
		Logger.info(TAG, "Command was null or app failed to initialize.");
		responseParams.put("result_code", "failure");
		responseParams.put("error_code", "unspecified_exception");
		return responseParams;
	}

	/**
	 * Handles profile insert/update
	 */
	private Map<String, String> updateProfile(Bundle extras) {
		Logger.info(TAG, " insert/update profile in the app");
		Map<String, String> responseParams = new HashMap<String, String>();
		responseParams.put("result_code", "success");
		if (extras == null) {
			responseParams.put("result_code", "failure");
			Logger.info(TAG, "Error: Does not have profile to update");
			return responseParams;
		}
		String jsonVpnPolicyResponse = extras.getString("vpn_profiles_data");
		VpnPolicyParser policyParser = new VpnPolicyParser();
		// The profile arrives as the policy string under "vpn_profiles_data"; a null result from
		// the parser ends the call with failure.
		Profile profile = policyParser.parse(jsonVpnPolicyResponse);
		if (profile == null) {
			responseParams.put("result_code", "failure");
			Logger.info(TAG, "Error: Could not parse the profile");
			return responseParams;
		}
		Logger.info(TAG, "insert or updating profile = ", profile.getName());
		// Drops the remote caller's identity so the save and connection work below runs as this
		// app; the finally block restores it for the rest of the binder call.
		long identityToken = Binder.clearCallingIdentity();
		try {
			new AlwaysOnChecker().saveProfile(profile);
			Profile toConnect = AlwaysOnChecker.getAlwaysOnProfile();
			if (toConnect != null) {
				Logger.info(TAG, "There is an always On profile present in DB");
				Context context = MaaS360SecureVpnApplication.getInstance();
				// The id is compared with the stored value as text: for example, always-on id 7
				// with "5" stored or nothing stored triggers a connect, while a stored "7" leaves
				// the current connection alone.
				if (!String.valueOf(toConnect.getId()).equals(ManagerFactory.getInstance().getKeyValueStore(context).get(
						"profileConnected"))) {
					Logger.info(TAG, "Always on present but is not connected");
					VpnConnectionManager.getInstance().connect(toConnect);
				} else {
					Logger.info(TAG, "Always on present but connected");
				}
			}
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}
		return responseParams;
	}

	/**
	 * Handles remove of all installed profiles
	 */
	private Map<String, String> removeAllProfiles() {
		Logger.info(TAG, " remove all profiles in the app");
		Map<String, String> responseParams = new HashMap<String, String>();
		responseParams.put("result_code", "success");

		long identityToken = Binder.clearCallingIdentity();
		try {

			Context context = MaaS360SecureVpnApplication.getInstance();
			ManagerProvider manager = ManagerFactory.getInstance();

			// Each stored profile's name is passed to removeProfile under the same key
			// update_profile uses for the policy, because removeProfile looks profiles up by name.
			// Per-profile failures are ignored, and the overall result stays success.
			for (Profile prof : manager.getProfileManager(context).queryProfiles(null, null, null)) {
				Bundle profileExtras = new Bundle();
				profileExtras.putString("vpn_profiles_data", prof.getName());
				removeProfile(profileExtras);
			}
			// Runs after the loop, so the connected and connecting entries are still present when
			// removeProfile checks them; it then wipes every entry in the store.
			manager.getKeyValueStore(context).clearAll();
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}
		return responseParams;
	}

	/**
	 * Handles remove of a profile.
	 */
	@TargetApi(Build.VERSION_CODES.P)
	private Map<String, String> removeProfile(final Bundle extras) {
		Logger.info(TAG, " remove all profiles in the app");
		Map<String, String> responseParams = new HashMap<String, String>();
		responseParams.put("result_code", "success");

		if (extras == null) {
			Logger.info(TAG, "cannot delete the profile as bundle is null");
			responseParams.put("result_code", "failure");
			return responseParams;
		}

		ManagerProvider manager = ManagerFactory.getInstance();
		long identityToken = Binder.clearCallingIdentity();
		Logger.info(TAG, "removing profile = ", extras.getString("vpn_profiles_data"));
		try {
			final Context context = MaaS360SecureVpnApplication.getInstance();

			Profile prof = manager.getProfileManager(context).findProfile(extras.getString("vpn_profiles_data"));

			if (prof != null) {
				// Stops the tunnel when this profile is either the connected one or the one still
				// connecting, passing its id as VPN_PROFILE_ID.
				if (String.valueOf(prof.getId()).equals(
						manager.getKeyValueStore(context).get("profileConnected"))
						|| String.valueOf(prof.getId()).equals(
								manager.getKeyValueStore(context).get("profileConnecting"))) {
					Logger.info(TAG, "Profile was either in connecting or connected state");
					Intent intent = new Intent(VpnRemoteServiceImpl.this, OpenVPNService.class);
					intent.setAction("STOP_VPN");
					intent.putExtra("VPN_PROFILE_ID", prof.getId());
					OpenVPNService.startOpenVpnService(VpnRemoteServiceImpl.this, intent);
				}

				// Only the connecting marker is removed here; the connected marker is left
				// unchanged.
				if (String.valueOf(prof.getId()).equals(
						manager.getKeyValueStore(context).get("profileConnecting"))) {
					manager.getKeyValueStore(context).remove("profileConnecting");
				}
				// Deleted by name, the same value used for the lookup above.
				manager.getProfileManager(context).deleteProfile(extras.getString("vpn_profiles_data"));
			} else {
				Logger.info(TAG, "profile to delete does not exist");
				responseParams.put("result_code", "failure");
			}
		} finally {
			Binder.restoreCallingIdentity(identityToken);
		}

		return responseParams;
	}

	/**
	 * Waits for 20s for the secure vpn app initialization to be completed.
	 * Perform the requested action only if the app initialization is
	 * successfully completed. Otherwise return failure with appropriate error
	 * codes.
	 */
	private boolean waitForAppReady() {
		long startTime = System.currentTimeMillis();
		MaaS360SecureVpnApplication vpnApplicationContext = MaaS360SecureVpnApplication.getInstance();

		// Polls once a second, and the timeout check comes before each sleep. For example,
		// readiness at 3.5 s is seen on the check after the fourth sleep, about 4 s in. If the app
		// never becomes ready, the loop gives up on the first check past 20 s, roughly 20 to 21 s
		// in.
		while (!vpnApplicationContext.isAppReady()) {
			// Exit loop if we exceeded the 20s timeout period
			if (System.currentTimeMillis() - startTime > 20000L) {
				return false;
			}
			try {
				// An interrupt is only logged and the loop continues, so interruption does not cut
				// the wait short.
				Thread.sleep(1000);
				Logger.info(TAG, "App not ready in remote service AIDL, waiting 1 second...");
			} catch (Exception ex) {
				Logger.error(TAG, ex);
			}
		}
		return true;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.info(TAG, "returning binder");
		return binder;
	}

	/**
	 * Plain holder pairing the command name with its extras; either may be null, and
	 * executeCommand checks both.
	 */
	class RemoteCommand {
		Bundle extras;
		String command;

		public RemoteCommand(String command, Bundle extras) {
			super();
			this.command = command;
			this.extras = extras;
		}

		public Bundle getExtras() {
			return extras;
		}

		public String getCommand() {
			return command;
		}

	}

}
