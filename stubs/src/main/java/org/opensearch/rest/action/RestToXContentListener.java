/*
 * Renders the response with the request's parameters, taking its own status if it has one, else
 * OK.
 */
package org.opensearch.rest.action;

import io.skylite.core.rest.RestChannel;
import io.skylite.core.rest.RestResponse;
import io.skylite.core.rest.RestStatus;
import io.skylite.core.xcontent.StatusToXContentObject;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.ToXContentObject;
import io.skylite.core.xcontent.XContentBuilder;
import java.util.HashMap;
import java.util.Map;
import org.opensearch.rest.BytesRestResponse;

/** Stand-in for the host's listener that renders a response as JSON. */
public class RestToXContentListener<R extends ToXContentObject> extends RestResponseListener<R> {
  public RestToXContentListener(RestChannel channel) {
    super(channel);
  }

  @Override
  public RestResponse buildResponse(R response) throws Exception {
    XContentBuilder builder = channel.newBuilder();
    Map<String, String> params = new HashMap<>(channel.request().params());
    response.toXContent(builder, new ToXContent.MapParams(params));
    RestStatus status =
        response instanceof StatusToXContentObject s ? s.status() : RestStatus.OK;
    return new BytesRestResponse(status, builder);
  }
}
