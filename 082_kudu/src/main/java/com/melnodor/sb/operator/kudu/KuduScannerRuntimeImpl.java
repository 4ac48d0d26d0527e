/*
 * Runs one Kudu scan per input tuple and emits each returned row as an output tuple on port 0,
 * then one more output tuple with no row to mark the end. Failures go to port 1 as status tuples
 * that carry the input and a message. init fetches the shared KuduInstance, and resume opens the
 * client and table and builds converters for whichever optional query fields the input schema has,
 * so tuples must only be processed after resume. suspend closes the client. A scan either runs on
 * the calling thread (process) or through chained Deferred callbacks (schedule, handleResult,
 * handleFailure), with the row limit counted down across batches.
 */
package com.melnodor.sb.operator.kudu;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCopier;

import org.apache.kudu.client.AsyncKuduClient;
import org.apache.kudu.client.AsyncKuduScanner;
import org.apache.kudu.client.KuduPredicate;
import org.apache.kudu.client.KuduTable;
import org.apache.kudu.client.ReplicaSelection;
import org.apache.kudu.client.RowResult;
import org.apache.kudu.client.RowResultIterator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class KuduScannerRuntimeImpl.
 *
 */
public class KuduScannerRuntimeImpl extends KuduScannerRuntime
{
    private static final long serialVersionUID = 1L;

    /** The Constant logger. */
    protected static final Logger logger = LoggerFactory.getLogger(KuduRowScanner.class);

    /** The kudu instance used for retrival of client. **/
    private KuduInstance instance;
    
    /** The client. */
    private AsyncKuduClient client;
    
    /** The table. */
    private KuduTable table;

    /** The input schema. */
    private Schema inputSchema;
    
    /** The output schema. */
    private Schema outputSchema;
    
    /** The status schema. */
    private Schema statusSchema;
    
    /** The output and status copier. */
    private TupleCopier outputCopier, statusCopier;

    /** The optional input fields. */
    private Schema.Field predicatesField;
    
    /** The optional input fields. */
    private Schema.Field lowerBoundField;
    
    /** The optional input fields. */
    private Streambase2KuduConverter lowerBoundConverter;
    
    /** The optional input fields. */
    private Schema.Field upperBoundField;
    
    /** The optional input fields. */
    private Streambase2KuduConverter upperBoundConverter;
    
    /** The optional input fields. */
    private Schema.Field snapshotTimestampField;
    
    /** The single output field. */
    private Kudu2StreambaseConverter resultConverter;

    /** The kudu predicates reader. */
    private PredicatesConverter predicatesConverter;

    /**
     * Instantiates a new runtime impl.
     *
     * @param adapter
     *            the adapter
     */
    public KuduScannerRuntimeImpl(KuduRowScanner adapter)
    {
        super(adapter);

        // The schemas are captured once here, so later changes to the adapter's schemas are not
        // seen by this runtime.
        inputSchema = adapter.getInputSchema();
        outputSchema = adapter.getOutputSchema();
        statusSchema = adapter.getStatusSchema();
        
        // The output schema is the input without the four query fields plus a "row" field, so this
        // copier carries the pass-through input fields into every output tuple.
        outputCopier = new TupleCopier(inputSchema, outputSchema, false);

        try {
            // The copier targets the nested schema of the status tuple's "input" field. getField
            // throws a checked exception, and the constructor does not declare it, so it is
            // rethrown unchecked.
            statusCopier = new TupleCopier(inputSchema, statusSchema.getField("input").getSchema(), false);
        }
        catch (StreamBaseException e) { throw new RuntimeException(e); }
    }

    /**
     * Load client.
     *
     * @return the kudu client
     * @throws StreamBaseException
     *             the stream base exception
     */
    protected AsyncKuduClient getClient() throws StreamBaseException
    {
        // This fails with "Kudu instance not initialized" if init has not run yet.
        return getInstance().getClient();
    }

    protected KuduInstance getInstance() throws StreamBaseException
    {
        if (instance == null)
            throw new StreamBaseException("Kudu instance not initialized");
        return instance;
    }

    @Override
    public void init() throws StreamBaseException
    {
        // The instance is looked up by the configured master definition id in the shared object
        // attached to this adapter.
        instance = KuduSharedObject.getSharedObject(adapter)
            .getInstance(adapter.getKuduInstanceId());
    }

