package io.skylite.graph.cch;

import io.skylite.graph.GraphEdgeField;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.PriorityQueue;
import org.apache.lucene.index.DocValues;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedNumericDocValues;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.util.Bits;

/**
 * Stand-in for the host's network router. It reads the directed edges of a {@code graph_edge}
 * field and their integral costs from the doc values of a reader. The "hierarchy" is the graph
 * itself (no contraction), and routes and distances come from Dijkstra's algorithm.
 */
public final class CchRouter {
  /** The distance of a node the source cannot reach. */
  public static final long UNREACHABLE = (1L << 61) - 1;

  private final Hierarchy hierarchy;

  private CchRouter(Graph graph) {
    this.hierarchy = new Hierarchy(graph);
  }

  /** Reads the graph of the reader's live edge documents; each value pairs up as one edge. */
  public static CchRouter build(
      IndexReader reader, String graphField, String weightField, CchCancellation cancellation)
      throws IOException {
    long[][] edges = new long[3][16];
    int count = 0;
    for (LeafReaderContext leaf : reader.leaves()) {
      SortedNumericDocValues sources =
          DocValues.getSortedNumeric(leaf.reader(), GraphEdgeField.sourceField(graphField));
      SortedNumericDocValues targets =
          DocValues.getSortedNumeric(leaf.reader(), GraphEdgeField.targetField(graphField));
      SortedNumericDocValues weights = DocValues.getSortedNumeric(leaf.reader(), weightField);
      Bits live = leaf.reader().getLiveDocs();
      for (int doc = sources.nextDoc(); doc != DocIdSetIterator.NO_MORE_DOCS;
          doc = sources.nextDoc()) {
        if ((doc & 0xFF) == 0) {
          cancellation.checkCancelled();
        }
        if ((live != null && !live.get(doc)) || !targets.advanceExact(doc)
            || !weights.advanceExact(doc)) {
          continue;
        }
        long weight = weights.nextValue();
        if (weight < 0) {
          throw new IllegalArgumentException(
              "[" + weightField + "] holds a negative edge cost [" + weight + "]");
        }
        for (int i = Math.min(sources.docValueCount(), targets.docValueCount()); i > 0; i--) {
          if (count == edges[0].length) {
            for (int k = 0; k < 3; k++) {
              edges[k] = Arrays.copyOf(edges[k], count * 2);
            }
          }
          edges[0][count] = sources.nextValue();
          edges[1][count] = targets.nextValue();
          edges[2][count++] = weight;
        }
      }
    }
    return new CchRouter(new Graph(edges, count));
  }

  public Hierarchy hierarchy() {
    return hierarchy;
  }

  public Searcher newSearcher() {
    return new Searcher(hierarchy.graph());
  }

  /** The bytes the router's arrays take. */
  public long sizeInBytes() {
    Graph g = hierarchy.graph();
    return 8L * g.nodeIds.length + 4L * g.offsets.length + 12L * g.targets.length;
  }

  /** The network: node ids by ordinal, and the outgoing edges of each ordinal. */
  public static final class Graph {
    private final long[] nodeIds;
    private final int[] offsets;
    private final int[] targets;
    private final long[] weights;

    Graph(long[][] edges, int count) {
      long[] ids = new long[2 * count];
      System.arraycopy(edges[0], 0, ids, 0, count);
      System.arraycopy(edges[1], 0, ids, count, count);
      nodeIds = Arrays.stream(ids).sorted().distinct().toArray();
      offsets = new int[nodeIds.length + 1];
      for (int e = 0; e < count; e++) {
        offsets[ordinal(edges[0][e]) + 1]++;
      }
      for (int n = 0; n < nodeIds.length; n++) {
        offsets[n + 1] += offsets[n];
      }
      targets = new int[count];
      weights = new long[count];
      int[] next = Arrays.copyOf(offsets, nodeIds.length);
      for (int e = 0; e < count; e++) {
        int at = next[ordinal(edges[0][e])]++;
        targets[at] = ordinal(edges[1][e]);
        weights[at] = edges[2][e];
      }
    }

    public int nodeCount() {
      return nodeIds.length;
    }

    public int edgeCount() {
      return targets.length;
    }

    public long nodeId(int ordinal) {
      return nodeIds[ordinal];
    }

    /** The ordinal of the node id, or a negative number when the id is no node. */
    public int ordinal(long nodeId) {
      return Arrays.binarySearch(nodeIds, nodeId);
    }
  }

  /** What routes are searched over; here the graph itself, without shortcuts. */
  public record Hierarchy(Graph graph) {
    public int nodeCount() {
      return graph.nodeCount();
    }

    public int edgeCount() {
      return graph.edgeCount();
    }
  }

  /** One search's working state over the graph. */
  public static final class Searcher {
    private final Graph graph;
    private final long[] dist;
    private final int[] prev;

    Searcher(Graph graph) {
      this.graph = graph;
      this.dist = new long[graph.nodeCount()];
      this.prev = new int[graph.nodeCount()];
    }

    /** The cost to each ordinal from the source; empty when the source is no node. */
    public long[] distancesFrom(long source) {
      int from = graph.ordinal(source);
      if (from < 0) {
        return new long[0];
      }
      dijkstra(from, -1);
      return dist.clone();
    }

    /** The cheapest route, or one not found when either end is no node or none leads there. */
    public Route findRoute(long from, long to) {
      int start = graph.ordinal(from);
      int end = graph.ordinal(to);
      if (start < 0 || end < 0) {
        return new Route(false, 0, List.of());
      }
      dijkstra(start, end);
      if (dist[end] >= UNREACHABLE) {
        return new Route(false, 0, List.of());
      }
      List<Long> nodes = new ArrayList<>();
      for (int n = end; n != -1; n = prev[n]) {
        nodes.add(0, graph.nodeId(n));
      }
      return new Route(true, dist[end], nodes);
    }

    private void dijkstra(int from, int stopAt) {
      Arrays.fill(dist, UNREACHABLE);
      Arrays.fill(prev, -1);
      dist[from] = 0;
      PriorityQueue<long[]> queue = new PriorityQueue<>((a, b) -> Long.compare(a[0], b[0]));
      queue.add(new long[] {0, from});
      while (!queue.isEmpty()) {
        long[] head = queue.poll();
        int n = (int) head[1];
        if (head[0] > dist[n]) {
          continue;
        }
        if (n == stopAt) {
          return;
        }
        for (int e = graph.offsets[n]; e < graph.offsets[n + 1]; e++) {
          long cost = dist[n] + graph.weights[e];
          int t = graph.targets[e];
          if (cost < dist[t]) {
            dist[t] = cost;
            prev[t] = n;
            queue.add(new long[] {cost, t});
          }
        }
      }
    }
  }

  /** A route: whether one leads there, its cost, and its node ids from start to end. */
  public record Route(boolean found, long cost, List<Long> nodes) {}
}
