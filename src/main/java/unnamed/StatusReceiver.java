/*
 * Broadcast receiver that forwards each real connectivity change to OpenVPN through networkChange.
 * It ignores other actions and the sticky broadcast delivered at registration.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Tells OpenVPN when the device's network changes.
 */
public class StatusReceiver extends BroadcastReceiver {

    /**
     * May be null, in which case every broadcast is ignored.
     */
    public final ManagementInterface managementInterface;

    public StatusReceiver(ManagementInterface managementInterface) {
        this.managementInterface = managementInterface;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The sticky broadcast delivered at registration is the current state, not a change.
        if (managementInterface != null && !isInitialStickyBroadcast()
                && ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
            Logger.d("StatusReceiver", "Network changed");
            managementInterface.networkChange();
        }
    }
}
