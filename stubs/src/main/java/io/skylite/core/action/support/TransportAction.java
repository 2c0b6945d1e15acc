package io.skylite.core.action.support;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.ActionRequest;
import io.skylite.core.action.ActionResponse;
import io.skylite.core.common.io.stream.Writeable;
import io.skylite.core.tasks.Task;

/** Stand-in for the host's base of transport actions: what a client's request runs on. */
public abstract class TransportAction<
    Request extends ActionRequest, Response extends ActionResponse> {
  protected final String actionName;
  private final Writeable.Reader<Request> requestReader;

  protected TransportAction(String actionName, Writeable.Reader<Request> requestReader) {
    this.actionName = actionName;
    this.requestReader = requestReader;
  }

  /** Reads a request back, as it arrives from another node. */
  public Writeable.Reader<Request> requestReader() {
    return requestReader;
  }

  /** Runs the request; every outcome, thrown or not, reaches the listener once. */
  public void execute(Task task, Request request, ActionListener<Response> listener) {
    try {
      doExecute(task, request, listener);
    } catch (Exception e) {
      listener.onFailure(e);
    }
  }

  protected abstract void doExecute(Task task, Request request, ActionListener<Response> listener);
}
