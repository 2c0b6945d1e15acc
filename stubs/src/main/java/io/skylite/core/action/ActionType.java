package io.skylite.core.action;

import io.skylite.core.common.io.stream.Writeable;

/** Stand-in for the host's action name with the reader of its response. */
public class ActionType<R extends ActionResponse> {
  private final String name;
  private final Writeable.Reader<R> responseReader;

  public ActionType(String name, Writeable.Reader<R> responseReader) {
    this.name = name;
    this.responseReader = responseReader;
  }

  public String name() {
    return name;
  }

  public Writeable.Reader<R> getResponseReader() {
    return responseReader;
  }
}
