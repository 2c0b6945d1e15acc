package io.skylite.core.geo.routing;

import io.skylite.core.action.ActionType;

/** Stand-in for the host's action of the cheapest route between two nodes of a network. */
public final class RouteAction extends ActionType<RouteResponse> {
  public static final String NAME = "indices:data/read/route";
  public static final RouteAction INSTANCE = new RouteAction();

  private RouteAction() {
    super(NAME, RouteResponse::new);
  }
}
