package io.skylite.core.index.query;

/** Stand-in for the host's context of a query rewrite on the coordinating side. */
public class QueryRewriteContext {}
