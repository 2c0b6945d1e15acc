package io.skylite.core.index.query;

/**
 * Stand-in for the host's visitor of a query tree ({@link QueryBuilder#visit}): it is handed each
 * builder of the tree, which it may change in place, and makes a fresh visitor of its kind for the
 * builders nested in one.
 */
public abstract class CheckedQueryShapeVisitor<
    V extends CheckedQueryShapeVisitor<V, R, E>, R, E extends Exception> {
  protected CheckedQueryShapeVisitor() {}

  public abstract R visit(QueryBuilder query) throws E;

  protected abstract V newInstance();
}
