/*
 * Sends administrative requests to a server as XML-RPC calls over HTTP or HTTPS and turns the
 * replies into strings, lists, schemas, stream properties and byte arrays. Server requests go
 * through the private execute, which rebuilds the client if headers changed, runs the call
 * asynchronously under a timeout, turns faults into StreamBaseException tagged with the server
 * URI, and checks how many values came back. addHeader and setConnectionID drop the current client
 * so the next call carries the new headers. The tuple byte order comes from the first status reply
 * and is used whenever schemas or stream properties are decoded.
 */
package com.melnodor.sb.client;

import static com.melnodor.sb.client.XmlRpcCommands.*;

import com.melnodor.org.apache.xmlrpc.XmlRpcException;
import com.melnodor.org.apache.xmlrpc.client.TimingOutCallback;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcClient;
import com.melnodor.org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import com.melnodor.sb.CaptureTransformStrategy;
import com.melnodor.sb.Constants;
import com.melnodor.sb.SBUtils;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamProperties;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteOrder;
import java.nio.channels.UnresolvedAddressException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Implementation of {@link Admin Admin} that talks to the server over XML-RPC.
 */
public class XmlRpcAdmin implements Admin
{
	/** PRIVATE: http header in XMLRPC requests carrying the connection id  <p/>
	 */
	public static final String CONNECTION_ID_STRING = "connectionid";
	/**
	 * Header name for Protocol.PROTOCOL_VERSION, which the constructor sets once.
	 */
	public static final String PROTOCOL_STRING = "protocol";

	private StreamBaseURI _uri;
	private XmlRpcClient _xmlRpcClient;
    /**
     * Tuple byte order from the server's status reply; null until status has parsed one.
     */
    private ByteOrder _byte_order;
    /**
     * Last id given to setConnectionID; its hex form is sent in the connectionid header.
     */
    private byte[] _connectionID;
    /**
     * Header map passed to each transport factory that newXmlRpcClient builds; change it only
     * through addHeader so the client is rebuilt.
     */
    private Map<String, String> _httpHeaders = new HashMap<String, String>();
	/**
	 * Milliseconds each execute call waits for a reply; 0 until setTimeout is called.
	 */
	private long _timeout;
	/**
	 * Set only when the URI asks for SSL; otherwise null when handed to the transport factory.
	 */
	private SSLSocketFactory sslFactory;
	/**
	 * Lets getByteOrder ask the server for status only on first use.
	 */
	private boolean _statusCalled = false;

	XmlRpcAdmin(StreamBaseURI uri)
			throws StreamBaseException
	{
		Msg.debug2("XmlRpcAdmin URI: {0} SSL? {1}", uri, uri.isSSL());
		_uri = uri;
		//  Fail early if the network location of the URI cannot be resolved.
		InetSocketAddress address = new InetSocketAddress(uri.getHost(), uri.getPort());
		if (address.isUnresolved())
		{
			throw new StreamBaseException(Msg.format("UnresolvedAddressException: {0}", uri), new UnresolvedAddressException());
		}
		// A keystore named in the URI is loaded with its passphrase; without one the no-argument
		// initSSL is used.
		if (uri.isSSL()) {
			if (uri.getKeystore() != null) {
			      sslFactory = SSLUtils.initSSL(uri.getKeystore(), uri.getKeystorePassphrase());
			} else {
			      sslFactory = SSLUtils.initSSL();
			}
		}

		// addHeader clears _xmlRpcClient, so the client must be built after this call, as on the
		// next line.
		addHeader(PROTOCOL_STRING, String.valueOf(Protocol.PROTOCOL_VERSION));

		_xmlRpcClient = newXmlRpcClient(_uri);
	}

	XmlRpcClient newXmlRpcClient(StreamBaseURI uri) throws StreamBaseException
	{
		final XmlRpcClient client = new XmlRpcClient();
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		// The factory takes sslFactory as it stands now, so the SSL setup in the constructor has
		// to run first.
		client.setTransportFactory(new SBHTTPTransportFactory(client, _httpHeaders, sslFactory));
		try
		{
			String path = "/XMLRPC/" + uri.getContainer();
            String protocol = uri.isSSL() ? "https" : "http";
			URL jURL = new URL(protocol, uri.getHost(), uri.getPort(), path);
			Msg.debug2("xmlrpc URL is {0}", jURL);
			config.setServerURL(jURL);
		}
		catch (MalformedURLException e)
		{
			throw new StreamBaseException(e);
		}
		// Basic authentication is set only when the URI carries a user name.
		if (uri.getUser() != null)
		{
			config.setBasicUserName(uri.getUser());
			config.setBasicPassword(uri.getPassword());
		}
		client.setConfig(config);
		return client;
	}

