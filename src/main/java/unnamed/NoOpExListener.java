package unnamed;

/**
 * Simple implementation of Listener that does nothing, so that subclasses can just
 * override a subset of it.
 */
public class NoOpExListener implements AnimationController.Listener {
    /** The implementation does nothing. */
    @Override
    public void onStart(AnimationController animation) {}
    /** The implementation does nothing. */
    @Override
    public void onEnd(AnimationController animation) {}
    /** The implementation does nothing. */
    @Override
    public void onCancel(AnimationController animation) {}
    /** The implementation does nothing. */
    @Override
    public void onRepeat(AnimationController animation) {}
}
