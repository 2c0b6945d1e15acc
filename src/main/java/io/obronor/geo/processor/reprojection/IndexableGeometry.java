/*
 * Makes polygons and multipolygons indexable by test-indexing them with the geographic or
 * cartesian shape indexer and, when that fails, rebuilding them with a subset of their holes that
 * indexes. A failure is recognised only as an IllegalArgumentException from the indexer. Other
 * geometry types pass through unchanged. An input that needs no repair is returned as the same
 * instance, which lets a multipolygon detect whether any of its parts changed.
 */
package io.obronor.geo.processor.reprojection;

import io.obronor.geo.mapper.ShapeIndexer;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.MultiPolygon;
import io.skylite.common.geometry.Polygon;
import io.skylite.core.geo.GeoShapeIndexer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Repairs polygons whose holes would not tessellate so they still index.
 *
 * <p>Holes are ordered largest first; the longest prefix of that order that
 * tessellates is kept, then each remaining hole is added back if the polygon
 * still tessellates with it. Holes that cannot be kept are dropped.
 *
 * <p>Each polygon of a multipolygon is repaired on its own. A polygon whose
 * shell alone does not tessellate is returned unchanged: that is not a hole
 * problem.
 */
final class IndexableGeometry {

  /**
   * Field name given to the throwaway indexers. Their output is discarded.
   */
  private static final String FIELD = "ensure_indexable";

  private IndexableGeometry() {}

  static Geometry ensureIndexable(final Geometry geometry, final boolean geographic) {
    if (geometry instanceof Polygon polygon) {
      return repair(polygon, geographic);
    }
    if (geometry instanceof MultiPolygon multi) {
      List<Polygon> out = new ArrayList<>(multi.size());
      boolean changed = false;
      for (int i = 0; i < multi.size(); i++) {
        Polygon repaired = repair(multi.get(i), geographic);
        // The identity comparison works because repair returns the very instance it received when
        // nothing changes.
        changed |= (repaired != multi.get(i));
        out.add(repaired);
      }
      return changed ? new MultiPolygon(out) : multi;
    }
    return geometry;
  }

  private static Polygon repair(final Polygon polygon, final boolean geographic) {
    final int holes = polygon.getNumberOfHoles();
    // Fast path: a polygon with no holes, or one that already tessellates, needs no repair.
    if (holes == 0 || tessellates(polygon, geographic)) {
      return polygon;
    }
    final Polygon shellOnly = new Polygon(polygon.getPolygon());
    if (!tessellates(shellOnly, geographic)) {
      // The ring itself does not tessellate: that is not a hole problem, and
      // stripping every hole here would hide it rather than fix it.
      return polygon;
    }
    // Largest first: dropping small holes loses the least area.
    final Integer[] order = new Integer[holes];
    final double[] area = new double[holes];
    for (int i = 0; i < holes; i++) {
      order[i] = i;
      area[i] = Math.abs(signedArea(polygon.getHole(i)));
    }
    // Sorts hole indices by descending absolute area. Arrays.sort on objects is stable, so holes
    // of equal area keep their original order.
    Arrays.sort(order, (a, b) -> Double.compare(area[b], area[a]));

    // Bisect for the longest prefix of holes that tessellates.
    int lo = 0;
    int hi = holes - 1;
    int keep = 0;
    // The bisection assumes that once a prefix fails, every longer prefix fails too. Example: with
    // five holes, the first probe is mid 2, which tests the three largest holes.
    while (lo <= hi) {
      int mid = (lo + hi) >>> 1;
      if (tessellates(withHoles(polygon, prefix(order, mid + 1)), geographic)) {
        keep = mid + 1;
        lo = mid + 1;
      } else {
        hi = mid - 1;
      }
    }
    // Then try each remaining hole, keeping those that still tessellate.
    List<Integer> kept = new ArrayList<>(prefix(order, keep));
    // The remaining holes are tried greedily in area order, each one tested together with every
    // hole kept so far.
    for (int i = keep; i < holes; i++) {
      kept.add(order[i]);
      if (!tessellates(withHoles(polygon, kept), geographic)) {
        kept.remove(kept.size() - 1);
      }
    }
    // If no hole could be kept, this yields the shell alone.
    return withHoles(polygon, kept);
  }

  private static List<Integer> prefix(final Integer[] order, final int count) {
    List<Integer> out = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      out.add(order[i]);
    }
    return out;
  }

  private static Polygon withHoles(final Polygon polygon, final List<Integer> indexes) {
    List<LinearRing> holes = new ArrayList<>(indexes.size());
    for (int i : indexes) {
      holes.add(polygon.getHole(i));
    }
    // The shell-only constructor is used when no hole is kept.
    return holes.isEmpty() ? new Polygon(polygon.getPolygon()) : new Polygon(polygon.getPolygon(), holes);
  }

  /** Whether a single polygon tessellates. */
  private static boolean tessellates(final Polygon polygon, final boolean geographic) {
    // A fresh indexer is built for every test, so each candidate polygon is indexed in full.
    try {
      if (geographic) {
        new GeoShapeIndexer(true, FIELD).indexShape(polygon);
      } else {
        new ShapeIndexer(FIELD).indexShape(polygon);
      }
      return true;
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  /** Twice the signed area: the standard shoelace sum over the ring's vertices. */
  private static double signedArea(final LinearRing ring) {
    final double[] x = ring.getX();
    final double[] y = ring.getY();
    double total = 0;
    // j trails i, starting at the last vertex, so each vertex is paired with its predecessor. Only
    // the absolute value is used, so winding direction does not matter.
    for (int i = 0, j = x.length - 1; i < x.length; j = i++) {
      total += (x[j] * y[i]) - (x[i] * y[j]);
    }
    return total;
  }

}
