package io.skylite.core.index.engine;

import java.io.IOException;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.IndexSearcher;

/** Stand-in for the host's engine of a shard; only its searcher is reached. */
public final class Engine {
  private Engine() {}

  /** A point-in-time view of a shard's documents; closing it releases the reader. */
  public static final class Searcher implements AutoCloseable {
    private final DirectoryReader reader;
    private final IndexSearcher searcher;

    public Searcher(DirectoryReader reader) {
      reader.incRef();
      this.reader = reader;
      this.searcher = new IndexSearcher(reader);
    }

    public IndexReader getIndexReader() {
      return reader;
    }

    public IndexSearcher searcher() {
      return searcher;
    }

    @Override
    public void close() throws IOException {
      reader.decRef();
    }
  }
}
