package com.melnodor.sb.client;

import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;

import java.nio.ByteOrder;
import java.util.Collection;
import java.util.List;

/**
 * An object implementing this interface provides StreamBase admin API functions
 */
interface Admin {
    /**
     * The Admin is built from URIs alone (see AdminFactory), so the owning client has to be passed
     * in to create its tuple connections.
     */
    public TupleConnections newTupleConnections(StreamBaseClient client) throws StreamBaseException;

    /**
     * The application arrives as bytes, so callers read the file themselves before this call.
     */
    public void modifyApplication(byte[] container) throws StreamBaseException;
    /**
     * The container archive is passed as zip bytes, and isolationLevels is passed through as a
     * list of strings.
     */
    public void addContainer(String container, byte[] zipBytes, List<String> isolationLevels) throws StreamBaseException;
    /**
     * Only the container's name is needed. Its contents are not sent.
     */
    public void removeContainer(String containerName) throws StreamBaseException;
    /**
     * The container is addressed by URI rather than by plain name. The modify parameters are
     * passed as an ordered list, and the response comes back as string lines.
     */
    public String[] modifyContainer(String containerURI, List<String> containerModifyParams) throws StreamBaseException;
    /**
     * Returns the named container's contents as raw bytes.
     */
    public byte[] saveContainer(String containerName) throws StreamBaseException;

    /* returns a StreamProperties array as the result */
    public StreamProperties[] typecheck(String zipFile, boolean throwOnError) throws StreamBaseException;
    /**
     * Returns a single response string rather than the line arrays used by modifyContainer and the
     * connection calls.
     */
    public String shutdown(String containerName) throws StreamBaseException;

    /**
     * Property names and values are plain strings. Any conversion to typed values is left to the
     * caller.
     */
    public String[] getOperatorProperties(String operator) throws StreamBaseException;
    public String getOperatorProperty(String operator, String propertyName) throws StreamBaseException;
    /**
     * The value is passed as a string whatever the property's type.
     */
    public void setOperatorProperty(String operator, String propertyName, String propertyValue) throws StreamBaseException;

    /**
     * The operator calls take lists so that several operators can be handled in one request.
     * suspend and resume also have per-container forms below.
     */
    public void shutdownOperators(List<String> operators) throws StreamBaseException;
    public void restartOperators(List<String> operators) throws StreamBaseException;
    public void suspendOperators(List<String> operators) throws StreamBaseException;
    /**
     * Acts on a whole container, in contrast to suspendOperators, which acts on named operators.
     */
    public void suspend(String containerName) throws StreamBaseException;
    public void resumeOperators(List<String> operators) throws StreamBaseException;
    /**
     * Counterpart of suspend(String), addressed by container name.
     */
    public void resume(String containerName) throws StreamBaseException;

    /**
     * Returns the description as one string. Compare operatorStatus, which returns split lines.
     */
    public String describe(String containerName) throws StreamBaseException;

    /**
     * Looks up by name. The hash form below is for callers that hold only the stream's hash.
     */
    public StreamProperties getStreamProperties(String streamName) throws StreamBaseException;
    /**
     * Hash-based lookup, parallel to getSchemaByHash for schemas.
     */
    public StreamProperties getStreamPropertiesByHash(byte[] streamHash) throws StreamBaseException;
    /* returns a list of strings as the result */
    List<String> listEntities(String containerName, int entityType) throws StreamBaseException;

    /**
     * As {@link #listEntities(String, int)}, for streams seen with the given capture strategy.
     */
    List<String> listEntities(String entityType, int flags, CaptureTransformStrategy strategy) throws StreamBaseException;

    /**
     * Get a Schema object by the schema's hash.  Should return schemas from tupleSchemaCache only.
     * Do not cache schemas obtained this way, else different submission applications with identically 
     * named streams/schemas will throw schema mismatch errors.
     * 
     * Use this method to resolve the schema hash in Tuple serialization/deserialization, in case the schema 
     * is not yet in the cache.  If not, only send a getSchemaByName request if the Tuple can be deserialized 
     * in terms of the new schema.
     */
    Schema getSchemaByHash(byte[] schemaHash) throws StreamBaseException;
    /**
     * Entry point for when a Schema is actually being requested.  Options:
     * 
     * 1. The Schema is part of a Schema cache, in which case you can fetch one from tupleSchemaCache
     * that has the same hash.
     * 2. The Schema is part of a StreamProperties cache, in which case you can get it from there.
     * 3. You need to cache the Schema yourself (in which case you must pass this request along to the next node,
     * in the event of a failover).  This option is here only for completeness.  Avoid using the
     * getSchemaByName request, because getStreamProperties will give you all the information you need.
     */
    Schema getSchemaByName(String schemaName) throws StreamBaseException;

