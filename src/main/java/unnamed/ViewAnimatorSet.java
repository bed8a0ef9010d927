/*
 * Runs a group of view property animators together: the duration, interpolator and listener set on
 * the group are copied onto each animator when start runs, and a proxy listener turns the
 * animators' separate callbacks into one start and one end event. While started, add and the
 * setters are ignored.
 */
package unnamed;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

public class ViewAnimatorSet {

  /**
   * -1 means no shared duration, so each animator keeps its own.
   */
  public long duration = -1;
  public Interpolator interpolator;
  public ViewPropertyAnimatorListener listener;
  /**
   * Cleared by cancel, by reset, or by the proxy after the last end; with no listener the proxy is
   * never attached, so the set stays started until cancel or reset.
   */
  public boolean started;

  // Reports the start only once and the end only after every animator has ended.
  public final ViewPropertyAnimatorListenerAdapter proxyListener = new ViewPropertyAnimatorListenerAdapter() {
    int endCount = 0;
    boolean started = false;

    @Override
    public void onAnimationEnd(View view) {
      // With three animators, the third end makes endCount equal three, which fires the single end
      // callback and clears the counters and the set's started flag.
      if (++endCount == animators.size()) {
        if (listener != null) {
          listener.onAnimationEnd(null);
        }
        reset();
      }
    }

    @Override
    public void onAnimationStart(View view) {
      if (started) {
        return;
      }
      started = true;
      if (listener != null) {
        listener.onAnimationStart(null);
      }
    }

    public void reset() {
      endCount = 0;
      started = false;
      ViewAnimatorSet.this.reset();
    }
  };

  public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<ViewPropertyAnimatorCompat>();

  public void cancel() {
    if (!started) {
      return;
    }
    for (ViewPropertyAnimatorCompat animator : animators) {
      animator.cancel();
    }
    started = false;
  }

  public ViewAnimatorSet add(ViewPropertyAnimatorCompat animator) {
    if (!started) {
      animators.add(animator);
    }
    return this;
  }

  public ViewAnimatorSet playSequentially(ViewPropertyAnimatorCompat first, ViewPropertyAnimatorCompat second) {
    animators.add(first);
    // The delay is the first animator's duration as read now, so later duration changes do not
    // move it; this method adds even while started.
    second.setStartDelay(first.getDuration());
    animators.add(second);
    return this;
  }

  public void reset() {
    started = false;
  }

  public ViewAnimatorSet setDuration(long duration) {
    if (!started) {
      this.duration = duration;
    }
    return this;
  }

  public ViewAnimatorSet setInterpolator(Interpolator interpolator) {
    if (!started) {
      this.interpolator = interpolator;
    }
    return this;
  }

  public ViewAnimatorSet setListener(ViewPropertyAnimatorListener listener) {
    if (!started) {
      this.listener = listener;
    }
    return this;
  }

  public void start() {
    if (started) {
      return;
    }
    for (ViewPropertyAnimatorCompat animator : animators) {
      if (duration >= 0) {
        animator.setDuration(duration);
      }
      if (interpolator != null) {
        animator.setInterpolator(interpolator);
      }
      if (listener != null) {
        animator.setListener(proxyListener);
      }
      animator.start();
    }
    started = true;
  }

}
