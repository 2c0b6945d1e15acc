package io.skylite.core.client.node;

/** Stand-in for the host's client of the local node, handed to the REST handlers. */
public class NodeClient {}
