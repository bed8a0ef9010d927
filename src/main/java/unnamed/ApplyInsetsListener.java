package unnamed;

import android.view.View;

import androidx.core.view.WindowInsetsCompat;

/**
 * Interface definition for a callback to be invoked when insets are dispatched to a view.
 */
public interface ApplyInsetsListener {
  /** Called when insets are dispatched to the given view. */
  WindowInsetsCompat onApplyInsets(View v, WindowInsetsCompat insets);
}
