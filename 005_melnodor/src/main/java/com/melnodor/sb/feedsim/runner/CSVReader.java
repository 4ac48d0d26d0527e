/*
 * Runs as a producer thread that reads records from a simulation stream's data source, turns each
 * into a Tuple of the stream's schema and appends it, with a delivery time in seconds, to a queue
 * shared with the consuming simulation thread. The constructor decides once whether records come
 * as whole tuples from the data source's readTuple or as text lines from its CSV input stream. It
 * also decides whether a line maps one-to-one onto the schema (the simple format) or must be split
 * and bound field by field through ProcessCSVFormat, getBoundFieldValue and the nested-tuple
 * builder. run then loops, throttling on the configured tuple buffer size and polling the
 * generation context's task state, until the source is drained, cancelled or fails. Errors go to
 * the shared generation context as a last exception, a message and task state 4, and for
 * time-based rate delivery the delivery time comes from a timestamp column or from several columns
 * joined by getCompositeTime.
 */
package com.melnodor.sb.feedsim.runner;

import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.TupleUtil;
import com.melnodor.sb.feedsim.distributions.FeedSimCmdLineGenerationContext;
import com.melnodor.sb.feedsim.model.FeedSim.ColumnMappingMethod;
import com.melnodor.sb.feedsim.model.FeedSim.DataField;
import com.melnodor.sb.feedsim.model.FeedSim.DataMapping;
import com.melnodor.sb.feedsim.model.FeedSim.DataSource;
import com.melnodor.sb.feedsim.model.FeedSim.ProcessingOptions;
import com.melnodor.sb.feedsim.model.FeedSim.SimDataTypeName;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchema;
import com.melnodor.sb.feedsim.model.FeedSim.SimSchemaField;
import com.melnodor.sb.feedsim.model.FeedSim.SimStream;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSource;
import com.melnodor.sb.feedsim.model.FeedSim.util.FeedSimDataSourceManager;
import com.melnodor.sb.util.CSV;
import com.melnodor.sb.util.CSVParseException;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Extends Thread so start() runs the reading loop concurrently; run depends on the reader, format
 * and flags the constructor prepares, so construction must complete first.
 */
public class CSVReader extends Thread {
    /**
     * Source opened by the owning SimThread; null means it could not be opened, which both the
     * constructor and run turn into task state 4.
     */
    private FeedSimDataSource fDataSourceInput;
    /**
     * Per-stream generation context shared with the simulation thread: it carries the stream
     * definition, the task state polled for pause and cancel, the buffer size, line counters and
     * error reporting.
     */
    private FeedSimCmdLineGenerationContext fGenCtxt;
    /**
     * Attached to every QueuedTuple this reader enqueues.
     */
    private final FeedSimCmdLineRunner.FeedSimThread.SimThread simThread;
    /**
     * Shared with the consumer; this thread only adds to it and reads its size for throttling.
     */
    private ConcurrentLinkedQueue<QueuedTuple> fDataSourceQueue;
    /**
     * Line reader over the CSV input stream; it stays null only while whole tuples are read
     * through readTuple.
     */
    private BufferedReader fDataSourceBufferedReader;
    /**
     * True when records are taken as tuples from the data source's readTuple instead of as text
     * lines; cleared under ordinal mapping or when the format is not simple.
     */
    private boolean fUseGetSchemaAndReadTuple;
    /**
     * Zero-based index of the timestamp column; the options give it one-based.
     */
    int fTsCol;

    /**
     * Type of the delivery timestamp, DOUBLE or TIMESTAMP; null until the constructor (simple
     * format) or the first line handled by ProcessCSVFormat decides it.
     */
    DataType fTsDataType = null;

    /**
     * Delivery time in seconds for the current record; it stays 0 unless rate method 2 is
     * selected.
     */
    double fDeliveryTS = 0;
    char fFieldDelim;
    char fQuoteChar;
    final Schema fSchema;

    /**
     * Simple format means each line parses straight into a tuple of fSchema with CSV.readCSVLine,
     * field i taken from column i.
     */
    boolean fSimpleFormat = true;
    final String fTimestampFormat;

    /**
     * Counts reads in the main loop, comment and empty lines included but not skipped header
     * lines; it appears only in getTimeRateValue's error messages.
     */
    private long currentLine = 0;
    
