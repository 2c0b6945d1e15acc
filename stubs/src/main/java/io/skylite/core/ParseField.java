package io.skylite.core;

import io.skylite.core.xcontent.DeprecationHandler;
import java.util.Arrays;

/** Stand-in for the host's name of a field in a request body, with its deprecated names. */
public class ParseField {
  private final String name;
  private final String[] deprecatedNames;

  public ParseField(String name, String... deprecatedNames) {
    this.name = name;
    this.deprecatedNames = deprecatedNames;
  }

  public String getPreferredName() {
    return name;
  }

  public boolean match(String fieldName, DeprecationHandler handler) {
    return name.equals(fieldName) || Arrays.asList(deprecatedNames).contains(fieldName);
  }

  @Override
  public String toString() {
    return name;
  }

  /** Names shared by many parsers. */
  public static class CommonFields {
    public static final ParseField FIELD = new ParseField("field");
    public static final ParseField FORMAT = new ParseField("format");
    public static final ParseField MISSING = new ParseField("missing");
    public static final ParseField VALUE_TYPE = new ParseField("value_type");
    public static final ParseField NULL_VALUE = new ParseField("null_value");
  }
}
