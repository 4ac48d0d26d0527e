package com.melnodor.sb.operator.internal;

import com.melnodor.sb.Cancellable;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleCaptureTransformer;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.client.internal.TransactionIsolationLevel;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TableAccessor;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.ThreadRegister;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * OperatorCaretaker provides an operator with a context in which to
 * operator or execute.  For a real-application, these contexts would be
 * different, but for a test framework, a dummy version must be constructed
 * that looks like that context.
 *
 */
public interface OperatorCaretaker extends ThreadRegister {
    /**
     * Sets the value for a previously declared DynamicVariable. 
     * 
     * @param name name of the variable
     * @param value new value to assign to named dynamic variable
     * 
     * @throws StreamBaseException
     */
    public void setDynamicVariable(String name, Object value) throws StreamBaseException;
    
    /**
     * Evaluates /expression/ using the types specified by /inputSchema/, and
     * the dynvar state of this subject.
     * 
     * @throws StreamBaseException if the expression cannot be typechecked.
     */
    public String eval(String expression, Tuple inTuple) throws StreamBaseException;

    /**
     * Looks up a schema by name; this declaration alone does not say what a missing name returns.
     */
    public Schema getNamedSchema(String name);

    /**
     * A connection from the server's JDBC data source of that name (its configuration's data sources).
     *
     * @throws StreamBaseException if there is no such data source or it cannot connect
     */
    default Connection getDataSourceConnection(String name) throws StreamBaseException {
        throw new StreamBaseException("There are no JDBC data sources outside a running server");
    }

    public Schema getDynvarsSchema();

    /**
     * Declared to throw TupleException, so callers must handle that failure when reading the
     * dynamic-variable tuple.
     */
    public Tuple getDynvars() throws TupleException;

    /**
     * Sends tuple to the output port specified by port.
     * These operations execute synchronously by returning after the output
     * has reached all downstream operators.
     * Error in the output sink(s) will be propagated as exceptions.
     * If no output sink has been defined for this operator, no
     * exception will be thrown, but the output will be silently dropped.
     * @param op_port The output port, starting with 0.
     * @param tuple Tuple to send.
     */
    public void sendOutput(int op_port, Tuple tuple)
        throws StreamBaseException;

    /**
     * List form of sendOutput; all tuples go to the one port op_port. The synchronous,
     * error-propagating and silent-drop rules above are the contract for this form too.
     */
    public void sendOutput(int op_port, List<Tuple> tuples)
        throws StreamBaseException;

    /**
     * Sends tuple to the output port specified by port. These operations
     * execute asynchronously and will return immediately. Errors in the output
     * sink(s) will not be propagated and instead will be detected by the final
     * receiving operator. If no output sink has been defined for this operator,
     * no exception will be thrown, but the output will be silently dropped.
     * 
     * @param op_port
     *            The output port, starting with 0.
     * @param tuple
     *            Tuple to send.
     */
    public void sendOutputAsync(int op_port, Tuple tuple)
        throws StreamBaseException;

    /**
     * List form of sendOutputAsync; all tuples go to the one port op_port. It carries the same
     * no-propagation, silent-drop contract as the single-tuple form.
     */
    public void sendOutputAsync(int op_port, List<Tuple> tuples)
        throws StreamBaseException;

    /**
     * Write message to an error handling port
     * @param msg Debugging message to send.
     */
    public void emitError(boolean fatal, String msg);

    /**
     * Write message to an error handling port
     * @param fatal If true, this error is fatal and the operator must stop.
     *  If false, the error is informational or warning only.
     * @param ex The exception that caused this error.
     *  Warning: Must not be null.
     * @param op_port The input port on which the error occurred.
     * @param tuple The tuple on which the error occurred.
     */
    public void emitError(boolean fatal, Throwable ex, int op_port,
                          Tuple tuple);

