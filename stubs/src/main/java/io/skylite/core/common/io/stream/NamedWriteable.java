package io.skylite.core.common.io.stream;

/** Stand-in for the host's writeable that crosses under a name, read back through a registry. */
public interface NamedWriteable extends Writeable {
  String getWriteableName();
}
