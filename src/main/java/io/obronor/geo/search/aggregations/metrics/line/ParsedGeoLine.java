/*
 * Parsed geographic line result, reported under type "geo_line"; parsing and rendering come from
 * ParsedLine.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;

public class ParsedGeoLine extends ParsedLine {

    public static ParsedGeoLine fromXContent(XContentParser parser, String name) throws IOException {
        return parse(parser, name, new ParsedGeoLine());
    }

    @Override
    public String getType() {
        return "geo_line";
    }
}
