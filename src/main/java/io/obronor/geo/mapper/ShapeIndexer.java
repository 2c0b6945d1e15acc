/*
 * Indexes a planar shape (the shape field type) as Lucene XYShape fields, in the coordinates' own
 * units. Circles and ellipses become regular polygons first. Every failure, such as a value beyond
 * the float range or a polygon that Lucene's tessellator refuses, is an IllegalArgumentException.
 */
package io.obronor.geo.mapper;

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
import io.skylite.core.geo.CircleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.lucene.document.XYShape;
import org.apache.lucene.geo.XYGeometry;
import org.apache.lucene.geo.XYLine;
import org.apache.lucene.geo.XYPoint;
import org.apache.lucene.geo.XYPolygon;
import org.apache.lucene.index.IndexableField;

public class ShapeIndexer {
    /** Sides of the polygons that stand for circles and ellipses. */
    private static final int SIDES = 64;

    /**
     * Every field produced by indexShape is created under this one name, whatever part of the
     * geometry it comes from.
     */
    private final String fieldName;

    public ShapeIndexer(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * Flattens the geometry with xyGeometries, asks XYShape for the indexable fields of each part
     * and concatenates them, so a multi-part or collection shape yields the fields of all its
     * parts under one name. An empty collection yields an empty list.
     */
    public List<IndexableField> indexShape(Geometry geometry) {
        List<IndexableField> fields = new ArrayList<>();
        for (XYGeometry g : xyGeometries(geometry)) {
            if (g instanceof XYPoint p) {
                // Points go through the coordinate overload rather than an XYPoint object, using
                // the already narrowed float values.
                fields.addAll(Arrays.asList(XYShape.createIndexableFields(fieldName, p.getX(), p.getY())));
            } else if (g instanceof XYLine line) {
                fields.addAll(Arrays.asList(XYShape.createIndexableFields(fieldName, line)));
            } else {
                // xyGeometries only ever adds XYPoint, XYLine and XYPolygon, so anything that is
                // not a point or a line is a polygon and the cast holds.
                fields.addAll(Arrays.asList(XYShape.createIndexableFields(fieldName, (XYPolygon) g, true)));
            }
        }
        return fields;
    }

    /** Lucene's planar geometries of a shape: points, lines and polygons. */
    public static List<XYGeometry> xyGeometries(Geometry geometry) {
        List<XYGeometry> out = new ArrayList<>();
        geometry.visit(new GeometryVisitor<Void, RuntimeException>() {
            @Override
            public Void visit(Circle c) {
                // A circle becomes an ellipse with both semi-axes equal to its radius and rotation
                // 0, then follows the ellipse path.
                return visit(new Ellipse(c.getX(), c.getY(), c.getRadiusMeters(), c.getRadiusMeters(), 0));
            }

            @Override
            public Void visit(Ellipse e) {
                // The regular 64-sided polygon is visited with this same visitor, so it arrives in
                // the list as an XYPolygon.
                return CircleUtils.createRegularEllipsePolygon(e, SIDES).visit(this);
            }

            @Override
            public Void visit(GeometryCollection<?> collection) {
                for (Geometry g : collection) {
                    g.visit(this);
                }
                return null;
            }

            @Override
            public Void visit(Line line) {
                out.add(new XYLine(floats(line.getX()), floats(line.getY())));
                return null;
            }

            @Override
            public Void visit(LinearRing ring) {
                // A ring on its own is indexed as a line along its vertices, not as a polygon;
                // only rings inside a Polygon become polygon shells or holes.
                return visit((Line) ring);
            }

            @Override
            public Void visit(MultiLine multiLine) {
                return visit((GeometryCollection<?>) multiLine);
            }

            @Override
            public Void visit(MultiPoint multiPoint) {
                return visit((GeometryCollection<?>) multiPoint);
            }

            @Override
            public Void visit(MultiPolygon multiPolygon) {
                return visit((GeometryCollection<?>) multiPolygon);
            }

            @Override
            public Void visit(Point p) {
                out.add(new XYPoint((float) p.getX(), (float) p.getY()));
                return null;
            }

            @Override
            public Void visit(Polygon polygon) {
                // Holes are converted first and passed to the shell's XYPolygon; a polygon without
                // holes gets an empty array.
                XYPolygon[] holes = new XYPolygon[polygon.getNumberOfHoles()];
                for (int i = 0; i < holes.length; i++) {
                    holes[i] = new XYPolygon(floats(polygon.getHole(i).getX()), floats(polygon.getHole(i).getY()));
                }
                LinearRing shell = polygon.getPolygon();
                out.add(new XYPolygon(floats(shell.getX()), floats(shell.getY()), holes));
                return null;
            }

            @Override
            public Void visit(Rectangle r) {
                // The corners go round as min-min, max-min, max-max, min-max and back to the start
                // to close the ring: minX 0, maxX 2, minY 0, maxY 1 gives x {0, 2, 2, 0, 0} and y
                // {0, 0, 1, 1, 0}.
                float[] x = floats(new double[] { r.getMinX(), r.getMaxX(), r.getMaxX(), r.getMinX(), r.getMinX() });
                float[] y = floats(new double[] { r.getMinY(), r.getMinY(), r.getMaxY(), r.getMaxY(), r.getMinY() });
                out.add(new XYPolygon(x, y));
                return null;
            }
        });
        return out;
    }

    /**
     * Narrows each value with a plain cast: a double past the float range turns into an infinity,
     * and the rest keep about seven significant digits.
     */
    private static float[] floats(double[] values) {
        float[] out = new float[values.length];
        for (int i = 0; i < values.length; i++) {
            out[i] = (float) values[i];
        }
        return out;
    }
}
