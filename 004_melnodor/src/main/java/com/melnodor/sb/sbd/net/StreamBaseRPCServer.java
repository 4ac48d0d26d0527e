/*
 * Exposes StreamBase server commands as JMX operations on the RPC server by implementing
 * StreamBaseRPCServerMBean on top of StreamBaseHTTPServer. Every operation follows the same path:
 * it asks the inherited RPC manager for the handler registered under an XmlRpcCommands constant,
 * passes its argument through processJMX, and returns whatever the handler produces. The class
 * keeps no state of its own, so calls can come in any order, and each result depends only on the
 * RPC manager set up by the superclass. A StreamBaseException from the lookup or the handler
 * always leaves the method as an IOException, which is the only checked exception the MBean
 * interface declares.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.XmlRpcCommands;
import com.melnodor.sb.sbd.StreamBaseServer;
import com.melnodor.sb.xmlrpc.XmlRpcManager;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * The StreamBase server implementation the 'rpc' port communicates.
 */
public class StreamBaseRPCServer extends StreamBaseHTTPServer implements StreamBaseRPCServerMBean {

	/**
	 * All setup, including the RPC manager later read through getRpcManager(), is done by the
	 * superclass constructor; this subclass adds only the command methods.
	 */
	public StreamBaseRPCServer(StreamBaseServer server, InetSocketAddress serverAddress,
			ExecutorService executor, final NetServer.StateChangeListener listener,
			final int maxPersistentConnections,
			boolean quiet) throws StreamBaseException {
		super(server, serverAddress, executor, listener, maxPersistentConnections, quiet);
	}

	@Override
	public String getStatus() throws IOException {
		try {
			// In every method here, the handler's first type parameter is the result type and the
			// second is the argument type, so the declared generic types must match what the
			// handler registered for that command actually accepts and returns.
			XmlRpcManager.JMXHandler<String, String> jmxStatus = getRpcManager().getJMXHandler(XmlRpcCommands.STATUS);
			// The status command takes no input, so null is passed as its argument;
			// getLeadershipStatus and getListConnections do the same.
			return jmxStatus.processJMX(null);
		} catch (StreamBaseException e) {
			// Wrapping the exception itself keeps the original StreamBaseException as the cause of
			// the IOException that JMX callers see.
			throw new IOException(e);
		}
	}

