/*
 * Re-exports the generated id of the help_preferences XML resource under this package, so code
 * here can read it without the app's R class.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's XML resources, one per name the code reads, each the aapt-generated R value.
 */
public final class XmlResources {
    public static final int help_preferences = R.xml.help_preferences;
}
