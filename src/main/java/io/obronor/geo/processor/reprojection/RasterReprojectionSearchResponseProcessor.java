package io.obronor.geo.processor.reprojection;

import io.skylite.common.collect.Tuple;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ParseField;
import io.skylite.core.action.search.SearchResponse;
import io.skylite.core.autoscale.HeavyWorkTracker;
import io.skylite.core.common.bytes.BytesReference;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.core.search.SearchHit;
import io.skylite.core.search.SearchRequest;
import io.skylite.core.search.pipeline.SearchProcessor;
import io.skylite.core.search.pipeline.SearchResponseProcessor;
import io.skylite.core.xcontent.MediaType;
import io.skylite.core.xcontent.XContentBuilder;
import io.skylite.core.xcontent.XContentHelper;
import io.skylite.geographic.referencing.CRSProviderInterface;
import io.skylite.geographic.referencing.CRSProviderRegistry;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reprojects a stored raster sub-document into another CRS, reading the source a strip at a time.
 *
 * <p>Each hit carries a base64 image ({@code field}) and the extent it covers ({@code extent_field},
 * written as {@code {"west", "south", "east", "north"}} in the source CRS). The processor builds the
 * target-to-source transform once per response and then drives a {@link StripedResampler} from the
 * source one strip at a time.
 *
 * <p>The pixel map depends only on the source extent and the source and output dimensions, so it is
 * cached and reused for every hit in the response that shares them.
 *
 * <p>{@code mode} picks colour or measurements, {@code width} / {@code height} set the output size
 * (the source size when not positive), and {@code interpolation} chooses how pixels are sampled.
 */
public class RasterReprojectionSearchResponseProcessor extends AbstractProcessor implements SearchResponseProcessor {

    public static final ParseField TYPE = new ParseField("reproject_raster");

    // Default cap on the number of images reprojected in one response.
    static final int DEFAULT_MAX_IMAGES = 25;

    private final String imageField;
    private final String extentField;
    private final String targetField;
    private final String sourceCRS;
    private final String targetCRS;
    private final int width;
    private final int height;
    private final RasterResampler.Interpolation interpolation;
    private final int maxImages;
    private final int stripHeight;
    private final boolean ignoreMissing;
    private final String provider;
    private final Mode mode;
    private final Double nodata;

    /**
     * How a hit's bytes are treated.
     *
     * <p>{@link #COLOUR} reads an image and returns the warped image as PNG. {@link #SAMPLES} reads
     * measurements and returns them warped as little-endian {@code float32}, with holes returned as
     * NaN. {@link #AUTO} chooses per hit: bytes that open as floating-point samples are treated as
     * measurements, anything else as colour.
     */
    public enum Mode {
        AUTO,
        COLOUR,
        SAMPLES;

        public static Mode of(String name) {
            for (Mode mode : values()) {
                if (mode.name().equalsIgnoreCase(name)) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("[mode] must be one of auto, colour, samples; got [" + name + "]");
        }
    }

    RasterReprojectionSearchResponseProcessor(
        String tag,
        String description,
        boolean ignoreFailure,
        String imageField,
        String extentField,
        String targetField,
        String sourceCRS,
        String targetCRS,
        int width,
        int height,
        RasterResampler.Interpolation interpolation,
        int maxImages,
        int stripHeight,
        boolean ignoreMissing,
        Mode mode,
        Double nodata,
        String provider
    ) {
        super(tag, description, ignoreFailure);
        this.imageField = imageField;
        this.extentField = extentField;
        this.targetField = targetField;
        this.sourceCRS = sourceCRS;
        this.targetCRS = targetCRS;
        this.width = width;
        this.height = height;
        this.interpolation = interpolation;
        this.maxImages = maxImages;
        this.stripHeight = stripHeight;
        this.ignoreMissing = ignoreMissing;
        this.mode = mode;
        this.nodata = nodata;
        this.provider = provider;
    }

    @Override
    public String getType() {
        return TYPE.getPreferredName();
    }

