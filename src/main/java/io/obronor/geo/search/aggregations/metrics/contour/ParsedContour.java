/*
 * Rebuilds a contour aggregation result from its GeoJSON-style response body and writes it back
 * out in the same shape. fromXContent walks the top-level object and hands each element of the
 * "features" array to parseFeature. parseFeature passes the "geometry" object to parseGeometry and
 * reads the band numbers from "properties". The collected bands become the unmodifiable list that
 * bands() returns and doXContentBody serializes. Each parse method expects the parser to sit just
 * inside an object and returns at that object's END_OBJECT, so the caller resumes on the token
 * after the nested object.
 */
package io.obronor.geo.search.aggregations.metrics.contour;

import io.skylite.core.xcontent.ToXContent;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.opensearch.search.aggregations.ParsedAggregation;

/** A contour aggregation parsed from a search response. */
public class ParsedContour extends ParsedAggregation implements Contour {

    /**
     * Starts empty, so an instance never filled by fromXContent still reports no bands and
     * serializes an empty features array.
     */
    private List<ContourBand> bands = List.of();

    @Override
    public List<ContourBand> bands() {
        return bands;
    }

    @Override
    public String getType() {
        return "contour";
    }

    public static ParsedContour fromXContent(XContentParser parser, String name) throws IOException {
        ParsedContour contour = new ParsedContour();
        contour.setName(name);
        List<ContourBand> bands = new ArrayList<>();
        String field = null;
        XContentParser.Token token;
        // The last FIELD_NAME seen decides how the next token is handled. Scalar values under
        // other names are passed over, and nested objects or arrays under other names are skipped
        // whole.
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                field = parser.currentName();
            } else if (token == XContentParser.Token.START_ARRAY && "features".equals(field)) {
                // Each iteration's nextToken lands on a feature's START_OBJECT, so parseFeature
                // starts inside it; an empty features array yields no bands.
                while (parser.nextToken() != XContentParser.Token.END_ARRAY) {
                    bands.add(parseFeature(parser));
                }
            } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
                parser.skipChildren();
            }
        }
        // Wrapped so callers of bands() cannot change the parsed result.
        contour.bands = Collections.unmodifiableList(bands);
        return contour;
    }

    private static ContourBand parseFeature(XContentParser parser) throws IOException {
        // Fields absent from the feature keep these defaults: no polygons, NaN value and percent,
        // and zero index, ramp and count. A NaN percent is exactly what doXContentBody omits, so a
        // band without a percent survives a round trip.
        List<double[][]> polygons = List.of();
        double value = Double.NaN;
        double percent = Double.NaN;
        int index = 0;
        double ramp = 0.0;
        double count = 0.0;
        String field = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                field = parser.currentName();
            } else if (token == XContentParser.Token.START_OBJECT && "geometry".equals(field)) {
                polygons = parseGeometry(parser);
            } else if (token == XContentParser.Token.START_OBJECT && "properties".equals(field)) {
                String property = null;
                while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
                    if (token == XContentParser.Token.FIELD_NAME) {
                        property = parser.currentName();
                        continue;
                    }
                    // property holds the name just read, since each value in a well-formed object
                    // follows its name; a scalar under an unlisted name is ignored.
                    switch (property) {
                        case "value" -> value = parser.doubleValue();
                        case "percent" -> percent = parser.doubleValue();
                        case "index" -> index = parser.intValue();
                        case "ramp" -> ramp = parser.doubleValue();
                        case "count" -> count = parser.doubleValue();
                        default -> { }
                    }
                }
            } else if (token == XContentParser.Token.START_OBJECT || token == XContentParser.Token.START_ARRAY) {
                parser.skipChildren();
            }
        }
        return new ContourBand(value, percent, index, ramp, count, polygons);
    }

    /** Reads a MultiPolygon geometry into polygons, each a list of rings of flat [x0, y0, ...] coordinates. */
    private static List<double[][]> parseGeometry(XContentParser parser) throws IOException {
        List<double[][]> polygons = new ArrayList<>();
        String field = null;
        XContentParser.Token token;
        while ((token = parser.nextToken()) != XContentParser.Token.END_OBJECT) {
            if (token == XContentParser.Token.FIELD_NAME) {
                field = parser.currentName();
            } else if (token == XContentParser.Token.START_ARRAY && "coordinates".equals(field)) {
                while (parser.nextToken() != XContentParser.Token.END_ARRAY) { // each polygon
                    List<double[]> rings = new ArrayList<>();
                    while (parser.nextToken() != XContentParser.Token.END_ARRAY) { // each ring
                        List<Double> points = new ArrayList<>();
                        // The loop condition consumes the point's START_ARRAY. The next two tokens
                        // are read as x and then y, and the third closes the point, so each point
                        // contributes exactly two values; a ring [[1,2],[3,4]] becomes [1, 2, 3,
                        // 4].
                        while (parser.nextToken() != XContentParser.Token.END_ARRAY) { // each point
                            parser.nextToken();
                            points.add(parser.doubleValue());
                            parser.nextToken();
                            points.add(parser.doubleValue());
                            parser.nextToken(); // close point
                        }
                        double[] ring = new double[points.size()];
                        for (int i = 0; i < ring.length; i++) {
                            ring[i] = points.get(i);
                        }
                        rings.add(ring);
                    }
                    polygons.add(rings.toArray(new double[0][]));
                }
            } else if (token == XContentParser.Token.START_ARRAY || token == XContentParser.Token.START_OBJECT) {
                parser.skipChildren();
            }
        }
        return polygons;
    }

    @Override
    protected XContentBuilder doXContentBody(XContentBuilder builder, ToXContent.Params params) throws IOException {
        builder.field("type", "FeatureCollection");
        builder.startArray("features");
        for (ContourBand band : bands) {
            builder.startObject();
            builder.field("type", "Feature");
            builder.startObject("geometry");
            builder.field("type", "MultiPolygon");
            builder.startArray("coordinates");
            for (double[][] polygon : band.polygons()) {
                builder.startArray();
                for (double[] ring : polygon) {
                    builder.startArray();
                    // Flat coordinates are emitted as [x, y] pairs; the i + 1 bound means an odd
                    // trailing value is not written.
                    for (int i = 0; i + 1 < ring.length; i += 2) {
                        builder.startArray().value(ring[i]).value(ring[i + 1]).endArray();
                    }
                    builder.endArray();
                }
                builder.endArray();
            }
            builder.endArray();
            builder.endObject();

            builder.startObject("properties");
            builder.field("value", band.value());
            // percent is left out when NaN, while value is written as is, even when NaN.
            if (Double.isNaN(band.percent()) == false) {
                builder.field("percent", band.percent());
            }
            builder.field("index", band.index());
            builder.field("ramp", band.ramp());
            builder.field("count", band.count());
            builder.endObject();
            builder.endObject();
        }
        builder.endArray();
        return builder;
    }
}