    /**
     * Drain the given container.
     * @param containerName Name of the container.
     * @throws StreamBaseException
     */
    public void drain(String containerName) throws StreamBaseException;
    
    /**
     * Get the operator status of a single container in a manner that should return the same format independent of
     * whether this is being asked of an RMI server or an XML-RPC server.
     * 
     * @param containerName Name of the container.
     * @return Split elements of the status.
     * @throws StreamBaseException
     */
    public List<String> operatorStatus(String containerName) throws StreamBaseException;
    
    /**
     * Get the status of an SB server.
     * 
     * @param verbose Indicates whether extra information is required.
     * 
     * @return Status, one item per line.
     * 
     * @throws StreamBaseException
     */
    public List<String> status(boolean verbose) throws StreamBaseException;
    
    /**
     * Register this client to receive tuples from the server, at its current location in the output stream.
     * You MUST make sure to specify either streamName or StreamProperties; the other may be null.
     * 
     * @param props StreamProperties of the stream to subscribe to, if available.
     * @param streamName Name of the stream to subscribe to.
     * @param filter Filter for the subscription.
     * @param connections The connections subscribing to this stream.
     * @return StreamProperties corresponding to the provided stream, or null if no suitable stream is found.
     * @throws StreamBaseException
     */
    StreamProperties subscribe(StreamProperties props, String streamName, String filter, List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException;
    
    /**
     * Unregister a client from the server.  Either props or streamName must be non-null, not both.
     * @param props StreamProperties of the stream from which to unsubscribe.  Corresponds to subscribe(...).
     * @param streamName Name of the stream from which to unsubscribe.  Corresponds to subscribe(...).
     * @param connections The connections subscribed to the stream
     * @throws StreamBaseException
     */
    void unsubscribe(StreamProperties props, String streamName, List<TupleConnections.StreamTupleConnection> connections) throws StreamBaseException;
    
    /**
     * Run an internal command on the server, useful for debugging
     * @throws StreamBaseException
     */
    String[] internalCommand(String[] tokens) throws StreamBaseException;

    /**
     * Return a <code>List</code> of strings describing
     * the StreamBase clients currently connected to the server.
     */
    public List<String> listConnections() throws StreamBaseException;

    /**
     * Disconnect a client connection from the server
     * @param connectionID The connection to disconnect
     * @throws StreamBaseException
     */
    public String[] killConnection(byte[] connectionID) throws StreamBaseException;

    /**
     * Disconnect all current client connections from the server
     * @throws StreamBaseException
     */
    public String[] killAllConnections() throws StreamBaseException;
    
    /**
     * Enqueue tuples into a stream.
     */
    void enqueue(StreamProperties props, Collection<String> tuples) throws StreamBaseException;

    /**
     * Set a container parameter value.
     */
    void setRuntimeParam(String containerURI, String param, String value) throws StreamBaseException;

    /**
     * Whether or not this object is a client to an HA StreamBase server.
     *  
     * @return TRUE if this object is an HA client; FALSE if not.
     */
    public boolean isHA();
    
    /**
     * Get the client ByteOrder info from the server via the admin object.
     * 
     * @return The byte order of the server/client pair.
     */
    ByteOrder getByteOrder() throws StreamBaseException;
    
    /**
     * Hand out this client's public connectionID to the server via the Admin.
     * @param connectionID This client's public connection ID
     */
    void setConnectionID(byte[] connectionID);
    
    /**
     * Set leadership status of the server
     */
    void setLeadershipStatus(Constants.LeadershipStatus status) throws StreamBaseException;
    
    /**
     * Get leadership status of the server
     */
    Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException;
}
