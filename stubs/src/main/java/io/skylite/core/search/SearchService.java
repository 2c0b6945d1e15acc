package io.skylite.core.search;

import io.skylite.core.action.search.SearchPhaseExecutionException;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.common.document.DocumentField;
import io.skylite.core.common.io.stream.NamedWriteableRegistry;
import io.skylite.core.index.engine.Engine;
import io.skylite.core.index.query.QueryBuilder;
import io.skylite.core.index.query.QueryRewriteContext;
import io.skylite.core.index.query.QueryShardContext;
import io.skylite.core.mapper.FieldMappers;
import io.skylite.core.mapper.MappedFieldType;
import io.skylite.core.mapper.MapperService;
import io.skylite.core.search.builder.SearchSourceBuilder;
import io.skylite.core.search.fetch.subphase.FetchSourceContext;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.ReaderUtil;
import org.apache.lucene.search.CollectorManager;
import org.apache.lucene.search.MultiCollectorManager;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollectorManager;
import org.apache.lucene.search.TotalHits;
import org.opensearch.index.IndexService;
import org.opensearch.index.query.MatchAllQueryBuilder;
import org.opensearch.indices.IndicesService;

/**
 * Stand-in for the host's search: resolves the indices, rewrites the query on the coordinating
 * side, sends it to each index's one shard as bytes, runs it there with the registered {@link
 * SearchPhase}s beside the hits, merges the shards' top hits by score, then fetches each hit's
 * {@code _source}, {@code fields} and {@code docvalue_fields}.
 */
public class SearchService {
  /** The setting {@code index.max_result_window}: from + size may not pass it. */
  public static final int MAX_RESULT_WINDOW = 10_000;

  private final IndicesService indicesService;
  private final NamedWriteableRegistry writeables;
  private final List<SearchPhase> phases = new ArrayList<>();

  public SearchService(IndicesService indicesService, NamedWriteableRegistry writeables) {
    this.indicesService = indicesService;
    this.writeables = writeables;
  }

  public void addPhase(SearchPhase phase) {
    phases.add(phase);
  }

  public SearchResponse search(SearchRequest request) throws IOException {
    long start = System.nanoTime();
    SearchSourceBuilder source =
        request.source() == null ? new SearchSourceBuilder() : request.source();
    List<IndexService> targets =
        indicesService.resolve(request.indices(), request.indicesOptions());
    QueryBuilder query = rewrite(
        source.query() == null ? new MatchAllQueryBuilder() : source.query(),
        new QueryRewriteContext());
    Engine.Searcher[] searchers = new Engine.Searcher[targets.size()];
    try {
      TopDocs[] shardTops = new TopDocs[targets.size()];
      List<List<Object>> phaseResults = new ArrayList<>();
      phases.forEach(p -> phaseResults.add(new ArrayList<>()));
      for (int i = 0; i < targets.size(); i++) {
        searchers[i] = targets.get(i).getShard(0).acquireSearcher("search");
        try {
          Object[] results = queryShard(request, source, targets.get(i), searchers[i], query);
          shardTops[i] = (TopDocs) results[0];
          for (ScoreDoc doc : shardTops[i].scoreDocs) {
            doc.shardIndex = i;
          }
          for (int p = 0; p < phases.size(); p++) {
            phaseResults.get(p).add(results[p + 1]);
          }
        } catch (Exception e) {
          throw new SearchPhaseExecutionException("query", e);
        }
      }
      TopDocs top = TopDocs.merge(source.from(), source.size(), shardTops);
      SearchHit[] hits = new SearchHit[top.scoreDocs.length];
      float maxScore = Float.NaN;
      for (int i = 0; i < hits.length; i++) {
        ScoreDoc doc = top.scoreDocs[i];
        hits[i] = fetch(source, targets.get(doc.shardIndex), searchers[doc.shardIndex], doc);
        maxScore = Float.isNaN(maxScore) ? doc.score : Math.max(maxScore, doc.score);
      }
      TotalHits total = source.trackTotalHitsUpTo() < 0 ? null
          : top.totalHits.relation() == TotalHits.Relation.EQUAL_TO ? top.totalHits
          : new TotalHits(Math.min(top.totalHits.value(), source.trackTotalHitsUpTo()),
              TotalHits.Relation.GREATER_THAN_OR_EQUAL_TO);
      SearchResponse response = new SearchResponse(new SearchHits(hits, total, maxScore),
          (System.nanoTime() - start) / 1_000_000, targets.size());
      for (int p = 0; p < phases.size(); p++) {
        phases.get(p).reduce(request, phaseResults.get(p), response);
      }
      return response;
    } finally {
      for (Engine.Searcher searcher : searchers) {
        if (searcher != null) {
          searcher.close();
        }
      }
    }
  }