    /**
     * Method exposed to operators for requesting resources.  The OperatorSubject provides some utility methods for
     * processing request URIs.  All requests are made relative to "resources/" for security reasons.  It is not
     * possible to access parent directories (../), and files fetched from other bundles are relative to their
     * install folder. 
     * @param uriStr resource URI of requested file.
     * @return an InputStream to the requested resource.
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    public InputStream getResourceContents(String uriStr) throws ResourceNotFoundException, StreamBaseException;
    
    /**
     * Method used to retrieve a bundled resource, or null if not applicable for this subject.  Inherits same resource resolution semantics as getResourceContents.
     * @param uriStr resource URI.
     * @return file handle to requested resource.
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     */
    public File getResourceFile(String uriStr) throws ResourceNotFoundException, StreamBaseException;
    
    
    /** 
     * Change the number of input ports this operator has.
     *
     * @param count The new number of input ports.
     */
    public void setInputPortCount(int count);

    /** Gets the number of input ports.  This number is determined by
     * the operator's definition. For tuple sources, it is 0.
     *
     * @return The number of input ports.
     */
    public int getInputPortCount();

    /** 
     * Gets the number of output ports.  This number is determined by
     * the operator's definition. For tuple sinks (eg. archive streams),
     * it is 0.
     *
     * @return The number of output ports.
     */
    public int getOutputPortCount();

    /**
     * Gets the input schema for the indicated port.  If
     * the schema for that port has not been determined, null is
     * returned.
     *
     * @param op_port The input port, starting with 0.
     * @return The schema.  May return null.
     */
    public Schema getInputSchema(int op_port);

    /**
     * Port-indexed schema lookups come in typecheck and runtime variants beside getInputSchema and
     * getOutputSchema. They use the parameter name port rather than op_port.
     */
    public Schema getTypecheckInputSchema(int port);
    
    public Schema getRuntimeInputSchema(int port);
    
    public Schema getOutputSchema (int op_port);

    public Schema getTypecheckOutputSchema(int port);

    public Schema getRuntimeOutputSchema(int port);
    
    
    /**
     * Set the output schema for the indicated port.  If a schema for
     * that port has already been determined and it conflicts with
     * the new schema, an exception is thrown.
     *
     * @param op_port The output port, starting with 0.
     * @param new_schema The new output schema.
     * Warning: Must not be null.
     * @return The actual schema.  This could be a subset of the
     * 	new schema if the existing schema is compatible but more restrictive.
     * @throws TypecheckException if the new schema is
     * incompatible with the existing schema.
     */
    public Schema setOutputSchema(int op_port, Schema new_schema)
        throws TypecheckException;

    public Operator.RuntimeEnvironment getRuntimeEnvironment();

    public TableAccessor getTableAccessor(String table_name)
    		throws StreamBaseException;
    public Schema getSchemaForCapture(String tableName, int ix) ;
    /**
     * Declared to throw StreamBaseException, so obtaining a transformer can fail and callers must
     * handle it.
     */
    public TupleCaptureTransformer getTupleCaptureTransformer(Schema sch   // the context schema
    		                                                 ) throws StreamBaseException;
    
    /**
     * Schedule a one-time event to run the given task after the given delay.
     */
    public Cancellable scheduleCancellable(Timestamp delay, Runnable r);

    /** Returns the operator's default configuration
     * 
     * @return The default ConfigurationAccessor, which is read-only */
    public Operator.ConfigurationAccessor getOperatorConfigurationAccessor();

    /**
     * Managed state is keyed by name, and any stored value must be Serializable.
     */
    public void setManagedState(String name, Serializable state);
    /**
     * Read side of setManagedState for the same name.
     */
    public Serializable getManagedState(String name);

    /** Indicates where the most important data structures of this operator are stored */
    public StorageMethod getStorageMethod();

    /**
     * These return the internal client StorageMethod. OperatorUtil.translateToExternal maps it to
     * the public type, folding NONE into HEAP.
     */
    public StorageMethod getQueueStorageMethod();
    public StorageMethod getDataStorageMethod();
    
    public boolean supportsTransactionalMemory();
    public boolean isConcurrentByDefault(); 
    public boolean isDesignTime();
    public boolean isRuntime();
    
    /**
     * Returns the internal client level. OperatorUtil.translateToExternal folds NONE into
     * READ_COMMITTED_SNAPSHOT when mapping it to the public type.
     */
    public TransactionIsolationLevel getTransactionIsolationLevel();
    /**
     * Returns a java.util.concurrent Lock. A caller that locks it must unlock it, normally in a
     * finally block, or other holders will block.
     */
    public Lock getLock ();

}
