/*
 * Feeds geo-shape documents into the contour grid by passing one point per document, the shape's
 * centroid, to the inherited tally together with an optional numeric value. The constructor only
 * forwards its arguments to ContourAggregator. createLeafCollector builds a per-segment collector
 * that reads the shape and value doc values for each collected document.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.GeoShapeValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.geo.ShapeDocValue;
import io.skylite.core.index.fielddata.SortedNumericDoubleValues;
import io.skylite.core.index.fielddata.geo.GeoShapeValue;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.LeafBucketCollectorBase;

/**
 * Contours over geo-shape fields by tallying each shape's centroid.
 *
 * <p>The representative point of a shape is its {@link io.skylite.core.geo.ShapeDocValue.Centroid},
 * so the grid receives one sample per document rather than the shape's full footprint.
 */
final class ShapeContourAggregator extends ContourAggregator {

    ShapeContourAggregator(
            String name,
            SearchExecutionContext context,
            Aggregator parent,
            ValuesSourceConfig valuesSourceConfig,
            ValuesSourceConfig valueConfig,
            ContourAggregatorSettings settings,
            Map<String, Object> metadata) throws IOException {
        super(name, context, parent, valuesSourceConfig, valueConfig, settings, metadata);
    }

    @Override
    protected LeafBucketCollector createLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub, SortedNumericDoubleValues values) throws IOException {
        // The cast expects the configured values source to be a geo-shape source; shape values are
        // fetched per segment because doc values are segment-local.
        final GeoShapeValue shapes = ((GeoShapeValuesSource) valuesSource).getGeoShapeValues(ctx);
        return new LeafBucketCollectorBase(sub, shapes) {
            @Override
            public void collect(int doc, long bucket) throws IOException {
                if (shapes.advanceExact(doc) == false) {
                    return;
                }
                // Stays NaN when no value field is configured. When one is configured, documents
                // without a value are skipped entirely rather than tallied.
                double value = Double.NaN;
                if (values != null) {
                    if (values.advanceExact(doc) == false) {
                        return;
                    }
                    value = values.nextValue();
                }
                // Only the first shape value of a document is read, and above, only its first
                // numeric value.
                ShapeDocValue.Centroid centroid = shapes.nextValue().getCentroid();
                tally(bucket, centroid.getX(), centroid.getY(), value);
            }
        };
    }
}