    /**
     * Quote char, delimiter, null string and timestamp pattern used for every parse of a line or a
     * timestamp string.
     */
    CSV.FormatInfo fCSVFormat = null;
    Runnable fDataSourceIORunnable;
    
    
    /**
     * On a missing data source the error is recorded and the constructor returns early, leaving
     * the remaining fields unset; run repeats the same check before reading.
     */
    public CSVReader(FeedSimCmdLineRunner.FeedSimThread.SimThread job, 
                     ConcurrentLinkedQueue<QueuedTuple> DataSourceQueue) {
        
        this.simThread = job;
        fGenCtxt = job.getGenCtxt();
        fDataSourceQueue = DataSourceQueue;
        // Set before the null check, so the context is marked even when the source is missing.
        fGenCtxt.setIsFromDataSource(true);
        ProcessingOptions po = fGenCtxt.getTheStream().getProcessingOptions();
        fSchema = (Schema) fGenCtxt.getTheStream().getSBSchema();
        fTimestampFormat = po.getDataSource().getTimestampFormat();
        
        fDataSourceInput = job.fDataSourceInput;
        if (fDataSourceInput == null) {
            fGenCtxt.setLastException(new FileNotFoundException());
            fGenCtxt.setLastErrorMessage(Msg.format("Could not open file {0}", po.getDataSource().getDataSourceURI()));
            fGenCtxt.setSimTaskState(4);
            return;
        }
        
        SimSchema simSchema = fGenCtxt.getTheStream().getSchema();
        ColumnMappingMethod schemaMappingMethod = FeedSimUtil.getSchemasColumnMappingMethod(simSchema, null); 
        
        // Under ordinal mapping the line reader is used even when the source can produce tuples.
        fUseGetSchemaAndReadTuple = fDataSourceInput.implementsGetSchemaAndReadTuple();
        if( fUseGetSchemaAndReadTuple && schemaMappingMethod.equals( ColumnMappingMethod.ORDINAL_LITERAL ) ) {
            fUseGetSchemaAndReadTuple = false;
        }
        
        // Only one input path is opened here; the line reader may still be created below once the
        // format turns out not to be simple.
        if( fUseGetSchemaAndReadTuple ) {
            fDataSourceBufferedReader = null;
        } else {
            fDataSourceBufferedReader = new BufferedReader(new InputStreamReader(fDataSourceInput.getCsvInputStream()));
        }

        fFieldDelim = po.getDataSource().getFieldDelimiter();
        fQuoteChar = po.getDataSource().getQuoteChar();
        // A single SimpleDateFormat built from the stream's timestamp pattern serves every
        // timestamp parse in this reader.
        fCSVFormat = new CSV.FormatInfo(fQuoteChar, fFieldDelim, po.getNullString(), new SimpleDateFormat(fTimestampFormat));

        // Walks the schema fields with i as the expected one-based column. Example: three mapped
        // fields with destination columns 1, 2, 3 leave i at 4 and fSimpleFormat true; if the
        // second maps to column 3 the loop stops and the format needs parsing. An unmapped or
        // tuple-typed field also rules out the simple format.
        int i = 1;
        Iterator<SimSchemaField> fieldIter = simSchema.getFields().iterator();
        while (fieldIter.hasNext()) {
            SimSchemaField element = fieldIter.next(); 
            DataMapping mapping = element.getDataSourceMapping();
            if( mapping == null ) {
                fSimpleFormat = false;
                break;
            }

            // Column positions are only checked when reading lines; plugin tuples are matched by
            // name.
            if( ! fUseGetSchemaAndReadTuple ) {
                if (mapping.getDestFieldNum() != i ) {
                    fSimpleFormat = false;
                    break;
                }
            }

            if( element.getDataTypeName().getName().equals(DataType.TUPLE.getName())) {
                fSimpleFormat = false;
                break;
            }
            i++;
        }

        // if there is a composite timestamp then we cannot use a simple data line
        if (! Util.isEmpty(po.getDataSource().getTimestampComposition())) {
            fSimpleFormat = false;            
        }

        // The file must have exactly as many columns as there are fields; in the three-field
        // example, 4 columns fail because i - 1 is 3.
        int numColumns = FeedSimDataSourceManager.getColumnCount(fGenCtxt.getTheStream());
        if( ! fUseGetSchemaAndReadTuple ) {
            if( numColumns != i - 1 ) {
                fSimpleFormat = false;
            }
        }

        // A non-simple layout is always parsed from text, so tuple reading is dropped and the line
        // reader opened if it was not yet.
        if( ! fSimpleFormat ) {
            fUseGetSchemaAndReadTuple = false;
           
            if( fDataSourceBufferedReader == null ) {
                fDataSourceBufferedReader = new BufferedReader(new InputStreamReader(fDataSourceInput.getCsvInputStream()));
            }
        }
            
        // rate method 2: time based rate delivery
        if (fSimpleFormat && po.getDataGenRateMethod().getValue() == 2 ) {
            // In the simple format the timestamp type is fixed here from the schema; otherwise
            // ProcessCSVFormat infers it from the first data line.
            fTsCol = po.getTimeStampColumn();
            fTsCol--;
            fTsDataType = fSchema.getField(fTsCol).getDataType();   
            // Other types only log an error; getTimeRateValue then yields 0 for every record.
            if  (fTsDataType != DataType.DOUBLE && fTsDataType != DataType.TIMESTAMP) {
                Msg.error(Msg.format("Only data type Double and Timestamp are supported for data rate emission. Type {0} not supported ({1}).", 
                        new Object[] {fTsDataType.toString(), fSchema.getField(fTsCol).getName()}));
            }
        }

        Msg.debug(Msg.format("CSVReader format {0}",
                new Object[] {fSimpleFormat ? "is simple" : "needs parsing"}),
                new Object[] {fGenCtxt.getTheStream().getName()});

    }

