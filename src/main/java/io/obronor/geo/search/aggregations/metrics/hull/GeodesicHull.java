package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;

/**
 * Maintains a convex hull of WGS84 points under gnomonic projection.
 *
 * <p>Every point is projected onto the tangent plane of the unit sphere touched at a pivot
 * vector. Great circles project to straight lines, so the planar hull of the projections is
 * the spherical hull, and an edge in it is the geodesic segment between its endpoints.
 *
 * <p>The pivot has to sit inside the matched set, or the projection is undefined somewhere it
 * matters. It starts at the first match and turns towards the spherical mean whenever a point
 * falls more than 75 degrees from it. A set that spans more than a hemisphere has no hull, so
 * that is reported rather than answered with a polygon that cannot be correct.
 */
final class GeodesicHull implements HullAccumulator {

    /** cos(75 deg); anything farther from the pivot is not projected. */
    private static final double MIN_COSINE = 0.2588190451025207;

    private final IncrementalConvexHull hull;

    private double tangentX;
    private double tangentY;
    private double tangentZ;

    private double eastX;
    private double eastY;
    private double eastZ;

    private double northX;
    private double northY;
    private double northZ;

    private boolean tangentChosen;

    private double sumX;
    private double sumY;
    private double sumZ;

    private final double[] projected = new double[2];

    GeodesicHull(int maxVertices) {
        hull = new IncrementalConvexHull(maxVertices);
    }

    @Override
    public void add(double longitude, double latitude) {
        double latitudeRadians = Math.toRadians(latitude);
        double longitudeRadians = Math.toRadians(longitude);
        double cosLatitude = Math.cos(latitudeRadians);
        double vx = cosLatitude * Math.cos(longitudeRadians);
        double vy = cosLatitude * Math.sin(longitudeRadians);
        double vz = Math.sin(latitudeRadians);

        sumX += vx;
        sumY += vy;
        sumZ += vz;

        if (tangentChosen == false) {
            setTangent(vx, vy, vz);
            tangentChosen = true;
        } else if (project(vx, vy, vz) == false) {
            recentre(vx, vy, vz);
        }

        project(vx, vy, vz);
        hull.add(projected[0], projected[1], VertexEncoding.GEO.encode(longitude, latitude));
    }

    @Override
    public int size() {
        return hull.size();
    }

    @Override
    public boolean isReduced() {
        return hull.isReduced();
    }

    @Override
    public long vertex(int index) {
        return hull.source(index);
    }

    /**
     * Replaces the pivot with the direction of the spherical mean and reprojects everything
     * seen so far. Needed when a new point lies too far from the current pivot to be projected.
     */
    private void recentre(double vx, double vy, double vz) {
        int previousSize = hull.size();
        long[] retained = new long[previousSize];
        for (int i = 0; i < previousSize; i++) {
            retained[i] = hull.source(i);
        }

        setTangent(sumX, sumY, sumZ);
        hull.clear();

        for (long packed : retained) {
            double longitude = VertexEncoding.GEO.decodeX(packed);
            double latitude = VertexEncoding.GEO.decodeY(packed);
            double latitudeRadians = Math.toRadians(latitude);
            double cosLatitude = Math.cos(latitudeRadians);
            double px = cosLatitude * Math.cos(Math.toRadians(longitude));
            double py = cosLatitude * Math.sin(Math.toRadians(longitude));
            double pz = Math.sin(latitudeRadians);

            if (project(px, py, pz) == false) {
                throw spansTooWide();
            }
            hull.add(projected[0], projected[1], packed);
        }

        if (project(vx, vy, vz) == false) {
            throw spansTooWide();
        }
    }

    private static IllegalArgumentException spansTooWide() {
        return new IllegalArgumentException(
            "[convex_hull] cannot be computed: the matched points span more than a hemisphere, "
                + "and the convex hull of such a set is not well defined on a sphere. Narrow the "
                + "query, or use [geo_bounds] for a bounding box."
        );
    }

    private void setTangent(double vx, double vy, double vz) {
        double length = Math.sqrt(vx * vx + vy * vy + vz * vz);
        tangentX = vx / length;
        tangentY = vy / length;
        tangentZ = vz / length;

        // East is perpendicular to the tangent direction and to the pole; at the poles any
        // horizontal axis will do.
        double horizontal = Math.sqrt(tangentX * tangentX + tangentY * tangentY);
        if (horizontal < 1e-12) {
            eastX = 1;
            eastY = 0;
            eastZ = 0;
        } else {
            eastX = -tangentY / horizontal;
            eastY = tangentX / horizontal;
            eastZ = 0;
        }
        northX = tangentY * eastZ - tangentZ * eastY;
        northY = tangentZ * eastX - tangentX * eastZ;
        northZ = tangentX * eastY - tangentY * eastX;
    }

    /**
     * Projects a unit vector onto the tangent plane.
     *
     * @return false when the point is more than 75 degrees from the pivot.
     */
    private boolean project(double vx, double vy, double vz) {
        double towardsTangent = vx * tangentX + vy * tangentY + vz * tangentZ;
        if (towardsTangent < MIN_COSINE) {
            return false;
        }
        projected[0] = (vx * eastX + vy * eastY + vz * eastZ) / towardsTangent;
        projected[1] = (vx * northX + vy * northY + vz * northZ) / towardsTangent;
        return true;
    }
}
