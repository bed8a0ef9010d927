/*
 * Supplies an androidx Fragment built for a given parent container view.
 */
package unnamed;

import android.view.ViewGroup;

public interface FragmentFactory {

    androidx.fragment.app.Fragment createFragment(ViewGroup container);

}
