package io.obronor.geo.search.aggregations.metrics.contour;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry assembly for one contour band, working on closed rings of
 * {@code [x0,y0,x1,y1,...]} coordinate pairs:
 * <ul>
 *   <li>{@link #assemble(List)} groups a level's rings into polygons: every
 *       ring classifies itself by containment depth, and even-depth rings are
 *       shells (counter-clockwise) with their odd depth children as holes
 *       (clockwise);</li>
 *   <li>{@link #subtract} clips a polygon to the next higher band by
 *       assembling its rings with those of the higher polygons inside it.</li>
 * </ul>
 */
final class ContourPolygons {

  private ContourPolygons() {}

  /** Shell plus holes for one polygon of a band; the first ring is the shell. */
  record Polygon(List<double[]> rings) {

    double[] shell() {
      return rings.get(0);
    }
  }

  /** Groups a level's rings into polygons by even-odd containment depth. */
  static List<Polygon> assemble(List<double[]> rings) {
    if (rings.isEmpty()) {
      return List.of();
    }
    int count = rings.size();
    double[] areas = new double[count];
    for (int i = 0; i < count; i++) {
      areas[i] = Math.abs(signedArea(rings.get(i)));
    }
    // The smallest strictly-larger ring that encloses a ring is its parent;
    // the tie-free strictly-larger rule keeps exactly coincident duplicates
    // from becoming each other's hole.
    int[] parents = new int[count];
    int[] depths = new int[count];
    for (int i = 0; i < count; i++) {
      parents[i] = -1;
      double smallest = Double.MAX_VALUE;
      for (int j = 0; j < count; j++) {
        if (i != j && areas[j] > areas[i] && contains(rings.get(j), rings.get(i)) && areas[j] < smallest) {
          smallest = areas[j];
          parents[i] = j;
        }
      }
    }
    for (int i = 0; i < count; i++) {
      int depth = 0;
      for (int walk = parents[i]; walk != -1; walk = parents[walk]) {
        depth++;
      }
      depths[i] = depth;
    }
    List<Polygon> polygons = new ArrayList<>();
    for (int i = 0; i < count; i++) {
      if (depths[i] % 2 != 0) {
        continue;
      }
      List<double[]> shellAndHoles = new ArrayList<>();
      shellAndHoles.add(wind(rings.get(i), true));
      for (int j = 0; j < count; j++) {
        if (parents[j] == i && depths[j] % 2 == 1) {
          shellAndHoles.add(wind(rings.get(j), false));
        }
      }
      polygons.add(new Polygon(shellAndHoles));
    }
    return polygons;
  }

  /**
   * Clips a band's polygons by the next higher band: the rings of each
   * higher-band polygon lying inside a polygon (inside its shell, outside its
   * holes) join that polygon's rings, which are assembled anew, so the higher
   * shells become holes and the higher holes islands of this band.
   */
  static List<Polygon> subtract(List<Polygon> level, List<Polygon> higher) {
    if (higher.isEmpty()) {
      return level;
    }
    List<Polygon> bands = new ArrayList<>(level.size());
    for (Polygon polygon : level) {
      List<double[]> rings = new ArrayList<>(polygon.rings());
      for (Polygon inner : higher) {
        if (contains(polygon.shell(), inner.shell())
            && polygon.rings().stream().skip(1).noneMatch(hole -> contains(hole, inner.shell()))) {
          rings.addAll(inner.rings());
        }
      }
      bands.addAll(assemble(rings));
    }
    return bands;
  }

  /**
   * Ramer-Douglas-Peucker simplification of a closed ring, kept only when it
   * leaves at least a triangle; the result is a vertex subsequence of the
   * input.
   */
  static double[] simplify(double[] ring, double tolerance) {
    int vertices = ring.length / 2 - 1; // closing duplicate excluded
    if (vertices < 4) {
      return ring;
    }
    boolean[] keep = new boolean[vertices + 1];
    keep[0] = true;
    keep[vertices] = true;
    reduce(ring, 0, vertices, tolerance, keep);
    int kept = 0;
    for (int i = 0; i <= vertices; i++) {
      if (keep[i]) {
        kept++;
      }
    }
    if (kept < 4) {
      return ring;
    }
    double[] simplified = new double[kept * 2];
    int at = 0;
    for (int i = 0; i <= vertices; i++) {
      if (keep[i]) {
        simplified[at++] = ring[2 * i];
        simplified[at++] = ring[2 * i + 1];
      }
    }
    return simplified;
  }

  private static void reduce(double[] ring, int from, int to, double tolerance, boolean[] keep) {
    if (to <= from + 1) {
      return;
    }
    double worst = -1;
    int at = -1;
    for (int i = from + 1; i < to; i++) {
      double distance = distanceToSegment(ring[2 * i], ring[2 * i + 1], ring[2 * from], ring[2 * from + 1],
          ring[2 * to], ring[2 * to + 1]);
      if (distance > worst) {
        worst = distance;
        at = i;
      }
    }
    if (worst > tolerance) {
      keep[at] = true;
      reduce(ring, from, at, tolerance, keep);
      reduce(ring, at, to, tolerance, keep);
    }
  }

  private static double distanceToSegment(double x, double y, double x1, double y1, double x2, double y2) {
    double dx = x2 - x1;
    double dy = y2 - y1;
    double lengthSquared = dx * dx + dy * dy;
    if (lengthSquared == 0) {
      return Math.hypot(x - x1, y - y1);
    }
    double t = ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
    t = Math.min(1, Math.max(0, t));
    return Math.hypot(x - (x1 + t * dx), y - (y1 + t * dy));
  }

  /**
   * Maps a grid-local pixel-space ring into the global projected grid;
   * vertices sit at cell centres so offset by 0.5.
   */
  static double[] project(double[] ring, ContourGrid grid, int originX, int originY) {
    double[] projected = new double[ring.length];
    for (int i = 0; i < ring.length; i += 2) {
      projected[i] = grid.toX(originX + ring[i] + 0.5);
      projected[i + 1] = grid.toY(originY + ring[i + 1] + 0.5);
    }
    return projected;
  }

  /** Shoelace area; positive for a counter-clockwise ring. */
  static double signedArea(double[] ring) {
    double area = 0;
    for (int i = 0; i + 3 < ring.length; i += 2) {
      area += ring[i] * ring[i + 3] - ring[i + 2] * ring[i + 1];
    }
    return area / 2;
  }

  /**
   * Whether {@code outer} contains {@code inner}, decided by the first point
   * of the inner ring that does not lie on the outer ring; false when every
   * point lies on it.
   */
  private static boolean contains(double[] outer, double[] inner) {
    for (int i = 0; i + 1 < inner.length; i += 2) {
      Boolean verdict = strictlyInside(outer, inner[i], inner[i + 1]);
      if (verdict != null) {
        return verdict;
      }
    }
    return false;
  }

  /**
   * Classifies a point against a ring: true if strictly inside, false if
   * strictly outside, null if on the ring within rounding error.
   */
  private static Boolean strictlyInside(double[] ring, double x, double y) {
    boolean inside = false;
    double nearest = Double.MAX_VALUE;
    int j = ring.length - 4;
    for (int i = 0; i + 3 < ring.length; i += 2) {
      double xi = ring[i];
      double yi = ring[i + 1];
      double xj = ring[j];
      double yj = ring[j + 1];
      nearest = Math.min(nearest, distanceToSegment(x, y, xi, yi, xj, yj));
      if ((yi > y) != (yj > y) && x < (xj - xi) * (y - yi) / (yj - yi) + xi) {
        inside = !inside;
      }
      j = i;
    }
    return nearest > 1e-12 ? inside : null;
  }

  private static double[] wind(double[] ring, boolean counterClockwise) {
    boolean already = signedArea(ring) > 0;
    if (already == counterClockwise) {
      return ring;
    }
    double[] reversed = new double[ring.length]; // closing pair reverses onto the opening one
    for (int i = 0, j = ring.length - 2; i < ring.length; i += 2, j -= 2) {
      reversed[i] = ring[j];
      reversed[i + 1] = ring[j + 1];
    }
    return reversed;
  }
}
