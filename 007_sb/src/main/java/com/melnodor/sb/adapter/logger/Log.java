/*
 * Turns each input tuple into a log message and writes it through slf4j. typecheck checks the
 * level, the override field, the basic format and the window size. init turns those properties
 * into the level, the logger, the JSON options, the shared async logger and, when compressing, a
 * polling thread. processTuple picks each tuple's level and wraps the tuple in a LogItem; write
 * then logs it at once or queues it for the shared thread. With compression, openWindow first
 * counts repeats in the windows map, which the tuple thread and the polling thread share under its
 * lock. closeWindows writes the repeat counts of expired windows, and shutdown closes all windows
 * and flushes the logger.
 */
package com.melnodor.sb.adapter.logger;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs each tuple of its input port through slf4j, as CSV (with optional field names, prefix, hex blobs or a
 * custom format) or as JSON, at the configured level or the one a field of the tuple names, under a logger
 * named by a property or by an input field. Optionally the writing happens on a thread that all Log operators
 * of the container share, similar messages are compressed into one with a repetition count per time window,
 * and each logged tuple is emitted on an output port.
 */
public class Log extends Operator implements Parameterizable {

    /** The levels tuples can be logged at. */
    public enum LogLevel {
        Error, Warn, Info, Debug, Trace
    }

    /** Where the logger name comes from. */
    public enum MessageIdentifierType {
        Property, Expression
    }

    public enum LoggerFormatType {
        CSV, JSON
    }

    /** Which custom message format CSV logging uses. */
    public enum CustomFormatTypeCSV {
        None, Basic, Expression
    }

    /** How sub-tuples are written in JSON. */
    public enum EncodeSubTypeJSON {
        Map, List
    }

    /**
     * Name used by loggerFor when the logger name comes from an expression that is empty.
     */
    private static final String DEFAULT_LOGGER_NAME = "Logger";
    /** Key of the {@link AsyncLogger} that the Log operators of a container share. */
    private static final String ASYNC_LOGGER_KEY = AsyncLogger.class.getName();
    /**
     * The polling thread wakes this often, so a window can stay open up to 250 ms past its size
     * before its count is written.
     */
    private static final long COMPRESS_CHECK_INTERVAL_MS = 250;

    /**
     * Kept as text and parsed by toLevel, case-insensitively and trimmed, in typecheck and again
     * in init.
     */
    private String logLevel = LogLevel.Info.toString();
    /**
     * Empty means no per-tuple override; otherwise it must name a string field, which typecheck
     * enforces.
     */
    private String logLevelOverrideFieldName = "";
    private boolean verbose = false;
    private boolean hexEncodeBlobs = false;
    private LoggerFormatType loggerFormatType = LoggerFormatType.CSV;
    private MessageIdentifierType messageIdentifierType = MessageIdentifierType.Property;
    private String messageIdentifier = "";
    private String messageIdentifierExpression = "";
    private boolean asyncEnabled = false;
    private boolean emitLoggedTuples = false;
    private boolean compressFrequentMessages = false;
    /**
     * In seconds; closeWindows multiplies it by 1000, and typecheck rejects zero or less only when
     * compression is on.
     */
    private int compressMaxWindowSize = 5;
    private boolean compressIgnoreTimestampFields = false;
    private String messagePrefix = "";
    private boolean quoteNullStrings = false;
    private CustomFormatTypeCSV customFormatType = CustomFormatTypeCSV.None;
    private String customFormat = "";
    private String customFormatExpression = "";
    private boolean includeNullFields = false;
    private boolean timestampAsLong = false;
    /**
     * Passed only to the JSON encoder; CSV output does not use it.
     */
    private String timestampFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    private EncodeSubTypeJSON encodeSubType = EncodeSubTypeJSON.Map;

    /**
     * Set in init: the logger named by messageIdentifier, or the operator's own when that is
     * empty.
     */
    private Logger logger;
    /**
     * The parsed logLevel; processTuple starts from it and may replace it per tuple.
     */
    private LogLevel level;
    private EnumSet<TupleJSONUtil.Options> jsonOptions;
    /**
     * Null unless asyncEnabled; write queues first-seen items on it instead of logging them
     * itself.
     */
    private AsyncLogger asyncLogger;
    /** Open compression windows by message; guarded by itself */
    private final Map<String, LogItem> windows = new LinkedHashMap<String, LogItem>();
    /**
     * Written by init and shutdown and read by the polling thread, hence volatile.
     */
    private volatile boolean running;

