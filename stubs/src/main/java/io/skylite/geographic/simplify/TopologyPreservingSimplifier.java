package io.skylite.geographic.simplify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Polygon;

/**
 * Stand-in for the host's simplifier of a polygon's rings (exterior first, then holes), on JTS's
 * topology-preserving simplifier: the rings are simplified together, so none crosses itself or
 * another. It hands back the input arrays themselves; the clearance is not used, since JTS keeps
 * the rings apart by itself.
 */
public final class TopologyPreservingSimplifier {
  private static final GeometryFactory JTS = new GeometryFactory();

  private TopologyPreservingSimplifier() {}

  public static List<List<double[]>> simplify(List<List<double[]>> closedRings, double tolerance) {
    return simplify(closedRings, tolerance, 0);
  }

  /** Closed rings, exterior first, each of at least 4 points; empty when the polygon collapsed. */
  public static List<List<double[]>> simplify(
      List<List<double[]>> closedRings, double tolerance, double clearance) {
    Map<Coordinate, double[]> byCoordinate = new HashMap<>();
    LinearRing[] rings = new LinearRing[closedRings.size()];
    for (int r = 0; r < rings.length; r++) {
      List<double[]> ring = closedRings.get(r);
      Coordinate[] coordinates = new Coordinate[ring.size()];
      for (int i = 0; i < coordinates.length; i++) {
        coordinates[i] = new Coordinate(ring.get(i)[0], ring.get(i)[1]);
        byCoordinate.putIfAbsent(coordinates[i], ring.get(i));
      }
      rings[r] = JTS.createLinearRing(coordinates);
    }
    Polygon polygon = JTS.createPolygon(rings[0], Arrays.copyOfRange(rings, 1, rings.length));
    Geometry simplified =
        org.locationtech.jts.simplify.TopologyPreservingSimplifier.simplify(polygon, tolerance);
    List<List<double[]>> out = new ArrayList<>();
    if (simplified instanceof Polygon p && !p.isEmpty()) {
      out.add(ring(p.getExteriorRing(), byCoordinate));
      for (int i = 0; i < p.getNumInteriorRing(); i++) {
        out.add(ring(p.getInteriorRingN(i), byCoordinate));
      }
    }
    return out;
  }

  private static List<double[]> ring(LineString ring, Map<Coordinate, double[]> byCoordinate) {
    List<double[]> out = new ArrayList<>();
    for (Coordinate c : ring.getCoordinates()) {
      out.add(byCoordinate.get(c));
    }
    return out;
  }

  /** The shoelace area over slots 0 and 1 (not doubled); positive counter-clockwise. */
  public static double signedArea(List<double[]> ring) {
    double sum = 0;
    for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
      sum += ring.get(j)[0] * ring.get(i)[1] - ring.get(i)[0] * ring.get(j)[1];
    }
    return sum / 2;
  }
}