    @Override
    public SearchResponse processResponse(SearchRequest request, SearchResponse response) throws Exception {
        SearchHit[] hits = response.getHits() == null ? null : response.getHits().getHits();
        if (hits == null || hits.length == 0) {
            return response;
        }
        CRSProviderInterface.CRSHandler<?> handler = CRSProviderRegistry.fromName(provider)
            .createCRSHandler(targetCRS, sourceCRS, GeometryProcessorFieldType.SHAPE);

        // Each rewritten source is parsed from the hit's source bytes and written back to the hit.
        Map<String, RasterResampler.PixelMap> maps = new HashMap<>();
        int reprojected = 0;
        int skipped = 0;
        for (SearchHit hit : hits) {
            // Past the cap a hit is returned untransformed and counted as skipped.
            if (reprojected >= maxImages) {
                skipped++;
                continue;
            }
            if (hit.hasSource() == false) {
                continue;
            }
            BytesReference sourceRef = hit.getSourceRef();
            Tuple<? extends MediaType, Map<String, Object>> typed = XContentHelper.convertToMap(sourceRef, false, null);
            Map<String, Object> source = typed.v2();
            if (reprojectInto(source, handler, maps)) {
                reprojected++;
                XContentBuilder builder = XContentBuilder.builder(typed.v1().xContent());
                builder.map(source);
                hit.sourceRef(BytesReference.bytes(builder));
            }
        }
        if (skipped > 0) {
            // The note goes into the first hit that has a source, written back as the images are.
            SearchHit first = java.util.Arrays.stream(hits).filter(SearchHit::hasSource).findFirst().get();
            Tuple<? extends MediaType, Map<String, Object>> typed = XContentHelper.convertToMap(first.getSourceRef(), false, null);
            typed.v2()
                .put(
                    targetField + "_truncated",
                    skipped
                        + " further images were not reprojected because the per-response cap of "
                        + maxImages
                        + " was reached"
                );
            first.sourceRef(BytesReference.bytes(XContentBuilder.builder(typed.v1().xContent()).map(typed.v2())));
        }
        return response;
    }

    /**
     * Reprojects the image of every holder of the image field in a source, returning whether any
     * holder was rewritten.
     */
    private boolean reprojectInto(Map<String, Object> source, CRSProviderInterface.CRSHandler<?> handler, Map<String, RasterResampler.PixelMap> maps)
        throws Exception {
        List<Map<String, Object>> holders = holdersOf(source, imageField);
        boolean changed = false;
        String imageLeaf = leafOf(imageField);
        String extentLeaf = leafOf(extentField);
        for (Map<String, Object> holder : holders) {
            Object encoded = holder.get(imageLeaf);
            Object extent = holder.get(extentLeaf);
            if (encoded == null || (extent instanceof Map) == false) {
                if (ignoreMissing) {
                    continue;
                }
                throw new IllegalArgumentException("a hit has no [" + imageField + "] or no [" + extentField + "]; set ignore_missing to skip such hits");
            }
            RasterResampler.Extent from = extentOf((Map<String, Object>) extent);
            byte[] bytes = Base64.getDecoder().decode(String.valueOf(encoded));
            boolean asSamples = mode == Mode.SAMPLES;
            if (mode == Mode.AUTO) {
                try (RasterSamples probe = RasterSamples.open(bytes, nodata)) {
                    asSamples = probe != null && probe.floatingPoint();
                }
            }
            if (asSamples ? reprojectSamples(holder, bytes, from, maps, handler) : reprojectColour(holder, bytes, from, maps, handler)) {
                holder.put(targetField + "_crs", targetCRS);
                holder.put(targetField + "_interpolation", interpolation.name().toLowerCase(java.util.Locale.ROOT));
                changed = true;
            }
        }
        return changed;
    }

    /** Reprojects an image, writing the warped image back as base64 PNG. */
    private boolean reprojectColour(
        Map<String, Object> holder,
        byte[] bytes,
        RasterResampler.Extent from,
        Map<String, RasterResampler.PixelMap> maps,
        CRSProviderInterface.CRSHandler<?> handler
    ) throws Exception {
        try (HeavyWorkTracker.Handle work = HeavyWorkTracker.get().begin()) {
            try (RasterImage image = RasterImage.open(bytes)) {
                if (image == null) {
                    // Bytes that cannot be decoded are skipped unless missing data is an error.
                    if (ignoreMissing) {
                        return false;
                    }
                    throw new IllegalArgumentException("a hit's [" + imageField + "] could not be read as an image");
                }
                int outWidth = width > 0 ? width : image.width();
                int outHeight = height > 0 ? height : image.height();
                RasterResampler.PixelMap map = mapFor(handler, maps, from, image.width(), image.height(), outWidth, outHeight);

                RasterImage.PngWriter writer = new RasterImage.PngWriter(outWidth, outHeight);
                StripedResampler.resample(
                    map,
                    image::rows,
                    image.width(),
                    image.height(),
                    image.bytesPerPixel(),
                    interpolation,
                    stripHeight,
                    writer::strip
                );
                holder.put(targetField, Base64.getEncoder().encodeToString(writer.encode()));
                noteCoverage(holder, map);
                return true;
            }
        }
    }

