package io.skylite.core.ingest;

/** Stand-in for the host's ingest processor: changes a document before it is indexed. */
public interface IngestProcessor {
  IngestDocument execute(IngestDocument document);

  String getType();
}
