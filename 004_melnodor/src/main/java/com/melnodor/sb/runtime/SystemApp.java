/*
 * Defines the paths, byte-encoded names and schemas of the built-in system streams: error,
 * control, stats, connections and subscriptions. The error schema version is read from compiler
 * properties at each getErrorSchema call. The stats schema and stats stream path are fixed once by
 * static initializers when the class loads. getPublicSchemas builds described copies of four of
 * these schemas on first use, and canUsePrebuiltSystemAppFile checks whether the chosen versions
 * match the prebuilt file. The class cannot be instantiated.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.ControlStream;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.monitor.StreamBaseMonitor;
import com.melnodor.sb.util.Path;

import java.text.MessageFormat;
import java.util.Arrays;

public class SystemApp {
    public static final String SYSTEM_SBAR_NAME = "system.sbar"; //$NON-NLS-1$

    /**
     * Left null until the first getPublicSchemas call builds it; later calls return the same
     * array.
     */
    private static Schema[] PUBLIC_SCHEMAS = null;

    private SystemApp() { }

    /**
     * Returns and lazy-loads an array of the builtin system stream schemas, with their
     * descriptions filled in.
     * 
     * @return an array containing the builtin system stream schemas.
     */
    public static Schema[] getPublicSchemas() {
        if (PUBLIC_SCHEMAS == null) {
            // The error schema version is resolved on this first call only, so the cached array
            // keeps that version even if the property changes later; the order is connections,
            // control, error, subscriptions, and the stats schema is not included.
            PUBLIC_SCHEMAS = new Schema[] {
                // Lazy load from message properties
                createDescribedCopy(CONNECTIONS_SCHEMA, Messages.getString("SystemApp.ConnectionStream.description")), //$NON-NLS-1$
                createDescribedCopy(CONTROL_SCHEMA, Messages.getString("SystemApp.ControlStream.description")), //$NON-NLS-1$
                createDescribedCopy(getErrorSchema(), Messages.getString("SystemApp.ErrorStream.description")), //$NON-NLS-1$
                createDescribedCopy(SUBSCRIPTIONS_SCHEMA, Messages.getString("SystemApp.SubscriptionsStream.description")) }; //$NON-NLS-1$
        }

        return PUBLIC_SCHEMAS;
    }

    private static Schema createDescribedCopy(Schema schema, String desc) {
        // Builds a new Schema that takes its name and content from the source and sets the
        // description on that new object, not by calling setDescription on the shared constant.
        Schema describedSchema = new Schema(schema.getName(), schema);
        describedSchema.setDescription(desc);
        return describedSchema;
    }

    public static final Path ERROR_STREAM = new Path("error"); //$NON-NLS-1$
    /**
     * Computed once at class load from the path's string form through EvalUtil.stringToBytes; the
     * other *_NAME fields follow the same pattern.
     */
    public static final byte[] ERROR_STREAM_NAME = EvalUtil.stringToBytes(ERROR_STREAM.toString());

    public static Schema getErrorSchema() {
        // Only versions 1 and 2 are accepted; any other value, for example 3, throws a
        // RuntimeException with the message "Unsupported error schema version: 3".
        // getPublicSchemas and canUsePrebuiltSystemAppFile also call this method and so throw in
        // the same case.
        switch (CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION) {
        case 1: {
            return Schema.getV1ErrorSchema();
        }
        case 2: {
            return Schema.getV2ErrorSchema();
        }
        default: {
            throw new RuntimeException(MessageFormat.format(
                                                            "Unsupported error schema version: {0}", //$NON-NLS-1$
                                                            CompilerProperties.getInstance().APPGEN.ERROR_SCHEMA_VERSION));
        }
        }
    }

    public static final Path CONTROL_STREAM = new Path("control"); //$NON-NLS-1$
    public static final byte[] CONTROL_STREAM_NAME =
        EvalUtil.stringToBytes(CONTROL_STREAM.toString());
    public static final Schema CONTROL_SCHEMA = ControlStream.SCHEMA;

    public static Schema STAT_SCHEMA;

    static {
        // Only the exact value 3 selects the V3 stats schema; every other value, including unknown
        // ones, falls back to StreamBaseMonitor.STAT_SCHEMA.
        if (CompilerProperties.getInstance().APPGEN.STATS_SCHEMA_VERSION == 3) {
            STAT_SCHEMA = StreamBaseMonitor.STAT_SCHEMA_V3;
        } else {
            STAT_SCHEMA = StreamBaseMonitor.STAT_SCHEMA;
        }
    }

    public static Path STAT_STREAM;

    static {
        // Static blocks run in textual order, so STAT_SCHEMA is already set here. The reference
        // comparison maps V3 to "statv3" and anything else to "statv2".
        if (STAT_SCHEMA == StreamBaseMonitor.STAT_SCHEMA_V3) {
            STAT_STREAM = new Path("statv3"); //$NON-NLS-1$
        } else {
            STAT_STREAM = new Path("statv2"); //$NON-NLS-1$
        }
    }
    /**
     * Relies on STAT_STREAM having been set by the static block above, which is again guaranteed
     * only by textual order.
     */
    public static final byte[] STAT_STREAM_NAME = EvalUtil.stringToBytes(STAT_STREAM.toString());

    public static final Path CONNECTIONS_STREAM = new Path("connections"); //$NON-NLS-1$
    public static final byte[] CONNECTIONS_STREAM_NAME =
        EvalUtil.stringToBytes(CONNECTIONS_STREAM.toString());
    /**
     * Each connect or disconnect is recorded as a string connection id, a bool that is true for
     * connect, and a timestamp.
     */
    public static final Schema CONNECTIONS_SCHEMA =
        new Schema("connections:schema", //$NON-NLS-1$
                                         Arrays.asList(Schema.createField(DataType.STRING,
                                                                          "connectionid"), //$NON-NLS-1$
                                                       Schema.createField(DataType.BOOL,
                                                                          "connect"), //$NON-NLS-1$
                                                       Schema.createField(DataType.TIMESTAMP,
                                                                          "time"))); //$NON-NLS-1$

    public static final Path SUBSCRIPTIONS_STREAM = new Path("subscriptions"); //$NON-NLS-1$
    public static final byte[] SUBSCRIPTIONS_STREAM_NAME =
        EvalUtil.stringToBytes(SUBSCRIPTIONS_STREAM.toString());
    /**
     * A subscription event carries the connection id, the stream path, a logical path, a bool that
     * is true for subscribe, and a timestamp.
     */
    public static final Schema SUBSCRIPTIONS_SCHEMA =
        new Schema("subscriptions:schema", //$NON-NLS-1$
                                           Arrays.asList(Schema.createField(DataType.STRING,
                                                                            "connectionid"), //$NON-NLS-1$
                                                         Schema.createField(DataType.STRING,
                                                                            "path"), //$NON-NLS-1$
                                                         Schema.createField(DataType.STRING,
                                                                            "logicalPath"), //$NON-NLS-1$
                                                         Schema.createField(DataType.BOOL,
                                                                            "subscribe"), //$NON-NLS-1$
                                                         Schema.createField(DataType.TIMESTAMP,
                                                                            "time"))); //$NON-NLS-1$

    /**
     * Prebuilt applications files are only used if they match the error and stats -schema
     * versions.
     * 
     * @param env a {@link RuntimeEnv}
     * @return true if the prebuilt applications file should be used
     */
    public static boolean canUsePrebuiltSystemAppFile(RuntimeEnv env) {
        // True only when stats are enabled, the error schema is the same reference
        // getV2ErrorSchema returns, and the stats schema is the non-V3 one. Because &&
        // short-circuits, getErrorSchema is not called when stats are disabled, so an unsupported
        // error version cannot throw on that path.
        return (env.statsEnabled() && (getErrorSchema() == Schema.getV2ErrorSchema()) && (STAT_SCHEMA == StreamBaseMonitor.STAT_SCHEMA));
    }
}
