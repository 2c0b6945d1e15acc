package io.skylite.core.cluster.metadata;

import io.skylite.core.action.support.IndicesOptions;
import io.skylite.core.cluster.state.ClusterState;
import io.skylite.core.index.IndexNotFoundException;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

/** Stand-in for the host's resolver of index names, comma lists and wildcards. */
public class IndexNameExpressionResolver {

  /** The indices named; {@code _all}, {@code *} or none means every index. */
  public String[] concreteIndexNames(
      ClusterState state, IndicesOptions options, String... expressions) {
    Set<String> names = new LinkedHashSet<>();
    if (expressions == null || expressions.length == 0
        || (expressions.length == 1 && expressions[0].equals("_all"))) {
      expressions = new String[] {"*"};
    }
    for (String expression : expressions) {
      // Only the * wildcard is expanded; aliases, date math and leading - exclusions, which the
      // host's resolver handles, are taken here as plain names.
      if (expression.contains("*")) {
        if (options.expandWildcardsOpen()) {
          Pattern glob = Pattern.compile(Pattern.quote(expression).replace("*", "\\E.*\\Q"));
          state.indices().stream().filter(i -> glob.matcher(i).matches()).forEach(names::add);
        }
      } else if (state.indices().contains(expression)) {
        names.add(expression);
      } else if (!options.ignoreUnavailable()) {
        throw new IndexNotFoundException(expression);
      }
    }
    if (names.isEmpty() && !options.allowNoIndices()) {
      throw new IndexNotFoundException(String.join(",", expressions));
    }
    return names.toArray(new String[0]);
  }

  /** The one index the name stands for. */
  public String concreteSingleIndex(ClusterState state, String expression) {
    String[] names =
        concreteIndexNames(state, IndicesOptions.strictExpandOpen(), expression);
    if (names.length != 1) {
      throw new IllegalArgumentException(
          "[" + expression + "] must name exactly one index, but matched " + names.length);
    }
    return names[0];
  }
}
