package com.melnodor.sb.operator.cassandra;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;

/**
 * Implemented by each of the {@link CassandraBase} helper classes that handle tuples
 * for different types of adapters.
 */
public interface ICassandraHelper {
    /**
     * Initialize the helper with the adapter instance that owns it.
     * @param owner adapter instance
     */
    public void init(CassandraBase owner) throws StreamBaseException;
    
    /**
     * Perform Cassandra connection setup.
     */
    public void connect() throws StreamBaseException;
    
    /**
     * Allow the helper to clean up connection state.
     */
    public void disconnect() throws StreamBaseException;
    
    /**
     * Return the adapter state string.
     * @return state string
     */
    public String getState() throws StreamBaseException;
    
    /**
     * Process a tuple, i.e. convert to CQL and emit the result tuples. 
     * @param inputPort input port
     * @param tuple input tuple
     */
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException;
    
    /**
     * The adapter is being resumed.
     */
    public void resume();
    
    /**
     * The adapter is being suspended.
     */
    public void suspend();
    
    /**
     * Shutdown the adapter. This allows the helper to release resources.
     */
    public void shutdown();
    
    /**
     * Perform any post shutdown activities.
     */
    public void postShutdown();
    
    /**
     * @return True if the adapter is in the process of shutting down.
     */
    public boolean isShuttingDown();
}