  /** Rewrites until the same builder comes back. */
  static QueryBuilder rewrite(QueryBuilder query, QueryRewriteContext context) throws IOException {
    for (QueryBuilder next = query.rewrite(context); next != query; next = query.rewrite(context)) {
      query = next;
    }
    return query;
  }

  /** The shard's top docs, then each phase's shard result (null where it did not run). */
  private Object[] queryShard(SearchRequest request, SearchSourceBuilder source,
      IndexService index, Engine.Searcher searcher, QueryBuilder query) throws IOException {
    int window = source.from() + source.size();
    if (window > MAX_RESULT_WINDOW) {
      throw new IllegalArgumentException("Result window is too large, from + size must be less "
          + "than or equal to: [" + MAX_RESULT_WINDOW + "] but was [" + window + "]. This limit "
          + "can be set by changing the [index.max_result_window] index level setting.");
    }
    // The query crosses to the shard as bytes, as between nodes.
    QueryBuilder shardQuery = writeables.copy(out -> out.writeNamedWriteable(query),
        in -> in.readNamedWriteable(QueryBuilder.class));
    QueryShardContext context = new QueryShardContext(index, searcher.getIndexReader());
    int numHits = Math.max(1, window);
    List<CollectorManager<?, ?>> managers = new ArrayList<>();
    managers.add(new TopScoreDocCollectorManager(numHits,
        Math.max(numHits, source.trackTotalHitsUpTo())));
    List<Integer> running = new ArrayList<>();
    for (int p = 0; p < phases.size(); p++) {
      CollectorManager<?, ?> manager = phases.get(p).shardCollector(request, context);
      if (manager != null) {
        running.add(p);
        managers.add(manager);
      }
    }
    Object[] collected = searcher.searcher().search(shardQuery.toQuery(context),
        new MultiCollectorManager(managers.toArray(CollectorManager[]::new)));
    Object[] results = new Object[phases.size() + 1];
    results[0] = collected[0];
    for (int r = 0; r < running.size(); r++) {
      results[running.get(r) + 1] = collected[r + 1];
    }
    return results;
  }

  private SearchHit fetch(SearchSourceBuilder source, IndexService index,
      Engine.Searcher searcher, ScoreDoc scoreDoc) throws IOException {
    Document doc = searcher.searcher().storedFields().document(scoreDoc.doc,
        Set.of("_id", "_source"));
    byte[] bytes = doc.getBinaryValue("_source").bytes;
    Map<String, Object> sourceMap = null;
    FetchSourceContext fetchSource = source.fetchSource();
    BytesReference hitSource = new BytesReference(bytes);
    if (fetchSource != null && !fetchSource.fetchSource()) {
      hitSource = null;
    } else if (fetchSource != null && fetchSource.filters()) {
      sourceMap = XContentHelper.convertToMap(hitSource, true, null).v2();
      hitSource = BytesReference.bytes(XContentBuilder.builder(null).map(
          fetchSource.filter(sourceMap)));
    }
    SearchHit hit = new SearchHit(index.index().getName(), doc.get("_id"), scoreDoc.score,
        hitSource);
    MapperService mapper = index.mapperService();
    for (String pattern : source.fetchFields()) {
      if (sourceMap == null) {
        sourceMap = XContentHelper.convertToMap(new BytesReference(bytes), true, null).v2();
      }
      String regex = pattern.replace(".", "\\.").replace("*", ".*");
      for (MappedFieldType type : mapper.fieldTypes()) {
        if (type.name().matches(regex)) {
          List<Object> values = new ArrayList<>();
          for (Object value : MapperService.extract(sourceMap, type.name())) {
            values.addAll(FieldMappers.fetch(type, value));
          }
          if (!values.isEmpty()) {
            hit.getFields().put(type.name(), new DocumentField(type.name(), values));
          }
        }
      }
    }
    List<LeafReaderContext> leaves = searcher.getIndexReader().leaves();
    LeafReaderContext leaf = leaves.get(ReaderUtil.subIndex(scoreDoc.doc, leaves));
    for (String name : source.docValueFields()) {
      MappedFieldType type = mapper.fieldType(name);
      if (type != null) {
        List<Object> values = FieldMappers.docValues(type, leaf.reader(), scoreDoc.doc - leaf.docBase);
        if (!values.isEmpty()) {
          hit.getFields().put(name, new DocumentField(name, values));
        }
      }
    }
    return hit;
  }
}
