package io.skylite.core.ingest;

import java.util.Map;

/**
 * Stand-in for the host's readers of processor options. Each removes the key it reads; a missing
 * required option or a value of the wrong kind is a configuration error (400).
 */
public final class ConfigurationUtils {
  private ConfigurationUtils() {}

  public static String readStringProperty(
      String type, String tag, Map<String, Object> config, String name) {
    return readStringProperty(type, tag, config, name, null);
  }

  public static String readStringProperty(
      String type, String tag, Map<String, Object> config, String name, String defaultValue) {
    String value = readOptionalStringProperty(type, tag, config, name);
    if (value == null && defaultValue == null) {
      throw newConfigurationException(type, tag, name, "required property is missing");
    }
    return value == null ? defaultValue : value;
  }

  public static String readOptionalStringProperty(
      String type, String tag, Map<String, Object> config, String name) {
    Object value = config.remove(name);
    if (value == null || value instanceof String) {
      return (String) value;
    }
    throw newConfigurationException(type, tag, name,
        "property isn't a string, but of type [" + value.getClass().getName() + "]");
  }

  public static boolean readBooleanProperty(
      String type, String tag, Map<String, Object> config, String name, boolean defaultValue) {
    Object value = config.remove(name);
    if (value == null) {
      return defaultValue;
    }
    if (value instanceof Boolean b) {
      return b;
    }
    // Strings "true" and "false" are read as booleans here, unlike OpenSearch, which accepts only
    // a Boolean value for this option.
    if (value.equals("true") || value.equals("false")) {
      return value.equals("true");
    }
    throw newConfigurationException(type, tag, name, "property isn't a boolean, but of type ["
        + value.getClass().getName() + "]");
  }

  public static double readDoubleProperty(
      String type, String tag, Map<String, Object> config, String name) {
    Double value = number(type, tag, config, name);
    if (value == null) {
      throw newConfigurationException(type, tag, name, "required property is missing");
    }
    return value;
  }

  public static double readDoubleProperty(
      String type, String tag, Map<String, Object> config, String name, double defaultValue) {
    Double value = number(type, tag, config, name);
    return value == null ? defaultValue : value;
  }

  public static int readIntProperty(
      String type, String tag, Map<String, Object> config, String name, int defaultValue) {
    Double value = number(type, tag, config, name);
    if (value != null && value != Math.rint(value)) {
      throw newConfigurationException(type, tag, name, "property cannot be converted to an int ["
          + value + "]");
    }
    return value == null ? defaultValue : value.intValue();
  }

  private static Double number(String type, String tag, Map<String, Object> config, String name) {
    Object value = config.remove(name);
    if (value == null || value instanceof Number) {
      return value == null ? null : ((Number) value).doubleValue();
    }
    try {
      return Double.parseDouble(value.toString());
    } catch (NumberFormatException e) {
      throw newConfigurationException(type, tag, name, "property cannot be converted to a number ["
          + value + "]");
    }
  }

  /** An error in a processor's option: {@code [property] reason}. */
  public static RuntimeException newConfigurationException(
      String type, String tag, String property, String reason) {
    // Type and tag are ignored here, and the error is a plain IllegalArgumentException, while
    // OpenSearch's version gives an OpenSearchParseException that carries the processor type and
    // tag.
    return new IllegalArgumentException("[" + property + "] " + reason);
  }
}
