package io.skylite.core.action;

import io.skylite.core.common.io.stream.Writeable;

/** Stand-in for the host's base of transport responses. */
public abstract class ActionResponse implements Writeable {}
