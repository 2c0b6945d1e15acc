package io.skylite.core.client;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;

/** Stand-in for the host's client: runs actions by their type. */
public interface Client {
  <Request extends ActionRequest, Response extends ActionResponse> void execute(
      ActionType<Response> action, Request request, ActionListener<Response> listener);
}
