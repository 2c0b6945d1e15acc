/*
 * Turns geo_point values into tile buckets on one shard. For each document it computes the packed
 * tile key of each point at the configured zoom, assigns a bucket ordinal per owning bucket and
 * key, and feeds the document to the sub-aggregators under that ordinal. When the shard is done,
 * it emits every tile it saw, with its document count and sub-results, as an untrimmed
 * InternalGeoTileGrid, and leaves the cut to size to the reduce.
 */
package io.obronor.geo.search.aggregations.bucket.geogrid;

import io.skylite.common.lease.Releasables;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.AggregatorFactories;
import io.skylite.core.aggregations.CardinalityUpperBound;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.bucket.BucketsAggregator;
import io.skylite.core.aggregations.bucket.terms.LongKeyedBucketOrds;
import io.skylite.core.aggregations.values.GeoPointValuesSource;
import io.skylite.core.geo.GeoPoint;
import io.skylite.core.geo.GeoTileUtils;
import io.skylite.core.index.fielddata.geo.MultiGeoPointValues;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;

/**
 * Collects each document into the tile of every one of its points (once per tile), one bucket
 * ordinal per (owning bucket, tile), and collects it into the sub-aggregators under that ordinal.
 */
class GeoTileGridAggregator extends BucketsAggregator {

    /** What the registry holds for the {@code geotile_grid} values source types. */
    @FunctionalInterface
    interface Supplier {
        /**
         * Same parameters as the constructor, so GeoTileGridAggregator::new satisfies it in the
         * registry.
         */
        Aggregator build(
            String name,
            AggregatorFactories factories,
            GeoPointValuesSource values,
            int precision,
            int size,
            SearchExecutionContext context,
            Aggregator parent,
            Map<String, Object> metadata
        ) throws IOException;
    }

    /**
     * Null for an unmapped field; getLeafCollector then collects nothing.
     */
    private final GeoPointValuesSource values;
    private final int precision;
    private final int size;
    /**
     * Maps each (owning bucket ordinal, tile key) pair to a dense bucket ordinal. It is built for
     * many owning buckets and released in doClose.
     */
    private final LongKeyedBucketOrds ords;

    GeoTileGridAggregator(
        String name,
        AggregatorFactories factories,
        GeoPointValuesSource values,
        int precision,
        int size,
        SearchExecutionContext context,
        Aggregator parent,
        Map<String, Object> metadata
    ) throws IOException {
        super(name, factories, context, parent, metadata);
        this.values = values;
        this.precision = precision;
        this.size = size;
        this.ords = LongKeyedBucketOrds.build(context.bigArrays(), CardinalityUpperBound.MANY);
    }

    @Override
    public LeafBucketCollector getLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub) throws IOException {
        if (values == null) {
            return LeafBucketCollector.NO_OP_COLLECTOR;
        }
        MultiGeoPointValues points = values.geoPointValues(ctx);
        // Tiles per axis at this zoom: precision 7 gives 128 and precision 0 gives 1.
        long tiles = 1L << precision;
        return new LeafBucketCollector() {
            @Override
            public void collect(int doc, long owningBucketOrd) throws IOException {
                if (points.advanceExact(doc) == false) {
                    return;
                }
                // One key per value, so a document with three points computes three keys before
                // duplicates are dropped.
                long[] keys = new long[points.docValueCount()];
                for (int i = 0; i < keys.length; i++) {
                    GeoPoint point = points.nextValue();
                    // At precision 1, a point whose x tile is 1 and y tile is 0 packs to (1 << 58)
                    // | (1 << 29), which is shown later as 1/1/0.
                    keys[i] = InternalGeoTileGrid.key(
                        precision,
                        GeoTileUtils.getXTile(point.lon(), tiles),
                        GeoTileUtils.getYTile(point.lat(), tiles)
                    );
                }
                // Sorted, so that a document with several points in one tile counts there once.
                Arrays.sort(keys);
                for (int i = 0; i < keys.length; i++) {
                    if (i > 0 && keys[i] == keys[i - 1]) {
                        continue;
                    }
                    // A negative result is decoded as -1 - ord, so a pair seen before reuses its
                    // existing ordinal instead of getting a new one.
                    long ord = ords.add(owningBucketOrd, keys[i]);
                    collectBucket(sub, doc, ord < 0 ? -1 - ord : ord);
                }
            }
        };
    }

    @Override
    public InternalAggregation buildAggregation(long owningBucketOrd) throws IOException {
        // Every tile leaves the shard; the reduce keeps the fullest {@code size}.
        List<InternalGeoTileGrid.Bucket> buckets = new ArrayList<>();
        // Only the ordinals of the given owning bucket are enumerated, so each parent bucket gets
        // its own tile list.
        LongKeyedBucketOrds.BucketOrdsEnum each = ords.ordsEnum(owningBucketOrd);
        while (each.next()) {
            // each.value() is the packed tile key, which becomes the bucket key.
            buckets.add(new InternalGeoTileGrid.Bucket(each.value(), bucketDocCount(each.ord()), buildSubAggregations(each.ord())));
        }
        return new InternalGeoTileGrid(name, size, buckets, metadata());
    }

    @Override
    public InternalAggregation buildEmptyAggregation() {
        // Same shape as a real result with no tiles, and it carries size so a later reduce trims
        // consistently.
        return new InternalGeoTileGrid(name, size, List.of(), metadata());
    }

    @Override
    protected void doClose() {
        Releasables.close(ords);
    }
}
