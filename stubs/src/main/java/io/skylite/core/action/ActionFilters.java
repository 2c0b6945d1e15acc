package io.skylite.core.action;

/** Stand-in for the host's filters around transport actions; the stand-in has none. */
public class ActionFilters {}
