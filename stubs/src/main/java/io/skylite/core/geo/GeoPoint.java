package io.skylite.core.geo;

/** Stand-in for the host's geographic point; constructors and {@code reset} take (lat, lon). */
public class GeoPoint {
  private double lat;
  private double lon;

  public GeoPoint(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }

  public GeoPoint reset(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
    return this;
  }

  public double lat() {
    return lat;
  }

  public double lon() {
    return lon;
  }

  public double getLat() {
    return lat;
  }

  public double getLon() {
    return lon;
  }

  @Override
  public String toString() {
    return lat + ", " + lon;
  }
}