	@Override
	public String getLeadershipStatus() throws IOException {
		try {
			XmlRpcManager.JMXHandler<String, Object> jmxHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_LEADERSHIP_STATUS);
			return jmxHandler.processJMX(null);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<String> getListConnections() throws IOException {
		try {
			XmlRpcManager.JMXHandler<List<String>, Object> listConnectionsHandler = getRpcManager().getJMXHandler(XmlRpcCommands.LIST_CONNECTIONS);
			return listConnectionsHandler.processJMX(null);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String[] listEntities(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String[], String[]> listEntitiesHandler = getRpcManager().getJMXHandler(XmlRpcCommands.LIST_ENTITIES);
			return listEntitiesHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String[] getOperatorProperties(String[] containerOperator) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String[], String[]> getOperatorPropertiesHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_OPERATOR_PROPERTIES);
			return getOperatorPropertiesHandler.processJMX(containerOperator);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String getOperatorProperty(String[] containerOperatorProperty) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String, String[]> getOperatorPropertyHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_OPERATOR_PROPERTY);
			return getOperatorPropertyHandler.processJMX(containerOperatorProperty);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String setOperatorProperty(String[] containerOperatorProperty) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String, String[]> setOperatorPropertyHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SET_OPERATOR_PROPERTY);
			return setOperatorPropertyHandler.processJMX(containerOperatorProperty);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String getDynamicVariable(String fullPath) throws IOException {
		try {
			// This looks up the GET_DYNAMIC_VARIABLES command and passes the single path string as
			// its argument.
			XmlRpcManager.JMXHandler<String, String> getDynamicVariableHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_DYNAMIC_VARIABLES);
			return getDynamicVariableHandler.processJMX(fullPath);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object setDynamicVariable(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> setDynamicVariableHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SET_DYNAMIC_VARIABLE);
			// The handler's result is discarded, and the method returns null after the command
			// completes, so callers learn of failure only through the IOException.
			setDynamicVariableHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
		return null;
	}

	/**
	 * This is not declared in StreamBaseRPCServerMBean. Like setDynamicVariable, it runs the
	 * FAST_FORWARD_TIME handler with the given array, ignores its result and returns null.
	 */
	public Object fastForwardTime(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> setDynamicVariableHandler = getRpcManager().getJMXHandler(XmlRpcCommands.FAST_FORWARD_TIME);
			setDynamicVariableHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
		return null;
	}

	/**
	 * This is not part of the MBean interface. Unlike fastForwardTime, it returns the
	 * GET_TARGET_TIME handler's result unchanged.
	 */
	public Object getTargetTime(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> setDynamicVariableHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_TARGET_TIME);
			return setDynamicVariableHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	/**
	 * This is not part of the MBean interface. It passes the argument array to the
	 * GET_EVAL_CACHE_CONTENT handler and returns its result as is.
	 */
	public Object getEvalCacheContent(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> setDynamicVariableHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_EVAL_CACHE_CONTENT);
			return setDynamicVariableHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<String> killConnection(String kid) throws IOException {
		try {
			// The single connection id string is passed to the KILL_CONNECTIONS handler, and its
			// list result is returned directly.
			XmlRpcManager.JMXHandler<List<String>, String> killConnectionHandler = getRpcManager().getJMXHandler(XmlRpcCommands.KILL_CONNECTIONS);
			return killConnectionHandler.processJMX(kid);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public List<String> manageJdbcConnections(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<List<String>, String[]> getManageJdbcConnectionsHandler = getRpcManager().getJMXHandler(XmlRpcCommands.MANAGE_JDBC_CONNECTIONS);
			return getManageJdbcConnectionsHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void leadershipStatus(String request) throws IOException {
		try {
			// The handler is typed to return Object, but this method is void, so any result of the
			// SET_LEADERSHIP_STATUS command is dropped.
			XmlRpcManager.JMXHandler<Object, String> jmxHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SET_LEADERSHIP_STATUS);
			jmxHandler.processJMX(request);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object suspend(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SUSPEND);
			return containerHandler.processJMX(container);
		} catch (StreamBaseException e) {
			// Only the message is copied into the IOException, so the StreamBaseException is not
			// attached as its cause. addContainer, modifyContainer, removeContainer,
			// getContainerType and describe do the same, while the other methods keep the cause.
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Object resume(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.RESUME);
			return containerHandler.processJMX(container);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object restartContainer(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.RESTART_CONTAINER);
			// The RESTART_CONTAINER handler takes a String array, so the one container name is
			// wrapped in a one-element array; for example, "default" becomes {"default"}.
			return containerHandler.processJMX(new String[] {container});
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object suspendOperator(String[] containerOperator) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SUSPEND_OPERATORS);
			// The operator methods pass the caller's array to the handler as is, so its layout
			// (container, then operators) must match what the matching command expects.
			return containerHandler.processJMX(containerOperator);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object resumeOperator(String[] containerOperator) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.RESUME_OPERATORS);
			return containerHandler.processJMX(containerOperator);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object restartOperator(String[] containerOperator) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.RESTART_OPERATORS);
			return containerHandler.processJMX(containerOperator);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object shutdownOperator(String[] containerOperator) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SHUTDOWN_OPERATORS);
			return containerHandler.processJMX(containerOperator);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String[] statusOperator(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String[], String> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.OPERATOR_STATUS);
			// OPERATOR_STATUS takes just the container name and returns one string per entry of
			// the status output.
			return containerHandler.processJMX(container);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object runtimeParameter(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String[]> runtimeParamHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SET_RUNTIME_PARAM);
			// The runtime parameter arguments are forwarded whole to SET_RUNTIME_PARAM, and the
			// handler's Object result is returned to the JMX caller.
			return runtimeParamHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object shutdown(String arg) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String> shutdownHandler = getRpcManager().getJMXHandler(XmlRpcCommands.SHUTDOWN);
			// The single shutdown argument goes straight to the SHUTDOWN handler, and that
			// handler's result is returned.
			return shutdownHandler.processJMX(arg);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public String[] internalCommand(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String[], String[]> internalHandler = getRpcManager().getJMXHandler(XmlRpcCommands.INTERNAL_COMMAND);
			// The array is forwarded unchanged; per the interface's contract, element 0 names the
			// internal command and the rest are its arguments.
			return internalHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e);
		}
	}

	@Override
	public Object addContainer(Object[] args) throws IOException {
		try {
			// This is the only operation whose argument is an Object array rather than strings, so
			// the ADD_CONTAINER handler is looked up with Object[] as its argument type.
			XmlRpcManager.JMXHandler<Object, Object[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.ADD_CONTAINER);
			return containerHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public String[] modifyContainer(String[] args) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String[], String[]> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.MODIFY_CONTAINER);
			return containerHandler.processJMX(args);
		} catch (StreamBaseException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public Object removeContainer(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<Object, String> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.REMOVE_CONTAINER);
			return containerHandler.processJMX(container);
		} catch (StreamBaseException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public String getContainerType(String container) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String, String> containerHandler = getRpcManager().getJMXHandler(XmlRpcCommands.GET_CONTAINER_TYPE);
			return containerHandler.processJMX(container);
		} catch (StreamBaseException e) {
			throw new IOException(e.getMessage());
		}
	}

	@Override
	public String describe(String name) throws IOException {
		try {
			XmlRpcManager.JMXHandler<String, String> describeHandler = getRpcManager().getJMXHandler(XmlRpcCommands.DESCRIBE);
			// The name is passed as a single string, and the handler's canonical description is
			// returned unchanged.
			return describeHandler.processJMX(name);
		} catch(StreamBaseException e) {
			throw new IOException(e.getMessage());
		}
	}
}