	/**
	 * Applies to calls started afterwards, since each execute reads _timeout when it creates its
	 * callback.
	 */
	public void setTimeout(long timeout) {
		_timeout = timeout;
	}

	public TupleConnections newTupleConnections(StreamBaseClient sbc) throws StreamBaseException
	{
		return new TupleConnections(sbc, false, getByteOrder());
	}

	/**
	 * The first call sends status(false) to learn the byte order; later calls return the cached
	 * value.
	 */
	public ByteOrder getByteOrder() throws StreamBaseException
	{
		if (!_statusCalled) {
			status(false);
		}
		return _byte_order;
	}

	/**
	 * This implementation always reports false.
	 */
	public boolean isHA() {
		return false;
	}

	/**
	 * The server must reply with no values.
	 */
	public void modifyApplication(byte[] b) throws StreamBaseException
	{
		execute(MODIFY_APPLICATION, new Object[] { b }, 0);
	}

	/**
	 * The single reply is an XML string whose root must be <network>; each <stream> element at any
	 * depth below it becomes one StreamProperties, decoded with the cached byte order.
	 */
	public StreamProperties[] typecheck(String fn, boolean q) throws StreamBaseException
	{
		List<Object> result = execute(TYPECHECK, new Object[] { fn, q }, 1);
		String streamstr = (String) result.get(0);
		final Document doc = Xml.parseString(streamstr);
		final Element elt = doc.getDocumentElement();
		if (!elt.getTagName().equals("network"))
			throw new StreamBaseException("Expected <network>");
		NodeList nodes = elt.getElementsByTagName("stream");
		StreamProperties[] streams = new StreamProperties[nodes.getLength()];
		for (int i = 0; i < nodes.getLength(); i++)
			streams[i] = SBUtils.newStreamProperties((Element) nodes.item(i),
					_byte_order);
		return streams;
	}

	/**
	 * An empty container sends no arguments and asks for a whole-server shutdown; otherwise only
	 * that container is named.
	 */
	public String shutdown(String container) throws StreamBaseException
	{
		Object[] args;
		if (!Util.isEmpty(container))
		{
			args = new Object[] { container };
		}
		else
		{
			args = new Object[] {};
		}
		try {
			// Any number of replies is accepted; only the first is returned, or "" when there are
			// none.
			final List results = execute(SHUTDOWN, args, Integer.MAX_VALUE);
			if (results.size() == 0)
			{
				return "";
			}
			return (String)results.get(0);
		}
		catch (StreamBaseException e) {
			//  the server application might shutdown quickly enough
			//  that the server has shutdown before we even get a
			//  reply back to fetch any output. As long as we got
			//  the shutdown connection request, we actually know
			//  enough to not throw
			if (Util.isEmpty(container) && 
					e.getCause() instanceof XmlRpcException && 
					(e.getCause() ).getCause() instanceof ConnectException) {
				Msg.debug("Ignoring connection error, assuming " +
						"server shutdown quickly: {0}", e);
				Msg.debug2(e);
				return "";
			}
			// Other errors, including connection errors while shutting down a single container,
			// propagate.
			throw e;
		}
	}

	/**
	 * The list entries become the call's parameters in order, and the server must reply with no
	 * values.
	 */
	public void shutdownOperators(List<String> args) throws StreamBaseException
	{
		execute(SHUTDOWN_OPERATORS, args, 0);
	}

	public void restartOperators(List<String> args) throws StreamBaseException
	{
		execute(RESTART_OPERATORS, args, 0);
	}

	public void suspendOperators(List<String> args) throws StreamBaseException
	{
		execute(SUSPEND_OPERATORS, args, 0);
	}

