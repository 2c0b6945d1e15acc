package io.obronor.geo;

import io.obronor.geo.ogc.RestOgcCollectionsAction;
import io.obronor.geo.ogc.RestOgcItemsAction;
import io.obronor.geo.ogc.RestOgcLandingAction;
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
}
