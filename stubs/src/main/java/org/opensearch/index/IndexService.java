package org.opensearch.index;

import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.index.Index;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.mapper.MapperService;
import io.skylite.core.xcontent.XContentBuilder;
import java.io.IOException;
import java.util.Map;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.opensearch.index.shard.IndexShard;

/** Stand-in for the host's index: its mapping and its one shard (id 0). */
public class IndexService {
  private final Index index;
  private final MapperService mapperService;
  private final IndexShard shard = new IndexShard();

  public IndexService(Index index, MapperService mapperService) {
    this.index = index;
    this.mapperService = mapperService;
  }

  public Index index() {
    return index;
  }

  public MapperService mapperService() {
    return mapperService;
  }

  public IndexShard getShard(int shardId) {
    if (shardId != 0) {
      throw new IllegalArgumentException("index " + index + " has one shard, not [" + shardId + "]");
    }
    return shard;
  }

  /** Indexes a source document under an id; the source is stored as given. */
  public IndexShard.IndexResult index(String id, Map<String, Object> source) throws IOException {
    byte[] bytes = XContentBuilder.builder(null).map(source).toBytes();
    return shard.index(id, mapperService.parse(id, source, bytes));
  }

  /** The stored source of the document with that id, or null. */
  public BytesReference getSource(String id) throws IOException {
    try (Engine.Searcher searcher = shard.acquireSearcher("get")) {
      TopDocs top = searcher.searcher().search(new TermQuery(new Term("_id", id)), 1);
      if (top.scoreDocs.length == 0) {
        return null;
      }
      Document doc = searcher.searcher().storedFields().document(top.scoreDocs[0].doc);
      return new BytesReference(doc.getBinaryValue("_source").bytes);
    }
  }
}