    /** Reprojects gridded measurements, writing them back as little-endian float32 with NaN holes. */
    private boolean reprojectSamples(
        Map<String, Object> holder,
        byte[] bytes,
        RasterResampler.Extent from,
        Map<String, RasterResampler.PixelMap> maps,
        CRSProviderInterface.CRSHandler<?> handler
    ) throws Exception {
        try (HeavyWorkTracker.Handle work = HeavyWorkTracker.get().begin()) {
            try (RasterSamples raster = RasterSamples.open(bytes, nodata)) {
                if (raster == null) {
                    if (ignoreMissing) {
                        return false;
                    }
                    throw new IllegalArgumentException(
                        "a hit's [" + imageField + "] could not be read as measurements"
                    );
                }
                int outWidth = width > 0 ? width : raster.width();
                int outHeight = height > 0 ? height : raster.height();
                int bands = raster.bands();
                RasterResampler.PixelMap map = mapFor(handler, maps, from, raster.width(), raster.height(), outWidth, outHeight);

                // Sized from the exact output, so the strips can be written into place as they are produced.
                java.nio.ByteBuffer out = java.nio.ByteBuffer.allocate(outWidth * outHeight * bands * Float.BYTES)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
                StripedResampler.resampleSamples(
                    map,
                    raster::samples,
                    raster.width(),
                    raster.height(),
                    bands,
                    interpolation,
                    stripHeight,
                    (firstRow, rows, samples) -> {
                        out.position(firstRow * outWidth * bands * Float.BYTES);
                        for (float sample : samples) {
                            out.putFloat(sample);
                        }
                    }
                );

                holder.put(targetField, Base64.getEncoder().encodeToString(out.array()));
                holder.put(targetField + "_width", outWidth);
                holder.put(targetField + "_height", outHeight);
                holder.put(targetField + "_bands", bands);
                holder.put(targetField + "_format", "float32le");
                holder.put(targetField + "_nodata", "NaN");
                noteCoverage(holder, map);
                return true;
            }
        }
    }

    private RasterResampler.PixelMap mapFor(
        CRSProviderInterface.CRSHandler<?> handler,
        Map<String, RasterResampler.PixelMap> maps,
        RasterResampler.Extent from,
        int sourceWidth,
        int sourceHeight,
        int outWidth,
        int outHeight
    ) throws Exception {
        // The map also depends on the source and output dimensions, so they are part of the key.
        String key = from + "|" + sourceWidth + "x" + sourceHeight + "->" + outWidth + "x" + outHeight;
        RasterResampler.PixelMap map = maps.get(key);
        if (map == null) {
            RasterResampler.Extent to = targetExtentOf(from);
            map = RasterResampler.map(handler, from, sourceWidth, sourceHeight, to, outWidth, outHeight, 0.0);
            maps.put(key, map);
        }
        return map;
    }

    /** Marks an output that is only partly covered by its source, with the count of uncovered pixels. */
    private void noteCoverage(Map<String, Object> holder, RasterResampler.PixelMap map) {
        if (map.partiallyCovered()) {
            holder.put(targetField + "_coverage", "partial: " + map.outside() + " of " + map.size() + " pixels have no source");
        }
    }

    /**
     * The footprint of the output in the target CRS, taken from the reprojected south-west and
     * north-east corners of the source extent.
     */
    private RasterResampler.Extent targetExtentOf(RasterResampler.Extent from) throws Exception {
        // The pixel map uses the target-to-source handler; the corners need the source-to-target one.
        CRSProviderInterface.CRSHandler<?> forward = CRSProviderRegistry.fromName(provider)
            .createCRSHandler(sourceCRS, targetCRS, GeometryProcessorFieldType.SHAPE);
        double[] out = new double[2];
        forward.reproject(new double[] { from.west(), from.south() }, out, 0.0);
        double west = out[0], south = out[1];
        forward.reproject(new double[] { from.east(), from.north() }, out, 0.0);
        return new RasterResampler.Extent(west, south, out[0], out[1]);
    }

