/*
 * Holds property-name strings for adapters, grouped in one nested class per adapter, each field a
 * Name that wraps the exact string. Name's toString gives the bare string, so a Name can be used
 * wherever the text is built or logged. The group fields are instance fields, so a caller reads
 * them from an instance of the group class, for example new CSVReader().FileName. Name has no
 * equals override, so Names compare by identity: two Names with the same text, in different groups
 * or different instances, are not equal. To compare them, use their name strings.
 */
package com.melnodor.sb.operator.internal;

/**
 * Names of the properties (parameters) that several operators and their BeanInfos share, so that each name is
 * spelled once. A property name is that of its bean accessors: <code>FileName</code> for
 * <code>getFileName</code>/<code>setFileName</code>.
 */
public final class SharedPropertyNames {

    /**
     * No instances are made; the class only holds nested types.
     */
    private SharedPropertyNames() {
    }

    /** One property name. */
    public static final class Name {
        /**
         * The exact property string; a lookup by name depends on it matching the accessors'
         * spelling.
         */
        public final String name;

        /**
         * Package-private, so only code in this package can create new Names.
         */
        Name(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            // Returns the raw string, so string concatenation with a Name yields just the property
            // name.
            return name;
        }
    }

    /** Properties of the CSVReader adapter. */
    public static class CSVReader {
        /**
         * Each new CSVReader builds its own Name objects, so the same field read from two
         * instances gives two distinct objects.
         */
        public final Name Delimiter = new Name("Delimiter");
        public final Name QuoteChar = new Name("QuoteChar");
        public final Name TimestampFormat = new Name("TimestampFormat");
        public final Name DisplayAllTruncationWarnings = new Name("DisplayAllTruncationWarnings");
        public final Name EmitTiming = new Name("EmitTiming");
        /**
         * CSVWriter also has a FileName; the two are separate Name objects with the same text.
         */
        public final Name FileName = new Name("FileName");
        public final Name HeaderTypeOption = new Name("HeaderTypeOption");
        public final Name LogLevel = new Name("LogLevel");
        public final Name MapControlPort = new Name("MapControlPort");
        public final Name NullString = new Name("NullString");
        public final Name Period = new Name("Period");
        public final Name PreserveWhitespace = new Name("PreserveWhitespace");
        public final Name Repeat = new Name("Repeat");
        public final Name Schema = new Name("Schema");
        public final Name StartControlPort = new Name("StartControlPort");
        public final Name StartEventPort = new Name("StartEventPort");
        /**
         * TimeBasedEmitField and TimeBasedEmitMode are separate properties with distinct strings.
         */
        public final Name TimeBasedEmitField = new Name("TimeBasedEmitField");
        public final Name TimeBasedEmitMode = new Name("TimeBasedEmitMode");
    }

    /** Properties of the CSVWriter adapter. */
    public static class CSVWriter {
        public final Name AddTimestamp = new Name("AddTimestamp");
        public final Name CheckForRollAtStartup = new Name("CheckForRollAtStartup");
        public final Name CompressData = new Name("CompressData");
        public final Name FieldDelimiter = new Name("FieldDelimiter");
        public final Name FileName = new Name("FileName");
        public final Name FlushInterval = new Name("FlushInterval");
        public final Name IfFileDoesntExist = new Name("IfFileDoesntExist");
        public final Name IfFileExists = new Name("IfFileExists");
        public final Name IncludeHeaderInFile = new Name("IncludeHeaderInFile");
        public final Name LogLevel = new Name("LogLevel");
        public final Name MaxFileSize = new Name("MaxFileSize");
        public final Name MaxRollSecs = new Name("MaxRollSecs");
        public final Name NullValueRepresentation = new Name("NullValueRepresentation");
        public final Name OpenOutputFileDuringInit = new Name("OpenOutputFileDuringInit");
        public final Name PassThroughDataToEventPort = new Name("PassThroughDataToEventPort");
        public final Name RollHour = new Name("RollHour");
        public final Name RollMinute = new Name("RollMinute");
        public final Name RollPeriod = new Name("RollPeriod");
        public final Name RollSecond = new Name("RollSecond");
        public final Name StartControlPort = new Name("StartControlPort");
        public final Name StartEventPort = new Name("StartEventPort");
        public final Name StringQuoteCharacter = new Name("StringQuoteCharacter");
        public final Name StringQuoteOption = new Name("StringQuoteOption");
        public final Name SyncOnFlush = new Name("SyncOnFlush");
        public final Name ThrottleErrorMessages = new Name("ThrottleErrorMessages");
        /**
         * TimestampFormat and TsFormat are two distinct property names in this group, not aliases.
         */
        public final Name TimestampFormat = new Name("TimestampFormat");
        public final Name TsFormat = new Name("TsFormat");
    }