    @Override
    public void resume() throws StreamBaseException
    {
        client = getClient();
        // The local variable shadows the field, so a failed open leaves the field's previous value
        // in place.
        KuduTable table;
        try {
            // openTable returns a Deferred, and join(1000) waits at most 1000 ms. A timeout or an
            // open failure becomes a StreamBaseException, and resume stops there.
            table = client.openTable(adapter.getTableName()).join(1000);
        }
        catch (Exception e) { throw new StreamBaseException(e); }
        
        this.table = table;

        // The result converter maps Kudu columns into the configured row schema; its projection
        // columns later limit which columns the scan returns.
        resultConverter = new Kudu2StreambaseConverter(table.getSchema(), adapter.getRowSchema(), adapter.getColumnMapping());

        // A field handle and converter are only set when the input has the field. Absent fields
        // stay null, and processInput checks for that before using them.
        if (inputSchema.hasField(KuduScannerSchemas.IN_FLDNAME_LOWER_BOUND)) {
            lowerBoundField = inputSchema.getField(KuduScannerSchemas.IN_FLDNAME_LOWER_BOUND);
            lowerBoundConverter = new Streambase2KuduConverter(lowerBoundField.getSchema(), table.getSchema(), adapter.getColumnMapping());
        }

        if (inputSchema.hasField(KuduScannerSchemas.IN_FLDNAME_UPPER_BOUND)) {
            upperBoundField = inputSchema.getField(KuduScannerSchemas.IN_FLDNAME_UPPER_BOUND);
            upperBoundConverter = new Streambase2KuduConverter(upperBoundField.getSchema(), table.getSchema(), adapter.getColumnMapping());
        }
        if (inputSchema.hasField(KuduScannerSchemas.IN_FLDNAME_PREDICATES)) {
            predicatesField = inputSchema.getField(KuduScannerSchemas.IN_FLDNAME_PREDICATES);
            predicatesConverter = new PredicatesConverter(predicatesField.getSchema(), table.getSchema(), adapter.getColumnMapping());
        }
        // The snapshot timestamp needs no converter because processInput reads it directly as a
        // timestamp.
        if (inputSchema.hasField(KuduScannerSchemas.IN_FLDNAME_SNAPSHOT_TIMESTAMP)) {
            snapshotTimestampField = inputSchema.getField(KuduScannerSchemas.IN_FLDNAME_SNAPSHOT_TIMESTAMP);
        }
    }

    @Override
    public void suspend() throws StreamBaseException
    {
        try {
            // Errors while closing are swallowed so that suspending always completes.
            if (client != null) client.close();
        }
        catch (Throwable e) {}
    }

    @Override
    public void processTuple(int inputPort, Tuple input) throws StreamBaseException
    {
        // Only port 0 is handled; tuples on any other port are ignored.
        switch (inputPort) {
            case 0: processInput(input); break;
        }
    }

    protected void processInput(Tuple input) throws StreamBaseException
    {
        // A fresh builder is made for every input, so each tuple gets its own independent scan.
        AsyncKuduScanner.AsyncKuduScannerBuilder builder = client.newScannerBuilder(table);

        if (adapter.getBatchSizeBytes() > 0)
            builder.batchSizeBytes(adapter.getBatchSizeBytes());

        // The operator's enum constant names must match Kudu's ReadMode names, since valueOf
        // throws IllegalArgumentException on a mismatch.
        builder.readMode(AsyncKuduScanner.ReadMode.valueOf(adapter.getReadMode().name()));

        if (adapter.getLimit() > 0)
            builder.limit(adapter.getLimit());

        builder.prefetching(adapter.isPrefetching());
        builder.cacheBlocks(adapter.isCacheBlocks());

        builder.replicaSelection(ReplicaSelection.valueOf(adapter.getReplicaSelection().name()));

        if (adapter.getScanRequestTimeout() > 0)
            builder.scanRequestTimeout(adapter.getScanRequestTimeout());

        builder.setProjectedColumnNames(resultConverter.getProjectionColumns());

        try {
            // A null bound or predicates field is skipped, so an input can leave either end of the
            // key range open.
            if (lowerBoundField != null && !input.isNull(lowerBoundField))
                builder.lowerBound(lowerBoundConverter.convert(input.getTuple(lowerBoundField)));

            if (upperBoundField != null && !input.isNull(upperBoundField))
                builder.exclusiveUpperBound(upperBoundConverter.convert(input.getTuple(upperBoundField)));

            if (predicatesField != null && !input.isNull(predicatesField)) {
                for (KuduPredicate predicate : predicatesConverter.convert(input.getTuple(predicatesField))) {
                    builder.addPredicate(predicate);
                }
            }
            if (snapshotTimestampField != null && !input.isNull(snapshotTimestampField)) {
                // Milliseconds are turned into the microseconds Kudu expects; for example, 1,500
                // ms gives 1,500,000 µs. Any sub-millisecond part of the timestamp is lost.
                builder.snapshotTimestampMicros(
                   input.getTimestamp(snapshotTimestampField)
                        .toMsecs() * 1000
                );
            }
        }
        catch (StreamBaseException ex) {
            // A conversion error is reported on the status port and no scan is built for this
            // input.
            sendStatus(input, "Error creating query: " + ex.getMessage(), false);
            return;
        }

        AsyncKuduScanner scanner = builder.build();

        // In synchronous mode this call blocks until the scan finishes. In asynchronous mode it
        // returns right after requesting the first batch.
        if (adapter.isSynchronous()) {
            process(scanner, input, adapter.getLimit());
        }
        else {
            schedule(scanner, input, adapter.getLimit());
        }
    }

