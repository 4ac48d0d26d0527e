package com.melnodor.sb.pattern;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.qt.gen.QueryPlanner;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.IndexType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.typecheck.AppBuilder;
import com.melnodor.sb.util.Msg;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// this class manages the state for planning a single template.
public class TemplatePlanContext {
    static public final String POLLING_TIME_FIELD = "__time__";

    private final Pattern pattern;
    private final AppBuilder builder;

    // immutable map
    private final Map<AliasedInputStreamRef, Stream> eventStreams;

    private final Interval pollingInterval;

    // event caches, one per stream reference, created on demand.
    private Map<AliasedInputStreamRef, AppQueryTable> streamCaches =
        new HashMap<AliasedInputStreamRef, AppQueryTable>();
    // polling stream for time-based polling for matches.

    private Stream pollingStream = null;

    /**
     * Construct a context to help plan the match service in <code>builder</code>
     * using the streams contained in <code>eventStreams</code>, and the polling interval
     * <code>pollingInterval</code> if one is required.
     */
    public TemplatePlanContext(Pattern pattern,
                               AppBuilder builder,
                               Map<AliasedInputStreamRef, Stream> eventStreams,
                               Interval pollingInterval) {
        this.pattern = pattern;
        this.builder = builder;
        // The map is wrapped, not copied, so later changes the caller makes to the passed map
        // still show through; only this class is kept from changing it.
        this.eventStreams = Collections.unmodifiableMap(eventStreams);
        this.pollingInterval = pollingInterval;
    }

    /**
     * Return the stream that contains events that match the stream reference
     * <code>inputStream</code>
     */
    public Stream getEventStream(AliasedInputStreamRef inputStream)
        throws TypecheckException {
        return eventStreams.get(inputStream);
    }

    /**
     * Return the event cache for the stream reference <code>key</code>. This cache is
     * bounded by the window size.
     */
    public AppQueryTable getStreamCache(AliasedInputStreamRef key) throws StreamBaseException {
        Stream eventStream = getEventStream(key);
        AppQueryTable qt = streamCaches.get(key);
        // Each stream reference gets exactly one cache, built on the first request and reused
        // after that.
        if (qt == null) {
            // The cache is keyed on the sequence id field.
            List<Schema.Field> keyFields = Collections.singletonList(eventStream.
                                                              getSchema().
                                                              getField("__SEQ_ID__"));
            Schema keySchema = new Schema(null, keyFields);
            qt = builder.makeQueryTable(eventStream.getSchema(),
                                        pattern.getStorageType(),
                                        keySchema,
                                        IndexType.BTREE,
                                        false);
            builder.insertQueryTable(eventStream, qt, true);
            // Delete cached events older than the window size plus three
            // polling intervals, relative to each incoming event.
            ExprContext delCtxt = new ExprContext(TypecheckEnv.getBuiltinTypecheckEnv());
            delCtxt.addFieldReferences("incoming", eventStream);
            delCtxt.addFieldReferences("cache", qt);
            // Stays null if neither branch matches, and is passed on as null.
            CExpr delPred = null;
            // A timestamp polling interval selects the seconds form even when the window type is
            // not TIME.
            if (getWindowType() == WindowTypes.TIME ||
                pollingInterval.type().equals(CType.TIMESTAMP)) {
                // The cutoff keeps three polling intervals past the window. For example, window
                // size 10 with a 1.5 second interval deletes cached rows whose order field is more
                // than seconds(10 + 3*1.5), i.e. 14.5 seconds, behind the incoming event.
                delPred = delCtxt.parse(Msg.formatSourceCode("cache.{0} < incoming.{0} - seconds({1} + 3*{2})",
                                                     new Object[]{getOrderField(),
                                                     pattern.getWindowSize(),
                                                     Double.valueOf(pollingInterval.getDoubleValue())}));
            } else if (getWindowType() == WindowTypes.VALUE) {
                // Same slack for value windows, in the order field's own units. Window size 100
                // with interval 5 drops rows more than 115 behind the incoming value.
                delPred = delCtxt.parse(Msg.formatSourceCode("cache.{0} < incoming.{0} - ({1} + 3*{2})",
                                                     new Object[]{getOrderField(),
                                                     pattern.getWindowSize(),
                                                     pollingInterval.toSQLRep()}));
            }
            try {
                builder.deleteQueryTable(eventStream,
                                                                qt,
                                                                delPred,
                                                                OrderDefinition.NONE,
                                                                new CExprList());
            } catch (QueryPlanner.NoQueryPlanException e) {
                // The checked planner failure is rethrown unchecked, so callers see a
                // RuntimeException.
                throw new RuntimeException(e);
            }
            // The table is recorded only after its insert and delete have been registered. If
            // either throws, nothing is stored for this key and the next call builds a new cache.
            streamCaches.put(key, qt);
        }
        return qt;
    }