    /**
     * Each pass throttles, reads one record, stops on end of input or cancellation, converts the
     * record to a tuple, computes its delivery time and enqueues it. Bad lines are logged and
     * skipped, and an IOException ends the thread with task state 4.
     */
    public void run() {
        String lineBuf;
        Tuple tuple;
        Tuple pluginGeneratedTuple = null;
        boolean isHeaderRead = false;
        boolean fullSleep;

        SimSchema schema = fGenCtxt.getTheStream().getSchema();
        ColumnMappingMethod columnMappingMethod = FeedSimUtil.getSchemasColumnMappingMethod(schema, null);

        if (fDataSourceInput == null) {
            fGenCtxt.setLastException(new FileNotFoundException());
            fGenCtxt.setLastErrorMessage(Msg.format("Could not open file {0}", fGenCtxt.getTheStream().getProcessingOptions().getDataSource().getDataSourceURI()));
            fGenCtxt.setSimTaskState(4);
            return;
        }

        // Lowers the thread by one priority step, never below MIN_PRIORITY.
        int tp = getPriority() - 1;
        setPriority(tp > Thread.MIN_PRIORITY ? tp : Thread.MIN_PRIORITY);
        
        // With a skip count, leading records are discarded through whichever input path is active,
        // and setting isHeaderRead turns off the header skip below; read errors here are only
        // logged.
        int skipCount = fGenCtxt.getTheStream().getProcessingOptions().getDataSource().getSkipLineCount();
        if( skipCount > 0 ) {
            isHeaderRead = true;
            for (int i=0; i< skipCount; i++ ) {
                try {
                    if( fUseGetSchemaAndReadTuple ) {
                        fDataSourceInput.readTuple();
                    } else {
                        fDataSourceBufferedReader.readLine();
                    }
                } catch (Throwable e) {
                    Msg.debug(e);
                }
            }
        }

        // loop counts how many more records may be read before the queue size is checked again.
        // With a buffer size of 100 and 100 tuples queued, the recomputed loop is 0 and the thread
        // sleeps; once the consumer drains the queue to 60 it resumes with loop 40. A buffer size
        // of 0 disables throttling.
        int loop = fGenCtxt.getTupleBufferSize();
        try {
            while (true) {
                fullSleep = false;
                if (fGenCtxt.getTupleBufferSize() != 0 ) {
                    loop--;
                    if ( loop <= 0 ) {
                        loop = fGenCtxt.getTupleBufferSize() - fDataSourceQueue.size();
                        if ( loop <= 0) fullSleep = true;
                    }
                }
                // Sleeps in 200 ms steps while the buffer is full or the task state is 2, checking
                // for state 3 on each step so a cancel during the wait closes the reader and ends
                // the thread.
                while ( fullSleep ||
                     fGenCtxt.getSimTaskState() == 2 )
                {
                    try {
                        this.sleep(200);
                        if (fGenCtxt.getSimTaskState() == 3 ) {
                            if (fDataSourceBufferedReader != null) {
                                fDataSourceBufferedReader.close();
                            }
                            Msg.debug2("Cancelled, read " + fGenCtxt.getDataSourceLinesRead().toString() + " lines.");
                            return;
                        }
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the wait goes on.
                        Msg.error(e);
                    }
                    loop = fGenCtxt.getTupleBufferSize() - fDataSourceQueue.size();
                    if ( loop > 0 ) fullSleep = false;
                }

                // Skip over a header line since it is not data
                if (!isHeaderRead && columnMappingMethod != null && columnMappingMethod == ColumnMappingMethod.get(1) && fDataSourceBufferedReader != null) {
                    // Under mapping method 1, the one getBoundFieldValue resolves by field name,
                    // the first text line is taken as a header and discarded once, unless a skip
                    // count already consumed leading lines.
                    fDataSourceBufferedReader.readLine();
                    isHeaderRead = true;
                }

                // Reset each pass so values from the previous record cannot be mistaken for this
                // one's.
                lineBuf = null;
                pluginGeneratedTuple = null;
                tuple = null;

                if( ! fUseGetSchemaAndReadTuple ) {
                    lineBuf = fDataSourceBufferedReader.readLine();
                }
                else {
                    try {
                        // Any failure from the plugin reader is rethrown as IOException, which
                        // ends the thread through the outer handler.
                        tuple = fDataSourceInput.readTuple();
                    } catch (Throwable t) {
                        Msg.debug(t);
                        throw new IOException(t);
                    }
                }
                currentLine++;
                
                // Null from both paths means end of input: the context is marked drained and the
                // reader closed.
                if (lineBuf == null && tuple == null ) {
                    fGenCtxt.setIsDataSourceDrained(true);
                    if( fDataSourceBufferedReader != null ) {
                        fDataSourceBufferedReader.close();
                    }
                    Msg.debug2("Completed, read " + fGenCtxt.getDataSourceLinesRead().toString() + " lines.");
                    return;
                }

                // canceled
                if( fGenCtxt.getSimTaskState() == 3 ) {
                    if( fDataSourceBufferedReader != null ) {
                        fDataSourceBufferedReader.close();
                    }
                    Msg.debug2("Cancelled, read " + fGenCtxt.getDataSourceLinesRead().toString() + " lines.");
                    return;
                }

                try {
                    if( tuple == null ) {
                        try {
                            // Empty lines and lines starting with # are skipped without counting
                            // them in the context's lines-read total.
                            if ( Util.isEmpty(lineBuf) || lineBuf.startsWith("#")) {
                                continue;
                            }
                            else if (fSimpleFormat) {
                                // Simple format: the line fills a fresh tuple column by column.
                                tuple = fSchema.createTuple();
                                CSV.readCSVLine(lineBuf, fCSVFormat, tuple);
                            } else {
                            	// A null result comes from a fatal timestamp problem in
                            	// ProcessCSVFormat, which has already set task state 4; reading
                            	// stops as if drained.
                            	tuple = ProcessCSVFormat(lineBuf);
                            	if (tuple == null) {
                            	    fGenCtxt.setIsDataSourceDrained(true);
                                    if( fDataSourceBufferedReader != null ) {
                                        fDataSourceBufferedReader.close();
                                    }
                            	    return;
                            	}
                            }
                        } catch (TupleException e1) {
                            // A TupleException from one line skips only that line.
                            Msg.warn( "Skipped line [" + lineBuf + "] ; " + e1.getMessage());
                            continue;
                        }
                    }
                    else if( FeedSimUtil.getSchemasColumnMappingMethod(schema, null).equals( ColumnMappingMethod.NAME_LITERAL )  ) {
                        // Plugin tuples under name mapping are copied into a tuple of this
                        // stream's schema; otherwise the plugin tuple is queued as it came.
                        pluginGeneratedTuple = tuple;
                        tuple = fSchema.createTuple();
                        populateFeedSimTupleFromPluginTuple(tuple, pluginGeneratedTuple );
                    }

                    // The simple format takes the delivery time from the parsed tuple, whereas the
                    // parsing path already set fDeliveryTS in ProcessCSVFormat. With
                    // use-first-value-as-start-time the first record's time becomes the origin,
                    // once.
                    if (fGenCtxt.getTheStream().getProcessingOptions().getDataGenRateMethod().getValue() == 2 && fSimpleFormat) {
                        if (! fGenCtxt.isFirstDataSourceTimestampRead() &&
                                fGenCtxt.getTheStream().getProcessingOptions().isUseFirstValueAsStartTime()) {
                            fGenCtxt.setDataSourceOrigin(getTimeRateValue(tuple));
                            fGenCtxt.setFirstDataSourceTimestampRead(true);
                        }
                        fDeliveryTS = getTimeRateValue(tuple);
                    }

                    // fDeliveryTS is carried over as is, so under other rate methods every tuple
                    // is queued with 0.
                    QueuedTuple qt = new QueuedTuple(fDeliveryTS, tuple, simThread);
                    fDataSourceQueue.add(qt);
                    fGenCtxt.incDataSourceLinesRead();

                } catch (CSVParseException e) {
                    // A parse failure skips the line without touching the queue or the lines-read
                    // count.
                    Msg.warn( "Skipped line [" + lineBuf + "] ; " + e.getMessage());
                } catch (TupleException te) {
                    Msg.warn( "Skipped tuple [" + pluginGeneratedTuple.toString(true) + "] ; " + te.getMessage());
                }
            }
        } catch (IOException e) {
        	// Any I/O failure, including one rethrown from readTuple, is recorded on the context,
        	// the reader closed and the task state set to 4.
        	Msg.debug(e);
            fGenCtxt.setLastException(e);
            Msg.debug(Msg.format("Error reading data source {0}", 
                        fGenCtxt.getTheStream().getProcessingOptions().getDataSource()));
            fGenCtxt.setLastErrorMessage(Msg.format("Error reading data source {0}: {1}", 
                        fGenCtxt.getTheStream().getProcessingOptions().getDataSource(),
                        e.getMessage()));
            Util.close(fDataSourceBufferedReader);
            fGenCtxt.setSimTaskState(4);
            return;
        }
    }