	/**
	 * Same argument rule as shutdown: no arguments when container is empty.
	 */
	public void suspend(String container) throws StreamBaseException
	{
		Object[] args;
		if (!Util.isEmpty(container))
		{
			args = new Object[] { container };
		}
		else
		{
            args = new Object[] {};
		}
		execute(SUSPEND, args, 0);
	}

	public void resumeOperators(List<String> opName) throws StreamBaseException
	{
		execute(RESUME_OPERATORS, opName, 0);
	}

	/**
	 * Same argument rule as suspend.
	 */
	public void resume(String container) throws StreamBaseException
	{
		Object[] args;
		if (!Util.isEmpty(container))
		{
			args = new Object[] { container };
		}
		else
		{
			args = new Object[] {};
		}
		execute(RESUME, args, 0);
	}

	public String describe(String entity) throws StreamBaseException
	{
		// Exactly one reply value is required.
		List response = execute(DESCRIBE, new Object[] { entity }, 1);
		return (String) response.get(0);
	}

	/**
	 * The one reply is decoded with the cached byte order.
	 */
	public StreamProperties getStreamProperties(String streamName) throws StreamBaseException
	{
		List response = execute(GET_STREAM_PROPERTIES, new Object[] { streamName }, 1);
		return SBUtils.newStreamProperties((String) response.get(0), _byte_order);
	}

	public StreamProperties getStreamPropertiesByHash(byte[] hash) throws StreamBaseException
	{
		List response = execute(GET_STREAM_PROPERTIES_BY_HASH, new Object[] { hash }, 1);
		return SBUtils.newStreamProperties((String) response.get(0), _byte_order);
	}

	/**
	 * Replies are returned as they come, in any number; flags is sent as an integer.
	 */
	public List<String> listEntities(String entityType, int flags) throws StreamBaseException
	{
		return execute(LIST_ENTITIES,  new Object[] { entityType, flags }, Integer.MAX_VALUE);
	}

	public List<String> listEntities(String entityType, int flags, CaptureTransformStrategy strategy) throws StreamBaseException
	{
		// The strategy is sent by its enum constant name.
		return execute(LIST_ENTITIES,  new Object[] { entityType, flags, strategy.name() }, Integer.MAX_VALUE);
	}

	public Schema getSchemaByHash(byte[] hash) throws StreamBaseException
	{
		List response = execute(GET_SCHEMA_BY_HASH, new Object[] { hash }, 1);
		return SBUtils.newSchema((String) response.get(0), true, _byte_order);
	}

	public Schema getSchemaByName(String name) throws StreamBaseException
	{
		List response = execute(GET_SCHEMA_BY_NAME, new Object[] { name }, 1);
		return SBUtils.newSchema((String) response.get(0), true, _byte_order);
	}

	/**
	 * Same argument rule as suspend.
	 */
	public void drain(String container) throws StreamBaseException
	{
		Object[] args;
		if (!Util.isEmpty(container))
		{
			args = new Object[] { container };
		}
		else
		{
            args = new Object[] {};
		}
		execute(DRAIN, args, 0);
	}

	public String[] getOperatorProperties(String name) throws StreamBaseException
	{
		return toStringArray(execute(GET_OPERATOR_PROPERTIES,
				new Object[] { name }, Integer.MAX_VALUE));
	}

	public String getOperatorProperty(String name, String property)
		throws StreamBaseException
	{
		List results = execute(GET_OPERATOR_PROPERTY, new Object[] { name, property },
				Integer.MAX_VALUE);
		// An empty reply gives ""; otherwise the first value is returned through toString.
		return (results.size() == 0) ? "" : results.get(0).toString();
	}

	public void setOperatorProperty(String name, String property, String value)
		throws StreamBaseException
	{
		execute(SET_OPERATOR_PROPERTY,
				new Object[] { name, property, value }, 0);
	}

	/**
	 * Same argument rule as suspend; every reply value is returned.
	 */
	public List<String> operatorStatus(String container) throws StreamBaseException
	{
		Object[] args;
		if (!Util.isEmpty(container))
		{
			args = new Object[] { container };
		}
		else
		{
            args = new Object[] {};
		}
		return execute(OPERATOR_STATUS, args, Integer.MAX_VALUE);
	}

