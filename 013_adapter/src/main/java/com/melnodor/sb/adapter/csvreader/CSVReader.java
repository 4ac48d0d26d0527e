/*
 * Reads CSV text from a file or resource and emits one tuple per record on output port 0, and can
 * report Open, Error and Close events on a second port. Without a start control port, run reads
 * the configured file and stops. With one, processTuple queues file names from incoming tuples
 * into fileList, and run polls that queue and reads each file in turn. readFileSend opens the
 * stream and handles the header through processHeader. It then hands off to readSendNonTailMode,
 * which reads to end of file, or readSendTailMode, which keeps polling for appended records. Both
 * route each tuple through emitTuple for periodic or field-based pacing, and sendEventTuple relies
 * on the event schema that typecheck builds.
 */
package com.melnodor.sb.adapter.csvreader;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.adapter.common.ResourceOrFile;
import com.melnodor.sb.adapter.common.TupleParser;
import com.melnodor.sb.adapter.common.csv.CSVTupleReader;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.MultiLineExpectedException;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

// A StreamBase Origin Operator that reads comma-separated value files.
public class CSVReader extends CSVReaderCommon
                       implements Runnable, Parameterizable {
    /**
     * Path or resource name read when the start control port is off, and the fallback name when a
     * control tuple carries no usable name; typecheck rejects an empty value unless the control
     * port is enabled.
     */
    private String _fileName;
    /**
     * Passed to GetInputStream when a name is opened; typecheckFileName probes the name in advance
     * only when this is true. Defaults to true.
     */
    protected boolean readAsResource = true;
    /**
     * Milliseconds emitTuple sleeps after every tuple in PERIODIC mode; 0 means no pause, and
     * typecheck rejects negative values.
     */
    private int _period;
    /**
     * Number of passes readFileSend makes over each file; 0 means keep repeating until the
     * operator stops or a pass processes no rows.
     */
    private int _repeat;
    
    /**
     * Field text that stands for null, "null" by default; it goes into CSV.FormatInfo for non-tail
     * parsing and is matched by hand in tail mode.
     */
    private String _nullifier;
    /**
     * Passed into CSV.FormatInfo to control whitespace handling of parsed fields.
     */
    private boolean _preserveWhitespace = false;
    /**
     * When true the operator has one input port, and run reads file names queued by processTuple
     * instead of _fileName.
     */
    private boolean _startControlPort;
    /**
     * When true a second output port carries the event tuples built by sendEventTuple.
     */
    private boolean _startEventPort;
    /**
     * When true, event tuples gain a ControlInfo field holding the control tuple that started the
     * read.
     */
    private boolean _mapControlPort;
    /**
     * Selects readSendTailMode, which keeps polling the open file for new records instead of
     * stopping at end of file.
     */
    private boolean _tailMode;
    /**
     * In tail mode, records already in the file before the reader first catches up are parsed but
     * not emitted.
     */
    private boolean _ignoreExistingRecords;
    /**
     * Milliseconds readSendTailMode waits between polls when no new record is ready; typecheck
     * requires a positive value in tail mode.
     */
    private int _tailUpdateInterval;

    /**
     * Maps each CSV column position to the output field it fills, built from a READ_HEADER header.
     * Entries are null for header names missing from the schema. The whole array is null when the
     * header matches the schema order exactly, and the schema's own order is then used. Example:
     * header s,d,i against schema d,s,i gives [s,d,i], so column 0 fills field s.
     */
    private Schema.Field[] _fieldMap;
    
    /**
     * How processHeader treats the first line of each file; toString gives the label shown for the
     * option.
     */
    public enum HeaderType {
        NO_HEADER("No header"),
        IGNORE_HEADER("Ignore header"),
        READ_HEADER("Read header");

        private final String rep;
        HeaderType(String rep)
        {
            this.rep = rep;
        }
        
        public String toString()
        {
            return rep;
        }
    }
    
    /**
     * PERIODIC paces tuples by _period; TIMEBASED paces them by a time value read from
     * _timeBasedEmitField of each tuple.
     */
    public enum EmitType {
        PERIODIC("Periodic"),
        TIMEBASED("Field based");
        
        private final String rep;
        EmitType(String rep)
        {
            this.rep = rep;
        }
        
        public String toString()
        {
            return rep;
        }
    }
    
    /**
     * How emitTuple turns the time field into a delay. ABSOLUTE sleeps the field value itself
     * before each record. FIELD_RELATIVE sleeps the difference from the previous record and sends
     * the first at once. ZERO_RELATIVE does the same but measures the first record from zero.
     */
    public enum TimeBasedModes {
        ABSOLUTE("Absolute delays before each record"),
        FIELD_RELATIVE("Emission times relative to the first record"),
        ZERO_RELATIVE("Emission times relative to zero");
        
        private final String rep;
        TimeBasedModes(String rep)
        {
            this.rep = rep;
        }
        
        public String toString()
        {
            return rep;
        }
    }
    
    /**
     * Header handling applied to every file and every pass; typecheck rejects null.
     */
    private HeaderType _headerTypeOption;

    private EmitType _emitTiming;
    private TimeBasedModes _timeBasedEmitMode;
    /**
     * Name of the output field read by extractTime; under TIMEBASED, typecheck requires it to be a
     * timestamp, double, long or int field.
     */
    private String _timeBasedEmitField;
    
    /**
     * Cached from logger.isTraceEnabled in init and used to gate the chattier debug messages.
     */
    private boolean isDebug2Enabled = false;
    /**
     * A file to read plus the control tuple that requested it, which is echoed into event tuples.
     * The tuple is the clone made by getFileListEntry, or null.
     */
    private class FileListEntry {
        public String fileName;
        public Tuple controlTuple;

        FileListEntry(String fileName, Tuple controlTuple) {
            this.fileName = fileName;
            this.controlTuple = controlTuple;
        }
    };
    /**
     * Filled by processTuple and drained by run, which may happen on different threads, and the
     * concurrent queue allows this. readSendTailMode also checks its size so it can stop tailing
     * once another file is waiting.
     */
    private final ConcurrentLinkedQueue<FileListEntry> fileList = new ConcurrentLinkedQueue<FileListEntry>();
    /**
     * Built by typecheck only when the event port is enabled; sendEventTuple creates every event
     * tuple from it.
     */
    private Schema eventOutputSchema = null;
    
    /**
     * Event tuples go to port 1, after data port 0; getPortCounts adds this port only when the
     * event port is enabled.
     */
    private static final int EVENT_OUTPUT_PORT = 1;
    /**
     * Field names of the event schema, in the order createEventOutputSchema adds them;
     * sendEventTuple fills fields by index and relies on that order.
     */
    private static final String EVENT_OUTPUT_TYPE_FIELD_NAME    = "Type";
    private static final String EVENT_OUTPUT_OBJECT_FIELD_NAME = "Object";
    private static final String EVENT_OUTPUT_ACTION_FIELD_NAME      = "Action";
    private static final String EVENT_OUTPUT_STATUS_FIELD_NAME    = "Status";
    private static final String EVENT_OUTPUT_INFO_FIELD_NAME    = "Info";    
    private static final String EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME = "ControlInfo";
    
    public int getEventOutputPort()
    {
        return EVENT_OUTPUT_PORT;
    }

    /**
     * The short name also begins the prefix built by getAdapterPrefix.
     */
    private static String ADAPTER_SHORT_NAME = "CSV File Reader";
    private static String ADAPTER_NAME       = "TIBCO StreamBase CSV File Reader";
    
    public static final String EVENT_TYPE_OPEN  = "Open";
    public static final String EVENT_TYPE_CLOSE = "Close";
    public static final String EVENT_TYPE_ERROR = "Error";
    /**
     * Built lazily by getAdapterPrefix on first use.
     */
    private String adapterPrefix = null;
    private static final int ONE_SECOND = 1000;

    /**
     * Logged by processTuple when a control tuple has no file name and _fileName is empty too, so
     * no file is queued.
     */
    public final static String msgString = "Start control port tuple may not be "
            + "null when File Name property is empty";

    /**
     * Keys of messages already logged by displayDataWarning; a message whose key is in this set is
     * not logged again.
     */
    Set<String> dataWarnings = new HashSet<String>();

    /**
     * Sets every property to a default. A new instance therefore has no file name, emits
     * periodically with no pause, reads each file once, expects no header and has only the data
     * output port.
     */
    public CSVReader()
    {
        setShortDisplayName(ADAPTER_SHORT_NAME);
        setDisplayName(ADAPTER_NAME);
        setDisplayDescription("The CSV File Reader is an embedded adapter that reads comma-separated value (CSV) files.");

        // Initialize all properties
        setFileName("");
        setPeriod(0);
        setRepeat(1);
        setNullString("null");
        setHeaderTypeOption(HeaderType.NO_HEADER);
        setEmitTiming(EmitType.PERIODIC);
        setTimeBasedEmitMode(TimeBasedModes.FIELD_RELATIVE);
        setStartControlPort(false);
        setStartEventPort(false);
        // Tail mode is off; ignore-existing and the one-second poll interval only take effect once
        // it is turned on.
        setTailMode(false);
        setIgnoreExistingRecords(true);
        setTailUpdateInterval(ONE_SECOND);
        
        // By default: no input ports and one output port.
        setPortHints(0, 1);
    }

    /**
     * Looks up a header name in the runtime schema and turns the TupleException for an unknown
     * name into null, so processHeader can leave that column unmapped.
     */
    private Schema.Field mySchemaGetField(String name) {
        try {
            return getRuntimeSchema().getField(name);
        } catch (TupleException e) {
            return null;
        }
    }

	/**
	 * Declares input port 0, the start control port, as asynchronous.
	 */
	public int[] getAsyncInputPorts()
	{
		return new int[] { 0 };
	}

    /**
     * Calls super.init first, then creates the logger at the configured level. It registers run
     * with the framework as this operator's reading loop and caches whether trace logging is on.
     */
    public void init() throws StreamBaseException
    {
        super.init();
        logger = AdapterUtil.getLogger(this, getLogLevel());
        registerRunnable(this, true);
        isDebug2Enabled = logger.isTraceEnabled();
    }
    
    /**
     * The suspend and resume hooks in this group only log at debug level and change no state.
     */
    public void suspend()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Suspending");
        }
    }

    public void suspended()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Suspended");
        }
    }

    public void resume()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Resuming");
        }
    }

    public void resumed()
    {
        if (logger.isDebugEnabled()) {
            logger.debug("Resumed");
        }
    }

    /**
     * Thread body. Without a control port it reads _fileName through readFileSend and exits. With
     * one it loops: it takes the next queued entry, sleeps 50 ms when the queue is empty so it
     * does not spin, and reads the entry's file. The debugging flag keeps the loop alive without
     * the framework, for main.
     */
    public void run()
    {
        // if start control port is not enabled then just read local file
        while (debugging || shouldRun()) {
            if (!_startControlPort) {
                readFileSend(_fileName, null);
                break;
            }

            FileListEntry fileEntry = null;
            try {
                fileEntry = fileList.poll();
                if (fileEntry == null) {
                    Thread.sleep(50);
                }
            } catch (InterruptedException e) {
                // An interrupt while the operator is stopping ends the thread; any other interrupt
                // is logged and polling continues.
                if (!shouldRun())
                    return;
                if (logger.isDebugEnabled())
                    logger.debug("InterruptedException trying to get file name to read: ", e);
            }

            // fileEntry stays null after an empty poll or an interrupt, so nothing is read that
            // round.
            if (fileEntry != null && fileEntry.fileName != null)
                readFileSend(fileEntry.fileName, fileEntry.controlTuple);
        }
    }

    /**
     * Field names that have already had a conversion warning from fieldWarn; later failures on the
     * same field are not logged.
     */
    Set<String> fieldWarning = new HashSet<String>();

    /**
     * Reads one file _repeat times, or endlessly when that is 0, and reopens the stream on each
     * pass. A pass sends an Open event, handles the header, reads records in tail or non-tail mode
     * and ends with a Close event whose status is processedRowCount. Open and read failures send
     * Error and Close events and end all passes for this file. A pass that processes no rows
     * leaves processedRowCount at 1 and also stops repetition, so an empty file with Repeat 0 is
     * not reopened endlessly.
     */
    private void readFileSend(String pathName, Tuple controlTuple) {
        // repeat if needed
        for (int rep = 0; 
                (_repeat == 0 || rep < _repeat)
                && (debugging || shouldRun()); ++rep) {
            InputStream inputStream = null;
            try {
                // createInputStream may report its own failure with an Open event and return null;
                // this file then ends quietly at the null check below.
                inputStream = createInputStream(pathName, controlTuple);
            } catch (Exception e) {
                String msg = getName() + " exception " + e.toString()
                + " while reading file: " + pathName;
                displayDataWarning(msg);
                sendEventTuple(EVENT_TYPE_ERROR, pathName, null, Integer.valueOf(0), e.getMessage(),
                        controlTuple);
                sendEventTuple(EVENT_TYPE_CLOSE, pathName, null, Integer.valueOf(0), null,
                        controlTuple);
                return;
            }
            
            if (inputStream == null) {
                return;
            }

            String message = String.format("Opened CSV file '%s'", pathName);
            logger.debug(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, Integer.valueOf(0), message, controlTuple);

            InputStreamReader inputStreamReader = null;
            BufferedReader bufferedReader = null;
            // The charset property decides decoding. An unknown charset name is reported as a
            // failed Open with status -1, and the file is skipped.
            if (getUseDefaultCharset()) {
                inputStreamReader = new InputStreamReader(inputStream);
            } else {
                try {
                    inputStreamReader = new InputStreamReader(inputStream, getCharset());
                } catch (UnsupportedEncodingException e) {
                    String msg = String.format("Unsupported charset [%s] used to open reader", getCharset());
                    logger.warn(msg);
                    sendEventTuple(EVENT_TYPE_OPEN, pathName, null, Integer.valueOf(-1), msg, controlTuple);
                    Util.close(inputStream);
                    return;
                }
            }
            bufferedReader = new BufferedReader(inputStreamReader);

            // Only the first character of the quote and delimiter properties is used, and an empty
            // property becomes the character 0. Example: an empty quote property yields quoteChar
            // 0.
            char quoteChar = getQuoteChar().length() > 0 ? getQuoteChar().charAt(0) : 0;
            char delimiter = getDelimiterInternal().length() > 0 ? getDelimiterInternal().charAt(0) : 0;
            CSV.FormatInfo formatInfo = new CSV.FormatInfo(quoteChar, delimiter, _nullifier,
                    getDateFormat(), getLenientTimestampParsing(), isPreserveWhitespace());

            // The counters are fresh on each pass, so line numbers in messages restart at 1 each
            // time the file is reopened.
            CSVRowCounts rowCounts = new CSVRowCounts();

            try {
                // The header is handled on every pass, so each repeat rebuilds _fieldMap from the
                // header again.
                processHeader(bufferedReader, formatInfo);                                
                
                if (getTailMode()) {
                    readSendTailMode(bufferedReader, formatInfo, rep, pathName, rowCounts);
                } else {
                    readSendNonTailMode(bufferedReader, formatInfo, rep, pathName,
                            rowCounts);
                }
            } catch (StreamBaseException e) {
                // A parse or tuple error abandons the rest of the file. The Error event carries
                // the line count reached, and the Close event carries the processed count.
                String msg = getName() + " exception " + e.toString()
                + " while reading file: " + pathName + ", line: " + rowCounts.totalRowCount
                + ", the remainder of the file will be discarded";
                displayDataWarning(msg);
                sendEventTuple(EVENT_TYPE_ERROR, pathName, null,
                        Integer.valueOf(rowCounts.totalRowCount), e.getMessage(), controlTuple);
                
                sendEventTuple(EVENT_TYPE_CLOSE, pathName, null,
                        Integer.valueOf(rowCounts.processedRowCount), null, controlTuple);
                return;
            } catch (IOException e) {
                if (debugging) {
                    e.printStackTrace();
                }
                String msg = getName() + " exception " + e;
                displayDataWarning(msg);
                logError(e);
                sendEventTuple(EVENT_TYPE_ERROR, pathName, null,
                        Integer.valueOf(rowCounts.totalRowCount), e.getMessage(), controlTuple);
                
                sendEventTuple(EVENT_TYPE_CLOSE, pathName, null,
                        Integer.valueOf(rowCounts.processedRowCount), null, controlTuple);
                return;
            } finally {
                // Runs on both normal and failed paths. bufferedReader is closed first, and it
                // wraps the other two streams.
                try {
                    bufferedReader.close();
                    inputStreamReader.close();
                    inputStream.close();
                } catch (IOException e) {
                    logError(e);
                    String msg = getName() + " exception " + e;
                    displayDataWarning(msg);
                }
            }
            sendEventTuple(EVENT_TYPE_CLOSE, pathName, null,
                    Integer.valueOf(rowCounts.processedRowCount), null, controlTuple);
            if (rowCounts.processedRowCount == 1) {
                return;
            }
        }
    }

    // Normally this uses normal local file or URI.
    // Derived classes can open an InputStream some other way.
    protected InputStream createInputStream(String pathName, Tuple controlTuple)
            throws Exception {
        // Opens the name through GetInputStream and passes whether to treat it as a resource. A
        // missing or unopenable name is logged, reported as an Open event with status -1, and null
        // is returned, which readFileSend treats as nothing to read. Other exceptions propagate,
        // and readFileSend reports them as Error and Close events.
        InputStream inputStream = null;
        try {
            inputStream = GetInputStream.getCompressedOrNot(this, pathName, true, getReadAsResource());
        } catch (ResourceNotFoundException e) {
            String message = String.format("Error opening CSV file '%s': %s", pathName, e.toString());
            logger.warn(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, Integer.valueOf(-1), message, controlTuple);
        } catch (StreamBaseException e) {
            String message = String.format("Error opening CSV file '%s': %s", pathName, e.toString());
            logger.warn(message);
            sendEventTuple(EVENT_TYPE_OPEN, pathName, null, Integer.valueOf(-1), message, controlTuple);
        } 
        return inputStream;
    }

    // Handles the header line according to the header option; throws if a
    // header is to be read but none could be parsed.
    private void processHeader(BufferedReader br, CSV.FormatInfo formatInfo)
            throws IOException, CSVParseException {
        switch (_headerTypeOption) {
        case NO_HEADER:
            if (isDebug2Enabled) 
                logger.debug("No header/header read");
            break;

        case IGNORE_HEADER:
        {
            if (isDebug2Enabled) 
                logger.debug("Ignoring header");
            // IGNORE_HEADER discards exactly one physical line, even if a quoted header spans
            // several lines.
            br.readLine(); // skip past header record
            break;
        }
        case READ_HEADER:
        {
            // If read header, and it does NOT match the schema, init the field map
            if (isDebug2Enabled) 
                logger.debug("Header being read...");
            // The header is split with the same quote, delimiter and null settings as the data
            // lines.
            String line = br.readLine();
            String[] record = CSV.readCSVLine(line, formatInfo);

            if (record != null) {
                // Header names are looked up in column order, so the map's length is the number of
                // header columns, not the number of schema fields.
                _fieldMap = new Schema.Field[record.length];
                for (int i = 0; i < record.length; ++i) {
                    _fieldMap[i] = mySchemaGetField(record[i]); // null if not in the schema
                }

                // If the header matches the schema exactly, no field map is needed
                if (sameFieldsAsMap())
                    _fieldMap = null;
            } else {
                throw new CSVParseException("Reading header failed");
            }
            break;
        }
        }
    }

    /**
     * Returns true only when the map has the same length as the output schema and each position
     * holds the schema's field at that position. An unknown header name, which is a null entry, or
     * any reordering returns false. Example: header d,s,i against schema d,s,i gives true, so
     * processHeader drops the map.
     */
    private boolean sameFieldsAsMap() {
        Schema.Field[] fields = getRuntimeOutputSchema(0).getFields();
        if (_fieldMap.length != fields.length)
            return false;
        for (int i = 0; i < fields.length; ++i) {
            if (_fieldMap[i] == null)
                return false;
            if (!_fieldMap[i].equals(fields[i]))
                return false;
        }
        return true;
    }
    
    /**
     * Tails the file. It reads records as they appear and emits each through emitTuple; when none
     * is ready it sleeps _tailUpdateInterval and retries. It returns only when the operator stops
     * or when, after catching up, another file is waiting in fileList. TupleParser fills fields
     * one by one, so a bad value leaves that field unset and is logged once per field instead of
     * aborting the file.
     */
    private void readSendTailMode(BufferedReader bufferedReader, CSV.FormatInfo formatInfo,
            int rep, String pathName, CSVRowCounts rowCounts)
            throws StreamBaseException, IOException {
        Schema runtimeOutputSchema = this.getRuntimeOutputSchema(0);
        CSVTupleReader tupleReader = makeTupleReader(bufferedReader);
        TupleParser parser = makeTupleParser(runtimeOutputSchema, formatInfo);
        // Column i fills fields[i]; without a header map this is the schema's own field order.
        Schema.Field[] fields = (_fieldMap == null) ? runtimeOutputSchema.getFields()
                                                    : _fieldMap;
        int numFields = fields.length;
        // Stays true until the first time no record is ready, which marks the records that were
        // already in the file.
        boolean existingLines = _ignoreExistingRecords;

        Timestamp lastEmitTime = null;
        // ZERO_RELATIVE starts from a zero timestamp, so the first record also waits its full time
        // value; other modes start from null, so the first record goes out at once.
        if (_emitTiming == EmitType.TIMEBASED
                && _timeBasedEmitMode == TimeBasedModes.ZERO_RELATIVE)
            lastEmitTime = Timestamp.msecs(1, 0);
        
        while (true) {
            if (!debugging && !shouldRun()) {
                logger.info(String
                                .format("CSV File Reader run interrupted after %d lines in pass %d of file %s",
                                        rowCounts.totalRowCount, rep + 1, pathName));
                return;
            }

            // Tail mode is passed to the tuple reader, which returns null when no complete record
            // is available yet.
            String[] record = tupleReader.readRecord(getTailMode());

            // null when no further record is available yet
            if (record != null) {
                // Skip comment records
                if (record.length > 0 && record[0].startsWith("#")) {
                    // Records whose first field starts with '#' are comments; here they are
                    // skipped without advancing either row counter.
                    continue;
                }

                // Skip empty records
                if (record.length == 0) {
                    // An empty record is skipped when empty or incomplete records are discarded;
                    // otherwise it falls through and is treated as incomplete below.
                    if (isDiscardEmptyRecords() || discardIncomplete()) {
                        continue;
                    }
                }

                // Determine if the record's number of fields is legal
                if (record.length < numFields) {
                    // The warning uses totalRowCount as the record number; a discarded record
                    // still advances both counters.
                    if (getLogWarningForIncomplete()) {
                        logger.warn(String
                                .format("Record %d in CSV file %s has only %d fields, "
                                                + "which is less than the specified number of "
                                                + "fields. %s",
                                        rowCounts.totalRowCount, pathName, record.length,
                                        discardIncomplete() ? "Discarding it."
                                                            : "Populating with null."));
                    }
                    if (discardIncomplete()) {
                        rowCounts.incrementRowCount();
                        continue;
                    }
                }

                // Set the null fields to null
                if (_nullifier != null && _nullifier.length() > 0) {
                    // Tail mode matches the null string here by exact, case-sensitive comparison
                    // of the whole field text. Example: with the default "null", a field null
                    // becomes a Java null, while NULL stays text.
                    for (int j = 0; j < record.length; ++j) {
                        if (record[j].equals(_nullifier)) {
                            record[j] = null;
                        }
                    }
                }

                Tuple tuple = runtimeOutputSchema.createTuple();
                // Stops at the shorter of columns and mapped fields, so missing trailing fields
                // stay null and extra columns are ignored; unmapped columns with null entries are
                // skipped.
                for (int i = 0; i < fields.length && i < record.length; ++i) {
                    if (fields[i] == null) {
                        continue;
                    }
                    try {
                        parser.setFieldByType(record[i], tuple, fields[i]);
                    } catch (TupleParser.SetFieldException e) {
                        fieldWarn(record, fields, i, e, pathName, rowCounts.totalRowCount);
                    } catch (TupleException e) {
                        fieldWarn(record, fields, i, e, pathName, rowCounts.totalRowCount);
                    }
                }

                // Returns the time this record counted as emitted, which the next call measures
                // its delay from.
                lastEmitTime = emitTuple(tuple, lastEmitTime, existingLines);
                rowCounts.incrementRowCount();
            } else {
                // Once the reader has caught up, a queued file takes precedence: tailing ends and
                // readFileSend closes this file.
                if (fileList.size() > 0) {
                    return;
                }
                // Wait for the tail update interval before trying again
                existingLines = false;
                try {
                    Thread.sleep(_tailUpdateInterval);
                } catch (InterruptedException e) { }
            }
        }
    }

    /**
     * Reads the file to its end and builds each tuple through setTupleFields, so quoted fields can
     * span lines and the CSV helper applies the null string. Comment lines and skipped empty lines
     * advance only totalRowCount; emitted records and records discarded as incomplete advance both
     * counters. The exception types it declares end the whole file in readFileSend.
     */
    private void readSendNonTailMode(BufferedReader bufferedReader,
            CSV.FormatInfo formatInfo, int rep, String pathName,
            CSVRowCounts rowCounts) throws TupleException, CSVParseException,
            IOException {

        Schema runtimeOutputSchema = this.getRuntimeOutputSchema(0);
        int numFields = _fieldMap == null ? runtimeOutputSchema.getFields().length
                                          : _fieldMap.length;
        // emitTuple only looks at this flag in tail mode, so outside tail mode every record is
        // sent.
        boolean existingLines = _ignoreExistingRecords;

        // timestamp of last time out emitting a tuple, used as a delay in
        // field-based relative mode
        Timestamp lastEmitTime = null;

        // Same starting point as in tail mode: zero for ZERO_RELATIVE and none otherwise.
        if (_emitTiming == EmitType.TIMEBASED
                && _timeBasedEmitMode == TimeBasedModes.ZERO_RELATIVE)
            lastEmitTime = Timestamp.msecs(1, 0);

        while (true) {
            if (!debugging && !shouldRun()) {
                logger.info(String.format("CSV File Reader run interrupted after %d lines"
                                        + " in pass %d of file %s",
                                        rowCounts.totalRowCount, rep + 1, pathName));
                return;
            }
            String lineBuf = bufferedReader.readLine();
            if (lineBuf == null) // end of file?
                break;

            // Skip comment records or empty lines
            if (lineBuf.startsWith("#")
                    || (Util.isEmpty(lineBuf) && (isDiscardEmptyRecords() || discardIncomplete()))) {
                // A line starting with '#' is a comment. An empty line is skipped only when empty
                // or incomplete records are discarded; otherwise it continues and yields a tuple
                // with no fields set.
                rowCounts.incrementTotalRowCount();
                continue;
            }

            Tuple tuple = runtimeOutputSchema.createTuple();
            // numRead is the number of fields the record supplied; an empty line gives 0.
            int numRead = setTupleFields(tuple, lineBuf, formatInfo,
                    bufferedReader);

            // Determine if the record's number of fields is legal
            if (numRead < numFields) {
                // The record number shown here is processedRowCount, which leaves out skipped
                // comment and empty lines.
                if (getLogWarningForIncomplete()) {
                    if (logger.isWarnEnabled()) {
                        logger.warn(String
                                        .format("Record %d in CSV file %s has only %d fields, "
                                                        + "which is less than the specified"
                                                        + " number "
                                                        + "of fields. %s",
                                                rowCounts.processedRowCount,
                                                pathName, numRead,
                                                discardIncomplete() ? "Discarding it."
                                                        : "Populating with null."));
                    }
                }
                if (discardIncomplete()) {
                    rowCounts.incrementRowCount();
                    continue;
                }
            }
            lastEmitTime = emitTuple(tuple, lastEmitTime, existingLines);
            rowCounts.incrementRowCount();
        }
    }

    /**
     * Parses one record into tuple and returns how many fields it held. When the CSV helper throws
     * MultiLineExpectedException, the record continues past this line, so the next line is
     * appended with a newline and the whole text is parsed again. At end of file the loop stops
     * and numRead keeps its last value, which is 0 if no parse completed. Example: a quoted field
     * opened on one line and closed on the next is read as one record.
     */
    private int setTupleFields(Tuple tuple, String lineBuf, CSV.FormatInfo formatInfo, 
            BufferedReader bufferedReader)
        throws TupleException, CSVParseException, IOException
    {
        // Guard against processing an empty line
        if (Util.isEmpty(lineBuf)) {
            // An empty line yields 0 fields, which the caller then compares against the expected
            // count as an incomplete record.
            return 0;
        }

        boolean needMoreLines = true;
        int numRead = 0;
        while (needMoreLines) {
            try {
                numRead = CSV.readCSVLine(lineBuf, formatInfo, 
                        tuple, (_fieldMap == null) ?
                                tuple.getSchema().getFields() : _fieldMap, 
                        true, logger);
                needMoreLines = false;
            } catch (MultiLineExpectedException e) {
                String nextLine = bufferedReader.readLine();
                if (nextLine == null) {
                    needMoreLines = false;
                } else {
                    lineBuf += "\n" + nextLine; 
                }
            }
        }
        return numRead;
    }
    
    /**
     * Applies the timing mode, sends tuple on port 0 and returns the new reference time. In
     * TIMEBASED mode a usable time value sleeps before the send and becomes the returned time; a
     * missing value leaves lastEmitTime unchanged and sends at once. In PERIODIC mode the _period
     * sleep comes after the send. Send failures are logged rather than thrown, so one bad tuple
     * does not stop the file.
     */
    private Timestamp emitTuple(Tuple tuple, Timestamp lastEmitTime, boolean existingLines) {
        if (_emitTiming == EmitType.TIMEBASED) {
            Timestamp time = extractTime(tuple);
            if (time != null) {
                if (isDebug2Enabled) {
                    logger.debug(MessageFormat.format("Mode {0}: time {1} - last {2}",
                        _timeBasedEmitMode, time, lastEmitTime));
                }

                // Worked example with times 10 s, 12 s and 15 s. ABSOLUTE sleeps 10000, 12000 and
                // 15000 ms before each record. FIELD_RELATIVE sends the first at once, then sleeps
                // 2000 and 3000 ms. ZERO_RELATIVE sleeps 10000, 2000 and 3000 ms. A time earlier
                // than the last one gives a negative delay, which sleep only warns about.
                switch (_timeBasedEmitMode) {
                case ABSOLUTE:
                    sleep(time.toMsecs());
                    break;

                case FIELD_RELATIVE:
                case ZERO_RELATIVE:
                    if (lastEmitTime != null) {
                        sleep(time.toMsecs() - lastEmitTime.toMsecs());
                    }
                }
                lastEmitTime = time;
            }
        }

        try {
            // In tail mode, existing records are suppressed while existingLines is true, but the
            // timing sleeps above and below still happen for them.
            if (!getTailMode() || !existingLines) { // ignore "old" data if
                                                    // tailmode
                if (debugging)
                    logger.info(String.format("Emitting tuple on port %d: '%s'",
                          0, tuple.toString(true)));
                sendOutput(0 /* port */, tuple);
            }
        } catch (StreamBaseException sbe) {
            String msg = getName() + " exception " + sbe;
            displayDataWarning(msg);
            logError(sbe);
        }

        // Example: a period of 100 gives at most ten tuples per second, fewer once parsing time is
        // added.
        if (_emitTiming == EmitType.PERIODIC) {
            sleep(_period);
        }
        return lastEmitTime;
    }
    
    /**
     * Convenience form that passes the offending column text to the main fieldWarn.
     */
    private void fieldWarn(String[] record, Schema.Field[] fields, int j, Exception e,
            String pathName, int rowCount)
    {
        fieldWarn(record[j], fields, j, e, pathName, rowCount);
    }

    /**
     * Logs a conversion failure with the file, line, field name, raw value and target type, but
     * only for the first failure of each field name. The exception itself is attached only at
     * debug level.
     */
    private void fieldWarn(String value, Schema.Field[] fields, int j, Exception e,
            String pathName, int rowCount)
    {
        String fieldName = fields[j].getName();
       
        if (!fieldWarning.contains(fieldName)) {
            fieldWarning.add(fieldName);
            logger.warn(MessageFormat.format(
                            "In file \"{0}\", line {1}: " +
                            "Unable to translate data field "
                            + "\"{2}\" containing \"{3}\" to a \"{4}\": {5}",
                            pathName, rowCount + 1, fieldName, value,
                            fields[j].getDataType(), ErrorFormatter.format(e)));
            logger.debug(e.toString(), logger.isDebugEnabled() ? e : null);
        }
    }

    // Returns null if no usable time value is found
    private Timestamp extractTime(Tuple tuple) {
        try {
            Object o = tuple.getField(_timeBasedEmitField);
            // Numeric fields are taken as seconds, fractions allowed. Example: a double 2.5
            // becomes a 2.5-second timestamp, which emitTuple turns into 2500 ms.
            if (o instanceof Number) {
                return Timestamp.secs(1, ((Number) o).doubleValue());
            } else if (o instanceof Timestamp) {
                return (Timestamp) o;
            } else if (o == null) {
                // A null or unsupported value is warned about once per distinct message and yields
                // null, so emitTuple sends the tuple without a delay.
                displayDataWarning("Unexpected null timestamp value found");
            } else {
                displayDataWarning(MessageFormat.format(
                                "Unexpected timestamp value type \"{0}\" for field "
                                + "\"{1}\" with type "
                                + "{2}\"",
                                o.getClass(), _timeBasedEmitField,
                                tuple.getSchema().getField(_timeBasedEmitField)
                                                 .getCompleteDataType().toHumanString()));
            }
        } catch (TupleException e) {
            String msg = getName() + " exception " + e;
            displayDataWarning(msg);
        }
        return null;
    }

    /**
     * Sleeps period milliseconds. Zero returns at once, and a negative period only logs a warning,
     * so a decreasing time field never blocks. An interrupt cuts the sleep short and is logged at
     * debug level.
     */
    private void sleep(long period) {
        if (period < 0) {
            logger.warn("Negative time delay requested");
        } else if (period > 0) {
            try {
                if (isDebug2Enabled) {
                    logger.debug("Sleeping " + period);
                }
                Thread.sleep(period);
            } catch (InterruptedException e) {
                if (logger.isDebugEnabled()) {
                    logger.debug("InterruptedExcpeption waiting for emit time: ", e);
                }
            }
        }
    }

    /**
     * Logs the message together with the stack trace at error level; subclasses can override it.
     */
    protected void logError(Exception exception) {
        logger.error("Error: " + exception.getMessage(), exception);
    }

    protected void logError(String s) {
        logger.error(s);
    }

    /**
     * Handles a start control tuple. Its first field is read as the file name, and a non-blank
     * name is queued with a clone of the tuple. A blank or null name falls back to _fileName when
     * that is non-blank; otherwise the msgString warning is logged and nothing is queued. run
     * reads queued files later, one after another.
     */
    public void processTuple(int inputPort, Tuple tuple) {
        String newFileName = null;
        Schema.Field fileNameField = null;

        try {
            Schema s = tuple.getSchema();
            fileNameField = s.getField(0);

            if (fileNameField != null) {
                newFileName = tuple.getString(fileNameField);
            }

            if (newFileName != null && newFileName.trim().length() > 0) {
                fileList.add(getFileListEntry(newFileName, tuple));
            } else {
                if (_fileName != null && _fileName.trim().length() > 0) {
                    fileList.add(getFileListEntry(_fileName, tuple));
                } else {
                    logger.warn(msgString);
                }
            }
        } catch (NullValueException e) {
            // Null file name in the control tuple: fall back to the File Name property
            if (_fileName != null && _fileName.trim().length() > 0) {
                fileList.add(getFileListEntry(_fileName, tuple));
            } else {
                logger.warn(msgString);
            }
        } catch (TupleException e) {
            if (_fileName != null) {
                fileList.add(getFileListEntry(_fileName, tuple));
            } else {
                logger.warn("exception " + e + " when trying to get fileName from start stream");
            }
        } catch (Exception e) {
            logger.warn("exception " + e + " when getting fileName from startControl input tuple");
        }
    }

    /**
     * Maps each icon kind to an image stored next to this class; any other kind has no icon.
     */
    public URL getIconResource(Operator.IconKind iconType)
    {
        switch (iconType)
        {
        case CANVAS_OVERLAY_ICON:
            return getClass().getResource("csv_file_24x24.png");
        case PALETTE_ICON_LARGE:
            return getClass().getResource("csv_file_32x32.png");
        case PALETTE_ICON_SMALL:
            return getClass().getResource("csv_file_16x16.png");
        default:
            return null;
        }
    }

    /**
     * Validates in this order: a file name unless the control port supplies names, the resource's
     * existence, the header option, quote versus delimiter, the timing mode and its field, repeat,
     * the tail interval, then the input port count and the control schema. Only after
     * super.typecheck succeeds does it build and set the event schema, when the event port is on.
     */
    public void typecheck() throws TypecheckException {
        if (getFileName().equals("") && !getStartControlPort()) {
            throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.FILE_NAME_PROPERTY_NAME,
                    "File Name property must be specified "
                    + "if Start Control Port property is not enabled");
        }

        typecheckFileName();
        
        if (_headerTypeOption == null) {
            throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.HEADER_TYPE_OPTION_PROPERTY_NAME,
                    "Missing option header type");
        }

        // Equal quote and delimiter settings could not tell quoted text from field breaks.
        if (getQuoteChar().equals(getDelimiterInternal())) {
            throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.QUOTE_CHAR_PROPERTY_NAME,
                    "String Quote Character and Field Delimiter must differ");
        }

        // Validate the time-based emission properties
        Schema schema = getSchema();
        // PERIODIC only needs a non-negative period; TIMEBASED needs a field whose type
        // extractTime can turn into a time.
        if (_emitTiming == EmitType.PERIODIC) {
            if (getPeriod() < 0) {
                throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.PERIOD_PROPERTY_NAME,
                        "Period property must be non-negative");
            }
        } else if (_emitTiming == EmitType.TIMEBASED) {
            if (_timeBasedEmitField == null
                    || _timeBasedEmitField.trim().length() == 0) {
                throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.TIME_BASED_EMIT_FIELD_PROPERTY_NAME,
                        "A Time Field must be specified when using "
                                + "Field-based emission");
            }

            try {
                // An unknown field name surfaces as a TupleException, which the catch below turns
                // into the missing Time Field error.
                Schema.Field timeField = schema.getField(_timeBasedEmitField);
                CompleteDataType cdt = timeField.getCompleteDataType();
                if (!cdt.equals(CompleteDataType.forTimestamp())
                        && !cdt.equals(CompleteDataType.forDouble())
                        && !cdt.equals(CompleteDataType.forLong())
                        && !cdt.equals(CompleteDataType.forInt()))
                    throw new Operator.PropertyTypecheckException(this, 
                        CSVReaderBeanInfo.TIME_BASED_EMIT_FIELD_PROPERTY_NAME,
                        MessageFormat.format(
                                    "Time field must have type " +
                                    		"timestamp, double, long, or int.  " +
                                    		"Supplied field, \"{0}\", has type {1}",
                                            _timeBasedEmitField, 
                                            cdt.toHumanString()));
            } catch (TupleException e) {
                throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.TIME_BASED_EMIT_FIELD_PROPERTY_NAME,
                        MessageFormat.format("No Time Field named \"{0}\" exists in the output schema",
                                                  _timeBasedEmitField));
            }
        } else {
            throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.EMIT_TIMING_PROPERTY_NAME,
                    "Invalid emit type: '" + _emitTiming + "'");
        }

        if (getRepeat() < 0) {
            throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.REPEAT_PROPERTY_NAME,
                    "Repeat property must be non-negative");
        }

        if (_tailMode && _tailUpdateInterval <= 0) {
            throw new Operator.PropertyTypecheckException(this, "tailUpdateInterval",
                    "Tail Update Interval must be a positive value");
        }

        // When enabled, the control port is the only input. Its first field must be a string
        // because processTuple reads the file name from field 0.
        requireInputPortCount(getStartControlPort() ? 1 : 0);

        if (getStartControlPort()) {
            Schema.Field[] arSchemaFields = getTypecheckInputSchema(0).getFields();
            if (arSchemaFields.length == 0) {
                throw new TypecheckException(getLocation(),
                        "Error in schema of control port (1): it must "
                        + "have at least one field, and its first field must be of type string");
            }
            Schema.Field field = arSchemaFields[0];
            if (!field.getDataType().equals(DataType.STRING)) {
                throw new TypecheckException(getLocation(),
                        "Error in schema of control port (1): field '"
                        + field.getName()
                        + "' is expected to be of type string");
            }
        }

        super.typecheck();

        // create event output schema
        if (getStartEventPort()) {
            // Created with an empty name and kept in eventOutputSchema for sendEventTuple.
            eventOutputSchema = setOutputSchema(getEventOutputPort(), createEventOutputSchema(""));
        }
    }
    
    /**
     * Opens and closes the named resource to check that it exists, but only when a file name is
     * set and read-as-resource is on. Names that arrive on control tuples are checked only when
     * they are read.
     */
    protected void typecheckFileName() throws Operator.PropertyTypecheckException
    {
        if (getFileName().length() > 0 && getReadAsResource()) {
            InputStream resourceContents = null;
            try {
                resourceContents = GetInputStream.getCompressedOrNot(this, getFileName());
            } catch (ResourceNotFoundException e) {
                throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.FILE_NAME_PROPERTY_NAME,
                                                     MessageFormat.format("File Name resource \"{0}\" cannot be found", getFileName()), e);
            } catch (StreamBaseException e) {
                throw new Operator.PropertyTypecheckException(this, CSVReaderBeanInfo.FILE_NAME_PROPERTY_NAME,
                                                     MessageFormat.format("File Name resource \"{0}\" could not be opened", getFileName()), e);
            } finally {
                Util.close(resourceContents);
            }
        }
    }

    /**
     * Suggests a control schema named from mainName, which defaults to CSVReader, giving
     * CSVReaderControlSchema with one string field, Filename.
     */
    public Schema[] getProposedInputSchemas(String mainName)
    {
        if (Util.isEmpty(mainName))
            mainName = "CSVReader";
        return new Schema[] {
            createControlPortSchema(mainName)
        };
    }

    /**
     * Suggests only the event schema, for example CSVReaderEventOutputSchema; no data port schema
     * is proposed here.
     */
    public Schema[] getProposedOutputSchemas(String mainName)
    {
        if (Util.isEmpty(mainName))
            mainName = "CSVReader";
        return new Schema[] {
            createEventOutputSchema(mainName)
        };
    }
    
    /**
     * An empty mainName gives an empty schema name rather than just ControlSchema.
     */
    protected Schema createControlPortSchema(String mainName)
    {
        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "ControlSchema"),
                new Schema.Field[] {new Schema.Field("Filename", CompleteDataType.forString())});
    }
    
    /**
     * Builds the Type, Object, Action, Status (int) and Info fields, plus ControlInfo typed as the
     * control input schema when the control port is mapped. Example: mainName CSVReader names the
     * schema CSVReaderEventOutputSchema, while typecheck passes an empty name.
     */
    private Schema createEventOutputSchema(String mainName)
    {
        ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_TYPE_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_OBJECT_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_ACTION_FIELD_NAME));
        fields.add(Schema.createField(DataType.INT, EVENT_OUTPUT_STATUS_FIELD_NAME));
        fields.add(Schema.createField(DataType.STRING, EVENT_OUTPUT_INFO_FIELD_NAME));
        if (getMapControlPort())
            fields.add(new Schema.Field(EVENT_OUTPUT_CONTROL_INFO_FIELD_NAME,
                    CompleteDataType.forTuple(getTypecheckInputSchema(0))));
        return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "EventOutputSchema"), fields);
    }

    /**
     * Sends one event on port 1 when the event port is enabled. Fields are filled by position in
     * schema order. A null status leaves Status unset but still advances the index, so Info lands
     * in its own slot. Any failure is logged at info level and swallowed, so event reporting does
     * not stop reading.
     */
    public void sendEventTuple(String type, String object, String action,
            Integer status, String info, Tuple controlTuple)
    {
        if (!getStartEventPort()) {
            return; // quick out
        }

        Tuple t = eventOutputSchema.createTuple();
        try {
            t.clear();

            int fieldIndex = 0;
            t.setString(fieldIndex++, type);
            t.setString(fieldIndex++, object);
            t.setString(fieldIndex++, action);
            if (status != null) {
            	t.setInt(fieldIndex, status.intValue());
            }
            ++fieldIndex;
            t.setString(fieldIndex++, info);
            // controlTuple may be null, for example when _fileName is read without a control port.
            if (getMapControlPort()) {
                t.setTuple(fieldIndex, controlTuple);
            }
            try {
                sendOutput(getEventOutputPort(), t);
            } catch (Exception e) {
                logger.info("Error sending event tuple downstream: " + e);
            }
        } catch (Exception e) {
            logger.info("Error creating event tuple, " + e);
        }
    }

    /**
     * Clones the control tuple so the queued entry keeps the values that requested the file. If
     * cloning fails, the entry is queued with a null control tuple.
     */
    private FileListEntry getFileListEntry(String fileName, Tuple controlTuple) {
        Tuple tupleCopy = null;
        try {
            if (controlTuple != null) {
                tupleCopy = controlTuple.clone();
            }
        } catch (CloneNotSupportedException e) {
            logger.warn("exception " + e + " when trying to clone tuple from control port");
        }
        return new FileListEntry(fileName, tupleCopy);
    }

    /**
     * Built once from the short name and the fully qualified instance name, for example "CSV File
     * Reader(app.reader): ", or "CSV File Reader: " when there is no instance name.
     */
    public String getAdapterPrefix() {
        if (adapterPrefix == null) {
            String instance = getFullyQualifiedName();
            adapterPrefix = ADAPTER_SHORT_NAME
                    + (instance == null ? "" : "(" + instance + ")")
                    + ": ";
        }
        return adapterPrefix;
    }

    /**
     * Uses the message itself as the duplicate key, so an identical message is logged only once.
     */
    private void displayDataWarning(String message)
    {
        displayDataWarning(message, message);
    }

    /**
     * Logs at warn level the first time a key is seen and silently drops later messages with the
     * same key.
     */
    private void displayDataWarning(String message, String key)
    {
        if (!dataWarnings.contains(key)) {
            logger.warn(message);
            dataWarnings.add(key);
        }
    }

    public String getFileName() {
        return _fileName;
    }

    public void setFileName(String fileName) {
        this._fileName = fileName;
    }
    
    /**
     * Obtain the readAsResource property of this CSV File Reader.
     * @return true if the file will be read as a resource file, false
     *         otherwise.
     */
    public boolean getReadAsResource()
    {
        return readAsResource;
    }

    /**
     * Set whether to read the fileName as a resource or a regular file.
     * 
     * @param readAsResource
     *            new readAsResource.
     */
    public void setReadAsResource(boolean readAsResource)
    {
        this.readAsResource = readAsResource;
    }

    public int getPeriod() {
        return _period;
    }

    public void setPeriod(int period) {
        this._period = period;
    }

    public int getRepeat() {
        return _repeat;
    }

    public void setRepeat(int repeat) {
        this._repeat = repeat;
    }

    public String getNullString() {
        return _nullifier;
    }

    public void setNullString(String nullifier) {
        _nullifier = nullifier;
    }

    public boolean isPreserveWhitespace() {
        return _preserveWhitespace;
    }

    public void setPreserveWhitespace(boolean preserveWhitespace) {
        this._preserveWhitespace = preserveWhitespace;
    }

    public HeaderType getHeaderTypeOption() {
        return _headerTypeOption;
    }

    public void setHeaderTypeOption(HeaderType header) {
        _headerTypeOption = header;
    }

    public boolean getStartControlPort() {
        return _startControlPort;
    }

    public void setStartControlPort(boolean startControlPort) {
        this._startControlPort = startControlPort;
    }

    public void setStartEventPort(boolean startEventPort) {
        this._startEventPort = startEventPort;
    }

    public boolean getStartEventPort() {
        return _startEventPort;
    }

    public boolean getMapControlPort() {
        return _mapControlPort;
    }

    public void setMapControlPort(boolean mapControlPort) {
        this._mapControlPort = mapControlPort;
    }

    /**
     * Events can carry the control tuple only when both the control port and the event port exist.
     */
    public boolean shouldEnableMapControlPort() {
        return _startControlPort && _startEventPort;
    }

    public boolean getTailMode() {
        return _tailMode;
    }

    public void setTailMode(boolean file) {
        this._tailMode = file;
    }
    
    public boolean isIgnoreExistingRecords() {
        return _ignoreExistingRecords;
    }

    public void setIgnoreExistingRecords(boolean ignoreExistingRecords) {
        this._ignoreExistingRecords = ignoreExistingRecords;
    }
    
    /**
     * Ignore-existing records and the update interval apply only in tail mode.
     */
    public boolean shouldEnableIgnoreExistingRecords() {
        return _tailMode;
    }
    
    public int getTailUpdateInterval() {
        return _tailUpdateInterval;
    }

    public void setTailUpdateInterval(int tailUpdateInterval) {
        this._tailUpdateInterval = tailUpdateInterval;
    }

    public boolean shouldEnableTailUpdateInterval() {
        return _tailMode;
    }

    /**
     * One input port with the control port and none without; two outputs with the event port and
     * otherwise only the data port.
     */
    public PortCounts getPortCounts() throws TypecheckException
    {
        return new PortCounts(_startControlPort ? 1 : 0,
                              _startEventPort ? 2 : 1);
    }

    public EmitType getEmitTiming() {
        return _emitTiming;
    }

    public void setEmitTiming(EmitType typeOption) {
        _emitTiming = typeOption;
    }

    public String getTimeBasedEmitField() {
        return _timeBasedEmitField;
    }

    public void setTimeBasedEmitField(String field) {
        this._timeBasedEmitField = field;
    }

    public TimeBasedModes getTimeBasedEmitMode() {
        return _timeBasedEmitMode;
    }
    
    public void setTimeBasedEmitMode(TimeBasedModes times) {
        _timeBasedEmitMode = times;
    }
    
    /**
     * The period applies only to PERIODIC, and the time-field settings only to TIMEBASED.
     */
    public boolean shouldEnablePeriod() {
        return _emitTiming == EmitType.PERIODIC;
    }

    public boolean shouldEnableTimeBasedEmitMode() {
        return _emitTiming == EmitType.TIMEBASED;
    }

    public boolean shouldEnableTimeBasedEmitField() {
        return _emitTiming == EmitType.TIMEBASED;
    }

    /**
     * When true, run and the read loops ignore shouldRun, emitTuple logs each tuple before sending
     * it, and getResourceContents opens names itself; main sets it for a standalone run.
     */
    boolean debugging = false;
    /**
     * Standalone harness: reads foo.csv with a three-field schema in tail mode, emitting existing
     * records too, on its own thread for ten seconds. The later READ_HEADER call replaces
     * NO_HEADER.
     */
    public static void main(String[] args) {
        try {
            CSVReader adapter = new CSVReader();
            adapter.debugging = true;
            adapter.setFileName("foo.csv");
            adapter.setSchema(new Schema(null, new Schema.Field[] {
                new Schema.Field("d", CompleteDataType.forDouble()),
                new Schema.Field("s", CompleteDataType.forString()),
                new Schema.Field("i", CompleteDataType.forInt())
            }));
            adapter.setHeaderTypeOption(HeaderType.NO_HEADER);
            adapter.setTailMode(true);
            adapter.setIgnoreExistingRecords(false);
            adapter.setHeaderTypeOption(HeaderType.READ_HEADER);
            adapter.typecheck();
            adapter.init();
            new Thread(adapter).start();
            Thread.sleep(10000);
        } catch (Exception e) {
            e.printStackTrace();
        } 
    }

    /**
     * Outside debugging the inherited lookup is used. In debugging mode the name is opened through
     * ResourceOrFile, and any failure is reported as ResourceNotFoundException.
     */
    @Override
    public InputStream getResourceContents(String name) 
        throws ResourceNotFoundException, StreamBaseException
    {
        if (!debugging)
            return super.getResourceContents(name);
        try {
            return ResourceOrFile
                    .open(name, this)
                    .getInputStream();
        } catch (Exception e) {
            throw new ResourceNotFoundException(name);
        }
    }

    /**
     * Helper class to encapsulate row counters
     */
    private class CSVRowCounts {
        /**
         * Both counters start at 1 so they read as 1-based line numbers. Example: after two
         * emitted rows processedRowCount is 3, and that value is the status of the Close event.
         */
        public int totalRowCount     = 1;  // rows read, including skipped ones
        public int processedRowCount = 1;  // rows emitted or discarded as incomplete

        /**
         * Counts a line that was read but skipped, such as a comment line in non-tail mode.
         */
        public void incrementTotalRowCount() {
            totalRowCount++;
        }

        /**
         * Counts a record that was either emitted or discarded as incomplete.
         */
        public void incrementRowCount() {
            totalRowCount++;
            processedRowCount++;
        }
    }
}