    /**
     * Each mapped field takes the plugin value under its destination field name; a name of None or
     * a null source value makes the target null, and unmapped fields are left untouched. Timestamp
     * fields that arrive as strings are parsed with the reader's date pattern; an unparsable
     * string is kept as text under lenient parsing and otherwise fails the whole record with a
     * TupleException.
     */
    private void populateFeedSimTupleFromPluginTuple( Tuple feedSimTuple, Tuple pluginGeneratedTuple ) throws TupleException {

        SimSchema simSchema = fGenCtxt.getTheStream().getSchema();
        Iterator<SimSchemaField> fieldIter = simSchema.getFields().iterator();
        while (fieldIter.hasNext()) {
            SimSchemaField element = fieldIter.next();
            DataMapping mapping = element.getDataSourceMapping();
            if( mapping == null ) {
                continue;
            }
            else {
                String fieldName = element.getName();
                String pluginTuplesFieldName = mapping.getDestFieldName();
                if( ! "None".equals( pluginTuplesFieldName ) && ! pluginGeneratedTuple.isNull(pluginTuplesFieldName) ) {
                    if (element.getDataTypeName() == SimDataTypeName.TIMESTAMP_LITERAL) {
                        Object sourceValue = pluginGeneratedTuple.getField( pluginTuplesFieldName );
                        if (sourceValue instanceof String) {
                            String valueString = (String) sourceValue;
                            try {
                                // This code handles output from plugins which don't provide actual timestamp types.
                                feedSimTuple.setTimestamp(fieldName, new Timestamp(fCSVFormat.getDateFormat().parse(valueString)));
                            } catch (ParseException e) {
                                if (fCSVFormat.getLenientTimestampParsing()) {
                                    feedSimTuple.setField(fieldName, valueString);
                                } else {
                                    throw new TupleException("Invalid Timestamp value: " + valueString, e);
                                }
                            }
                        } else {
                            feedSimTuple.setField( fieldName, sourceValue );
                        }
                    } else {
                        feedSimTuple.setField( fieldName, pluginGeneratedTuple.getField( pluginTuplesFieldName ) );
                    }
                } else {
                    feedSimTuple.setNull( fieldName );
                }
            }
        }
    }
    