    /** A field is either directly in the source or in a sub-object or an array of sub-objects. */
    static List<Map<String, Object>> holdersOf(Map<String, Object> source, String path) {
        List<Map<String, Object>> holders = new ArrayList<>();
        int dot = path.indexOf('.');
        if (dot < 0) {
            holders.add(source);
            return holders;
        }
        Object parent = source.get(path.substring(0, dot));
        if (parent instanceof List<?>) {
            for (Object each : (List<?>) parent) {
                if (each instanceof Map<?, ?>) {
                    holders.add((Map<String, Object>) each);
                }
            }
        } else if (parent instanceof Map<?, ?>) {
            holders.add((Map<String, Object>) parent);
        }
        return holders;
    }

    static String leafOf(String path) {
        int dot = path.lastIndexOf('.');
        return dot < 0 ? path : path.substring(dot + 1);
    }

    static RasterResampler.Extent extentOf(Map<String, Object> bbox) {
        return new RasterResampler.Extent(number(bbox, "west"), number(bbox, "south"), number(bbox, "east"), number(bbox, "north"));
    }

    private static double number(Map<String, Object> bbox, String key) {
        Object value = bbox.get(key);
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        throw new IllegalArgumentException("bbox is missing a numeric [" + key + "]");
    }

    public static final class Factory implements SearchProcessor.Factory<RasterReprojectionSearchResponseProcessor> {

        @Override
        public RasterReprojectionSearchResponseProcessor create(
            Map<String, SearchProcessor.Factory<RasterReprojectionSearchResponseProcessor>> processorFactories,
            String tag,
            String description,
            boolean ignoreFailure,
            Map<String, Object> config,
            SearchProcessor.PipelineContext pipelineContext
        ) {
            String type = TYPE.getPreferredName();
            String field = ConfigurationUtils.readStringProperty(type, tag, config, "field");
            String extentField = ConfigurationUtils.readStringProperty(type, tag, config, "extent_field");
            String targetField = ConfigurationUtils.readStringProperty(type, tag, config, "target_field", field + "_reprojected");
            String sourceCRS = ConfigurationUtils.readStringProperty(type, tag, config, "source_crs", "CRS:84");
            String targetCRS = ConfigurationUtils.readStringProperty(type, tag, config, "target_crs", "EPSG:3857");
            int width = ConfigurationUtils.readIntProperty(type, tag, config, "width", 0);
            int height = ConfigurationUtils.readIntProperty(type, tag, config, "height", 0);

            // Per-pipeline cap on the images reprojected in one response.
            int maxImages = ConfigurationUtils.readIntProperty(type, tag, config, "max_images", DEFAULT_MAX_IMAGES);
            int stripHeight = ConfigurationUtils.readIntProperty(type, tag, config, "strip_height", StripedResampler.DEFAULT_STRIP_HEIGHT);
            boolean ignoreMissing = ConfigurationUtils.readBooleanProperty(type, tag, config, "ignore_missing", true);
            Mode mode = Mode.of(ConfigurationUtils.readStringProperty(type, tag, config, "mode", "auto"));
            Object nodataValue = config.remove("nodata");
            Double nodata = nodataValue == null ? null : Double.valueOf(String.valueOf(nodataValue));
            String provider = ConfigurationUtils.readStringProperty(type, tag, config, "provider", "sis");
            RasterResampler.Interpolation interpolation = RasterResampler.Interpolation.of(
                ConfigurationUtils.readStringProperty(type, tag, config, "interpolation", "nearest")
            );
            if (maxImages <= 0) {
                throw new IllegalArgumentException("[max_images] must be positive; zero would reproject nothing while looking configured");
            }
            return new RasterReprojectionSearchResponseProcessor(
                tag,
                description,
                ignoreFailure,
                field,
                extentField,
                targetField,
                sourceCRS,
                targetCRS,
                width,
                height,
                interpolation,
                maxImages,
                stripHeight,
                ignoreMissing,
                mode,
                nodata,
                provider
            );
        }
    }
}
