package unnamed;

/**
 * A {@link TimeSource} implementation that forwards to {@link System}. Utilizes the monotonic, but
 * arbitrary, {@link System#nanoTime()} timer source.
 */
public final class SystemTimeSource extends TimeSource {
  public static final SystemTimeSource INSTANCE = new SystemTimeSource();

  @Override
  public long now() {
    // Only differences between readings are meaningful; the value is not wall-clock time.
    return System.nanoTime();
  }
}
