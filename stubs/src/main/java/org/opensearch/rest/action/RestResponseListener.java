/*
 * Builds a REST response with buildResponse and sends it; a build failure is sent through
 * onFailure instead.
 */
package org.opensearch.rest.action;

import io.skylite.common.action.ActionListener;
import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestResponse;
import org.opensearch.rest.BytesRestResponse;

/** Stand-in for the host's listener that turns a response into a REST response. */
public abstract class RestResponseListener<T> implements ActionListener<T> {
  protected final RestChannel channel;

  protected RestResponseListener(RestChannel channel) {
    this.channel = channel;
  }

  public abstract RestResponse buildResponse(T response) throws Exception;

  @Override
  public void onResponse(T response) {
    RestResponse rest;
    try {
      rest = buildResponse(response);
    } catch (Exception e) {
      onFailure(e);
      return;
    }
    channel.sendResponse(rest);
  }

  @Override
  public void onFailure(Exception e) {
    try {
      channel.sendResponse(new BytesRestResponse(channel, e));
    } catch (Exception inner) {
      e.addSuppressed(inner);
      channel.sendResponse(
          new BytesRestResponse(
              io.skylite.core.rest.RestStatus.INTERNAL_SERVER_ERROR, "text/plain", e.toString()));
    }
  }
}
