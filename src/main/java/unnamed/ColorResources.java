/*
 * Holds the white colour resource id as a constant for code that reads colours.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's colours, one per name the code reads, each the aapt-generated R value.
 */
public final class ColorResources {
    public static final int WHITE = R.color.WHITE;
}
