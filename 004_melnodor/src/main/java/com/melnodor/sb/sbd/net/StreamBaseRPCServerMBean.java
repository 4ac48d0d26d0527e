package com.melnodor.sb.sbd.net;

import java.io.IOException;
import java.util.List;

/**
 * An MBean interface that provides an XML RPC-compatible interface for
 * StreamBase JMX commands.
 */
public interface StreamBaseRPCServerMBean {

	/**
	 * @return String the output of the 'status' command.
	 */
	public String getStatus() throws IOException;

	/**
	 * @return String the output of the 'leadership-status' command.
	 */
	public String getLeadershipStatus() throws IOException;

	/**
	 * @return List of Strings with the contents of the 'list -connections' command.
	 */
	public List<String> getListConnections() throws IOException;

	/**
	 * @param args the arguments of the 'list' command.
	 * @return the text result of the operation
	 */
	public String[] listEntities(String[] args) throws IOException;

	/**
	 * @param containerOperatorProperty the arguments of the 'get-operator-properties' command.
	 * @return the text result of the operation
	 */
	public String[] getOperatorProperties(String[] containerOperatorProperty) throws IOException;

	/**
	 * @param containerOperatorProperty the arguments of the 'get-operator-property' command.
	 * @return the text result of the operation
	 */
	public String getOperatorProperty(String[] containerOperatorProperty) throws IOException;

	/**
	 * @param containerOperatorProperty the arguments of the 'set-operator-property' command.
	 * @return the text result of the operation
	 */
	public String setOperatorProperty(String[] containerOperatorProperty) throws IOException;

	/**
	 * @param kid the argument of the 'kill-connection' command.
	 * @return List of Strings with the contents of the the killed connections.
	 */
	public List<String> killConnection(String kid) throws IOException;

	/**
	 * Passes args to the server's JDBC connection management command and returns its output as a
	 * list of strings. As with the other operations here, the only checked failure a caller can
	 * see is IOException.
	 */
	public List<String> manageJdbcConnections(String[] args) throws IOException;

	/**
	 * @param fullPath the full path of the dynamic variable.
	 * @return the text result of the operation
	 */
	public String getDynamicVariable(String fullPath) throws IOException;

	/**
	 * @param args the arguments of the 'set-dynamic-variable' command.
	 * @return Object a serializable result.
	 */
	public Object setDynamicVariable(String[] args) throws IOException;

	/**
	 * Control leadership.
	 * @param request the requested leadership status
	 */
	public void leadershipStatus(String request) throws IOException;

	/**
	 * @param container the container to suspend.
	 * @return Object a serializable result.
	 */
	public Object suspend(String container) throws IOException;

	/**
	 * @param container the container to resume.
	 * @return Object a serializable result.
	 */
	public Object resume(String container) throws IOException;
	
	/**
	 * @param container the container to restart.
	 * @return Object a serializable result.
	 */
	public Object restartContainer(String container) throws IOException;

	/**
	 * @param args the arguments of the 'modify-container' command.
	 * @return The text result of the operation.
	 */	
	public String[] modifyContainer(String[] args) throws IOException;

	/**
	 * Adds a container to the running server.
	 * @param args the arguments of the 'add-container' command.
	 */
	public Object addContainer(Object[] args) throws IOException;

	/**
	 * @param container the container to remove.
	 * @return Object a serializable result.
	 */
	public Object removeContainer(String container) throws IOException;

	/**
	 * @param container the container to query.
	 * @return the type of the container.
	 */
	public String getContainerType(String container) throws IOException;

	/**
	 * @param containerOperator the arguments of the 'suspend' command.
	 * @return Object a serializable result.
	 */
	public Object suspendOperator(String[] containerOperator) throws IOException;

	/**
	 * @param containerOperator the arguments of the 'resume' command.
	 * @return Object a serializable result.
	 */
	public Object resumeOperator(String[] containerOperator) throws IOException;

	/**
	 * @param containerOperator the arguments of the 'restart' command.
	 * @return Object a serializable result.
	 */
	public Object restartOperator(String[] containerOperator) throws IOException;

	/**
	 * @param containerOperator the arguments of the 'shutdown' command.
	 * @return Object a serializable result.
	 */
	public Object shutdownOperator(String[] containerOperator) throws IOException;

	/**
	 * @param container the container whose operators are queried.
	 * @return String array with the operator status.
	 */
	public String[] statusOperator(String container) throws IOException;

	/**
	 * Set a runtime parameter.
	 * 
	 * @param args the runtime parameter arguments.
	 * @return Object a serializable result.
	 */
	public Object runtimeParameter(String[] args) throws IOException;

	/**
	 * @param arg the argument of the 'shutdown' command.
	 * @return Object a serializable result.
	 */
	public Object shutdown(String arg) throws IOException;

	/**
	 * @param str Expected to be a string array like this: String[] { ... };
	 *            
	 *            String[0] should be the Internal Command string.
	 * @return A string array with the commands results.
	 * @throws IOException
	 */
	public String[] internalCommand(String[] str) throws IOException;
	
	/**
	 * Given the StreamBase Service or Client URI, return the canonical representation of the corresponding entity.
	 * @param arg Expected to be a String which is a valid StreamBase URI;
	 * @return A string representing the StreamBase object.
	 * @throws IOException
	 */
	public String describe(String arg) throws IOException;
}
