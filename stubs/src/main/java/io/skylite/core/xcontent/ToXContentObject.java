package io.skylite.core.xcontent;

/** Stand-in for the host's marker of what renders a whole JSON object. */
public interface ToXContentObject extends ToXContent {}
