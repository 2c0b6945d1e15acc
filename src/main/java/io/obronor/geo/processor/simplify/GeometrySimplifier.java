/*
 * Reduces the vertex count of lines and polygons within a distance tolerance while keeping the
 * result indexable. simplify walks the geometry with a Visitor, which projects each path or
 * polygon into a local planar frame, runs the path or topology-preserving simplifier on it, and
 * rebuilds the geometry from the original coordinates of the kept vertices. Points, circles,
 * ellipses, rectangles and bare rings pass through untouched, and containers are rebuilt only if a
 * member changed, so an unchanged input comes back as the same instance. The result is then
 * test-indexed and, if it fails where the input succeeded, redone at smaller tolerances.
 */
package io.obronor.geo.processor.simplify;

import io.obronor.geo.mapper.ShapeIndexer;
import io.skylite.common.geometry.Circle;
import io.skylite.common.geometry.Ellipse;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.geometry.GeometryCollection;
import io.skylite.common.geometry.GeometryVisitor;
import io.skylite.common.geometry.Line;
import io.skylite.common.geometry.LinearRing;
import io.skylite.common.geometry.MultiLine;
import io.skylite.common.geometry.MultiPoint;
import io.skylite.common.geometry.MultiPolygon;
import io.skylite.common.geometry.Point;
import io.skylite.common.geometry.Polygon;
import io.skylite.common.geometry.Rectangle;
import io.skylite.core.geo.GeoShapeIndexer;
import io.skylite.geographic.simplify.PathSimplifier;
import io.skylite.geographic.simplify.TopologyPreservingSimplifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GeometrySimplifier {
    /**
     * Mean Earth radius in metres, used to turn degree offsets into distances for geographic
     * shapes.
     */
    private static final double EARTH_RADIUS_M = 6_371_008.7714;
    /** Clearance passed to the polygon simplifier, as a fraction of the tolerance. */
    private static final double CLEARANCE_FRACTION = 1e-4;
    /**
     * Total number of passes: the first at the full tolerance plus three retries at halved
     * tolerances.
     */
    private static final int ATTEMPTS = 4;

    private final double tolerance;
    /**
     * True for GEO_SHAPE fields; it selects the projection, the world-span check and the indexer
     * used for validation.
     */
    private final boolean geographic;

    public GeometrySimplifier(double tolerance, boolean geographic) {
        if (Double.isFinite(tolerance) == false || tolerance <= 0d) {
            throw new IllegalArgumentException("[tolerance] must be a positive distance, but was [" + tolerance + "]");
        }
        this.tolerance = tolerance;
        this.geographic = geographic;
    }

    public double tolerance() {
        return tolerance;
    }

    public Geometry simplify(Geometry geometry) {
        if (geometry == null) {
            return null;
        }
        double t = tolerance;
        Geometry out = geometry.visit(new Visitor(t));
        // Returns at once when nothing changed, when the result indexes, or when the input itself
        // fails to index, since then no indexable shape exists to aim for.
        if (out == geometry || indexes(out) || indexes(geometry) == false) {
            return out;
        }
        // The original indexes but the simplified shape does not; retry with a tighter tolerance.
        for (int attempt = 1; attempt < ATTEMPTS; attempt++) {
            // With tolerance 10 the retries use 5, 2.5 and 1.25; if none of them indexes, the
            // untouched input is returned.
            t /= 2;
            out = geometry.visit(new Visitor(t));
            if (indexes(out)) {
                return out;
            }
        }
        return geometry;
    }

    /**
     * Indexes the shape into a throwaway indexer purely as a check; only an
     * IllegalArgumentException counts as failure, and other exceptions propagate to the caller.
     */
    private boolean indexes(Geometry geometry) {
        try {
            if (geographic) {
                new GeoShapeIndexer(true, "simplify").indexShape(geometry);
            } else {
                new ShapeIndexer("simplify").indexShape(geometry);
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Carries the tolerance for one pass, so each retry builds a fresh Visitor with a smaller
     * value instead of changing shared state.
     */
    private final class Visitor implements GeometryVisitor<Geometry, RuntimeException> {

        private final double t;

        Visitor(double t) {
            this.t = t;
        }

        @Override
        public Geometry visit(Circle circle) {
            return circle;
        }

        @Override
        public Geometry visit(Ellipse ellipse) {
            return ellipse;
        }

        @Override
        public Geometry visit(Point point) {
            return point;
        }

        @Override
        public Geometry visit(MultiPoint multiPoint) {
            return multiPoint;
        }

        @Override
        public Geometry visit(Rectangle rectangle) {
            return rectangle;
        }

        @Override
        public Geometry visit(GeometryCollection<?> collection) {
            List<Geometry> parts = new ArrayList<>(collection.size());
            boolean changed = false;
            for (Geometry part : collection) {
                Geometry simplified = part.visit(this);
                changed |= simplified != part;
                parts.add(simplified);
            }
            // Keeps the original collection unless at least one member came back as a new
            // instance, preserving reference identity for the change checks above.
            return changed ? new GeometryCollection<>(parts) : collection;
        }

        @Override
        public Geometry visit(Line line) {
            double[] x = line.getX();
            double[] y = line.getY();
            double[] z = line.hasZ() ? line.getZ() : null;
            // Lines with two or fewer vertices are never reduced. Geographic lines whose
            // longitudes span more than 180 degrees are also returned unchanged.
            if (x.length <= 2 || spansTheWorld(x)) {
                return line;
            }
            // Simplification runs on the projected x and y in slots 0 and 1, while toLine rebuilds
            // from slots 2 to 4, so output vertices keep their exact original coordinates.
            List<double[]> kept = PathSimplifier.simplify(project(x, y, z), t);
            // An equal count means no vertex was dropped, so the original instance is returned.
            return kept.size() == x.length ? line : toLine(kept, z != null);
        }

        @Override
        public Geometry visit(MultiLine multiLine) {
            List<Line> lines = new ArrayList<>(multiLine.size());
            boolean changed = false;
            for (int i = 0; i < multiLine.size(); i++) {
                // The cast holds because visit(Line) returns either the line itself or a new Line.
                Line simplified = (Line) visit(multiLine.get(i));
                changed |= simplified != multiLine.get(i);
                lines.add(simplified);
            }
            return changed ? new MultiLine(lines) : multiLine;
        }

        @Override
        public Geometry visit(LinearRing ring) {
            return ring;
        }

        @Override
        public Geometry visit(Polygon polygon) {
            List<LinearRing> rings = new ArrayList<>(1 + polygon.getNumberOfHoles());
            rings.add(polygon.getPolygon());
            for (int i = 0; i < polygon.getNumberOfHoles(); i++) {
                rings.add(polygon.getHole(i));
            }
            double[] firstX = rings.get(0).getX();
            // Only the exterior ring's longitudes are checked; if they span over 180 degrees, the
            // whole polygon, holes included, is returned unchanged.
            if (spansTheWorld(firstX)) {
                return polygon;
            }
            // Every ring is projected around the exterior's first vertex, so holes and exterior
            // share one planar frame.
            double lon0 = firstX[0];
            double lat0 = rings.get(0).getY()[0];
            boolean hasZ = polygon.getPolygon().hasZ();

            List<List<double[]>> projected = new ArrayList<>(rings.size());
            for (int r = 0; r < rings.size(); r++) {
                LinearRing ring = rings.get(r);
                List<double[]> pts = project(ring.getX(), ring.getY(), hasZ ? ring.getZ() : null, lon0, lat0);
                double area = TopologyPreservingSimplifier.signedArea(pts);
                // Holes with an area below the squared tolerance are dropped.
                if (r > 0 && Math.abs(area) < t * t) {
                    continue;
                }
                // Positive signed area for the exterior, negative for the holes.
                if ((area > 0) != (r == 0)) {
                    Collections.reverse(pts);
                }
                projected.add(pts);
            }
            // The clearance is one ten-thousandth of the tolerance, e.g. 0.001 for tolerance 10.
            List<List<double[]>> kept = TopologyPreservingSimplifier.simplify(projected, t, t * CLEARANCE_FRACTION);
            // A null or empty result from the simplifier leaves the polygon as it was.
            if (kept == null || kept.isEmpty()) {
                return polygon;
            }
            int vertices = 0;
            for (List<double[]> r : kept) {
                vertices += r.size();
            }
            int before = 0;
            for (LinearRing r : rings) {
                before += r.length();
            }
            // Equal vertex totals and an equal ring count mean nothing was removed, so the
            // original instance is kept.
            if (vertices == before && kept.size() == rings.size()) {
                return polygon;
            }
            LinearRing outline = toRing(kept.get(0), hasZ);
            List<LinearRing> holes = new ArrayList<>(kept.size() - 1);
            for (int i = 1; i < kept.size(); i++) {
                holes.add(toRing(kept.get(i), hasZ));
            }
            // Uses the single-argument constructor when every hole was dropped or there were none.
            return holes.isEmpty() ? new Polygon(outline) : new Polygon(outline, holes);
        }

        @Override
        public Geometry visit(MultiPolygon multiPolygon) {
            List<Polygon> polygons = new ArrayList<>(multiPolygon.size());
            boolean changed = false;
            for (int i = 0; i < multiPolygon.size(); i++) {
                // The cast holds because visit(Polygon) returns either the polygon itself or a new
                // Polygon.
                Polygon simplified = (Polygon) visit(multiPolygon.get(i));
                changed |= simplified != multiPolygon.get(i);
                polygons.add(simplified);
            }
            return changed ? new MultiPolygon(polygons) : multiPolygon;
        }

        /** Projects coordinates around the geometry's first vertex (to metres for geographic shapes). */
        private List<double[]> project(double[] x, double[] y, double[] z) {
            return project(x, y, z, x[0], y[0]);
        }

        /** Projects coordinates around the given origin (to metres for geographic shapes). */
        private List<double[]> project(double[] x, double[] y, double[] z, double lon0, double lat0) {
            List<double[]> out = new ArrayList<>(x.length);
            // Equirectangular projection: longitude offsets are scaled by the cosine of the origin
            // latitude. At lat0 = 60 the scale is 0.5, so one degree of longitude maps to about
            // 55,600 m, while one degree of latitude is about 111,195 m.
            double scale = geographic ? Math.cos(Math.toRadians(lat0)) : 1d;
            for (int i = 0; i < x.length; i++) {
                double px = geographic ? Math.toRadians(x[i] - lon0) * scale * EARTH_RADIUS_M : x[i];
                double py = geographic ? Math.toRadians(y[i] - lat0) * EARTH_RADIUS_M : y[i];
                // Each entry holds projected x, projected y, original x, original y and z, with z
                // set to NaN when the shape has none.
                out.add(new double[] { px, py, x[i], y[i], z == null ? Double.NaN : z[i] });
            }
            return out;
        }

        /**
         * Planar shapes never count as spanning. For geographic ones, longitudes from -170 to 175
         * give a range of 345, which is above 180 and so counts.
         */
        private boolean spansTheWorld(double[] x) {
            if (geographic == false) {
                return false;
            }
            double min = Double.POSITIVE_INFINITY;
            double max = Double.NEGATIVE_INFINITY;
            for (double v : x) {
                min = Math.min(min, v);
                max = Math.max(max, v);
            }
            return max - min > 180d;
        }
    }

    /**
     * Rebuilds a line from the original coordinates of the kept vertices, carrying z only when the
     * source had it.
     */
    private static Line toLine(List<double[]> kept, boolean hasZ) {
        int n = kept.size();
        double[] x = new double[n];
        double[] y = new double[n];
        double[] z = hasZ ? new double[n] : null;
        for (int i = 0; i < n; i++) {
            x[i] = kept.get(i)[2];
            y[i] = kept.get(i)[3];
            if (hasZ) {
                z[i] = kept.get(i)[4];
            }
        }
        return hasZ ? new Line(x, y, z) : new Line(x, y);
    }

    private static LinearRing toRing(List<double[]> kept, boolean hasZ) {
        // The last vertex is replaced by a copy of the first to close the ring.
        int n = kept.size() - 1;
        double[] x = new double[n + 1];
        double[] y = new double[n + 1];
        double[] z = hasZ ? new double[n + 1] : null;
        for (int i = 0; i < n; i++) {
            x[i] = kept.get(i)[2];
            y[i] = kept.get(i)[3];
            if (hasZ) {
                z[i] = kept.get(i)[4];
            }
        }
        // Example: kept entries A, B, C, A' give x values A, B, C, A, so any difference between A'
        // and A is discarded.
        x[n] = x[0];
        y[n] = y[0];
        if (hasZ) {
            z[n] = z[0];
        }
        return hasZ ? new LinearRing(x, y, z) : new LinearRing(x, y);
    }
}
