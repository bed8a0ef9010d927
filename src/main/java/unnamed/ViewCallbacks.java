/*
 * Extends ViewLifecycle with methods that attach and detach a given View.
 */
package unnamed;

import android.view.View;

public interface ViewCallbacks extends ViewLifecycle {

	void attachView(View view);

	void detachView(View view);

}
