package io.skylite.core.client.node;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.action.ActionType;
import io.skylite.core.client.Client;
import io.skylite.node.ActionModule;

/** Stand-in for the host's client of the local node, handed to the REST handlers. */
public class NodeClient implements Client {
  private ActionModule actions;

  /** Hands the client the node's transport actions, once the node has built them. */
  public void initialize(ActionModule actions) {
    this.actions = actions;
  }

  @Override
  public <Request extends ActionRequest, Response extends ActionResponse> void execute(
      ActionType<Response> action, Request request, ActionListener<Response> listener) {
    actions.execute(action, request, listener);
  }
}
