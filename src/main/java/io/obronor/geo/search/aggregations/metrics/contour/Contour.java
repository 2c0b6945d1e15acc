package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.aggregations.Aggregation;

import java.util.List;

/**
 * The {@code contour} aggregation: isolines or isobands traced over the documents a search matched.
 *
 * @see ContourAggregationBuilder
 */
public interface Contour extends Aggregation {

    /**
     * The traced bands.
     */
    List<ContourBand> bands();
}