    /**
     * Splits the line into strings, derives the delivery time when rate method 2 is active, then
     * fills each schema field from getBoundFieldValue, a composite timestamp or a nested tuple
     * build. Returns null only when the first line cannot yield a delivery time, after setting
     * task state 4.
     */
    private Tuple ProcessCSVFormat (String line) throws CSVParseException {
    	Tuple tuple;
        tuple = fSchema.createTuple();
    	String[] parsedFields;
        
        parsedFields = CSV.readCSVLine(line, fCSVFormat);
        ProcessingOptions po = fGenCtxt.getTheStream().getProcessingOptions();
        // A composite timestamp is written into a field only when both a composition and a target
        // field name are configured.
        boolean useCompositeTimestamp = ! Util.isEmpty(po.getDataSource().getTimestampComposition()) &&
                ! Util.isEmpty(po.getDataSource().getTimestampCompositeField());

        // Only handles TS for Timestamp and double data types (rate method 2: time based rate delivery)
        if ( po.getDataGenRateMethod().getValue() == 2 ) {
            // Reset per line, so a later line whose timestamp fails to parse is delivered at 0
            // seconds.
            fDeliveryTS = 0;
        	// A null fTsDataType marks the first line; what works for it decides how every later
        	// line is read.
        	if (fTsDataType == null) {
        	    if (! Util.isEmpty(po.getDataSource().getTimestampComposition())) {
        	        fTsDataType = DataType.TIMESTAMP; // "became" a timestamp when combined
                    Timestamp ts;
        	        if ((ts = getCompositeTimestamp(parsedFields)) == null) {
                        return null;        	            
        	        } else {
                        // Milliseconds become seconds, so 1500 ms gives 1.5.
                        fDeliveryTS = ts.toMsecs()/1000.0;
        	        }
                    if (po.isUseFirstValueAsStartTime()) {
                        fGenCtxt.setDataSourceOrigin(fDeliveryTS);
                    }
                    fGenCtxt.setFirstDataSourceTimestampRead(true);
        	    } else {
        	    // The timestamp column is tried first as a number and then as a date in the
        	    // stream's pattern; whichever succeeds fixes the type.
        	    fTsCol = po.getTimeStampColumn();
        	    fTsCol--;
        	    try {
        	        fDeliveryTS = Double.parseDouble(parsedFields[fTsCol]); 
        	        fTsDataType = DataType.DOUBLE; // only set on first parsed data
        	        if (po.isUseFirstValueAsStartTime()) {
        	            fGenCtxt.setDataSourceOrigin(fDeliveryTS);
        	        }
        	        fGenCtxt.setFirstDataSourceTimestampRead(true);
        	    } catch (NumberFormatException e) {
        	        try {
        	            fDeliveryTS = new Timestamp(fCSVFormat.getDateFormat().parse(parsedFields[fTsCol])).toMsecs()/1000.0;
                        fTsDataType = DataType.TIMESTAMP; // only set on first parsed data
                        if (po.isUseFirstValueAsStartTime()) {
                            fGenCtxt.setDataSourceOrigin(fDeliveryTS);
                        }
                        fGenCtxt.setFirstDataSourceTimestampRead(true);
        	        }  catch (ParseException e1) {
        	            // Neither a number nor a date: the error is recorded, task state set to 4,
        	            // and the null return makes run stop reading.
        	            fGenCtxt.setLastException(e1);
        	            fGenCtxt.setLastErrorMessage(Msg.format("Only data types Double and Timestamp support for time rate. Could not convert column {0} value {1}",
        	                    new Object[] {(fTsCol + 1), parsedFields[fTsCol]}));
        	            fGenCtxt.setSimTaskState(4);
        	            return null;
        	        }
        	    }
        	    }
        	} else {
        	    // On later lines a parse failure only warns and leaves fDeliveryTS at 0; reading
        	    // continues.
        	    if (fTsDataType == DataType.DOUBLE) {
        	        try {
        	            fDeliveryTS = Double.parseDouble(parsedFields[fTsCol]);
        	        } catch (NumberFormatException e) {
        	            Msg.warn(Msg.format("Failed to parse double {0} for time based rate delivery",
        	                    new Object[] {parsedFields[fTsCol]}));
        	        } 
        	    } else {
        	        if (! Util.isEmpty(po.getDataSource().getTimestampComposition())) {
        	            Timestamp ts;
        	            if ((ts = getCompositeTimestamp(parsedFields)) == null) {
        	                Msg.warn(Msg.format("Failed to parse composite timestamp {0} for time based rate delivery",
        	                        new Object[] {Util.join(",", parsedFields)}));
        	            } else {
        	                fDeliveryTS = ts.toMsecs()/1000.0;
        	            }
        	        } else {
        	            try {
        	                fDeliveryTS = new Timestamp(fCSVFormat.getDateFormat().parse(parsedFields[fTsCol])).toMsecs()/1000.0;
        	            } catch (ParseException e) {
        	                Msg.warn(Msg.format("Failed to parse timestamp {0} for time based rate delivery",
        	                        new Object[] {parsedFields[fTsCol]}));	
        	            }
        	        }
        	    }
        	}
        }
        
        // Sim fields and runtime schema fields are paired by position and the walk stops at the
        // shorter list, so both must list fields in the same order.
        Iterator<SimSchemaField> fieldIter = fGenCtxt.getTheStream().getSchema().getFields().iterator();
        Iterator<Schema.Field> sbFieldIter = fSchema.fields().iterator();
        while (fieldIter.hasNext() && sbFieldIter.hasNext() ) {
            try {
                SimSchemaField element = fieldIter.next();
                Schema.Field field = sbFieldIter.next();
                
                // A tuple field is either parsed from a single column or, for flat hierarchical
                // data, built recursively from the mappings of its sub-fields.
                if( element.getDataTypeName().getName().equals(DataType.TUPLE.getName())) {
                    // Without flat hierarchical data the nested tuple comes from one column parsed
                    // as text; with it, each sub-field is bound to its own column.
                    if( ! po.getDataSource().isFlatHierarchicalData() ) {
                        TupleUtil.setField(tuple, field, (String)getBoundFieldValue(po, element, parsedFields), fCSVFormat);
                    }
                    else {
                        Tuple nestedTuple = null;
                        Schema nestedSchema = field.getSchema();
                        if(nestedSchema != null) {
                            nestedTuple = nestedSchema.createTuple();
                            generateDataSourceLoadNestedTuple( nestedTuple,
                                                                nestedSchema,
                                                                element,
                                                                po,
                                                                parsedFields);
                        }
                        try {

                        	tuple.setTuple(field, nestedTuple);
                        } catch(TupleException te) {
                            Msg.debug("Can't setTuple with {} : " + te.getMessage(), nestedTuple.toString());
                        }
                    }
                } else if( element.getDataTypeName() == SimDataTypeName.TIMESTAMP_LITERAL ) {
                    // The configured composite field is filled from getCompositeTimestamp; a
                    // failure there yields null and sets task state 4.
                    if (useCompositeTimestamp && element.getName().equals(po.getDataSource().getTimestampCompositeField())) {
                        tuple.setField(element.getName(), getCompositeTimestamp(parsedFields));
                    } else {
                        Schema s = (Schema) fGenCtxt.getTheStream().getSBSchema();
                        // Other timestamp fields are parsed from their string column through
                        // TupleUtil with fCSVFormat's pattern.
                        TupleUtil.setField(tuple, s.getField(element.getName()), (String)getBoundFieldValue(po, element, parsedFields), fCSVFormat);
                    }
                }
                else {
                    tuple.setField(element.getName(), getBoundFieldValue(po, element, parsedFields), fCSVFormat);
                }
            } catch (Exception e) {
                // A failing field is logged and left unset; the rest of the line is still
                // processed and the tuple is still queued.
                Msg.debug(e);
                Msg.error(Msg.format("Exception on Stream {0} line: {1}: exception: {2}",
                                new Object[]{fGenCtxt.getTheStream().getName(), line, e.getMessage()}));                
            }
        } 
        return tuple;
    }

