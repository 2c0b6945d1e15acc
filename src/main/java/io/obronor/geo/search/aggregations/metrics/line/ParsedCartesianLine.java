/*
 * Parsed cartesian line result, reported under type "line"; all parsing and rendering come from
 * ParsedLine.
 */
package io.obronor.geo.search.aggregations.metrics.line;

import io.skylite.core.xcontent.XContentParser;

import java.io.IOException;

public class ParsedCartesianLine extends ParsedLine {

    public static ParsedCartesianLine fromXContent(XContentParser parser, String name) throws IOException {
        return parse(parser, name, new ParsedCartesianLine());
    }

    @Override
    public String getType() {
        return "line";
    }
}
