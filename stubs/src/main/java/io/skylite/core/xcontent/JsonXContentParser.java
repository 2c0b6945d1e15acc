package io.skylite.core.xcontent;

import com.fasterxml.jackson.core.JsonLocation;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the host's JSON parser, on Jackson's. */
public class JsonXContentParser implements XContentParser {
  private final JsonParser parser;

  public JsonXContentParser(byte[] content) {
    try {
      this.parser = XContentBuilder.JSON.createParser(content);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Override
  public Token nextToken() throws IOException {
    return token(parser.nextToken());
  }

  @Override
  public Token currentToken() {
    return token(parser.currentToken());
  }

  private static Token token(JsonToken t) {
    if (t == null) {
      return null;
    }
    return switch (t) {
      case START_OBJECT -> Token.START_OBJECT;
      case END_OBJECT -> Token.END_OBJECT;
      case START_ARRAY -> Token.START_ARRAY;
      case END_ARRAY -> Token.END_ARRAY;
      case FIELD_NAME -> Token.FIELD_NAME;
      case VALUE_STRING -> Token.VALUE_STRING;
      case VALUE_NUMBER_INT, VALUE_NUMBER_FLOAT -> Token.VALUE_NUMBER;
      case VALUE_TRUE, VALUE_FALSE -> Token.VALUE_BOOLEAN;
      case VALUE_NULL -> Token.VALUE_NULL;
      default -> Token.VALUE_EMBEDDED_OBJECT;
    };
  }

  @Override
  public String currentName() throws IOException {
    return parser.currentName();
  }

  @Override
  public String text() throws IOException {
    return currentToken() == Token.VALUE_NULL ? null : parser.getText();
  }

  @Override
  public int intValue() throws IOException {
    return currentToken() == Token.VALUE_STRING ? Integer.parseInt(text()) : parser.getIntValue();
  }

  @Override
  public long longValue() throws IOException {
    return currentToken() == Token.VALUE_STRING ? Long.parseLong(text()) : parser.getLongValue();
  }

  @Override
  public double doubleValue() throws IOException {
    return currentToken() == Token.VALUE_STRING
        ? Double.parseDouble(text())
        : parser.getDoubleValue();
  }

  @Override
  public boolean booleanValue() throws IOException {
    if (currentToken() == Token.VALUE_STRING) {
      String text = text();
      if (!text.equals("true") && !text.equals("false")) {
        throw new IllegalArgumentException(
            "Failed to parse value [" + text + "] as only [true] or [false] are allowed.");
      }
      return text.equals("true");
    }
    return parser.getBooleanValue();
  }

  @Override
  public Object objectText() throws IOException {
    return switch (currentToken()) {
      case VALUE_NUMBER -> parser.getNumberValue();
      case VALUE_BOOLEAN -> parser.getBooleanValue();
      case VALUE_NULL -> null;
      default -> parser.getText();
    };
  }

  @Override
  public Map<String, Object> map() throws IOException {
    Token t = currentToken();
    if (t == null || t == Token.FIELD_NAME) {
      t = nextToken();
    }
    if (t != Token.START_OBJECT) {
      throw new XContentParseException(getTokenLocation(), "Failed to parse object: expecting "
          + Token.START_OBJECT + " but got " + t);
    }
    Map<String, Object> map = new LinkedHashMap<>();
    while (nextToken() != Token.END_OBJECT) {
      String name = currentName();
      nextToken();
      map.put(name, readValue());
    }
    return map;
  }

  @Override
  public List<Object> list() throws IOException {
    if (currentToken() == null || currentToken() == Token.FIELD_NAME) {
      nextToken();
    }
    List<Object> list = new ArrayList<>();
    while (nextToken() != Token.END_ARRAY) {
      list.add(readValue());
    }
    return list;
  }

  private Object readValue() throws IOException {
    return switch (currentToken()) {
      case START_OBJECT -> map();
      case START_ARRAY -> list();
      default -> objectText();
    };
  }

  @Override
  public void skipChildren() throws IOException {
    parser.skipChildren();
  }

  @Override
  public DeprecationHandler getDeprecationHandler() {
    return LoggingDeprecationHandler.INSTANCE;
  }

  @Override
  public XContentLocation getTokenLocation() {
    JsonLocation l = parser.currentTokenLocation();
    return new XContentLocation(l.getLineNr(), l.getColumnNr());
  }

  @Override
  public void close() throws IOException {
    parser.close();
  }
}