    /**
     * Given the processing options, the field, and the parsedFields
     * return the value if found
     * 
     * @param options
     * @param field
     * @param parsedFields
     * @return object - null if not found
     */
    public Object getBoundFieldValue(ProcessingOptions options, SimSchemaField field, String[] parsedFields) {
        
        // Note: an unmapped field is skipped, ie it won't be initialized.
        if( field.getDataSourceMapping() == null ) {
            return null;
        }

        String nullString = options.getNullString();
        
        // Mapping value 0 uses the field's one-based destination column directly; value 1 finds
        // the data-source field with the mapped name and uses its file position. Example:
        // destination column 3 on a line of 2 columns gives null. Out-of-range positions, unknown
        // names and other mapping values all give null.
        ColumnMappingMethod columnMappingMethod = FeedSimUtil.getFieldsColumnMappingMethod(field);
        if( columnMappingMethod != null ) {
            if( columnMappingMethod.getValue() == 0) {
                int ndx = field.getDataSourceMapping().getDestFieldNum();
                if( ndx >= 1 && ndx <= parsedFields.length )  {
                    Object value = parsedFields[field.getDataSourceMapping().getDestFieldNum() -1];
                    return handleCSVValueForNulls(value, field, nullString);
                }
                else {
                    return null;
                }               
            } else if ( columnMappingMethod.getValue() == 1) {
                DataSource ds = options.getDataSource();
                Iterator<DataField> dsFieldIter = ds.getDataFields().iterator();
                while (dsFieldIter.hasNext()) {
                    DataField df = dsFieldIter.next();
                    // The first data field with a matching name decides; any later duplicate is
                    // never reached.
                    if (df.getFieldName().equals(field.getDataSourceMapping().getDestFieldName())) {
                        int ndx = df.getFilePosition();
                        if( ndx >= 1 && ndx <= parsedFields.length )  {
                            Object value = parsedFields[ ndx -1 ];
                            return handleCSVValueForNulls(value, field, nullString);
                        }
                        else {
                            return null;
                        }
                    }
                }
            }
        }
        return null;
    }

