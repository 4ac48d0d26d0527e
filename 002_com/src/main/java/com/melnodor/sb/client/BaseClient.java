package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;

import java.util.ArrayList;
import java.util.List;

/**
 * BaseClient methods are common to both components and StreamBase clients.
 */
abstract class BaseClient {
    public static final int VARIABLE_RESPONSE = Integer.MAX_VALUE;

    private List<StreamBaseURI> _uris;
    protected Admin _admin;
    /**
     * Field initializers run before any constructor body, so this is non-null when the
     * constructors hand it to AdminFactory.create.
     */
    private ClientProperties _clientProperties = new ClientProperties();   // must be declared before AdminFactory.create is called

    /**
     * Construct a client object for a single StreamBase server.
     * @param uri StreamBase server URI
     * @throws StreamBaseException
     */
    BaseClient(StreamBaseURI uri) throws StreamBaseException {
        // A single URI is wrapped in a list so that the factory selects the single-server admin.
        // In that path the true passed below has no effect.
        List<StreamBaseURI> uris = new ArrayList<StreamBaseURI>();
        uris.add(uri);
        _uris = uris;
        _admin = AdminFactory.create(_uris, _clientProperties, true);
    }

    /**
     * Constructor for BaseClient taking a list of URIs.  Internal use only.
     * 
     * For HA clients, this constructor requires passing in a list of 2 URIs.
     * @param oneServerAtATime If these URIs specifically point to 2 HA servers
     *                         then we can be reasonably certain that only one
     *                         will be available at a moment, so attempts to
     *                         perform work on the second server should fail
     *                         immediately and fall over to the first one.
     * @throws StreamBaseException
     */
    BaseClient(List<StreamBaseURI> uris, boolean oneServerAtATime) throws StreamBaseException {
        // The list is copied, so later changes to the caller's list do not change which servers
        // this client addresses.
        _uris = new ArrayList<StreamBaseURI>(uris);
        _admin = AdminFactory.create(_uris, _clientProperties, oneServerAtATime);
    }

    /**
     * Convenience constructor for BaseClient.  Equivalent to the full constructor
     * with oneServerAtATime set to true.
     */
    BaseClient(List<StreamBaseURI> uris) throws StreamBaseException {
        this(uris, true);
    }

    /**
     * Disconnect from a StreamBase server and release all associated
     * resources. The object on which this method is called should not be
     * used after calling close.
     * @throws StreamBaseException
     */
    public abstract void close() throws StreamBaseException;
    
    ClientProperties getClientProperties() {
        return _clientProperties;
    }

    /**
     * A plain client is never a cluster. Subclasses may override this.
     */
    public boolean isCluster() throws StreamBaseException {
        return false;
    }

    /**
     * Return the status of a StreamBase server. Same as status(false).
     * @return an array of status lines
     * @throws StreamBaseException
     */
    public String[] status() throws StreamBaseException {
        return status(false);
    }
    
    /**
     * Return the status of a StreamBase server. If verbose is false
     * then it behaves the same as status(), otherwise extra information
     * is requested.
     * @param verbose whether or not to get verbose status info.
     * @return an array of status lines
     * @throws StreamBaseException
     */
    public String[] status(boolean verbose) throws StreamBaseException {
        // toArray with an empty array lets the list allocate one of exactly the right size.
        return _admin.status(verbose).toArray(new String[0]);
    }
    
    /**
     * Obtain the shortform Operator status for the containerName on the server.
     * @param containerName the container to describe
     * @return an array of status lines
     * @throws StreamBaseException
     */
    public String[] operatorStatus(String containerName) throws StreamBaseException {
        List<String> status = _admin.operatorStatus(containerName);
        return status.toArray(new String[status.size()]);
    }

    /**
     * Get the URI that this client is primarily connected to.
     */
    public StreamBaseURI getURI() {
        // The first URI is treated as primary. The list is never empty here, because the factory
        // throws for zero URIs before construction completes.
        return _uris.get(0);
    }
    
    /**
     * Get a list of URIs that this client addresses.
     */
    public List<StreamBaseURI> getURIs() {
        // This returns the internal list itself, not a copy, so changes made by the caller affect
        // this client.
        return _uris;
    }
}
