package io.skylite.core.aggregations;

import java.util.Iterator;
import java.util.List;

/** Stand-in for the host's list of aggregation results, looked up by name. */
public class Aggregations implements Iterable<Aggregation> {
  protected final List<? extends Aggregation> aggregations;

  public Aggregations(List<? extends Aggregation> aggregations) {
    this.aggregations = aggregations;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterator<Aggregation> iterator() {
    return (Iterator<Aggregation>) aggregations.iterator();
  }

  /** The aggregation of that name, null when absent. */
  @SuppressWarnings("unchecked")
  public <A extends Aggregation> A get(String name) {
    for (Aggregation aggregation : aggregations) {
      if (aggregation.getName().equals(name)) {
        return (A) aggregation;
      }
    }
    return null;
  }
}
