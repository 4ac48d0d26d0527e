package com.melnodor.sb.sbd.net.xmlrpc.current;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.CompiledTuple;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.internal.AbstractTransaction;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.operator.PreparedQuery;
import com.melnodor.sb.operator.RowConsumer;
import com.melnodor.sb.qt.runtime.PreparedQueryFactory;
import com.melnodor.sb.qt.runtime.RuntimeTable;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.sbd.net.xmlrpc.BaseXmlRpcHandler;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;
import com.melnodor.sb.util.Base64;
import com.melnodor.sb.util.ByteOrderedDataOutput;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;
import com.melnodor.sb.xmlrpc.XmlRpcManager;
import com.melnodor.sb.xmlrpc.XmlRpcRequestProcessor;
import com.melnodor.sb.xmlrpc.XmlRpcResponseProcessor;

import java.nio.ByteOrder;
import java.util.concurrent.locks.Lock;

/**
 * Read some tuples stored in a table and return them to the caller.
 * 
 * Arguments:
 * <dl>
 * <dt> path </dt>
 * <dd> Module path followed by the table name. </dd>
 * <dt> maxCount </dt>
 * <dd> Maximum number of tuples to read; a negative value means no limit. </dd>
 * <dt> predicate </dt>
 * <dd> Predicate must be of type boolean and can reference only table column name(s). Pass an empty string for no predicate. </dd>
 * </dl>
 */
public class READ_TABLEHandler extends BaseXmlRpcHandler {

    /**
     * A RowConsumer supporting both a count limit and encoding tuples into a
     * serialized format.
     * 
     * @see LimitExceededException
     */
    private static class ReadTableRowConsumer implements RowConsumer {
        /**
         * A negative value means no limit. Zero never reaches this consumer because drainTable
         * skips the query.
         */
        private final int maxCount;
        private int count = 0;
        private ByteOrderedDataOutput output;
        
        /**
         * @param maxCount Maximum number of tuples to pull. 
         */
        ReadTableRowConsumer(int maxCount) {
            this.maxCount = maxCount;
            // Starts with a 100000-byte buffer. Tuples are written in the server's native byte
            // order, so the encoded result carries that order.
            this.output = new ByteOrderedDataOutput(100000, ByteOrder.nativeOrder());
        }

        /**
         * Serialize the tuple into the output buffer.
         * At count limit the LimitExceededException is thrown to signal
         * that processing should stop.
         */
        public void consume(Tuple bytes) throws StreamBaseException {
            bytes.serialize(output);
            
            ++count;
            // The check runs after serializing, so exactly maxCount tuples are kept. With maxCount
            // 3, the third tuple is written and then the exception stops the query.
            if (maxCount >= 0 && count >= maxCount) {
                throw new LimitExceededException("limit exceeded");
            }
        }
        
        /**
         * @return the number of tuples consumed so far.
         */
        int getCount() {
            return count;
        }
        
        /**
         * @return The encoded form of all of the consumed Tuples.
         */
        String getEncodedTuples() {
            // Only bytes up to the write position are encoded, not the whole backing buffer.
            return Base64.encodeBytes(output.getBuffer(), 0, output.getPosition());
        }
    }
    

    /**
     * Serves only as a stop signal. drainTable catches it inside the transaction, so reaching the
     * limit counts as a normal result.
     */
    private static class LimitExceededException extends StreamBaseException {
        private static final long serialVersionUID = -5706491353839391851L;
        LimitExceededException(String message) {
            super(message);
        }
    }

    
    public READ_TABLEHandler(StreamBaseServer server) {
        super(server);
    }

    public XmlRpcCommands getMethod() {
        return XmlRpcCommands.READ_TABLE;
    }

    public XmlRpcResponseProcessor.XmlRpcResponse process(String path, String connectionId,
            XmlRpcRequestProcessor.XmlRpcRequest request, String[] basicAuth) throws StreamBaseException {
        // Check argument count
        expectParameters(request, 3, 4);

        // Table path is first argument.
        Path fullPath = parseContainer(path, (String) request.getParameter(0));
        if (fullPath.getNumComponents() < 1) {
            return new XmlRpcManager.XmlRpcResponseImpl(-1,
                new StreamBaseException("Missing table path"));
        }
        String tableName = fullPath.getLastComponent();

        Module mod;
        Path modulePath = fullPath.getAllButLastComponent();
        // A path holding only the table name reads from the "default" module.
        if (modulePath.getNumComponents() < 1) {
            mod = server.getNode().getContainerManager().getModule(new Path("default"));
        }
        else {
            mod = server.getNode().getContainerManager().getModule(modulePath);
        }

        // The optional parameter is the strategy type to use for capture
        CaptureTransformStrategy cts;
        // Captured fields are flattened unless a fourth parameter names another
        // CaptureTransformStrategy.
        if (request.getParameterCount() == 4) {
            cts = Util.extractEnum(CaptureTransformStrategy.class,
                                   (String) request.getParameter(3));
        }
        else {
            cts = CaptureTransformStrategy.FLATTEN;
        }

        // Gather parameters to this request
        int maxCount = (Integer) request.getParameter(1);
        // maxCount, cast from the parameter above, must arrive as an XML-RPC int.
        String predicate = (String) request.getParameter(2);
        ReadTableRowConsumer consumer = new ReadTableRowConsumer(maxCount);
        RuntimeTable table = drainTable(mod, tableName, cts, maxCount, predicate, consumer);

        // The schema is returned even when no rows were read, e.g. for maxCount 0.
        String schema = Xml.serialize(table.getVisibleSchema().as_xml());
        // The response is [schema XML, tuple count, Base64 tuples], in that order.
        return new XmlRpcManager.XmlRpcResponseImpl(new Object[] {schema,
                                                    Integer.valueOf(consumer.getCount()),
                                                    consumer.getEncodedTuples() });
    }


    private static RuntimeTable drainTable(Module mod, String tableName,
                                           CaptureTransformStrategy cts,
                                           int maxCount,
                                           String predicate,
                                           final RowConsumer consumer)
        throws StreamBaseException
    {
        final PreparedQuery pq;
        // A null or empty predicate becomes "true", which matches every row.
        if (predicate == null || predicate.isEmpty()) {
            predicate = "true";
        }
        
        // The parallel root's lock covers table lookup, query preparation and execution. The
        // finally block releases it even when the table is missing or the query fails.
        Lock l = mod.getParallelRoot().getLock();
        l.lock();
        try {
            final RuntimeTable table = mod.getTable(tableName, cts);
            if (table == null) {
                throw new StreamBaseException(Msg.format("No such table {0}",
                                                         Util.quote(tableName)));
            }
            
            pq = new PreparedQueryFactory(table)
                .prepare(predicate, SchemaUtil.EMPTY_SCHEMA, 
                         QueryTypecheckInfo.QueryScope.CLUSTER_WIDE);

            // With maxCount 0 the query is not run; the caller still gets the table's schema, with
            // no tuples.
            if (maxCount != 0) {
                new AbstractTransaction("readTable_handler " + table.getPath(),
                                        mod.getTransactionIsolationLevel())
                {
                    @Override
                    public void executeTaskImpl() throws StreamBaseException {
                        CompiledTuple t = pq.createArgumentTuple();
                        // The limit exception is swallowed here so the transaction ends normally
                        // with the tuples gathered so far. All other exceptions propagate.
                        try {
                            pq.execute(t, consumer);
                        }
                        catch (LimitExceededException e) {
                            // Bail!
                        }
                    }
                    
                }.executeTask();
            }

            return table;
        }
        finally {
            l.unlock();
        }
    }
}