    /**
     * Process in this thread and return empty tuple when done.
     */
    public void process(AsyncKuduScanner scanner, Tuple input, long limit)
    {
        try {
            // The label lets the row limit break out of both loops at once.
            loop: while (true) {
                // join has no timeout here, so the calling thread waits as long as the next batch
                // takes.
                RowResultIterator rows = scanner.nextRows().join();
                // A null batch is treated as the end of the scan.
                if (rows == null) {
                    break loop;
                }
                for (RowResult row : rows) {
                    Tuple output = buildOutput(input, row);
                    sendOutput(output, false);
                    
                    // The limit counts down once per row. With a limit of 3, it stops after the
                    // third row. A starting limit of 0 drops to -1 and never reaches 0, so the
                    // scan is unlimited.
                    if (--limit == 0)
                        break loop;
                }
            }
            // The end marker holds the copied input fields with "row" unset. It is sent both when
            // the results run out and when the limit is reached.
            sendOutput(buildOutput(input, null), false);
        }
        catch (Exception ex) {
            // When a failure happens, this status tuple is sent instead of the end marker.
            sendStatus(input, "Error processing results: " + ex.getMessage(), false);
        }
        finally {
            // The scanner is closed on success, on failure and after an early limit stop.
            scanner.close();
        }
    }

    /**
     * Schedule the next iteration and return immediately
     */
    public void schedule(AsyncKuduScanner scanner, Tuple input, long limit)
    {
        // Returns without waiting. The callback or errback may run on another thread, which is why
        // those paths send with the async flag set.
        scanner.nextRows()
            .addCallback(rows -> handleResult(scanner, input, rows, limit))
            .addErrback(error -> handleFailure(scanner, input, (Exception) error));
    }

    /**
     * @return null
     */
    public Void handleResult(AsyncKuduScanner scanner, Tuple input, RowResultIterator rows, long limit)
    {
        if (rows == null) {
            // End of results
            scanner.close();
            sendOutput(buildOutput(input, null), true);
            return null;
        }
        
        // The remaining limit carries over between batches. For example, a limit of 5 and a first
        // batch of 3 rows schedules the next batch with 2.
        for (RowResult row : rows) {
            Tuple output = buildOutput(input, row);
            sendOutput(output, true);
            if (--limit == 0)
                break;
        }

        // A limit that started at 0 or below never reaches 0, so batches keep being scheduled
        // until a null batch ends the scan.
        if (limit != 0) {
            schedule(scanner, input, limit);
        }
        else {
            scanner.close();
            sendOutput(buildOutput(input, null), true);
        }
        
        return null;
    }

    public Void handleFailure(AsyncKuduScanner scanner, Tuple input, Exception x)
    {
        // The scanner is closed before the failure is reported, so no further batches are
        // requested.
        scanner.close();
        sendStatus(input, "Error processing query: " + x.getMessage(), true);
        return null;
    }

    public Tuple buildOutput(Tuple input, RowResult row)
    {
        try {
            Tuple output = outputSchema.createTuple();

            outputCopier.copyTuple(input, output);

            // With a null row, the "row" field stays unset, and that is how the end marker is told
            // apart from a result.
            if (row != null)
                output.setTuple("row", resultConverter.convert(row));
            
            return output;
        }
        catch (Throwable e) {
            logger.error("Failed building output tuple", e);
            throw new RuntimeException(e);
        }
    }

    public Tuple buildStatus(Tuple input, String message)
    {
        try {
            Tuple status = statusSchema.createTuple();
            // The nested input tuple is built and filled separately, then set into the status
            // tuple.
            Tuple withoutAppendedFields = statusSchema.getField("input").getSchema().createTuple();
            statusCopier.copyTuple(input, withoutAppendedFields);
            status.setTuple("input", withoutAppendedFields);
            status.setString("message", message);
            return status;
        }
        catch (Throwable e) {
            logger.error("Failed building status tuple", e);
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Send failures are only logged, and the scan carries on with the remaining rows.
     */
    private void sendOutput(Tuple output, boolean async)
    {
        try {
            if (async) {
                adapter.sendOutputAsync(0, output);
            }
            else {
                adapter.sendOutput(0, output);
            }
        }
        catch (Throwable e) {
            logger.error("Failed sending output tuple", e);
        }
    }
    
    /**
     * The first parameter is the original input tuple; buildStatus copies it into the status
     * tuple.
     */
    private void sendStatus(Tuple status, String msg, boolean async)
    {
        try {
            Tuple t = buildStatus(status, msg);
            if (async) {
                adapter.sendOutputAsync(1, t);
            }
            else {
                adapter.sendOutput(1, t);
            }
        }
        catch (Throwable e) {
            logger.error("Failed sending status tuple", e);
        }
    }
}
