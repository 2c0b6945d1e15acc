package io.obronor.geo;

import io.obronor.geo.ogc.RestOgcCollectionsAction;
import io.obronor.geo.ogc.RestOgcItemsAction;
import io.obronor.geo.ogc.RestOgcLandingAction;
import io.obronor.geo.search.aggregations.metrics.hull.ConvexHullAggregationBuilder;
import io.obronor.geo.search.aggregations.metrics.hull.InternalConvexHull;
import io.obronor.geo.search.aggregations.metrics.hull.ParsedConvexHull;
import io.skylite.core.aggregations.AggregationSpec;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.rest.RestHandler;
import java.util.List;

/** The plug-in's start: creates its REST handlers and hands them to the host. */
public class GeoPlugin implements Plugin {

  @Override
  public List<RestHandler> getRestHandlers() {
    return List.of(
        new RestOgcLandingAction(), new RestOgcCollectionsAction(), new RestOgcItemsAction());
  }

  @Override
  public List<AggregationSpec> getAggregations() {
    return List.of(
        new AggregationSpec(
                ConvexHullAggregationBuilder.NAME,
                ConvexHullAggregationBuilder::new,
                ConvexHullAggregationBuilder.PARSER)
            .addResultReader(InternalConvexHull::new)
            .setAggregatorRegistrar(ConvexHullAggregationBuilder::registerAggregators)
            .setParsedReader(ParsedConvexHull::fromXContent));
  }
}
