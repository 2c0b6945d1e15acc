package io.skylite.core.index.cache.graph;

import io.skylite.graph.cch.CchCancellation;
import io.skylite.graph.cch.CchRouter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import org.apache.lucene.index.IndexReader;

/**
 * Stand-in for the host's per-index cache of network routers, keyed by reader, graph field and
 * weight field. A router built for a newer reader drops those of older readers. It counts what
 * the graph stats report; without contraction, every build is also a hierarchy build and a
 * customization.
 */
public class IndexGraphCache {
  private record Key(Object reader, String field, String weightField) {}

  private final Map<Key, CchRouter> routers = new HashMap<>();
  private long builds;
  private long hits;

  private static Key key(IndexReader reader, String field, String weightField) {
    IndexReader.CacheHelper helper = reader.getReaderCacheHelper();
    return new Key(helper == null ? reader : helper.getKey(), field, weightField);
  }

  /** The router built for this reader and fields, or null; never builds. */
  public synchronized CchRouter routerIfPresent(
      IndexReader reader, String graphField, String weightField) {
    return routers.get(key(reader, graphField, weightField));
  }

  /** The cached router, or one built now while polling the cancellation. */
  public synchronized CchRouter routerFor(
      IndexReader reader, String graphField, String weightField, CchCancellation cancellation)
      throws IOException {
    Key key = key(reader, graphField, weightField);
    CchRouter router = routers.get(key);
    if (router != null) {
      hits++;
      return router;
    }
    router = CchRouter.build(reader, graphField, weightField, cancellation);
    routers.keySet().removeIf(k -> k.reader() != key.reader());
    routers.put(key, router);
    builds++;
    return router;
  }

  /** The cached router, or one built inside the request that needs it. */
  public CchRouter routerForRequest(IndexReader reader, String graphField, String weightField)
      throws IOException {
    return routerFor(reader, graphField, weightField, CchCancellation.NONE);
  }

  public synchronized long scratchSizeInBytes() {
    return routers.values().stream().mapToLong(CchRouter::sizeInBytes).sum();
  }

  public synchronized int size() {
    return routers.size();
  }

  public synchronized long buildCount() {
    return builds;
  }

  public synchronized long hitCount() {
    return hits;
  }

  public synchronized long hierarchyBuildCount() {
    return builds;
  }

  public synchronized long customizationCount() {
    return builds;
  }
}
