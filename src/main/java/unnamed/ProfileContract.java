/*
 * Content URI of the provider's user profile table, which ProfileSelectors matches as code 3.
 */
package unnamed;

import android.net.Uri;

/**
 * URI of the UserProfile key/value table in SecureVpnContentProvider.
 */
public class ProfileContract {

    public static final Uri CONTENT_URI = Uri.parse("content://" + ProfileUris.AUTHORITY + "/userprofile");
}
