package io.obronor.geo;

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
import io.obronor.geo.processor.simplify.SimplifySearchRequestProcessor;
import io.obronor.geo.processor.simplify.SimplifySearchResponseProcessor;
import io.obronor.geo.search.query.ShapeQueryBuilder;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.plugins.QuerySpec;
import io.skylite.core.rest.RestHandler;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchRequestProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import java.util.List;
import java.util.Map;

/**
 * The plug-in's start: creates its REST handlers, queries and processors and hands them to the
 * host.
 */
public class GeoPlugin implements Plugin {

  @Override
  public List<RestHandler> getRestHandlers() {
    return List.of(
        new RestOgcLandingAction(), new RestOgcCollectionsAction(), new RestOgcItemsAction());
  }

  @Override
  public Map<String, AbstractProcessor.Factory<?>> getIngestProcessors() {
    return Map.of(
        EllipseProcessor.TYPE, new EllipseProcessor.Factory(),
        BaseSimplifyProcessor.TYPE.getPreferredName(), new SimplifyIngestProcessor.Factory(),
        BaseReprojectionProcessor.TYPE.getPreferredName(),
        new ReprojectionIngestProcessor.Factory());
  }

  @Override
  public List<QuerySpec<?>> getQueries() {
    return List.of(new QuerySpec<>(ShapeQueryBuilder.NAME, ShapeQueryBuilder::new,
        ShapeQueryBuilder::fromXContent));
  }

  @Override
  public Map<String, SearchProcessor.Factory<? extends SearchRequestProcessor>>
      getSearchRequestProcessors() {
    return Map.of(
        BaseSimplifyProcessor.TYPE.getPreferredName(), new SimplifySearchRequestProcessor.Factory(),
        BaseReprojectionProcessor.TYPE.getPreferredName(),
        new ReprojectionSearchRequestProcessor.Factory());
  }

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
