package io.obronor.geo.search.aggregations.metrics.hull;

import io.obronor.geo.search.aggregations.metrics.line.VertexEncoding;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.GeoShapeValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.ShapeDocValue;
import io.skylite.core.index.fielddata.geo.GeoShapeValue;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Shared base of the indexed-shape hull aggregators.
 *
 * <p>Both the geo and the cartesian shape aggregation accumulate each document's axis-aligned
 * {@code [minX, maxX] × [minY, maxY]} bounding rectangle. Every point of the shape lies within
 * that rectangle, so the hull of the four corners contains the shape and the resulting hull is a
 * superset of the true hull. It is therefore reported as not exact. Each shape counts as one value.
 */
abstract class AbstractShapeConvexHullAggregator extends ConvexHullAggregator {

    AbstractShapeConvexHullAggregator(String name, SearchExecutionContext searchContext, Aggregator parent,
                                      ValuesSourceConfig valuesSourceConfig, int maxVertices, VertexEncoding encoding,
                                      Map<String, Object> metadata) throws IOException {
        super(name, searchContext, parent, valuesSourceConfig, maxVertices, encoding, metadata);
    }

    /** A hull built from bounding rectangles is only a superset of the true hull. */
    @Override
    protected boolean producesExactHull() {
        return false;
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, final LeafBucketCollector sub) {
        if (valuesSource == null) {
            return LeafBucketCollector.NO_OP_COLLECTOR;
        }
        final GeoShapeValue shapes = ((GeoShapeValuesSource) valuesSource).getGeoShapeValues(ctx);
        return new LeafBucketCollectorBase(sub, shapes) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                if (shapes.advanceExact(doc)) {
                    final ShapeDocValue.BoundingRectangle bounds = shapes.nextValue().getBoundingRectangle();
                    contributeCorners(hullFor(bucket), bounds.getMinX(), bounds.getMaxX(), bounds.getMinY(), bounds.getMaxY());
                    countValue(bucket);
                }
            }
        };
    }

    /**
     * Feeds the rectangle's four corners, in the coordinate space the encoding expects: raw
     * planar coordinates for {@link VertexEncoding#CARTESIAN}, longitude/latitude for
     * {@link VertexEncoding#GEO}. The geo implementation is responsible for splitting a
     * rectangle that crosses the antimeridian.
     */
    protected abstract void contributeCorners(HullAccumulator hull, double minX, double maxX, double minY, double maxY);

    protected static void addCorners(HullAccumulator hull, double minX, double maxX, double minY, double maxY) {
        hull.add(minX, minY);
        hull.add(maxX, minY);
        hull.add(maxX, maxY);
        hull.add(minX, maxY);
    }
}