	/**
	 * The first reply value must be "little-endian" or "big-endian" and sets _byte_order; for
	 * example ["big-endian", "a", "b"] sets BIG_ENDIAN and returns ["a", "b"].
	 */
	public List<String> status(boolean v) throws StreamBaseException
	{
		final List status = execute(STATUS, new Object[] { v }, Integer.MAX_VALUE);
		_statusCalled = true;

		// -- grab the byte order response
		if (status.size() < 2) {
			throw new StreamBaseException("Unable to process status return from " +
					"daemon. Could be a sign of " +
					"client/server version mismatch.");
		}
		final String byteOrderString = (String) status.get(0);
		if (byteOrderString.equals("little-endian"))
		{
			_byte_order = ByteOrder.LITTLE_ENDIAN;
		}
		else if (byteOrderString.equals("big-endian"))
		{
			_byte_order = ByteOrder.BIG_ENDIAN;
		}
		else
		{
			throw new StreamBaseException("Unable to determine tuple protocol byte order");
		}
		// Safe to modify, because execute returns a new ArrayList on each call.
		status.remove(0);       // remove the byte order string

		return status;
	}

	/**
	 * Each element must be a TupleConnections.StreamTupleConnection; every connection whose
	 * properties equal the argument is subscribed, and once a subscribe returns new properties,
	 * later connections are compared against that new value.
	 */
	public StreamProperties subscribe(StreamProperties streamProperties, String logicalname, String expr, List connections) throws StreamBaseException
	{
		// Subscribe through every tuple connection bound to this stream.
		for (int i = 0; i < connections.size(); i++)
		{
			final TupleConnections.StreamTupleConnection conn = (TupleConnections.StreamTupleConnection) connections.get(i);
			if (conn._props.equals(streamProperties))
			{
				streamProperties = conn.connection.subscribe(streamProperties, logicalname, expr);
			}
		}
		return streamProperties;
	}

	/**
	 * Unsubscribes on each connection whose properties equal the argument; others are left alone.
	 */
	public void unsubscribe(StreamProperties streamProperties, String logicalname, List connections) throws StreamBaseException
	{
		for (int i = 0; i < connections.size(); i++)
		{
			final TupleConnections.StreamTupleConnection conn = (TupleConnections.StreamTupleConnection) connections.get(i);
			if (conn._props.equals(streamProperties))
			{
				conn.connection.unsubscribe(streamProperties, logicalname);
			}
		}
	}

	/**
	 * PRIVATE: Method to fetch a list of the current active connections
	 */
	public List<String> listConnections() throws StreamBaseException
	{
		List<String> ret = new ArrayList<String>();
		for (Object reply : execute(LIST_CONNECTIONS, new Object[] {}, Integer.MAX_VALUE))
		{
			// Each reply value is split into lines, so a reply "a\nb" adds two entries.
			ret.addAll(Arrays.asList(processListConnections(reply.toString())));
		}
		return ret;
	}

	/**
	 * Splits the server's reply to listConnections, one line per connection
	 * ("connection-id=... remote-address=... protocol=... client-type=N ..."), into those lines.
	 * @return the lines; none for an empty reply
	 */
	public static String[] processListConnections(String reply)
	{
		// The empty check matters because "".split("\n") would give one empty entry instead of
		// none.
		return reply.isEmpty() ? new String[0] : reply.split("\n");
	}

	/**
	 * PRIVATE: Asks the server to kill its connections
	 */
	public String[] killAllConnections() throws StreamBaseException
	{
		// Sent with no parameters, so the server is asked to kill all connections.
		return toStringArray(execute(KILL_CONNECTIONS, Collections.EMPTY_LIST, Integer.MAX_VALUE));
	}

	/**
	 * PRIVATE: Kill a specific connection.
	 */
	public String[] killConnection(byte[] connectionId) throws StreamBaseException
	{
		List params = new ArrayList();
		// The raw id bytes are the only parameter, which limits the kill to that connection.
		params.add(connectionId);
		return toStringArray(execute(KILL_CONNECTIONS, params, Integer.MAX_VALUE));
	}

	public void enqueue(StreamProperties props,
			Collection<String> tupleStrings) throws StreamBaseException
	{
		// With an empty collection the server only checks that the stream takes enqueues now.
		List<String> params = new ArrayList<String>();
		// The qualified stream name comes first, then each tuple string in the collection's
		// iteration order.
		params.add(props.getQualifiedName());
		params.addAll(tupleStrings);
		execute(ENQUEUE, params, 0);
	}

