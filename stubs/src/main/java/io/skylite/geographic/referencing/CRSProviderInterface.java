package io.skylite.geographic.referencing;

/** Stand-in for the host's source of coordinate transforms between reference systems. */
public interface CRSProviderInterface {
  /** A handler from one CRS to another, or null when the pair is not supported. */
  CRSHandler<?> createCRSHandler(String fromCRS, String toCRS, GeometryProcessorFieldType type)
      throws Exception;

  /** Moves points from one CRS to another; thread-safe. */
  interface CRSHandler<T> {
    /**
     * Reads {x|lon, y|lat} from {@code src} and writes the moved point into {@code dst}; throws
     * when the point cannot be moved.
     */
    T reproject(double[] src, double[] dst, double tolerance) throws Exception;
  }
}
