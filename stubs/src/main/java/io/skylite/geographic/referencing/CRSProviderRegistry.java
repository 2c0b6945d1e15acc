package io.skylite.geographic.referencing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.locationtech.proj4j.BasicCoordinateTransform;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.Proj4jException;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Stand-in for the host's registry of CRS providers. It has one provider, on proj4j (with its EPSG
 * database), known as {@code proj4j} and as {@code sis}, the name the raster processor defaults
 * to. It resolves {@code EPSG:nnnn} codes and {@code CRS:84} (WGS 84, lon/lat). Points are always
 * {x|lon, y|lat}; the tolerance is not used, since proj4j transforms exactly.
 */
public final class CRSProviderRegistry {
  private static final CRSProviderInterface PROJ4J = new Proj4jProvider();
  private static final Map<String, CRSProviderInterface> PROVIDERS =
      Map.of("proj4j", PROJ4J, "sis", PROJ4J);

  private CRSProviderRegistry() {}

  public static CRSProviderInterface getDefaultCRSProvider() {
    return PROJ4J;
  }

  public static CRSProviderInterface fromName(String name) {
    CRSProviderInterface provider = PROVIDERS.get(name);
    if (provider == null) {
      throw new IllegalArgumentException(
          "unknown CRS provider [" + name + "], expected one of " + PROVIDERS.keySet());
    }
    return provider;
  }

  private static final class Proj4jProvider implements CRSProviderInterface {
    private final CRSFactory factory = new CRSFactory();
    private final Map<String, CoordinateReferenceSystem> systems = new ConcurrentHashMap<>();

    @Override
    public CRSHandler<?> createCRSHandler(
        String fromCRS, String toCRS, GeometryProcessorFieldType type) {
      CoordinateReferenceSystem from = system(fromCRS);
      CoordinateReferenceSystem to = system(toCRS);
      if (from == null || to == null) {
        return null;
      }
      // A transform keeps scratch state, so each thread gets its own.
      ThreadLocal<BasicCoordinateTransform> transform =
          ThreadLocal.withInitial(() -> new BasicCoordinateTransform(from, to));
      return (CRSHandler<double[]>) (src, dst, tolerance) -> {
        ProjCoordinate out =
            transform.get().transform(new ProjCoordinate(src[0], src[1]), new ProjCoordinate());
        if (!Double.isFinite(out.x) || !Double.isFinite(out.y)) {
          throw new IllegalArgumentException("point [" + src[0] + ", " + src[1]
              + "] is outside the domain of the transform from [" + fromCRS + "] to [" + toCRS
              + "]");
        }
        dst[0] = out.x;
        dst[1] = out.y;
        return dst;
      };
    }

    /** The CRS of a name, or null when proj4j does not know it. */
    private CoordinateReferenceSystem system(String name) {
      String code = name.equalsIgnoreCase("CRS:84") ? "EPSG:4326" : name;
      try {
        return systems.computeIfAbsent(code, factory::createFromName);
      } catch (Proj4jException e) {
        return null;
      }
    }
  }
}
