package unnamed;

import android.view.View;

/**
 * Interface definition for a callback to be invoked when insets are dispatched to a view.
 */
public interface ApplyInsetsListener {
  /** Called when insets are dispatched to the given view. */
  ViewInsets onApplyInsets(View v, ViewInsets insets);
}
