package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.common.lease.Releasables;
import io.skylite.core.aggregations.Aggregator;
import io.skylite.core.aggregations.InternalAggregation;
import io.skylite.core.aggregations.LeafBucketCollector;
import io.skylite.core.aggregations.values.NumericValuesSource;
import io.skylite.core.aggregations.values.ValuesSource;
import io.skylite.core.aggregations.values.ValuesSourceConfig;
import io.skylite.core.index.fielddata.DocValueFormat;
import io.skylite.core.search.internal.SearchExecutionContext;

import java.io.IOException;
import java.util.Map;

import org.apache.lucene.index.LeafReaderContext;
import org.opensearch.search.aggregations.metrics.MetricsAggregator;

/**
 * Base collector for line metrics. It resolves the geometry and sort sources, reads sort keys per
 * segment and keeps the retained vertices per bucket; turning those vertices into the finished
 * aggregation is left to the concrete collector through {@link #buildLine}.
 */
public abstract class LineAggregator extends MetricsAggregator {

    /** Source of the line's vertices, or {@code null} when the field has no values. */
    protected final ValuesSource valuesSource;
    private final NumericValuesSource sortValuesSource;
    private final LineAggregatorSettings settings;
    private final DocValueFormat sortFormat;
    private final boolean floatingPointSort;

    /** Per-bucket vertex buffer; {@code null} unless both the geometry and the sort field have values. */
    private final LineVertexWindow window;

    protected LineAggregator(
            String name,
            SearchExecutionContext searchContext,
            Aggregator parent,
            ValuesSourceConfig valuesSourceConfig,
            ValuesSourceConfig sortConfig,
            LineAggregatorSettings settings,
            Map<String, Object> metadata
    ) throws IOException {
        super(name, searchContext, parent, metadata);
        this.settings = settings;
        this.sortFormat = sortConfig.format();

        this.valuesSource = valuesSourceConfig.hasValues() ? valuesSourceConfig.getValuesSource() : null;

        if (sortConfig.hasValues()) {
            ValuesSource resolved = sortConfig.getValuesSource();
            if (!(resolved instanceof NumericValuesSource)) {
                throw new IllegalArgumentException(
                        "[" + name + "] cannot sort on field [" + sortConfig.fieldType().name()
                                + "] of type [" + sortConfig.fieldType().typeName() + "]; a line needs a numeric or "
                                + "date field to put its points in order");
            }
            this.sortValuesSource = (NumericValuesSource) resolved;
        } else {
            this.sortValuesSource = null;
        }

        this.floatingPointSort = sortValuesSource != null && sortValuesSource.isFloatingPoint();

        this.window = (valuesSource != null && sortValuesSource != null)
                ? new LineVertexWindow(context.bigArrays(), settings.encoding(), settings.overflow(), settings.ascending(), settings.size())
                : null;
    }

    @Override
    public final LeafBucketCollector getLeafCollector(LeafReaderContext ctx, LeafBucketCollector sub) throws IOException {
        // Without both a geometry and a sort field there is nothing to collect.
        if (window == null) {
            return LeafBucketCollector.NO_OP_COLLECTOR;
        }

        // Descending order reads the largest sort value of a document, ascending the smallest.
        boolean useMax = !settings.ascending();
        SortKeyReader sortKeys = floatingPointSort
                ? SortKeyReader.forDoubles(sortValuesSource.doubleValues(ctx), useMax)
                : SortKeyReader.forLongs(sortValuesSource.longValues(ctx), useMax);

        return createLeafCollector(ctx, sub, sortKeys, window);
    }

    /** The concrete collector's per-segment collector, built around the shared sort keys and window. */
    protected abstract LeafBucketCollector createLeafCollector(
            LeafReaderContext ctx, LeafBucketCollector sub, SortKeyReader sortKeys, LineVertexWindow window
    ) throws IOException;

    /**
     * Turns the retained {@code vertices}, in their native encoding and paired by index with
     * {@code sortKeys}, into the finished aggregation.
     */
    protected abstract InternalLine buildLine(
            long[] vertices, long[] sortKeys, long totalPoints,
            LineAggregatorSettings settings, DocValueFormat sortFormat, boolean floatingPointSort
    );

    @Override
    public InternalAggregation buildAggregation(long owningBucketOrdinal) throws IOException {
        if (window == null) {
            return buildEmptyAggregation();
        }

        LineVertexWindow.LineVertices line = window.build(owningBucketOrdinal);
        if (line == null) {
            return buildEmptyAggregation();
        }

        return buildLine(line.vertices(), line.sortKeys(), window.totalCount(owningBucketOrdinal),
                settings, sortFormat, floatingPointSort);
    }

    @Override
    public InternalAggregation buildEmptyAggregation() {
        return buildLine(new long[0], new long[0], 0, settings, sortFormat, floatingPointSort);
    }

    @Override
    public void doClose() {
        Releasables.close(window);
    }
}
