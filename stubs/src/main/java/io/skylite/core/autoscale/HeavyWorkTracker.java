package io.skylite.core.autoscale;

/**
 * Stand-in for the host's tracker of heavy work (which feeds its autoscaling): a no-op here, one
 * node having nothing to scale.
 */
public final class HeavyWorkTracker {
  private static final HeavyWorkTracker INSTANCE = new HeavyWorkTracker();

  /** The span of one piece of heavy work. */
  public interface Handle extends AutoCloseable {
    @Override
    void close();
  }

  private HeavyWorkTracker() {}

  public static HeavyWorkTracker get() {
    return INSTANCE;
  }

  public Handle begin() {
    return () -> {};
  }
}
