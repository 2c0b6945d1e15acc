package io.skylite.core.geo;

import java.util.Locale;
import org.apache.lucene.document.ShapeField;

/** Stand-in for the host's spatial relation of a shape query to the indexed shapes. */
public enum ShapeRelation {
  INTERSECTS(ShapeField.QueryRelation.INTERSECTS),
  DISJOINT(ShapeField.QueryRelation.DISJOINT),
  WITHIN(ShapeField.QueryRelation.WITHIN),
  CONTAINS(ShapeField.QueryRelation.CONTAINS);

  private final ShapeField.QueryRelation lucene;

  ShapeRelation(ShapeField.QueryRelation lucene) {
    this.lucene = lucene;
  }

  public ShapeField.QueryRelation getLuceneRelation() {
    return lucene;
  }

  public String getRelationName() {
    return name().toLowerCase(Locale.ROOT);
  }

  /** The relation of that name, any case; an unknown name is an IllegalArgumentException. */
  public static ShapeRelation getRelationByName(String name) {
    try {
      return valueOf(name.toUpperCase(Locale.ROOT));
    } catch (IllegalArgumentException e) {
      throw new IllegalArgumentException("Unknown shape relation [" + name + "]");
    }
  }
}