    private Object handleCSVValueForNulls(Object value, SimSchemaField field, String nullString)
    {
        // The configured null string is checked first, so with a null string of "" every empty
        // column becomes null.
        if( nullString.equals( value ) ) {
            return null;
        }
        if ("".equals(value))
        {
            // Otherwise an empty column stays empty only for type values 3 and 6.
            switch(field.getDataTypeName().getValue()) {
                case 3: // These field types keep zero length values.
                case 6:
                    return value;
                default:
                    return null; // For other field types, zero-length fields are interpreted as a NULL.
            }
        }
        return value;
    }    
    
    /**
     * The field is a tuple type and we need to descend into it
     * called recursively based on the nested levels. 
     * 
     * @param target
     * @param schema
     * @param f
     * @param processingOptions
     * @param parsedFields
     */
	private void generateDataSourceLoadNestedTuple( Tuple target,
													Schema schema,
                                                    SimSchemaField f,
                                                    ProcessingOptions processingOptions,
                                                    String[] parsedFields ) 
    {
        // Sub-fields are bound like top-level ones, pairing sim sub-fields with nested schema
        // fields by position and recursing for each tuple-typed sub-field, so every level reads
        // from the same flat column array.
        Tuple tuple = target;
     
        Iterator<SimSchemaField> fieldIter = f.getSchema().getFields().iterator();
        Iterator<Schema.Field> sbFieldIter = schema.fields().iterator();

        while (fieldIter.hasNext() && sbFieldIter.hasNext() ) {
            try {
                SimSchemaField element = fieldIter.next();
                Schema.Field field = sbFieldIter.next();
                
                // FIXME : Tuple name collision.
                //         checking against this name. Choose different collision detection?
                if( element.getDataTypeName().getName().equals(DataType.TUPLE.getName())) {
                    Tuple nestedTuple = null;
                    Schema nestedSchema = field.getSchema();
                    if(nestedSchema != null) {
                        nestedTuple = nestedSchema.createTuple();
                        generateDataSourceLoadNestedTuple( nestedTuple,
                                                            nestedSchema,
                                                            element,
                                                            processingOptions,
                                                            parsedFields);
                    }
                    try {
                        tuple.setTuple(field, nestedTuple);
                    } catch(TupleException te) {
                        Msg.debug("Can't setTuple with {} : " + te.getMessage(), nestedTuple.toString());
                    }
                }
                else {
                    // Leaf values are set without fCSVFormat, unlike the top-level loop.
                    tuple.setField(element.getName(), getBoundFieldValue(processingOptions, element, parsedFields));
                }
            } catch (TupleException te) {
                // A failing sub-field is logged and skipped; the rest of the nested tuple is still
                // filled.
                Msg.error(te);
            }
        }
    }

    /**
     * Reads column fTsCol of a parsed tuple: a DOUBLE is taken as is and a TIMESTAMP is converted
     * from milliseconds, so 2500 ms gives 2.5. A null value or read error is logged with the line
     * count and yields 0, as does any other type.
     */
    private double getTimeRateValue(Tuple tuple) {
        double seconds;
        seconds = 0;
        try {
    	    if (fTsDataType == DataType.DOUBLE) { 
    	        seconds = tuple.getDouble(fTsCol);
    	    } 
    	    if (fTsDataType == DataType.TIMESTAMP) {
    		    seconds = tuple.getTimestamp(fTsCol).toMsecs()/1000.0;
    		    
    	    }
        } catch (NullValueException npe) {
            Msg.debug(npe);
            Msg.error(Msg.format("Error parsing time rate value in stream \"{0}\", field \"{1}\". The field value was null for time rate value at line {2}.", 
                    new Object[] {fGenCtxt.getTheStream().getName(), fSchema.getField(fTsCol).getName(), Long.toString(currentLine)}));
        } catch (TupleException te) {
            Msg.debug(te);
            String data = null;
            try {
                data = tuple.getField(fTsCol).toString();
            } catch (TupleException te1) {
                data = "unknown";
            }
            Msg.debug(te);
            Msg.error(Msg.format("Error parsing time rate value in stream \"{0}\", field \"{1}\". The data is \"{2}\" at line {3}.", 
                    new Object[] {fGenCtxt.getTheStream().getName(), fSchema.getField(fTsCol).getName(), data, Long.toString(currentLine)}));
        }
        
        return seconds;
	}

