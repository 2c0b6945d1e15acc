/*
 * Holds a line aggregation result read back from a response and writes it out in the same GeoJSON
 * Feature shape: a geometry plus a properties object with complete, count, size and optional
 * sort_values. Subclasses call parse, which hands the parser to fill; fill routes the geometry
 * object through parseGeometry, parseCoordinates and parsePoint and the properties object to
 * parseProperties, skipping anything else. Fields absent from the input keep their defaults: no
 * coordinates, complete true, zero count and size, and null sort values.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.aggregations.Aggregation;
import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensearch.search.aggregations.ParsedAggregation;

public abstract class ParsedLine extends ParsedAggregation implements Line {

    /**
     * Each entry is one {x, y} pair; an empty array means no geometry.
     */
    private double[][] coordinates = new double[0][];
    private boolean complete = true;
    private long totalCount;
    private int size;
    /**
     * Null when the input had no sort_values, in which case doXContentBody omits the field.
     */
    private List<Object> sortValues;

    @Override
    public double[][] coordinates() {
        return coordinates;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    @Override
    public long totalCount() {
        return totalCount;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public List<Object> sortValues() {
        return sortValues;
    }

    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field("type", "Feature");
        // Zero coordinates render as a null geometry, one as a Point with flat coordinates, and
        // two or more as a LineString of pairs; parseCoordinates accepts both coordinate forms, so
        // the output reads back as the same points.
        if (coordinates.length == 0) {
            builder.nullField("geometry");
        } else {
            builder.startObject("geometry");
            if (coordinates.length == 1) {
                builder.field("type", "Point");
                builder.startArray("coordinates");
                builder.value(coordinates[0][0]);
                builder.value(coordinates[0][1]);
                builder.endArray();
            } else {
                builder.field("type", "LineString");
                builder.startArray("coordinates");
                for (double[] coordinate : coordinates) {
                    builder.startArray();
                    builder.value(coordinate[0]);
                    builder.value(coordinate[1]);
                    builder.endArray();
                }
                builder.endArray();
            }
            builder.endObject();
        }
        builder.startObject("properties");
        builder.field("complete", complete);
        builder.field("count", totalCount);
        builder.field("size", size);
        if (sortValues != null) {
            builder.field("sort_values", sortValues);
        }
        builder.endObject();
        return builder;
    }

    /**
     * Fills the given subclass instance and returns it, so each subclass keeps its own type while
     * sharing the parsing.
     */
    protected static <T extends ParsedLine> T parse(XContentParser parser, String name, T line) throws IOException {
        fill(parser, name, line);
        return line;
    }

    private static void fill(XContentParser parser, String name, ParsedLine line) throws IOException {
        line.setName(name);
        String currentFieldName = null;
        XContentParser.Token token;
        // Expects the parser inside the aggregation object and reads until its closing END_OBJECT;
        // currentFieldName keeps the last name seen so each value is matched to it.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if ("geometry".equals(currentFieldName)) {
                // A null or scalar geometry is ignored, leaving the coordinates empty.
                if (token == XContentParser.Token.START_OBJECT) {
                    line.coordinates = parseGeometry(parser);
                }
            } else if ("properties".equals(currentFieldName) && token == XContentParser.Token.START_OBJECT) {
                parseProperties(parser, line);
            } else if (Aggregation.CommonFields.META.getPreferredName().equals(currentFieldName)
                && token == XContentParser.Token.START_OBJECT) {
                line.metadata = Collections.unmodifiableMap(parser.map());
            } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
                parser.skipChildren();
            }
        }
    }

    private static double[][] parseGeometry(XContentParser parser) throws IOException {
        double[][] coordinates = new double[0][];
        String currentFieldName = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if ("coordinates".equals(currentFieldName) && token == XContentParser.Token.START_ARRAY) {
                coordinates = parseCoordinates(parser);
            } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
                parser.skipChildren();
            }
        }
        return coordinates;
    }

    private static double[][] parseCoordinates(XContentParser parser) throws IOException {
        List<double[]> points = new ArrayList<>();
        double[] flat = new double[2];
        int flatCount = 0;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_ARRAY) {
            // Nested arrays are LineString points; bare numbers are a Point's flat coordinates.
            if (token == XContentParser.Token.START_ARRAY) {
                points.add(parsePoint(parser));
            } else {
                // A bare [x, y] geometry parses as flat numbers.
                if (flatCount < flat.length) {
                    // Only the first two numbers are stored, but every number is counted.
                    flat[flatCount] = parser.doubleValue();
                }
                flatCount++;
            }
        }
        if (points.isEmpty() == false) {
            return points.toArray(new double[0][]);
        }
        // [1.5, 2.5] gives one point, while a single number or an empty array gives no
        // coordinates; if both forms appear, the nested points win.
        return flatCount >= 2 ? new double[][] { flat } : new double[0][];
    }

    /**
     * Missing values default to 0 and extras are ignored: [7] gives {7, 0} and [1, 2, 3] gives {1,
     * 2}.
     */
    private static double[] parsePoint(XContentParser parser) throws IOException {
        double x = 0;
        double y = 0;
        int at = 0;
        while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
            if (at == 0) {
                x = parser.doubleValue();
            } else if (at == 1) {
                y = parser.doubleValue();
            }
            at++;
        }
        return new double[] { x, y };
    }

    /**
     * Reads the properties object up to its END_OBJECT; an object or array under any other name is
     * skipped.
     */
    private static void parseProperties(XContentParser parser, ParsedLine line) throws IOException {
        String currentFieldName = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                currentFieldName = parser.currentName();
            } else if ("complete".equals(currentFieldName)) {
                line.complete = parser.booleanValue();
            } else if ("count".equals(currentFieldName)) {
                line.totalCount = parser.longValue();
            } else if ("size".equals(currentFieldName)) {
                line.size = parser.intValue();
            } else if ("sort_values".equals(currentFieldName) && token == XContentParser.Token.START_ARRAY) {
                // A new list replaces any earlier one, and each element is kept as objectText
                // returns it.
                line.sortValues = new ArrayList<>();
                while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                    line.sortValues.add(parser.objectText());
                }
            } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
                parser.skipChildren();
            }
        }
    }
}
