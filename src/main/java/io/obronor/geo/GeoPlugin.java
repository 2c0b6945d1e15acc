/*
 * Registers the plug-in's geo features with the host through its Plugin callbacks: REST handlers
 * for OGC feature endpoints, routing graphs, routes and vector tiles; transport actions that pair
 * each action instance with the class that runs it; two query types; ingest processors; five
 * aggregations; and search request and response processors. Each callback builds fresh objects and
 * returns an immutable List.of or Map.of collection, so the host must copy a result before adding
 * to it. The simplify and reprojection processors register under the same names in the ingest,
 * search-request and search-response maps, so one name selects the matching variant at each stage.
 */
package io.obronor.geo;

import io.obronor.geo.mvt.RestMvtAction;
import io.obronor.geo.ogc.RestOgcCollectionsAction;
import io.obronor.geo.ogc.RestOgcItemsAction;
import io.obronor.geo.ogc.RestOgcLandingAction;
import io.obronor.geo.processor.EllipseProcessor;
import io.obronor.geo.processor.reprojection.BaseReprojectionProcessor;
import io.obronor.geo.processor.reprojection.RasterReprojectionSearchResponseProcessor;
import io.obronor.geo.processor.reprojection.ReprojectionIngestProcessor;
import io.obronor.geo.processor.reprojection.ReprojectionSearchRequestProcessor;
import io.obronor.geo.processor.reprojection.ReprojectionSearchResponseProcessor;
import io.obronor.geo.processor.simplify.BaseSimplifyProcessor;
import io.obronor.geo.processor.simplify.SimplifyIngestProcessor;
import io.obronor.geo.routing.GraphBuildAction;
import io.obronor.geo.routing.GraphReachableAction;
import io.obronor.geo.routing.GraphStatsAction;
import io.obronor.geo.routing.RestGraphBuildAction;
import io.obronor.geo.routing.RestGraphStatsAction;
import io.obronor.geo.routing.RestRouteAction;
import io.obronor.geo.routing.TransportGraphBuildAction;
import io.obronor.geo.routing.TransportGraphReachableAction;
import io.obronor.geo.routing.TransportGraphStatsAction;
import io.obronor.geo.routing.TransportRouteAction;
import io.obronor.geo.search.query.RoadDistanceQueryBuilder;
import io.obronor.geo.processor.simplify.SimplifySearchRequestProcessor;
import io.obronor.geo.processor.simplify.SimplifySearchResponseProcessor;
import io.obronor.geo.search.query.ShapeQueryBuilder;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.geo.routing.RouteAction;
import io.obronor.geo.search.aggregations.bucket.geogrid.GeoTileGridAggregationBuilder;
import io.obronor.geo.search.aggregations.bucket.geogrid.InternalGeoTileGrid;
import io.obronor.geo.search.aggregations.metrics.contour.ContourAggregationBuilder;
import io.obronor.geo.search.aggregations.metrics.contour.InternalContour;
import io.obronor.geo.search.aggregations.metrics.contour.ParsedContour;
import io.obronor.geo.search.aggregations.metrics.hull.ConvexHullAggregationBuilder;
import io.obronor.geo.search.aggregations.metrics.hull.InternalConvexHull;
import io.obronor.geo.search.aggregations.metrics.hull.ParsedConvexHull;
import io.obronor.geo.search.aggregations.metrics.line.CartesianLineAggregationBuilder;
import io.obronor.geo.search.aggregations.metrics.line.GeoLineAggregationBuilder;
import io.obronor.geo.search.aggregations.metrics.line.InternalCartesianLine;
import io.obronor.geo.search.aggregations.metrics.line.InternalGeoLine;
import io.obronor.geo.search.aggregations.metrics.line.ParsedCartesianLine;
import io.obronor.geo.search.aggregations.metrics.line.ParsedGeoLine;
import io.skylite.core.aggregations.AggregationSpec;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.plugins.QuerySpec;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's start: creates its REST handlers, transport actions, queries and processors and
 * hands them to the host.
 */
public class GeoPlugin implements Plugin {

  /**
   * Seven REST handlers: three for OGC features, three for routing graphs and routes, and one for
   * vector tiles. A constructor that throws aborts the whole call, and the host receives them in
   * this list order.
   */
  @Override
  public List<RestHandler> getRestHandlers() {
    return List.of(
        new RestOgcLandingAction(), new RestOgcCollectionsAction(), new RestOgcItemsAction(),
        new RestGraphBuildAction(), new RestGraphStatsAction(), new RestRouteAction(),
        new RestMvtAction());
  }

  /**
   * Each ActionHandler pairs an action's singleton instance with its transport class, passed as a
   * Class rather than an instance. The route action's instance comes from the host core, while its
   * transport class lives in this plug-in.
   */
  @Override
  public List<ActionHandler> getActions() {
    return List.of(
        new ActionHandler(GraphBuildAction.INSTANCE, TransportGraphBuildAction.class),
        new ActionHandler(GraphStatsAction.INSTANCE, TransportGraphStatsAction.class),
        new ActionHandler(GraphReachableAction.INSTANCE, TransportGraphReachableAction.class),
        new ActionHandler(RouteAction.INSTANCE, TransportRouteAction.class));
  }

