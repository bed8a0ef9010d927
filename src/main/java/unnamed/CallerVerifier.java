/*
 * Checks the binder caller's uid: every package that shares that uid is compared with
 * AGENT_PACKAGE, and one match is enough.
 */
package unnamed;

import android.content.Context;
import android.os.Binder;

/**
 * Lets only the management agent use the app's remote service and log files.
 */
public class CallerVerifier {

    public static final String AGENT_PACKAGE = "com.zalrenex.maas360.android.agent";

    /** True only when the calling uid belongs to the management agent's package. */
    public static boolean isCallerValid(Context context) {
        // A null package list, as for an unknown uid, is rejected. Outside a binder transaction
        // getCallingUid returns this process's own uid.
        String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
        if (packages != null) {
            for (String pkg : packages) {
                if (AGENT_PACKAGE.equals(pkg)) {
                    return true;
                }
            }
        }
        return false;
    }
}
