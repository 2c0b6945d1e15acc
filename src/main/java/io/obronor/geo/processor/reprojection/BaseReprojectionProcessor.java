/*
 * Reprojects geometries from one coordinate reference system to another. The constructor looks up
 * a CRS provider by name or falls back to a default. It asks that provider for a handler for the
 * source/target pair and the shape type, and wraps the handler with the tolerance in a geometry
 * visitor built once per processor. processGeometry runs each incoming geometry through that
 * visitor. The abstract factory reads the config and fills in defaults, then passes the values to
 * a create overload that each subclass supplies to build the concrete processor.
 */
package io.obronor.geo.processor.reprojection;

import io.obronor.geo.processor.BaseGeometryProcessor;
import io.skylite.common.geometry.Geometry;
import io.skylite.common.processor.AbstractProcessor;
import io.skylite.core.ParseField;
import io.skylite.core.geo.GeometryFormat;
import io.skylite.core.ingest.ConfigurationUtils;
import io.skylite.geographic.referencing.CRSProviderInterface;
import io.skylite.geographic.referencing.CRSProviderRegistry;
import io.skylite.geographic.referencing.GeometryProcessorFieldType;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Map;
import java.util.Optional;

public abstract class BaseReprojectionProcessor extends BaseGeometryProcessor {

    public static final ParseField TYPE = new ParseField("reproject");
    /**
     * Resolved once when the class loads and shared by every instance whose config names no
     * provider.
     */
    private static final CRSProviderInterface DEFAULT_CRS_PROVIDER = CRSProviderRegistry.getDefaultCRSProvider();
    protected final CRSProviderInterface crsProvider;
    private final CRSProviderInterface.CRSHandler<?> crsHandler;
    private final ReprojectionGeometryVisitor reprojector;
    private final double tolerance;
    /**
     * Also the default source CRS, so a config that gives neither source_crs nor target_crs builds
     * a handler from this CRS to itself.
     */
    public static final String DEFAULT_TARGET_CRS = "EPSG:4326";

    protected BaseReprojectionProcessor(String tag,
                                        String description,
                                        String field,
                                        String targetField,
                                        boolean ignoreMissing,
                                        String fromCRS,
                                        String toCRS,
                                        double tolerance,
                                        GeometryProcessorFieldType shapeFieldType,
                                        Optional<String> crsProvider) {
        super(tag, description, field, targetField, ignoreMissing, shapeFieldType);

        if (crsProvider.isPresent()) {
            // An explicit provider name takes precedence over the default provider.
            this.crsProvider = CRSProviderRegistry.fromName(crsProvider.get());
        } else {
            this.crsProvider = DEFAULT_CRS_PROVIDER;
        }

        this.tolerance = tolerance;

        // instantiate the CRSHandler in a privileged block
        try {
            // The handler is created with this class's own privileges, so the provider's setup
            // does not depend on the permissions of callers further up the stack.
            crsHandler = AccessController.doPrivileged((PrivilegedAction<CRSProviderInterface.CRSHandler>) () -> {
                try {
                    return this.crsProvider.createCRSHandler(fromCRS, toCRS, shapeFieldType);
                } catch (Exception e) {
                    // PrivilegedAction cannot throw checked exceptions, so provider failures are
                    // wrapped here; the outer catch then turns them into an
                    // IllegalArgumentException that fails construction.
                    throw new RuntimeException("Failed to create CRSHandler for projection from [" + fromCRS + "] to [" + toCRS + "]", e);
                }
            });
        } catch(Exception e) {
            throw new IllegalArgumentException(e);
        }

        // null indicates transform not supported
        if (crsHandler == null) {
            // A null handler from the provider means it has no transform for this source/target
            // pair.
            throw new IllegalArgumentException("Unable to reproject from: [" + fromCRS + "] to: [" + toCRS + "]: transform not supported");
        }

        // Built once and reused for every geometry this processor reprojects.
        reprojector = new ReprojectionGeometryVisitor(crsHandler, this.tolerance);

    }

    /**
     * The format argument is ignored: the result depends only on the input geometry and the
     * visitor.
     */
    @Override
    public Geometry processGeometry(Geometry inGeometry, GeometryFormat geometryFormat) throws Exception {
        // Reproject the geometry
        return inGeometry.visit(reprojector);
    }


    @Override
    public String getType() {
        return TYPE.getPreferredName();
    }

    CRSProviderInterface.CRSHandler<?> getCrsHandler() {
        return crsHandler;
    }

    public double getTolerance() {
        return tolerance;
    }

    /**
     * Reads and defaults every shared option once, so a subclass implements only the final create
     * overload.
     */
    public abstract static class Factory<T extends BaseReprojectionProcessor> implements AbstractProcessor.Factory<T> {
        @Override
        public T create(Map<String, AbstractProcessor.Factory<?>> registry,
                        String processorTag,
                        String description,
                        Map<String, Object> config) {
            String field = ConfigurationUtils.readStringProperty(TYPE.getPreferredName(), processorTag, config, "field");
            String targetField = ConfigurationUtils.readStringProperty(TYPE.getPreferredName(), processorTag, config, "target_field", field);
            boolean ignoreMissing = ConfigurationUtils.readBooleanProperty(TYPE.getPreferredName(), processorTag, config, "ignore_missing", false);
            // source_crs and target_crs are both optional, and each falls back to
            // DEFAULT_TARGET_CRS when absent.
            String srcCRS = ConfigurationUtils.readOptionalStringProperty(TYPE.getPreferredName(), processorTag, config, "source_crs");
            if (srcCRS == null) {
                srcCRS = DEFAULT_TARGET_CRS;
            }
            String trgtCRS = ConfigurationUtils.readOptionalStringProperty(TYPE.getPreferredName(), processorTag, config, "target_crs");
            if (trgtCRS == null) {
                trgtCRS = DEFAULT_TARGET_CRS;
            }
            // tolerance defaults to 0.010 and shape_type to GEO_SHAPE; both reach the constructor,
            // which uses them to build the handler and the visitor.
            double tolerance = ConfigurationUtils.readDoubleProperty(TYPE.getPreferredName(), processorTag, config, "tolerance", 0.010);
            GeometryProcessorFieldType shapeFieldType =
                    GeometryProcessorFieldType
                            .parse(
                                    ConfigurationUtils.readStringProperty(
                                            TYPE.getPreferredName(),
                                            processorTag,
                                            config,
                                            "shape_type",
                                            GeometryProcessorFieldType.GEO_SHAPE.toString()
                                    )
                            );
            // An absent provider becomes an empty Optional, which the constructor maps to
            // DEFAULT_CRS_PROVIDER.
            Optional<String> provider = Optional.ofNullable(
                    ConfigurationUtils.readOptionalStringProperty(
                            TYPE.getPreferredName(),
                            processorTag,
                            config,
                            "provider"
                    )
            );

            return create(
                    registry,
                    processorTag,
                    description,
                    ignoreMissing,
                    config,
                    field,
                    targetField,
                    srcCRS,
                    trgtCRS,
                    tolerance,
                    shapeFieldType,
                    provider
            );
        }

        /**
         * Receives the already-defaulted values together with the raw config and registry, and
         * must return the concrete processor.
         */
        public abstract T create(Map<String, AbstractProcessor.Factory<?>> registry,
                                   String processorTag,
                                   String description,
                                   boolean ignoreMissing,
                                   Map<String, Object> config,
                                   String field,
                                   String targetField,
                                   String srcCRS,
                                   String trgtCRS,
                                   double tolerance,
                                   GeometryProcessorFieldType shapeFieldType,
                                   Optional<String> provider
                                 );
    }
}
