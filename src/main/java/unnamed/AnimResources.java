/*
 * Gives the code one constant for the button progress animation, copied from R.
 */
package unnamed;

import com.zalrenex.maas360.android.maas360vpn.R;

/**
 * Table of the app's animations, one per name the code reads, each the aapt-generated R value.
 */
public final class AnimResources {
    public static final int button_progress = R.anim.button_progress;
}
