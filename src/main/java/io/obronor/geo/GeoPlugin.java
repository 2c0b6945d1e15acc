package io.obronor.geo;

import io.obronor.geo.ogc.RestOgcCollectionsAction;
import io.obronor.geo.ogc.RestOgcItemsAction;
import io.obronor.geo.ogc.RestOgcLandingAction;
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
import io.skylite.core.geo.routing.RouteAction;
import io.skylite.core.plugins.Plugin;
import io.skylite.core.rest.RestHandler;
import java.util.List;

/** The plug-in's start: creates its REST handlers and transport actions and hands them to the host. */
public class GeoPlugin implements Plugin {

  @Override
  public List<RestHandler> getRestHandlers() {
    return List.of(
        new RestOgcLandingAction(), new RestOgcCollectionsAction(), new RestOgcItemsAction(),
        new RestGraphBuildAction(), new RestGraphStatsAction(), new RestRouteAction());
  }

  @Override
  public List<ActionHandler> getActions() {
    return List.of(
        new ActionHandler(GraphBuildAction.INSTANCE, TransportGraphBuildAction.class),
        new ActionHandler(GraphStatsAction.INSTANCE, TransportGraphStatsAction.class),
        new ActionHandler(GraphReachableAction.INSTANCE, TransportGraphReachableAction.class),
        new ActionHandler(RouteAction.INSTANCE, TransportRouteAction.class));
  }
}