    public Log() {
        setPortHints(1, 0);
        setShortDisplayName("Log");
        setDisplayName("Log Adapter");
        setDisplayDescription("Logs each input tuple through the logging system, as CSV or JSON.");
    }

    @Override
    public PortCounts getPortCounts() throws TypecheckException {
        // The output port exists only when logged tuples are emitted, and it carries the input
        // schema (see typecheck).
        return new PortCounts(1, emitLoggedTuples ? 1 : 0);
    }

    @Override
    public void typecheck() throws TypecheckException {
        requireInputPortCount(1);
        Schema schema = getInputSchema(0);
        // A level that no LogLevel matches, such as "verbose", fails here rather than at init,
        // where toLevel would return null.
        if (toLevel(logLevel) == null) {
            throw new PropertyTypecheckException(LogBeanInfo.LOG_LEVEL_PROPERTY_NAME,
                    String.format("Unknown log level '%s'", logLevel));
        }
        if (!Util.isEmpty(logLevelOverrideFieldName)) {
            int index = schema.getFieldIndex(logLevelOverrideFieldName);
            // Both a missing field and a non-string one fail, because processTuple reads the field
            // with getString.
            if (index == Schema.NO_SUCH_FIELD || schema.getField(index).getDataType() != DataType.STRING) {
                throw new PropertyTypecheckException(LogBeanInfo.LOG_LEVEL_OVERRIDE_FIELD_NAME_PROPERTY_NAME,
                        String.format("The input schema has no string field '%s'", logLevelOverrideFieldName));
            }
        }
        if (loggerFormatType == LoggerFormatType.CSV && customFormatType == CustomFormatTypeCSV.Basic) {
            try {
                // Builds the pattern only to validate it; logFormatCSV builds it again for each
                // tuple through MessageFormat.format.
                new MessageFormat(customFormat);
            } catch (IllegalArgumentException e) {
                throw new PropertyTypecheckException(LogBeanInfo.CUSTOM_FORMAT_PROPERTY_NAME,
                        String.format("Invalid message format '%s': %s", customFormat, e.getMessage()));
            }
        }
        if (compressFrequentMessages && compressMaxWindowSize <= 0) {
            throw new PropertyTypecheckException(LogBeanInfo.COMPRESS_MAX_WINDOWS_SIZE_PROPERTY_NAME,
                    "The window size must be at least one second");
        }
        if (emitLoggedTuples) {
            // The emitted tuples are the input tuples unchanged, so the output schema is the input
            // schema.
            setOutputSchema(0, schema);
        }
    }

