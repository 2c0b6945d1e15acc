package io.skylite.core.mapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;

/**
 * Stand-in for the host's mapping of an index: the mapped fields under their full (dotted) names,
 * and the parse of a source document into Lucene fields. Source fields that are not mapped are kept
 * in {@code _source} only.
 */
public class MapperService {
  static final Set<String> TYPES =
      Set.of("geo_point", "geo_shape", "point", "shape", "graph_edge", "long", "integer", "short",
          "byte", "double", "float", "date", "keyword", "boolean", "binary");

  private final Map<String, MappedFieldType> fields = new LinkedHashMap<>();

  /** Reads a mapping's {@code properties}; objects nest their own {@code properties}. */
  public MapperService(Map<String, Object> properties) {
    add("", properties);
  }

  @SuppressWarnings("unchecked")
  private void add(String prefix, Map<String, Object> properties) {
    for (Map.Entry<String, Object> e : properties.entrySet()) {
      String name = prefix + e.getKey();
      if (!(e.getValue() instanceof Map<?, ?> mapping)) {
        throw new IllegalArgumentException("Expected map for property [" + name + "]");
      }
      Map<String, Object> params = new LinkedHashMap<>((Map<String, Object>) mapping);
      Object type = params.remove("type");
      Object nested = params.remove("properties");
      if (nested instanceof Map<?, ?> && (type == null || type.equals("object"))) {
        add(name + ".", (Map<String, Object>) nested);
        continue;
      }
      if (!TYPES.contains(type)) {
        throw new IllegalArgumentException(
            "No handler for type [" + type + "] declared on field [" + name + "]");
      }
      boolean docValues = !type.equals("binary") && !Boolean.FALSE.equals(params.get("doc_values"));
      fields.put(name, new MappedFieldType(name, (String) type, docValues));
    }
  }

  /** The mapped field of that full name, or null. */
  public MappedFieldType fieldType(String name) {
    return fields.get(name);
  }

  public Collection<MappedFieldType> fieldTypes() {
    return fields.values();
  }

  /** The Lucene document of a source: {@code _id}, {@code _source} and the mapped fields. */
  public Document parse(String id, Map<String, Object> source, byte[] sourceBytes) {
    Document doc = new Document();
    doc.add(new StringField("_id", id, Field.Store.YES));
    doc.add(new StoredField("_source", sourceBytes));
    List<Field> fields = new ArrayList<>();
    walk("", source, fields, id);
    fields.forEach(doc::add);
    return doc;
  }

  private void walk(String prefix, Object value, List<Field> out, String id) {
    if (value instanceof List<?> list) {
      list.forEach(v -> walk(prefix, v, out, id));
    } else if (value instanceof Map<?, ?> map) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        String name = prefix + e.getKey();
        MappedFieldType type = fields.get(name);
        if (type == null) {
          walk(name + ".", e.getValue(), out, id);
          continue;
        }
        try {
          FieldMappers.index(type, e.getValue(), out);
        } catch (RuntimeException ex) {
          throw new IllegalArgumentException("failed to parse field [" + name + "] of type ["
              + type.typeName() + "] in document with id [" + id + "]", ex);
        }
      }
    }
  }

  /** The values under a dotted path of a source, through objects and arrays. */
  public static List<Object> extract(Map<String, Object> source, String path) {
    List<Object> out = new ArrayList<>();
    extract(source, path, out);
    return out;
  }

  private static void extract(Object node, String path, List<Object> out) {
    if (node instanceof List<?> list) {
      list.forEach(v -> extract(v, path, out));
    } else if (node instanceof Map<?, ?> map) {
      for (Map.Entry<?, ?> e : map.entrySet()) {
        String key = String.valueOf(e.getKey());
        if (key.equals(path)) {
          if (e.getValue() != null) {
            out.add(e.getValue());
          }
        } else if (path.startsWith(key + ".")) {
          extract(e.getValue(), path.substring(key.length() + 1), out);
        }
      }
    }
  }
}
