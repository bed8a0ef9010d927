package unnamed;

import android.view.ViewGroup;

public interface FragmentFactory {

    androidx.fragment.app.n createFragment(ViewGroup container);

}
