package io.skylite.core.rest;

/** Stand-in for the host's REST response. */
public abstract class RestResponse {
  public abstract RestStatus status();

  public abstract String contentType();

  public abstract byte[] content();
}
