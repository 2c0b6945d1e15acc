package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.geo.GeoTileUtils;

import java.io.IOException;
import java.util.Objects;

/**
 * The grid the field is binned over.
 *
 * <p>A planar grid carves the plane into square cells of a fixed size. The geographic grid uses
 * the z/x/y tile lattice at a given zoom, so the cell a document falls in is the tile the point
 * lives in, and cell indices coincide across shards.
 */
public final class ContourGrid implements Writeable {

    /** How the grid turns a document's location into a cell. */
    public enum Encoding {
        /** The z/x/y tile lattice. */
        GEO,
        /** A square grid of fixed cell size. */
        CARTESIAN
    }

    private static final double EARTH_RADIUS_KM = 6371.0088;

    private final Encoding encoding;
    private final int precision;
    private final double cellSize;

    private ContourGrid(Encoding encoding, int precision, double cellSize) {
        this.encoding = encoding;
        this.precision = precision;
        this.cellSize = cellSize;
    }

    public static ContourGrid geo(int precision) {
        GeoTileUtils.checkPrecisionRange(precision);
        return new ContourGrid(Encoding.GEO, precision, 0);
    }

    public static ContourGrid cartesian(double cellSize) {
        if (Double.isFinite(cellSize) == false || cellSize <= 0) {
            throw new IllegalArgumentException("[cell_size] must be a positive number, but was [" + cellSize + "]");
        }
        return new ContourGrid(Encoding.CARTESIAN, 0, cellSize);
    }

    public static ContourGrid readFrom(StreamInput in) throws IOException {
        final Encoding encoding = in.readEnum(Encoding.class);
        return encoding == Encoding.GEO
                ? geo(in.readVInt())
                : cartesian(in.readDouble());
    }

    @Override
    public void writeTo(StreamOutput out) throws IOException {
        out.writeEnum(encoding);
        if (encoding == Encoding.GEO) {
            out.writeVInt(precision);
        } else {
            out.writeDouble(cellSize);
        }
    }

    public Encoding encoding() {
        return encoding;
    }

    public int precision() {
        return precision;
    }

    public double cellSize() {
        return cellSize;
    }

    /** The number of cells across the zoom level's square. */
    public int extentInCells() {
        return 1 << precision;
    }

    /** The cell a point falls into, packed into one long. */
    public long encode(double x, double y) {
        if (encoding == Encoding.GEO) {
            final long side = 1L << precision;
            return pack(GeoTileUtils.getXTile(x, side), GeoTileUtils.getYTile(y, side));
        }
        return pack((int) Math.floor(x / cellSize), (int) Math.floor(y / cellSize));
    }

    public static long pack(int x, int y) {
        return (((long) x) << 32) | (y & 0xffffffffL);
    }

    public static int cellX(long key) {
        return (int) (key >> 32);
    }

    public static int cellY(long key) {
        return (int) key;
    }

    /** The longitude a lattice column position is drawn at, or the projected coordinate from the origin. */
    public double toX(double column) {
        if (encoding == Encoding.GEO) {
            return column / extentInCells() * 360.0 - 180.0;
        }
        return column * cellSize;
    }

    /** The latitude a lattice row position is drawn at, or the projected coordinate from the origin. */
    public double toY(double row) {
        if (encoding == Encoding.GEO) {
            final double n = Math.PI * (1 - 2 * row / extentInCells());
            return Math.toDegrees(Math.atan(Math.sinh(n)));
        }
        return row * cellSize;
    }

    /**
     * The surface area of a cell: the squared cell size on the planar grid, and on the tile
     * lattice the spherical area between the row's bounding parallels, in square kilometres.
     */
    public double cellArea(int row) {
        if (encoding == Encoding.CARTESIAN) {
            return cellSize * cellSize;
        }
        final double north = Math.toRadians(toY(row));
        final double south = Math.toRadians(toY(row + 1));
        final double longitude = 2 * Math.PI / extentInCells();
        return EARTH_RADIUS_KM * EARTH_RADIUS_KM * longitude * (Math.sin(north) - Math.sin(south));
    }

    /**
     * A cell's east-west extent: the cell size on the planar grid, and on the tile lattice the
     * width in kilometres at the latitude of the row's centre.
     */
    public double cellWidth(int row) {
        if (encoding == Encoding.CARTESIAN) {
            return cellSize;
        }
        // The latitude of the cell's centre.
        final double latitude = Math.toRadians(toY(row + 0.5));
        final double circumference = 2 * Math.PI * EARTH_RADIUS_KM;
        return circumference * Math.cos(latitude) / extentInCells();
    }

    /**
     * Whether the lattice wraps around in x, as the tile lattice does at the antimeridian.
     */
    public boolean wraps() {
        return encoding == Encoding.GEO;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other instanceof ContourGrid == false) {
            return false;
        }
        final ContourGrid grid = (ContourGrid) other;
        return encoding == grid.encoding
                && precision == grid.precision
                && Double.compare(cellSize, grid.cellSize) == 0;
    }

    @Override
    public int hashCode() {
        return Objects.hash(encoding, precision, cellSize);
    }

    @Override
    public String toString() {
        return encoding == Encoding.GEO
                ? "geo(zoom=" + precision + ")"
                : "cartesian(cell_size=" + cellSize + ")";
    }
}
