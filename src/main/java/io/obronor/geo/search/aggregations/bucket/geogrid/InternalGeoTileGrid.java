/*
 * Holds the geotile_grid result as packed tile keys with document counts and sub-results, carries
 * it between nodes in a fixed field order, merges partial results and renders them as JSON. Shards
 * send every tile. The reduce groups buckets by key across partials, sums counts, reduces
 * sub-aggregations, sorts, and keeps the first size buckets. key packs zoom and tile coordinates
 * into one long, and Bucket.getKeyAsString unpacks it with the same shifts.
 */
package io.obronor.geo.search.aggregations.bucket.geogrid;

import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.InternalAggregations;
import io.skylite.core.aggregations.bucket.MultiBucketsAggregation;
import io.skylite.core.common.io.stream.StreamInput;
import io.skylite.core.common.io.stream.StreamOutput;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.xcontent.XContentBuilder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The {@code geotile_grid} result: its tiles, fullest first (then by key), each keyed
 * {@code "z/x/y"} with its document count and sub-aggregation results.
 */
public class InternalGeoTileGrid extends InternalAggregation implements MultiBucketsAggregation {

    /**
     * The final bucket limit, carried through every partial so the reduce can apply it.
     */
    private final int size;
    private final List<Bucket> buckets;

    InternalGeoTileGrid(String name, int size, List<Bucket> buckets, Map<String, Object> metadata) {
        super(name, metadata);
        this.size = size;
        this.buckets = buckets;
    }

    /**
     * Reads size then the buckets, the order doWriteTo writes them.
     */
    public InternalGeoTileGrid(StreamInput in) throws IOException {
        super(in);
        this.size = in.readVInt();
        this.buckets = in.readList(Bucket::new);
    }

    /** A tile as one long: the zoom in the top bits, then x and y in 29 bits each. */
    static long key(int zoom, long x, long y) {
        // zoom occupies bit 58 and up, x bits 29 to 57, and y bits 0 to 28. At zoom 29 or below,
        // the tile numbers stay below 2^29, so the parts do not overlap. For example, zoom 7, x 3,
        // y 5 reads back as 7/3/5.
        return ((long) zoom << 58) | (x << 29) | y;
    }

    @Override
    protected void doWriteTo(StreamOutput out) throws IOException {
        out.writeVInt(size);
        out.writeList(buckets);
    }

    @Override
    public String getWriteableName() {
        // Must equal the name the plug-in registers the result reader under.
        return GeoTileGridAggregationBuilder.NAME;
    }

    @Override
    public List<Bucket> getBuckets() {
        return buckets;
    }

    /** Sums the counts of each tile across the partials, reduces its sub-results, keeps the fullest {@code size}. */
    @Override
    public InternalAggregation reduce(List<InternalAggregation> aggregations, ReduceContext reduceContext) {
        // Insertion order only matters until the sort below.
        Map<Long, List<Bucket>> byKey = new LinkedHashMap<>();
        for (InternalAggregation aggregation : aggregations) {
            for (Bucket bucket : ((InternalGeoTileGrid) aggregation).buckets) {
                byKey.computeIfAbsent(bucket.key, k -> new ArrayList<>()).add(bucket);
            }
        }
        List<Bucket> reduced = new ArrayList<>(byKey.size());
        for (List<Bucket> same : byKey.values()) {
            // A tile counted 4 on one shard and 6 on another ends with 10.
            long docCount = same.stream().mapToLong(b -> b.docCount).sum();
            InternalAggregations subs = InternalAggregations.reduce(same.stream().map(b -> b.aggregations).toList(), reduceContext);
            reduced.add(new Bucket(same.get(0).key, docCount, subs));
        }
        // Counts descend through the negated key. Ties go to the smaller packed key, which orders
        // by zoom, then x, then y.
        reduced.sort(Comparator.comparingLong((Bucket b) -> -b.docCount).thenComparingLong(b -> b.key));
        // With size 2, tiles counted 10, 7 and 7 keep the 10 and the lower-keyed 7. The kept range
        // is copied out of the sub-list into its own ArrayList.
        return new InternalGeoTileGrid(name, size, new ArrayList<>(reduced.subList(0, Math.min(size, reduced.size()))), metadata);
    }

    /** The shard keeps every tile, so even a single partial is cut to {@code size}. */
    @Override
    protected boolean mustReduceOnSingleInternalAgg() {
        return true;
    }

    @Override
    public XContentBuilder doXContentBody(XContentBuilder builder, Params params) throws IOException {
        builder.startArray("buckets");
        for (Bucket bucket : buckets) {
            builder.startObject();
            builder.field("key", bucket.getKeyAsString());
            builder.field("doc_count", bucket.docCount);
            bucket.aggregations.toXContent(builder, params);
            builder.endObject();
        }
        return builder.endArray();
    }

    /** One tile. */
    public static class Bucket implements MultiBucketsAggregation.Bucket, Writeable {
        private final long key;
        private final long docCount;
        private final InternalAggregations aggregations;

        Bucket(long key, long docCount, InternalAggregations aggregations) {
            this.key = key;
            this.docCount = docCount;
            this.aggregations = aggregations;
        }

        Bucket(StreamInput in) throws IOException {
            // Reads key, count and sub-results in the order writeTo writes them. The key goes as a
            // fixed long because its zoom bits make it large, and the count as a variable-length
            // long.
            this(in.readLong(), in.readVLong(), new InternalAggregations(in));
        }

        @Override
        public void writeTo(StreamOutput out) throws IOException {
            out.writeLong(key);
            out.writeVLong(docCount);
            aggregations.writeTo(out);
        }

        @Override
        public String getKeyAsString() {
            // 29 low bits set; with the shifts, this undoes key's packing.
            long mask = (1L << 29) - 1;
            return (key >>> 58) + "/" + ((key >>> 29) & mask) + "/" + (key & mask);
        }

        @Override
        public long getDocCount() {
            return docCount;
        }

        @Override
        public InternalAggregations getAggregations() {
            return aggregations;
        }
    }
}
