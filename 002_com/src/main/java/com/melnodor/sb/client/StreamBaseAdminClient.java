package com.melnodor.sb.client;

import com.melnodor.sb.Constants;
import com.melnodor.sb.NotImplementedException;
import com.melnodor.sb.StreamBaseException;

import java.io.UnsupportedEncodingException;
import java.util.List;

/**
 * StreamBaseAdminClient is used for performing aministrative commands on the
 * StreamBase Server over a 2-way StreamBase connection.
 * 
 * See the StreamBase Client Developers Guide for further details on using the 
 * StreamBase Java API.
 * 
 * @see com.melnodor.sb.client.BaseClient
 */         
public class StreamBaseAdminClient extends BaseClient
{
    /**
     * Constructor for this class. It connects to the StreamBase Server indicated
     * by the specified StreamBase URI.
     * <p>
     * Useful if you already have a StreamBase URI.
     *
     * @param uri A StreamBase URI specifying the location of the StreamBase Server
     *        and applicable connection properties.
     *
     * @throws StreamBaseException if an error occurs connecting to the StreamBase 
     *         Server
     */
    public StreamBaseAdminClient( String uri ) throws StreamBaseException
    {
        this( new StreamBaseURI(uri) );
    }
    
    /**
     * Constructor for this class. It connects to the StreamBase Server indicated
     * by the StreamBase URI taken from the environment.
     *
     * @throws StreamBaseException if an error occurs connecting to the StreamBase 
     *         Server.
     */
    public StreamBaseAdminClient() throws StreamBaseException
    {
        this( StreamBaseURI.fromEnvironment() );
    }
    
    /**
     * Constructor for this class. It connects to the StreamBase Server indicated
     * by the specified StreamBase URI.
     * <p>
     * Useful if you already have a StreamBase URI.
     *
     * @param uri A StreamBase URI specifying the location of the StreamBase Server
     *        and applicable connection properties.
     *
     * @throws StreamBaseException if an error occurs connecting to the StreamBase 
     *         Server.
     */
    public StreamBaseAdminClient( StreamBaseURI uri ) throws StreamBaseException
    {
        super(uri);
         // Throws an exception if one occurs connecting.
        status();
    }

    /**
     * Does nothing.
     */    
    @Override public void close()
    {
    }
    
    /**
     * Clusters are no longer supported; always throws NotImplementedException.
     * 
     * @throws StreamBaseException
     */
    public String clustershutdown()  throws StreamBaseException
    {
        throw new NotImplementedException( "Cluster's are no longer supported using this API" );
    }

    /**
     * Clusters are no longer supported; always throws NotImplementedException.
     * 
     * @throws StreamBaseException
     */
    public String[] clusterstart( String appOrBundleFilePath )  throws StreamBaseException
    {
        throw new NotImplementedException ( "Cluster's are no longer supported using this API" );
    }
 
    /**
     * Modify an application
     * 
     * @param bundle
     * @throws StreamBaseException
     */
    public void modify( byte[] bundle ) throws StreamBaseException
    {
    	_admin.modifyApplication( bundle );
    }
    
    public void modify(String xml) throws StreamBaseException {
    	try
    	{
    		_admin.modifyApplication(xml.getBytes("UTF-8"));
    	} catch (UnsupportedEncodingException e)
    	{
    		throw new StreamBaseException(e);
		}
     }

    /**
     * Add a container, the xml parameter is the raw xml (not a path to a file).
     * 
     * @param containerName
     * @param xml
     * @param ignoreFailures container options
     * @throws StreamBaseException
     */
    public void addContainer(String containerName, String xml, List<String> ignoreFailures) throws StreamBaseException {
    	try
    	{
    		_admin.addContainer(containerName, xml.getBytes("UTF-8"), ignoreFailures);
    	} catch (UnsupportedEncodingException e)
    	{
    		throw new StreamBaseException(e);
		}
    }

    /**
     * Add a container, the xml parameter is the raw xml (not a path to a file).
     * 
     * @param containerName
     * @param xml bundle or xml
     * @param ignoreFailures container options
     * @throws StreamBaseException
     */
    public void addContainer(String containerName, byte[] xml, List<String> ignoreFailures) throws StreamBaseException
    {
        _admin.addContainer(containerName, xml, ignoreFailures);
    }

    /**
     * getOperatorProperties
     * 
     * @param operatorName
     * @throws StreamBaseException
     */
    public String[] getOperatorProperties( final String operatorName ) throws StreamBaseException
    {
        return _admin.getOperatorProperties( operatorName );
    }