  /**
   * Each QuerySpec ties a query name to two readers, the constructor reference and fromXContent,
   * which the host uses for a query of that name.
   */
  @Override
  public List<QuerySpec<?>> getQueries() {
    return List.of(
        new QuerySpec<>(RoadDistanceQueryBuilder.NAME, RoadDistanceQueryBuilder::new,
            RoadDistanceQueryBuilder::fromXContent),
        new QuerySpec<>(ShapeQueryBuilder.NAME, ShapeQueryBuilder::new,
            ShapeQueryBuilder::fromXContent));
  }

  /**
   * Keys are processor type names, and Map.of throws IllegalArgumentException when this runs if
   * two are equal, so the ellipse, simplify and reprojection types must stay distinct. Simplify
   * and reprojection take their name from a ParseField's preferred name, while the ellipse type is
   * a plain constant.
   */
  @Override
  public Map<String, AbstractProcessor.Factory<?>> getIngestProcessors() {
    return Map.of(
        EllipseProcessor.TYPE, new EllipseProcessor.Factory(),
        BaseSimplifyProcessor.TYPE.getPreferredName(), new SimplifyIngestProcessor.Factory(),
        BaseReprojectionProcessor.TYPE.getPreferredName(),
        new ReprojectionIngestProcessor.Factory());
  }

  /**
   * Each AggregationSpec joins a name, a stream constructor and a JSON parser, then adds the
   * reader for results, the registrar that binds aggregators to values source types, and a reader
   * for the parsed form. geotile_grid has no parsed reader. Its result reader
   * InternalGeoTileGrid::new must read what InternalGeoTileGrid writes under the same name, and
   * getWriteableName takes that name from the builder's NAME.
   */
  @Override
  public List<AggregationSpec> getAggregations() {
    return List.of(
        new AggregationSpec(
                ConvexHullAggregationBuilder.NAME,
                ConvexHullAggregationBuilder::new,
                ConvexHullAggregationBuilder.PARSER)
            .addResultReader(InternalConvexHull::new)
            .setAggregatorRegistrar(ConvexHullAggregationBuilder::registerAggregators)
            .setParsedReader(ParsedConvexHull::fromXContent),
        new AggregationSpec(
                GeoLineAggregationBuilder.NAME,
                GeoLineAggregationBuilder::new,
                GeoLineAggregationBuilder.PARSER)
            .addResultReader(InternalGeoLine::new)
            .setAggregatorRegistrar(GeoLineAggregationBuilder::registerAggregators)
            .setParsedReader(ParsedGeoLine::fromXContent),
        new AggregationSpec(
                CartesianLineAggregationBuilder.NAME,
                CartesianLineAggregationBuilder::new,
                CartesianLineAggregationBuilder.PARSER)
            .addResultReader(InternalCartesianLine::new)
            .setAggregatorRegistrar(CartesianLineAggregationBuilder::registerAggregators)
            .setParsedReader(ParsedCartesianLine::fromXContent),
        new AggregationSpec(
                ContourAggregationBuilder.NAME,
                ContourAggregationBuilder::new,
                ContourAggregationBuilder.PARSER)
            .addResultReader(InternalContour::new)
            .setAggregatorRegistrar(ContourAggregationBuilder::registerAggregators)
            .setParsedReader(ParsedContour::fromXContent),
        new AggregationSpec(
                GeoTileGridAggregationBuilder.NAME,
                GeoTileGridAggregationBuilder::new,
                GeoTileGridAggregationBuilder.PARSER)
            .addResultReader(InternalGeoTileGrid::new)
            .setAggregatorRegistrar(GeoTileGridAggregationBuilder::registerAggregators));
  }

  /**
   * These two request-side processors share their names with the ingest map above, so the same
   * name picks the request-side variant here.
   */
  @Override
  public Map<String, SearchProcessor.Factory<? extends SearchRequestProcessor>>
      getSearchRequestProcessors() {
    return Map.of(
        BaseSimplifyProcessor.TYPE.getPreferredName(), new SimplifySearchRequestProcessor.Factory(),
        BaseReprojectionProcessor.TYPE.getPreferredName(),
        new ReprojectionSearchRequestProcessor.Factory());
  }

  /**
   * Three response-side processors. The raster reprojection one has its own type name, which must
   * differ from the other two or Map.of throws IllegalArgumentException when this method runs.
   */
  @Override
  public Map<String, SearchProcessor.Factory<? extends SearchResponseProcessor>>
      getSearchResponseProcessors() {
    return Map.of(
        BaseSimplifyProcessor.TYPE.getPreferredName(),
        new SimplifySearchResponseProcessor.Factory(),
        BaseReprojectionProcessor.TYPE.getPreferredName(),
        new ReprojectionSearchResponseProcessor.Factory(),
        RasterReprojectionSearchResponseProcessor.TYPE.getPreferredName(),
        new RasterReprojectionSearchResponseProcessor.Factory());
  }
}