    /**
     * Builds the timestamp text from the composition and the line's columns, then parses it with
     * the stream's date pattern. Either failure records the error on the context, sets task state
     * 4 and returns null.
     */
    public Timestamp getCompositeTimestamp(String[] data) {
        String timeString = null;
        ProcessingOptions po = fGenCtxt.getTheStream().getProcessingOptions();
        Timestamp ret = null;
        
        // create time format string from composite - to be used to create timestamp
        try {
            timeString = getCompositeTime(fGenCtxt.getTheStream(), 
                    po.getDataSource().getTimestampComposition(), 
                    data);
        } catch (StreamBaseException e1) {
            fGenCtxt.setLastException(e1);
            fGenCtxt.setLastErrorMessage(
                    Msg.format("Error parsing composite timestamp using format \"{0}\" with data {1}", 
                            po.getDataSource().getTimestampComposition(),
                            Util.join(",", data)));
            fGenCtxt.setSimTaskState(4);
            return ret;
        }

        try {
            ret = new Timestamp(fCSVFormat.getDateFormat().parse(timeString));
        }  catch (ParseException e) {
            fGenCtxt.setLastException(e);
            fGenCtxt.setLastErrorMessage(
                    Msg.format("Error parsing composite timestamp {0} using format {1}", 
                            timeString, fCSVFormat.getDateFormat().toString()));
            fGenCtxt.setSimTaskState(4);
            return ret;
        }
        return ret;
    }

    /**
     * Each brace group holds an optional type letter i, l, d or s (default s) and a one-based
     * column number; groups are renumbered to sequential arguments and other text is kept.
     * Example: "{1}/{i2}" becomes the pattern "{0}/{1}" with column 0 as a string and column 1
     * parsed as an int, and the pattern and these values go to Msg.format.
     */
    public static String getCompositeTime(SimStream simStream, String compositeString, String[] data) throws StreamBaseException {
        int column;
        int pos;
        int pos2;
        int openPos;
        int rawCompositeColumn;
        int messageArg = 0;
        ArrayList<Integer> columns = new ArrayList<Integer>();
        ArrayList<Character> types = new ArrayList<Character>();
        StringBuffer format = new StringBuffer();
        Object[] obs;
        
        // pos moves to pos2 - 1, the first character after the digits, so the text after a group,
        // its closing brace included, is copied on the next pass.
        for (pos = 0; pos < compositeString.length(); pos = pos2 - 1) {
            openPos = compositeString.indexOf('{', pos);
            if (openPos == -1) {
                format.append(compositeString.substring(pos));
                break;
            } else {
                // Copies the text up to and including the brace, then the next argument index.
                format.append(compositeString.substring(pos, openPos + 1));
                format.append(Integer.toString(messageArg++));
                ++openPos;
            }
            
            if( openPos >= compositeString.length() ) {
                throw new StreamBaseException(
                        Msg.format("Format string missing closing brace: {0}", compositeString));
            }

            switch (compositeString.charAt(openPos)) {
                case 'i':
                    types.add('i');
                    ++openPos;
                    break;
                case 'd':
                    types.add('d');
                    ++openPos;
                    break;
                case 's':
                    types.add('s');
                    ++openPos;
                    break;
                case 'l':
                    types.add('l');
                    ++openPos;
                    break;
                // Without a type letter the group is read as a string and its digits start right
                // after the brace.
                default:
                    types.add('s');
                    break;
            }
            
            pos2 = openPos + 1;
            column = -1;
            // Grows the digit substring while it still parses, the last success giving the
            // zero-based column. A group without digits, or with column 0, leaves column at -1 and
            // is rejected.
            while(pos2 < compositeString.length()) {
                try {
                    column = Integer.parseInt(compositeString.substring(openPos, pos2)) - 1;
                    pos2++;
                } catch (NumberFormatException e) {
                    break;
                }
            }
            if (column == -1) {
                throw new StreamBaseException(Msg.format("Expected a column number between 1 and {1} after brace in composite format: {0}", compositeString, data.length));
            }
        
            columns.add(new Integer(column));
        
        }
        
        obs = new Object[columns.size()];
        for (int c = 0; c < columns.size(); c++) {
            rawCompositeColumn = columns.get(c).intValue();
            // A column beyond the line's width fails the whole composition.
            if( rawCompositeColumn >= data.length ) {
                throw new StreamBaseException("Composite argument greater than available data file columns");
            }
            try {
                switch (types.get(c).charValue()) {
                case 'i':
                    obs[c] = Integer.parseInt(data[rawCompositeColumn]); 
                    break;
                case 'l':
                    obs[c] = Long.parseLong(data[rawCompositeColumn]); 
                    break;
                case 'd':
                    obs[c] = Double.parseDouble(data[rawCompositeColumn]); 
                    break;
                case 's':
                    obs[c] = data[rawCompositeColumn];
                    break;
                default: 
                    throw new StreamBaseException("Only interger, double, long, and string are supported for composite columns");
                }
            } catch (NumberFormatException nfe) {
                // A value that does not parse as its declared type fails with the column, data and
                // type in the message.
                Msg.debug(nfe);
                throw new StreamBaseException(
                        Msg.format("Could not convert column {0}, data \"{1}\", to type {2}: ",
                                    new Object[] {rawCompositeColumn, data[rawCompositeColumn], types.get(c)}),
                        nfe);
            }
        }
        String ret;
        try {
            // A Msg.format failure on the rebuilt pattern is rethrown as StreamBaseException.
            ret = Msg.format(format.toString(), obs);
        } catch (IllegalArgumentException iae) {
            Msg.debug(iae);
            throw new StreamBaseException(Msg.format("Could not parse arguments with the given format string: {0}", 
                            new Object[] {iae.getMessage()}));
        }
        return ret;          
    }

}