	public void setRuntimeParam(String key, String value, String operatorName) throws StreamBaseException
	{
        // A null operator name is sent as an empty string.
        if (operatorName == null) {
            operatorName = "";
        }
        execute(SET_RUNTIME_PARAM, new Object[] {key, value, operatorName}, 0);
	}

	/**
	 * PRIVATE: Sends an internal command to the server to be run
	 */
	public String[] internalCommand(String[] args) throws StreamBaseException
	{
		return toStringArray(execute(INTERNAL_COMMAND, args, Integer.MAX_VALUE));		
	}

	/**
	 * Every element must be a String; toArray into a String[] throws ArrayStoreException
	 * otherwise.
	 */
	static String[] toStringArray(List varray)
	{
		final String s[] = (String[]) varray.toArray(new String[0]);
		return s;
	}

	private List execute(String method, List args, int numResponse)
			throws StreamBaseException
	{
		return execute(method, args.toArray(), numResponse);
	}

	/**
	 * numResponse is the exact number of values required, or Integer.MAX_VALUE to accept any
	 * number.
	 */
	private List execute(String method, Object[] args, int numResponse)
			throws StreamBaseException
	{
		Msg.debug("Execute xmlrpc method: {0}", method);
        
        // A null client means addHeader ran since the last call, so it is rebuilt with the current
        // headers.
        if (_xmlRpcClient == null) {
            _xmlRpcClient = newXmlRpcClient(_uri);
        }

        // Briefly yield so a pending interrupt can surface; it is restored and reported here.
        try {
            Thread.sleep(0L);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw newExceptionWithURI(e);
        }
        // A new callback per call, using the timeout in effect now.
        final TimingOutCallback callback = new TimingOutCallback(_timeout);
        try {
	        // Only errors raised while starting the call are caught here; reply errors arrive from
	        // waitForResponse.
	        _xmlRpcClient.executeAsync(method, args, callback);
        }
        catch (XmlRpcException e) {
    		throw newExceptionWithURI(e);
        }
		Object response;
		try
		{
			// Blocks until a reply, a fault or the timeout.
			response = callback.waitForResponse();
			if (Msg.debug2())
			{
				if (response instanceof Collection)
				{
					Msg.debug2("Got response: [{0}]", Util.join("; ", (Collection)response));
				}
				else if (response instanceof Object[])
				{
					Msg.debug2("Got response: [{0}]", Util.join("; ", (Object[])response));
				}
				else
				{
					Msg.debug2("Got response: {0}", response);
				}
            }
        }
        catch (TimingOutCallback.TimeoutException e)
        {
      		// The message names the base URI and timeout, but this exception gets no
      		// streambase.uri parameter.
      		throw new StreamBaseException(Msg.format("Connection to {0} " +
      				"timed out after {1} milliseconds", _uri.getBaseURI(),
      				_timeout));
        }
        catch (XmlRpcException e) {
            String errorString = e.getMessage();
            // A fault message that begins with "<" is read as a serialized StreamBaseException and
            // rebuilt with fromXml; one that does not parse is wrapped as it is.
            if (errorString.startsWith("<"))
            {
                 Document exdoc = null;
                 try {
                    exdoc = Xml.parseString(e.getMessage());
                 }
                 catch (Exception ex) {
                    //  assume it wasn't XML and just pass along
                    throw newExceptionWithURI(e);
                 }
                 throw newExceptionWithURI(StreamBaseException.fromXml(exdoc.getDocumentElement()));
            }
            throw newExceptionWithURI(e);
        }
        catch (StreamBaseException e) {
        	// Passed on unchanged so any parameters it already has are kept.
        	throw e;
        }
        catch (Throwable e)
		{
			throw newExceptionWithURI(e);
		}

		if (response == null)
		{
			throw newExceptionWithURI("XMLRPC result was null");
		}
		// Only an Object[] reply is accepted; anything else is an error naming the method.
		if (response instanceof Object[])
		{
			// good
		}
		else
		{
			throw newExceptionWithURI(method + ": Expecting XmlRpcClient.execute() " +
				"to return Object array: returned: " + response.getClass().getName());
		}
		// The values are copied into a new list that callers may change.
		final ArrayList vresponse = new ArrayList();
		if (response instanceof Object[])
		{
			for (Object object : ((Object[])response))
			{
				Msg.debug2("response: type {0} is {1}", object.getClass(), object.toString());
				vresponse.add(object);
			}
		}
		// For example, describe expects 1; a reply of two strings fails with "describe: Expecting:
		// 1 parameters but got: 2".
		if (numResponse!=Integer.MAX_VALUE && vresponse.size()!=numResponse)
		{
			throw newExceptionWithURI(method + ": Expecting: " + numResponse + " parameters but got: " + vresponse.size());
		}
		return vresponse;
	}