    @Override
    public void init() throws StreamBaseException {
        super.init();
        level = toLevel(logLevel);
        logger = Util.isEmpty(messageIdentifier) ? getLogger() : LoggerFactory.getLogger(messageIdentifier);
        jsonOptions = EnumSet.noneOf(TupleJSONUtil.Options.class);
        if (includeNullFields)
            jsonOptions.add(TupleJSONUtil.Options.INCLUDE_NULL_FIELDS);
        if (timestampAsLong)
            jsonOptions.add(TupleJSONUtil.Options.TIMESTAMP_AS_LONG);
        // Exactly one of PREFER_LIST and PREFER_MAP is always set, depending on encodeSubType.
        jsonOptions.add(encodeSubType == EncodeSubTypeJSON.List ? TupleJSONUtil.Options.PREFER_LIST
                : TupleJSONUtil.Options.PREFER_MAP);
        if (asyncEnabled) {
            Operator.SharedObjectManager manager = getRuntimeEnvironment().getSharedObjectManager();
            // Locks the class so two Log operators that init together find or create one
            // AsyncLogger, not one each.
            synchronized (Log.class) {
                asyncLogger = (AsyncLogger) manager.getSharedObject(ASYNC_LOGGER_KEY);
                if (asyncLogger == null) {
                    asyncLogger = new AsyncLogger();
                    manager.registerSharedObject(ASYNC_LOGGER_KEY, asyncLogger);
                }
            }
        }
        // Set before the runnable is registered so that its loop does not exit on its first check.
        running = true;
        if (compressFrequentMessages) {
            registerRunnable(new Runnable() {
                public void run() {
                    while (running && shouldRun()) {
                        try {
                            Thread.sleep(COMPRESS_CHECK_INTERVAL_MS);
                        } catch (InterruptedException e) {
                            // shutdown interrupts; closing the windows below still runs
                        }
                        // While running, only expired windows close; once shutdown clears running,
                        // the last pass closes every window.
                        closeWindows(!running);
                    }
                }
            }, true);
        }
    }

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        LogLevel tupleLevel = level;
        // A null override field, or a value that names no level, keeps the configured level. For
        // example, " warn " gives Warn and "loud" keeps the configured level.
        if (!Util.isEmpty(logLevelOverrideFieldName) && !tuple.isNull(logLevelOverrideFieldName)) {
            LogLevel override = toLevel(tuple.getString(logLevelOverrideFieldName));
            if (override != null) {
                tupleLevel = override;
            }
        }
        // Checks the level first, so tuples the logger would drop cost no cloning, formatting or
        // window bookkeeping.
        if (isEnabled(loggerFor(tuple), tupleLevel)) {
            String expressionMessage = loggerFormatType == LoggerFormatType.CSV
                    && customFormatType == CustomFormatTypeCSV.Expression ? customFormatExpression : null;
            try {
                // The item can outlive this call, in the async queue or in a window, so in those
                // modes it keeps its own copy of the tuple.
                LogItem item = new LogItem(this, asyncEnabled || compressFrequentMessages ? tuple.clone() : tuple,
                        expressionMessage, tupleLevel);
                // Without compression every item is written; with it, only the first item of each
                // window key is written, and its repeats are counted.
                if (!compressFrequentMessages || openWindow(item)) {
                    write(item);
                }
            } catch (CloneNotSupportedException e) {
                throw new StreamBaseException(e);
            }
        }
        if (emitLoggedTuples) {
            // Sent whether or not the tuple was logged, so a disabled level does not filter the
            // output.
            sendOutput(0, tuple);
        }
    }

    /**
     * @return true if the item starts a compression window, false if it only counts in an open one
     */
    private boolean openWindow(LogItem item) throws StreamBaseException {
        String key = windowKey(item);
        synchronized (windows) {
            LogItem open = windows.get(key);
            if (open != null) {
                // The repeat is not logged now; closeWindows reports the count when the window
                // ends.
                open.usageCount++;
                return false;
            }
            // The first item stays as the window's record, and the window's age is measured from
            // it.
            windows.put(key, item);
            return true;
        }
    }

    /**
     * Logs the repetition count of each window that ended (or of all, when closing all) and forgets it.
     */
    private void closeWindows(boolean all) {
        synchronized (windows) {
            for (Iterator<LogItem> it = windows.values().iterator(); it.hasNext();) {
                LogItem open = it.next();
                // For example, with a window size of 5, the limit is 5000 ms, so a window aged
                // 4000 ms stays open until a later pass.
                if (all || open.millisecondsSinceWindowStart() >= compressMaxWindowSize * 1000L) {
                    // Removed before writing, so the next identical message opens a fresh window
                    // and is logged again at once.
                    it.remove();
                    // A window with no repeats needs no second line, because its first item was
                    // already written.
                    if (open.usageCount > 0) {
                        try {
                            write(new LogItem(this, open.tuple, open.expressionMessage, open.level, open.usageCount));
                        } catch (StreamBaseException e) {
                            // Logged rather than thrown, because this runs on the polling thread
                            // or during shutdown, where no caller could handle it.
                            logger.warn(Msg.format("{0}: problem committing log: {1}", getName(), e.getMessage()));
                        }
                    }
                }
            }
        }
    }

    private String windowKey(LogItem item) throws StreamBaseException {
        Tuple t = item.tuple;
        // The level comes first, so the same tuple logged at two levels counts in two separate
        // windows.
        StringBuilder key = new StringBuilder().append(item.level).append('|');
        if (item.expressionMessage != null) {
            // With an expression message every tuple at a level shares one key, because the
            // message, not the fields, is what gets logged.
            return key.append(item.expressionMessage).toString();
        }
        for (Schema.Field f : t.getSchema().getFields()) {
            // Skipping timestamp fields lets tuples that differ only in time fall into one window.
            if (!(compressIgnoreTimestampFields && f.getDataType() == DataType.TIMESTAMP)) {
                // For example, level Info with fields 7 and "x" gives the key "Info|7,x,".
                key.append(t.isNull(f) ? null : t.getField(f)).append(',');
            }
        }
        return key.toString();
    }

    private void write(LogItem item) throws StreamBaseException {
        // repetition counts are written at once: the shared thread logs items as first seen
        if (asyncLogger != null && item.usageCount == 0) {
            asyncLogger.getAsyncLogQueue().add(item);
            return;
        }
        try {
            if (loggerFormatType == LoggerFormatType.CSV) {
                // Items always go through the private overloads, which carry the repeat count that
                // the public ones fix at 0.
                logFormatCSV(this, item.tuple, item.expressionMessage, item.level, item.usageCount);
            } else {
                logFormatJSON(this, item.tuple, item.level, item.usageCount);
            }
        } catch (CloneNotSupportedException e) {
            throw new StreamBaseException(e);
        }
    }

    /**
     * Writes the tuple as CSV, or in the custom format, to the operator's log at the given level.
     * @param expressionMessage the message when the custom format is an expression
     */
    public void logFormatCSV(Log op, Tuple tuple, String expressionMessage, LogLevel level)
            throws StreamBaseException, CloneNotSupportedException {
        logFormatCSV(op, tuple, expressionMessage, level, 0);
    }

    /**
     * Writes the tuple as JSON to the operator's log at the given level.
     */
    public void logFormatJSON(Log op, Tuple tuple, LogLevel level) throws StreamBaseException, CloneNotSupportedException {
        logFormatJSON(op, tuple, level, 0);
    }

    private void logFormatCSV(Log op, Tuple tuple, String expressionMessage, LogLevel level, int repeated)
            throws StreamBaseException, CloneNotSupportedException {
        String message;
        // The options come from op, not this, so one operator can format with another's settings
        // and log through that operator's logger.
        switch (op.customFormatType) {
        case Expression:
            message = expressionMessage;
            break;
        case Basic: {
            Schema.Field[] fields = tuple.getSchema().getFields();
            Object[] values = new Object[fields.length];
            for (int i = 0; i < fields.length; i++) {
                // Null fields are passed as null, which MessageFormat prints as "null". For
                // example, "id={0} name={1}" with 7 and "bob" gives "id=7 name=bob".
                values[i] = tuple.isNull(fields[i]) ? null : op.formatField(tuple, fields[i]);
            }
            message = MessageFormat.format(op.customFormat, values);
            break;
        }
        default:
            // The prefix is added with no separator, so any spacing must be part of messagePrefix
            // itself.
            message = op.messagePrefix + op.toCSV(tuple);
        }
        log(op.loggerFor(tuple), level, repeated(message, repeated));
    }

    private void logFormatJSON(Log op, Tuple tuple, LogLevel level, int repeated)
            throws StreamBaseException, CloneNotSupportedException {
        String message = TupleJSONUtil.toJSONString(tuple, op.jsonOptions, op.timestampFormat);
        log(op.loggerFor(tuple), level, repeated(message, repeated));
    }

    private String repeated(String message, int repeated) {
        if (repeated == 0) {
            return message;
        }
        // For example, message "x" with 3 repeats and a 5-second window gives "x (repeated 3 more
        // times within 5 seconds)".
        return Msg.format("{0} (repeated {1} more times within {2} seconds)", message, repeated, compressMaxWindowSize);
    }

    private String toCSV(Tuple tuple) {
        StringBuilder out = new StringBuilder();
        // Verbose output wraps the row in parentheses and writes name=value pairs. For example,
        // fields id=7 and a null name with quoteNullStrings give (id=7,name="null").
        if (verbose)
            out.append('(');
        Schema.Field[] fields = tuple.getSchema().getFields();
        for (int i = 0; i < fields.length; i++) {
            Schema.Field f = fields[i];
            if (i > 0)
                out.append(',');
            if (verbose)
                out.append(f.getName()).append('=');
            if (tuple.isNull(f)) {
                // Only a null string field gets quotes, and only when quoteNullStrings is set;
                // every other null is written bare.
                out.append(quoteNullStrings && f.getDataType() == DataType.STRING ? "\"null\"" : "null");
            } else {
                // The flag is true only for string fields in verbose mode; all other values are
                // written with the writer's default handling.
                CSV.writeField(out, ',', '"', verbose && f.getDataType() == DataType.STRING, formatField(tuple, f));
            }
        }
        if (verbose)
            out.append(')');
        return out.toString();
    }

    private String formatField(Tuple tuple, Schema.Field f) {
        // The hex formatter is used only when hexEncodeBlobs is set; otherwise each field gets its
        // default text form.
        return tuple.getFieldAsString(f, hexEncodeBlobs ? Tuple.HEX_FORMATTER : Tuple.DEFAULT_FORMATTER);
    }

    private static void log(Logger logger, LogLevel level, String message) {
        switch (level) {
        case Error:
            logger.error(message);
            break;
        case Warn:
            logger.warn(message);
            break;
        case Info:
            logger.info(message);
            break;
        case Debug:
            logger.debug(message);
            break;
        // Trace is the only level left, so the default branch serves it.
        default:
            logger.trace(message);
        }
    }

    private static boolean isEnabled(Logger logger, LogLevel level) {
        switch (level) {
        case Error:
            return logger.isErrorEnabled();
        case Warn:
            return logger.isWarnEnabled();
        case Info:
            return logger.isInfoEnabled();
        case Debug:
            return logger.isDebugEnabled();
        default:
            return logger.isTraceEnabled();
        }
    }

    /**
     * The logger for a tuple: the one named by the logger name expression (the server sets its value for each
     * tuple), or else the operator's.
     */
    private Logger loggerFor(Tuple tuple) throws StreamBaseException {
        // With the Property type the logger fixed in init is reused for every tuple.
        if (messageIdentifierType != MessageIdentifierType.Expression) {
            return logger;
        }
        // The expression text itself is the logger name; when it is empty the name is
        // DEFAULT_LOGGER_NAME.
        return LoggerFactory.getLogger(Util.isEmpty(messageIdentifierExpression) ? DEFAULT_LOGGER_NAME
                : messageIdentifierExpression);
    }

    private static LogLevel toLevel(String name) {
        for (LogLevel l : LogLevel.values()) {
            // A null name is compared as "", which matches no level, so the result is null. For
            // example, " DEBUG " gives Debug.
            if (l.name().equalsIgnoreCase(name == null ? "" : name.trim())) {
                return l;
            }
        }
        return null;
    }

    @Override
    public void shutdown() {
        // Cleared first, so the polling thread stops after its current pass.
        running = false;
        // Writes the pending repeat counts before the logger is flushed, so they are not lost at
        // shutdown.
        closeWindows(true);
        // The logger is null when init never ran, so nothing is flushed then.
        if (logger != null) {
            Log4jFlusher.flush(logger);
        }
        super.shutdown();
    }

    /**
     * Returns null before init.
     */
    public Logger getlogger() {
        return logger;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(String logLevel) {
        this.logLevel = logLevel;
    }

    public String getLogLevelOverrideFieldName() {
        return logLevelOverrideFieldName;
    }

    public void setLogLevelOverrideFieldName(String logLevelOverrideFieldName) {
        this.logLevelOverrideFieldName = logLevelOverrideFieldName;
    }

    public boolean isVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public boolean isHexEncodeBlobs() {
        return hexEncodeBlobs;
    }

    public void setHexEncodeBlobs(boolean hexEncodeBlobs) {
        this.hexEncodeBlobs = hexEncodeBlobs;
    }

    public LoggerFormatType getLoggerFormatType() {
        return loggerFormatType;
    }

    public void setLoggerFormatType(LoggerFormatType loggerFormatType) {
        this.loggerFormatType = loggerFormatType;
    }

    public MessageIdentifierType getMessageIdentifierType() {
        return messageIdentifierType;
    }

    public void setMessageIdentifierType(MessageIdentifierType messageIdentifierType) {
        this.messageIdentifierType = messageIdentifierType;
    }

    public String getMessageIdentifier() {
        return messageIdentifier;
    }

    public void setMessageIdentifier(String messageIdentifier) {
        this.messageIdentifier = messageIdentifier;
    }

    /**
     * True only when the logger name comes from the messageIdentifier property.
     */
    public boolean shouldEnableMessageIdentifier() {
        return messageIdentifierType == MessageIdentifierType.Property;
    }

    public String getMessageIdentifierExpression() {
        return messageIdentifierExpression;
    }

    public void setMessageIdentifierExpression(String messageIdentifierExpression) {
        this.messageIdentifierExpression = messageIdentifierExpression;
    }

    public boolean shouldEnableMessageIdentifierExpression() {
        return messageIdentifierType == MessageIdentifierType.Expression;
    }

    public boolean isAsyncEnabled() {
        return asyncEnabled;
    }

    public void setAsyncEnabled(boolean asyncEnabled) {
        this.asyncEnabled = asyncEnabled;
    }

    public boolean isEmitLoggedTuples() {
        return emitLoggedTuples;
    }

    public void setEmitLoggedTuples(boolean emitLoggedTuples) {
        this.emitLoggedTuples = emitLoggedTuples;
    }

    public boolean isCompressFrequentMessages() {
        return compressFrequentMessages;
    }

    public void setCompressFrequentMessages(boolean compressFrequentMessages) {
        this.compressFrequentMessages = compressFrequentMessages;
    }

    public int getCompressMaxWindowSize() {
        return compressMaxWindowSize;
    }

    /**
     * Not checked here; typecheck rejects values of zero or less only when compression is enabled.
     */
    public void setCompressMaxWindowSize(int compressMaxWindowSize) {
        this.compressMaxWindowSize = compressMaxWindowSize;
    }

    public boolean shouldEnableCompressMaxWindowSize() {
        return compressFrequentMessages;
    }

    public boolean isCompressIgnoreTimestampFields() {
        return compressIgnoreTimestampFields;
    }

    public void setCompressIgnoreTimestampFields(boolean compressIgnoreTimestampFields) {
        this.compressIgnoreTimestampFields = compressIgnoreTimestampFields;
    }

    public String getMessagePrefix() {
        return messagePrefix;
    }

    public void setMessagePrefix(String messagePrefix) {
        this.messagePrefix = messagePrefix;
    }

    public boolean isQuoteNullStrings() {
        return quoteNullStrings;
    }

    public void setQuoteNullStrings(boolean quoteNullStrings) {
        this.quoteNullStrings = quoteNullStrings;
    }

    public CustomFormatTypeCSV getCustomFormatType() {
        return customFormatType;
    }

    public void setCustomFormatType(CustomFormatTypeCSV customFormatType) {
        this.customFormatType = customFormatType;
    }

    public String getCustomFormat() {
        return customFormat;
    }

    public void setCustomFormat(String customFormat) {
        this.customFormat = customFormat;
    }

    public boolean shouldEnableCustomFormat() {
        return customFormatType == CustomFormatTypeCSV.Basic;
    }

    public String getCustomFormatExpression() {
        return customFormatExpression;
    }

    public void setCustomFormatExpression(String customFormatExpression) {
        this.customFormatExpression = customFormatExpression;
    }

    public boolean shouldEnableCustomFormatExpression() {
        return customFormatType == CustomFormatTypeCSV.Expression;
    }

    public boolean isIncludeNullFields() {
        return includeNullFields;
    }

    public void setIncludeNullFields(boolean includeNullFields) {
        this.includeNullFields = includeNullFields;
    }

    public boolean isTimestampAsLong() {
        return timestampAsLong;
    }

    public void setTimestampAsLong(boolean timestampAsLong) {
        this.timestampAsLong = timestampAsLong;
    }

    public String getTimestampFormat() {
        return timestampFormat;
    }

    public void setTimestampFormat(String timestampFormat) {
        this.timestampFormat = timestampFormat;
    }

    /**
     * True only when timestamps are not written as longs.
     */
    public boolean shouldEnableTimestampFormat() {
        return !timestampAsLong;
    }

    public EncodeSubTypeJSON getEncodeSubType() {
        return encodeSubType;
    }

    public void setEncodeSubType(EncodeSubTypeJSON encodeSubType) {
        this.encodeSubType = encodeSubType;
    }
}
