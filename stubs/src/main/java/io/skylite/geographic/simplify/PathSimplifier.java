package io.skylite.geographic.simplify;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.simplify.DouglasPeuckerSimplifier;

/**
 * Stand-in for the host's path simplifier: a planar Douglas–Peucker (JTS) over slots 0 and 1 that
 * keeps the first and last points and hands back the input arrays themselves.
 */
public final class PathSimplifier {
  private static final GeometryFactory JTS = new GeometryFactory();

  private PathSimplifier() {}

  public static List<double[]> simplify(List<double[]> points, double tolerance) {
    Map<Coordinate, double[]> byCoordinate = new HashMap<>();
    Coordinate[] coordinates = new Coordinate[points.size()];
    for (int i = 0; i < coordinates.length; i++) {
      coordinates[i] = new Coordinate(points.get(i)[0], points.get(i)[1]);
      byCoordinate.putIfAbsent(coordinates[i], points.get(i));
    }
    List<double[]> kept = new ArrayList<>();
    for (Coordinate c : DouglasPeuckerSimplifier
        .simplify(JTS.createLineString(coordinates), tolerance).getCoordinates()) {
      kept.add(byCoordinate.get(c));
    }
    // A closed path may collapse to nothing; its ends stay.
    return kept.isEmpty() ? List.of(points.get(0), points.get(points.size() - 1)) : kept;
  }
}
