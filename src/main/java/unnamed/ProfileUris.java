/*
 * Builds the URIs that ProfileSelectors matches: the whole table (code 1), one row by numeric id
 * (code 2), and one row by name under profilename (code 4).
 */
package unnamed;

import android.content.ContentUris;
import android.net.Uri;

/**
 * URIs of the Profiles table in SecureVpnContentProvider.
 */
public class ProfileUris {

    public static final String AUTHORITY = "com.zalrenex.maas360.android.maas360vpn.provider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/profiles");
    public static final Uri NAME_URI = Uri.parse("content://" + AUTHORITY + "/profilename");

    public static Uri forId(long id) {
        // forId(7) gives .../profiles/7.
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    public static Uri forName(String name) {
        // forName("Office") gives .../profilename/Office.
        return Uri.withAppendedPath(NAME_URI, name);
    }
}