    /**
     * Set the stream that will be used for polling in this <code>TemplatePlanContext</code>
     */
    public void setPollingStream(Stream in) {
        this.pollingStream = in;
    }

    /**
     * Retrieve the query tables used for caching in this
     * <code>TemplatePlanContext</code>
     */
    public Collection<AppQueryTable> getStreamCacheQueryTables() {
        // This is a live view of the map, so caches created after this call also appear in it.
        return streamCaches.values();
    }

    /**
     * Retrieve a polling stream from this context. If one has been set previously,
     * that stream will be returned; otherwise, for time windows, a new metronome
     * based stream is created.
     */
    public Stream getPollingStream()
        throws TypecheckException {
        // The stream is built once and reused. For VALUE windows, setPollingStream must be called
        // before this, or this throws.
        if (pollingStream == null) {
            if (pattern.getWindowType() == WindowTypes.TIME) {
                Stream precursorPollingStream = builder.addMetronome(POLLING_TIME_FIELD,
                                                            pollingInterval);
                AppBuilder.MapBuilder addElapsed = new AppBuilder.MapBuilder(builder,
                                                       precursorPollingStream);
                // The field name is "__time____ELAPSED__", the same name getActualPollingInterval
                // returns for TIME windows.
                addElapsed.addField(POLLING_TIME_FIELD +
                                    "__ELAPSED__",
                                    pollingInterval.value());
                pollingStream = addElapsed.createStream();
            } else if (pattern.getWindowType() == WindowTypes.VALUE) {
                throw new RuntimeException("Polling stream should have been previously set");
            } else {
                throw new RuntimeException("Unsupported window type in getPollingStream");
            }
        }
        return pollingStream;
    }

    /**
     * Return the field used as the "tick" field in the polling stream. Usually
     * this is the time field, but it will refer to the value specified for
     * windowing if order-by-value windows are used.
     */
    public String getPollingTimeField() {
        // Value windows tick on the pattern's order field instead of wall time.
        return (pattern.getWindowType() == WindowTypes.TIME) ?
            POLLING_TIME_FIELD : getOrderField();
    }

    /**
     * Return an expression for the window size
     */
    public String getWindowSize() {
        // A timestamp interval takes precedence. Window size 10 yields "seconds(10)"; a VALUE
        // window yields just "10".
        if (pollingInterval.type().equals(CType.TIMESTAMP)) {
            return Msg.formatSourceCode("seconds({0})", new Object[]{pattern.getWindowSize()});
        } else if (pattern.getWindowType() == WindowTypes.VALUE) {
            return Msg.formatSourceCode("{0}", new Object[]{pattern.getWindowSize()});
        } else {
            // Reached for any non-VALUE window whose polling interval is not a timestamp.
            throw new UnsupportedOperationException("Invalid window type " + pattern.getWindowType().name().toLowerCase());
        }
    }

    public String getOrderField(String streamAlias) {
        return pattern.getOrderField(streamAlias);
    }

    public String getOrderField() {
        return pattern.getOrderField();
    }

    /**
     * Return the window type for this context's pattern.
     */
    public WindowTypes getWindowType() {
        return pattern.getWindowType();
    }

    /**
     * Return an expression for the polling interval.
     */
    public String getPollingInterval() {
        if (pollingInterval.type().equals(CType.TIMESTAMP)) {
            // An interval of 2.5 yields "seconds(2.5)".
            return Msg.formatSourceCode("seconds({0})", new Object[]{pollingInterval.getDoubleValue()});
        } else {
            return pollingInterval.toSQLRep();
        }
    }

    /**
     * Return the name of the field that holds the actual elapsed interval of
     * the polling tick, for this context.
     */
    public String getActualPollingInterval() {
        // Order field "ts" on a value window gives "ts__ELAPSED__".
        return getPollingTimeField() + "__ELAPSED__";
    }

    /** The storage method of the pattern's tables. */
    public StorageMethod getStorageMethod() {
        return pattern.getStorageType().getNonDeprecated();
    }

    /**
     * Return the builder that can be used to construct this stream.
     */
    public AppBuilder getBuilder() {
        return builder;
    }
}