    /** Properties of the SBD2SBDInput adapter. */
    public static class SBD2SBDInput {
        /**
         * The host, port and container of the upstream side each have their own name.
         */
        public final Name UpStreamHost = new Name("UpStreamHost");
        public final Name UpStreamPort = new Name("UpStreamPort");
        public final Name UpStreamContainer = new Name("UpStreamContainer");
        public final Name ReconnectInterval = new Name("ReconnectInterval");
        /**
         * Written with a lower-case first letter, unlike its neighbours; the string must match
         * exactly.
         */
        public final Name useSSL = new Name("useSSL");
        public final Name AuthnType = new Name("AuthnType");
        public final Name UserName = new Name("UserName");
        public final Name Keystore = new Name("Keystore");
        public final Name Password = new Name("Password");
        public final Name SchemaMatching = new Name("SchemaMatching");
        public final Name ExplicitURI = new Name("ExplicitURI");
        public final Name ConnectOnInit = new Name("ConnectOnInit");
        public final Name EnableControlPort = new Name("EnableControlPort");
        public final Name LowLatency = new Name("LowLatency");
        public final Name LogLevel = new Name("LogLevel");
        /**
         * The unnumbered stream, filter and schema triple covers the first stream; the numbered
         * triples 1 to 9 below follow the same pattern, giving ten triples in all.
         */
        public final Name UpStreamStream = new Name("UpStreamStream");
        public final Name FilterExpression = new Name("FilterExpression");
        public final Name Schema = new Name("Schema");
        /**
         * Each numbered triple keeps its digit on all three names, so one suffix picks out a
         * stream with its filter and schema.
         */
        public final Name UpStreamStream1 = new Name("UpStreamStream1");
        public final Name FilterExpression1 = new Name("FilterExpression1");
        public final Name Schema1 = new Name("Schema1");
        public final Name UpStreamStream2 = new Name("UpStreamStream2");
        public final Name FilterExpression2 = new Name("FilterExpression2");
        public final Name Schema2 = new Name("Schema2");
        public final Name UpStreamStream3 = new Name("UpStreamStream3");
        public final Name FilterExpression3 = new Name("FilterExpression3");
        public final Name Schema3 = new Name("Schema3");
        public final Name UpStreamStream4 = new Name("UpStreamStream4");
        public final Name FilterExpression4 = new Name("FilterExpression4");
        public final Name Schema4 = new Name("Schema4");
        public final Name UpStreamStream5 = new Name("UpStreamStream5");
        public final Name FilterExpression5 = new Name("FilterExpression5");
        public final Name Schema5 = new Name("Schema5");
        public final Name UpStreamStream6 = new Name("UpStreamStream6");
        public final Name FilterExpression6 = new Name("FilterExpression6");
        public final Name Schema6 = new Name("Schema6");
        public final Name UpStreamStream7 = new Name("UpStreamStream7");
        public final Name FilterExpression7 = new Name("FilterExpression7");
        public final Name Schema7 = new Name("Schema7");
        public final Name UpStreamStream8 = new Name("UpStreamStream8");
        public final Name FilterExpression8 = new Name("FilterExpression8");
        public final Name Schema8 = new Name("Schema8");
        public final Name UpStreamStream9 = new Name("UpStreamStream9");
        public final Name FilterExpression9 = new Name("FilterExpression9");
        public final Name Schema9 = new Name("Schema9");
    }

    /** Properties of the SBD2SBDOutput adapter. */
    public static class SBD2SBDOutput {
        /**
         * The output side names one stream here plus AdditionalDownStreamStreams, instead of
         * numbered triples.
         */
        public final Name DownStreamHost = new Name("DownStreamHost");
        public final Name DownStreamPort = new Name("DownStreamPort");
        public final Name DownStreamContainer = new Name("DownStreamContainer");
        public final Name DownStreamStream = new Name("DownStreamStream");
        public final Name AdditionalDownStreamStreams = new Name("AdditionalDownStreamStreams");
        public final Name ReconnectInterval = new Name("ReconnectInterval");
        /**
         * The connection names from useSSL to LowLatency repeat those of SBD2SBDInput, but as
         * separate Name objects.
         */
        public final Name useSSL = new Name("useSSL");
        public final Name AuthnType = new Name("AuthnType");
        public final Name UserName = new Name("UserName");
        public final Name Keystore = new Name("Keystore");
        public final Name Password = new Name("Password");
        public final Name SchemaMatching = new Name("SchemaMatching");
        public final Name ExplicitURI = new Name("ExplicitURI");
        public final Name ConnectOnInit = new Name("ConnectOnInit");
        public final Name EnableControlPort = new Name("EnableControlPort");
        public final Name LowLatency = new Name("LowLatency");
        /**
         * The enqueue buffer and flush settings exist only on the output side.
         */
        public final Name EnqueueBufferSize = new Name("EnqueueBufferSize");
        public final Name MaxEnqueueBufferSize = new Name("MaxEnqueueBufferSize");
        public final Name EnqueueFlushInterval = new Name("EnqueueFlushInterval");
        public final Name LogLevel = new Name("LogLevel");
    }
}