	/**
	 * Adds the base URI as streambase.uri to an existing exception, keeping its own message and
	 * detail.
	 */
	private StreamBaseException newExceptionWithURI(StreamBaseException cause)
	{
		return cause.setParam("streambase.uri", _uri.getBaseURI().toString());
	}

	private StreamBaseException newExceptionWithURI(Throwable cause)
	{
		return new StreamBaseException(cause).setParam("streambase.uri", _uri.getBaseURI().toString());
	}

	private StreamBaseException newExceptionWithURI(String message)
	{
		return new StreamBaseException(message).setParam("streambase.uri", _uri.getBaseURI().toString());
	}

	/**
	 * Replaces any value under the same key and drops the client so the next execute rebuilds it
	 * with the new headers.
	 */
	public void addHeader(String key, String value)
	{
        _xmlRpcClient = null;
		_httpHeaders.put(key, value);
	}

	public void setConnectionID(byte[] connectionid)
    {
        _connectionID = connectionid;
        // Sends the id as hex text in the connectionid header from the next call on.
        addHeader(CONNECTION_ID_STRING, Util.toHexString(_connectionID));
    }

	/**
	 * Parameters are the name, the application bytes, then each stream mapping; a null mapping
	 * list adds none.
	 */
	public void addContainer(String name, byte[] app, List<String> streamMappings) throws StreamBaseException
	{
		List<Object> l = new ArrayList<Object>();
		l.add(name);
		l.add(app);
		l.addAll(streamMappings == null ? Collections.emptyList() : streamMappings);
		execute(ADD_CONTAINER, l.toArray(), 0);
	}

	public void removeContainer(String name) throws StreamBaseException
	{
		execute(REMOVE_CONTAINER, new Object[] {name}, 0);
	}

	public String[] modifyContainer(String name, List<String> commands)
	throws StreamBaseException
	{
		// The container name is placed before the commands; a null command list sends the name
		// alone.
		ArrayList<String> allArgs = new ArrayList<String>(commands == null ? Collections.<String>emptyList() : commands);
		allArgs.add(0, name);
		final List response = execute(MODIFY_CONTAINER, allArgs.toArray(), Integer.MAX_VALUE);
		return (String[])response.toArray(new String[response.size()]);
	}

	public byte[] saveContainer(String name) throws StreamBaseException
	{
		// The one reply value must be a byte array.
		final List response = execute(SAVE_CONTAINER, new Object[] { name }, 1);
		return (byte[])response.get(0);
	}

	public List subscribe(String streamName, String tupleListenerName, String predicate) throws StreamBaseException
	{
		// Exactly one reply value is required, and the list is returned unchanged.
		return execute(SUBSCRIBE, new Object[] {streamName, tupleListenerName, predicate}, 1);
	}

	public void unsubscribe(String streamName, String tupleListenerName) throws StreamBaseException
	{
		execute(UNSUBSCRIBE, new Object[] {streamName, tupleListenerName}, 0);
	}

	public void setLeadershipStatus(Constants.LeadershipStatus leadershipStatus)
			throws StreamBaseException
	{
		// The status is sent as the integer from toInt.
		Object[] args = { Integer.valueOf(leadershipStatus.toInt()) };
		execute(SET_LEADERSHIP_STATUS, args, 0);
	}

	public Constants.LeadershipStatus getLeadershipStatus() throws StreamBaseException
	{
		List result = execute(GET_LEADERSHIP_STATUS, new Object[0], 1);
		// The one reply must be an Integer, which decode turns back into a status.
		return Constants.LeadershipStatus.decode(((Integer) result.get(0)).intValue());
	}
}
