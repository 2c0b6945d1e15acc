package org.opensearch.index.shard;

import io.skylite.core.index.engine.Engine;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.store.ByteBuffersDirectory;

/**
 * Stand-in for the host's shard: one Lucene index in a {@link ByteBuffersDirectory}. Every write is
 * refreshed at once, so the next searcher sees it.
 */
public class IndexShard {
  private final IndexWriter writer;
  private final Map<String, Long> versions = new HashMap<>();
  private long seqNo = -1;
  private volatile DirectoryReader reader;

  public IndexShard() {
    try {
      writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig());
      reader = DirectoryReader.open(writer);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /** The outcome of a write: the document's version and the shard's sequence number. */
  public record IndexResult(long version, long seqNo) {
    public boolean created() {
      return version == 1;
    }
  }

  /** Adds or replaces the document with this {@code _id}, then refreshes. */
  public synchronized IndexResult index(String id, Document doc) throws IOException {
    writer.updateDocument(new Term("_id", id), doc);
    DirectoryReader newer = DirectoryReader.openIfChanged(reader, writer);
    if (newer != null) {
      DirectoryReader old = reader;
      reader = newer;
      old.decRef();
    }
    return new IndexResult(versions.merge(id, 1L, Long::sum), ++seqNo);
  }

  public synchronized Long version(String id) {
    return versions.get(id);
  }

  public synchronized Engine.Searcher acquireSearcher(String source) {
    return new Engine.Searcher(reader);
  }
}
