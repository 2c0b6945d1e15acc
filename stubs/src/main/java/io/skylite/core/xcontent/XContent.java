package io.skylite.core.xcontent;

/** Stand-in for the host's content format; JSON is the only one, so it is a type only. */
public interface XContent {}
