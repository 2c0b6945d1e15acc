/*
 * Moves a geometry from one CRS to another: every vertex goes through the CRS handler and the
 * geometry keeps its structure (types, parts, rings, z values). Circles and ellipses move their
 * centre and keep their size; rectangles move their two corners. It keeps no state between calls,
 * so one instance serves concurrent documents.
 */
package io.obronor.geo.processor.reprojection;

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
import io.skylite.geographic.referencing.CRSProviderInterface;

import java.util.ArrayList;
import java.util.List;

public class ReprojectionGeometryVisitor implements GeometryVisitor<Geometry, Exception> {
    /**
     * The converter for one CRS pair; every vertex of every geometry goes through its reproject
     * call.
     */
    private final CRSProviderInterface.CRSHandler<?> crsHandler;
    /**
     * Passed unchanged to each reproject call; this class reads it nowhere else.
     */
    private final double tolerance;

    public ReprojectionGeometryVisitor(CRSProviderInterface.CRSHandler<?> crsHandler, double tolerance) {
        this.crsHandler = crsHandler;
        this.tolerance = tolerance;
    }

    /** The point (x, y) moved to the target CRS. */
    private double[] move(double x, double y) throws Exception {
        double[] to = new double[2];
        crsHandler.reproject(new double[] { x, y }, to, tolerance);
        return to;
    }

    /** The x and y arrays moved vertex by vertex. */
    private double[][] move(double[] x, double[] y) throws Exception {
        double[][] out = new double[2][x.length];
        for (int i = 0; i < x.length; i++) {
            double[] p = move(x[i], y[i]);
            out[0][i] = p[0];
            out[1][i] = p[1];
        }
        return out;
    }

    @Override
    public Geometry visit(Circle circle) throws Exception {
        double[] c = move(circle.getX(), circle.getY());
        // The radius is copied as it is, so only the centre reflects the new CRS.
        return new Circle(c[0], c[1], circle.getRadiusMeters());
    }

    @Override
    public Geometry visit(Ellipse ellipse) throws Exception {
        double[] c = move(ellipse.getX(), ellipse.getY());
        return new Ellipse(c[0], c[1], ellipse.getSemiMajorAxisMeters(), ellipse.getSemiMinorAxisMeters(),
                ellipse.getRotation());
    }

    /**
     * Each part dispatches on its own type through part.visit(this), so nested collections are
     * rebuilt at every depth.
     */
    @Override
    public Geometry visit(GeometryCollection<?> collection) throws Exception {
        List<Geometry> parts = new ArrayList<>(collection.size());
        for (Geometry part : collection) {
            parts.add(part.visit(this));
        }
        return new GeometryCollection<>(parts);
    }

    @Override
    public Geometry visit(Line line) throws Exception {
        double[][] xy = move(line.getX(), line.getY());
        // The z array is passed on untouched; only x and y change.
        return new Line(xy[0], xy[1], line.getZ());
    }

    @Override
    public Geometry visit(LinearRing ring) throws Exception {
        double[][] xy = move(ring.getX(), ring.getY());
        return new LinearRing(xy[0], xy[1], ring.getZ());
    }

    @Override
    public Geometry visit(MultiLine multiLine) throws Exception {
        List<Line> lines = new ArrayList<>(multiLine.size());
        for (Line line : multiLine) {
            // Calling visit(Line) directly rather than line.visit(this) returns a Line, so the
            // cast holds; the same holds for points and polygons below.
            lines.add((Line) visit(line));
        }
        return new MultiLine(lines);
    }

    @Override
    public Geometry visit(MultiPoint multiPoint) throws Exception {
        List<Point> points = new ArrayList<>(multiPoint.size());
        for (Point point : multiPoint) {
            points.add((Point) visit(point));
        }
        return new MultiPoint(points);
    }

    @Override
    public Geometry visit(MultiPolygon multiPolygon) throws Exception {
        List<Polygon> polygons = new ArrayList<>(multiPolygon.size());
        for (Polygon polygon : multiPolygon) {
            polygons.add((Polygon) visit(polygon));
        }
        return new MultiPolygon(polygons);
    }

    @Override
    public Geometry visit(Point point) throws Exception {
        double[] p = move(point.getX(), point.getY());
        // z is carried over only when the point has one, so a 2D point stays 2D.
        return point.hasZ() ? new Point(p[0], p[1], point.getZ()) : new Point(p[0], p[1]);
    }

    @Override
    public Geometry visit(Polygon polygon) throws Exception {
        List<LinearRing> holes = new ArrayList<>(polygon.getNumberOfHoles());
        for (int i = 0; i < polygon.getNumberOfHoles(); i++) {
            // Each hole and then the shell go through visit(LinearRing), and the holes keep their
            // order.
            holes.add((LinearRing) visit(polygon.getHole(i)));
        }
        return new Polygon((LinearRing) visit(polygon.getPolygon()), holes);
    }

    @Override
    public Geometry visit(Rectangle rectangle) throws Exception {
        double[] min = move(rectangle.getMinX(), rectangle.getMinY());
        double[] max = move(rectangle.getMaxX(), rectangle.getMaxY());
        return new Rectangle(min[0], max[0], max[1], min[1]);
    }
}
