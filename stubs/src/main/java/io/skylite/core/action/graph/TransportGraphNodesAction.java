package io.skylite.core.action.graph;

import io.skylite.common.action.ActionListener;
import io.skylite.core.action.support.TransportAction;
import io.skylite.core.common.inject.Inject;
import io.skylite.core.index.Index;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.tasks.Task;
import io.skylite.graph.GraphEdgeField;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;
import org.opensearch.index.IndexService;
import org.opensearch.indices.IndicesService;

/**
 * Stand-in for the host's handler of {@link GraphNodesAction}: a breadth-first walk along the
 * directed edges (source to target) of the index's {@code graph_edge} field, read from its doc
 * values, level by level up to {@code hops}, stopping at {@code maxNodes} nodes.
 */
public class TransportGraphNodesAction
    extends TransportAction<GraphNodesRequest, GraphNodesResponse> {
  private final IndicesService indicesService;

  @Inject
  public TransportGraphNodesAction(IndicesService indicesService) {
    super(GraphNodesAction.NAME, GraphNodesRequest::new);
    this.indicesService = indicesService;
  }

  @Override
  protected void doExecute(
      Task task, GraphNodesRequest request, ActionListener<GraphNodesResponse> listener) {
    IndexService index = indicesService.indexServiceSafe(new Index(request.index()));
    MappedFieldType type = index.mapperService().fieldType(request.field());
    if (type == null || !"graph_edge".equals(type.typeName())) {
      throw new IllegalArgumentException(
          "[" + request.field() + "] is no [graph_edge] field of [" + request.index() + "]");
    }
    Map<Long, List<Long>> targets = new HashMap<>();
    try (Engine.Searcher searcher = index.getShard(0).acquireSearcher("graph-nodes")) {
      for (LeafReaderContext leaf : searcher.getIndexReader().leaves()) {
        SortedNumericDocValues from =
            DocValues.getSortedNumeric(leaf.reader(), GraphEdgeField.sourceField(request.field()));
        SortedNumericDocValues to =
            DocValues.getSortedNumeric(leaf.reader(), GraphEdgeField.targetField(request.field()));
        Bits live = leaf.reader().getLiveDocs();
        for (int doc = from.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS; doc = from.nextDoc()) {
          if ((live == null || live.get(doc)) && to.advanceExact(doc)) {
            for (int i = Math.min(from.docValueCount(), to.docValueCount()); i > 0; i--) {
              targets.computeIfAbsent(from.nextValue(), n -> new ArrayList<>()).add(to.nextValue());
            }
          }
        }
      }
    } catch (IOException e) {
      listener.onFailure(e);
      return;
    }
    Set<Long> reached = new LinkedHashSet<>(List.of(request.source()));
    List<Long> level = List.of(request.source());
    boolean truncated = false;
    for (int hop = 0; hop < request.hops() && !level.isEmpty() && !truncated; hop++) {
      List<Long> next = new ArrayList<>();
      for (long node : level) {
        for (long target : targets.getOrDefault(node, List.of())) {
          if (reached.contains(target)) {
            continue;
          }
          if (reached.size() == request.maxNodes()) {
            truncated = true;
            break;
          }
          reached.add(target);
          next.add(target);
        }
      }
      level = next;
    }
    listener.onResponse(
        new GraphNodesResponse(reached.stream().mapToLong(Long::longValue).toArray(), truncated));
  }
}
