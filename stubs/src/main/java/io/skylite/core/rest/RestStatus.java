/*
 * This stub defines only six statuses; the host's enum has many more, such as 409 CONFLICT.
 */
package io.skylite.core.rest;

/** Stand-in for the host's HTTP statuses. */
public enum RestStatus {
  OK(200),
  CREATED(201),
  BAD_REQUEST(400),
  NOT_FOUND(404),
  METHOD_NOT_ALLOWED(405),
  INTERNAL_SERVER_ERROR(500);

  private final int status;

  RestStatus(int status) {
    this.status = status;
  }

  public int getStatus() {
    return status;
  }
}