    /**
     * getOperatorProperty
     * 
     * @param operatorName
     * @param propertyName
     * @throws StreamBaseException
     */
    public String getOperatorProperty( final String operatorName, final String propertyName )  throws StreamBaseException
    {
        return _admin.getOperatorProperty( operatorName, propertyName );
    }

    /**
     * setOperatorProperty
     * 
     * @param operatorName
     * @param propertyName
     * @param propertyValue
     * @throws StreamBaseException
     */
    public void setOperatorProperty( final String operatorName, final String propertyName, final String propertyValue ) throws StreamBaseException
    {
        _admin.setOperatorProperty( operatorName, propertyName, propertyValue );
    }

    /**
     * Remove a container
     * 
     * @param containerName
     * @throws StreamBaseException
     */
    public void removeContainer(String containerName) throws StreamBaseException
    {
        _admin.removeContainer(containerName);
    }

    /**
     * restartOperators
     * 
     * @param operatorNames
     * @throws StreamBaseException
     */
    public void restartOperators( final List<String> operatorNames ) throws StreamBaseException
    {
        _admin.restartOperators( operatorNames );
    }

    /**
     * resumeOperators
     * 
     * @param operatorNames
     * @throws StreamBaseException
     */
    public void resumeOperators( final List<String> operatorNames ) throws StreamBaseException
    {
        _admin.resumeOperators( operatorNames );
    }
    
    /**
     * Resume
     * 
     * @param containerName name of container to resume or "" for all containers.
     * @throws StreamBaseException
     */
    public void resume(String containerName) throws StreamBaseException
    {
        _admin.resume(containerName);
    }

    /**
     * Shutdown
     * 
     * @throws StreamBaseException
     */
    public String shutdown() throws StreamBaseException {
    	return this.shutdown(null);
    }


    /**
     * Shutdown
     * @param containerName name of container to shutdown or "" for all containers.
     * @throws StreamBaseException
     */
    public String shutdown(String containerName) throws StreamBaseException
    {
        return _admin.shutdown(containerName);
    }

    public void shutdownOperators( final List<String> operatorNames ) throws StreamBaseException
    {
        _admin.shutdownOperators( operatorNames );
    }

    public void suspendOperators( final List<String> operatorNames ) throws StreamBaseException
    {
        _admin.suspendOperators( operatorNames );
    }

    /**
     * Suspend
     * 
     * @param containerName name of container to suspend or "" for all containers.
     * @throws StreamBaseException
     */
    public void suspend(String containerName) throws StreamBaseException
    {
        _admin.suspend(containerName);
    }
    
    public void drain() throws StreamBaseException
    {
    	drain(null);
    }
    
    public void drain(String containerName) throws StreamBaseException
	{
		_admin.drain(containerName);
	}
    
    /**
     * Return the list of the current connection IDs.
     *
     * @return the list of open connection IDs in a String array 
     * @throws StreamBaseException if the list cannot be returned 
     */
    public String[] listConnections() throws StreamBaseException
    {
        return _admin.listConnections().toArray(new String[0]);
    }
    
    /**
     * Kill all the connections.
     *
     * @return the list of killed connection IDs
     * @throws StreamBaseException if the connections cannot be killed
     */
    public String[] killAllConnections() throws StreamBaseException
    {
        return _admin.killAllConnections();
    }
    
    /**
     * Kill a connection.
     *
     * @param connId The specific connection ID to kill
     * @return the killed connection ID
     * @throws StreamBaseException if the connection cannot be killed
     */
    public String[] killConnection(byte[] connId) throws StreamBaseException
    {
        return _admin.killConnection(connId);
    }
    
    public String[] internalCommand(String[] args) throws StreamBaseException
    {
        return _admin.internalCommand(args);
    }

    /**
     * Sets a run-time parameter. 
     * These parameters are used for the lifetime of the current process only.
     *
     * @param key the config paramter to update
     * @param value the value for the config paramter
     * @param container the container to apply, or "" or null for all
     * @throws StreamBaseException if the param cannot be set.
     */
     public void setRuntimeParam(String key, String value, String container) throws StreamBaseException {
         _admin.setRuntimeParam(key, value, container);
     }

    /**
     * Modify a container.
     *
     * @param container the container to modify.
     * @param args the list o modifications to perform on the specified container.
     */
 	public String[] modifyContainer(String container, List<String> args) throws StreamBaseException {
 	    return _admin.modifyContainer(container, args);
 	}

    public byte[] saveContainer(String containerName) throws StreamBaseException
    {
        return _admin.saveContainer(containerName);
    }
    
	public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException {
		return _admin.getLeadershipStatus();
	}

    public void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus) throws StreamBaseException
    {
        _admin.setLeadershipStatus(leadershipStatus);
    }


}
