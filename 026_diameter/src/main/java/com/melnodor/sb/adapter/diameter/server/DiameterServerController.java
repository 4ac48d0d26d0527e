/*
 * Gives StreamBase a control input port whose tuples start or stop the shared Diameter server for
 * this adapter's configuration element, or disconnect one connected client, either at once or
 * gracefully, by socket identifier. All server state lives in one object registered under a fixed
 * key with the runtime's shared-object manager, so every adapter that uses that key works on the
 * same instance. When the control port is enabled, typecheck checks the input against the control
 * schema. A resume asks the shared server whether it should start.
 */
package com.melnodor.sb.adapter.diameter.server;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.diameter.DiameterConfiguration;
import com.melnodor.sb.adapter.diameter.DiameterControllerBase;
import com.melnodor.sb.adapter.diameter.DiameterSharedInstance;
import com.melnodor.sb.adapter.diameter.client.DiameterClientHandler;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

/**
 * Diameter Server Controller
 * <p/>Used to control the startup of Diameter Server adapters
 */
public class DiameterServerController extends DiameterControllerBase {

	/**
	 * processTuple lower-cases the incoming command and compares it with these lower-case names,
	 * so a command such as START is also accepted.
	 */
	private static final String COMMAND_START = "start";
	private static final String COMMAND_STOP = "stop";
	private static final String COMMAND_DISCONNECT_CLIENT = "disconnectclient";
	private static final String COMMAND_GRACEFUL_DISCONNECT_CLIENT = "gracefuldisconnectclient";

	/**
	 * Initializes the display name of the adapter
	 */
	public DiameterServerController() {
		setDisplayName("TIBCO StreamBase Server Controller Adapter for Diameter");
		setShortDisplayName("Diameter Server Controller");
	}

	/**
	 * Creates the control message schema (this version is used for the
	 * required fields)
	 * <p/>创建控制消息schema(这是版本是用来表现的域)
	 * @param mainName
	 *            base name used when naming a dynamic schema
	 * @return Control message schema
	 */
	private Schema createControlSchema(String mainName) {
		// An empty base name, which typecheck passes, gives an unnamed schema, while the base name
		// Foo gives FooControlSchema. The description of the command field lists the accepted
		// commands.
		return new Schema((mainName.length() > 0 ? mainName + "ControlSchema" : ""),
				new Schema.Field[] { new Schema.Field("command", "Commands: " + getAvailableCommandsString(),
						CompleteDataType.forString()), new Schema.Field("socketIdentifier", CompleteDataType.forString()),
						new Schema.Field("host", CompleteDataType.forString()),
						new Schema.Field("port", CompleteDataType.forInt()) });
	}

	/**
	 * Indicates to StreamBase Studio the proper icon to use in the
	 * Palette and on the canvas
	 * <p/>指示在StreamBase Studio中适当的图标 @return Icon URL
	 */
	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		// Icon kinds not listed here get null.
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			return getClass().getResource("diameter_server_controller_48x48.png");
		case PALETTE_ICON_LARGE:
			return getClass().getResource("diameter_server_controller_32x32.png");
		case PALETTE_ICON_SMALL:
			return getClass().getResource("diameter_server_controller_16x16.png");
		default:
			return null;
		}
	}

	@Override
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createControlSchema(mainName) };
	}

	private String getAvailableCommandsString() {
		// Gives start,stop,disconnectclient,gracefuldisconnectclient, which is used both in the
		// command field's description and in the unknown-command error.
		return String.join(",",
				new String[] { COMMAND_START, COMMAND_STOP, COMMAND_DISCONNECT_CLIENT, COMMAND_GRACEFUL_DISCONNECT_CLIENT });
	}

	/**
	 * Validates that the configuration of the adapter is correct
	 * <p/>typecheck to validate the configuration of the adapter
	 */
	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();
		// Validation runs only when the control port is enabled. socketIdentifier, host and port
		// are passed as optional fields, which leaves command as the only required one.
		if (getEnableControlPort()) {
			Set<String> optionalFields = new HashSet<String>();
			optionalFields.add("socketIdentifier");
			optionalFields.add("host");
			optionalFields.add("port");
			AdapterUtil.validateSchema(this, createControlSchema(""), getInputSchema(0), true, 0, "control",
					optionalFields, false, null);
		}
	}

	@Override
	protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {
		// Base settings are applied first. If the section does not set startServerAtStartup, it
		// keeps its current value, which defaults to true. The cast relies on
		// createDiameterConfiguration in this class returning the server configuration type.
		super.setupValuesFromConfigSection(configuredSection);
		((DiameterServerConfiguration)diameterConfiguration).setStartServerAtStartup(configuredSection.getValAsBool("startServerAtStartup",
				((DiameterServerConfiguration)diameterConfiguration).getStartServerAtStartup()));
	}

	/**
	 * Handles any control requests
	 * 
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// A null command becomes an empty string, which matches no command and leads to the error
		// status rather than an exception.
		String command = tuple.isNull("command") ? "" : tuple.getString("command");
		if (command.toLowerCase().equals(COMMAND_START)) {
			try {
				// An IOException from start is wrapped so that it reaches the caller as a
				// StreamBaseException.
				getDiameterSharedInstanceServer().start(getConfigElement(), tuple);
			} catch (IOException e) {
				throw new StreamBaseException(e);
			}
		} else if (command.toLowerCase().equals(COMMAND_STOP)) {
			getDiameterSharedInstanceServer().stop(getConfigElement());
		} else if (command.toLowerCase().equals(COMMAND_DISCONNECT_CLIENT.toLowerCase())) {
			disconnectClient(tuple);
		} else if (command.toLowerCase().equals(COMMAND_GRACEFUL_DISCONNECT_CLIENT.toLowerCase())) {
			startDisconnectClient(tuple);
		} else {
			// An unknown command is reported to the status port and not thrown, so the tuple is
			// ignored.
			getStatusPort().onStatus(Operator.LogLevel.ERROR, "Control Error",
					new String[] { "Error",
							"A command is required and must be one of the following: " + getAvailableCommandsString(),
							"Command", command });
			return;
		}
	}

	private void disconnectClient(Tuple tuple) {
		String socketId = "";
		try {
			// A missing or null socketIdentifier field becomes an empty id, and that id is still
			// looked up. If no handler is found, the error is reported with the full tuple.
			socketId = tuple.getSchema().hasField("socketIdentifier") && !tuple.isNull("socketIdentifier")
					? tuple.getString("socketIdentifier") : "";
			DiameterClientHandler clientHandler = getDiameterSharedInstanceServer().getClientHandler(socketId);
			if (clientHandler == null) {
				getStatusPort().onStatus(Operator.LogLevel.ERROR, "Disconnect Error", new String[] { "Error",
						"Unable to locate a client for socket identifier", "SocketIdentifier", socketId, "Tuple",
						(tuple == null ? "" : tuple.toString(true)) });
				return;
			}
			clientHandler.disconnect();
		} catch (Exception e) {
			// Any failure during the lookup or the disconnect is reported to the status port
			// rather than passed on to processTuple's caller.
			getStatusPort().onStatus(Operator.LogLevel.ERROR, e, "Disconnect Error",
					new String[] { "Error", "Error trying to disconnect client: " + e.getMessage(), "SocketIdentifier",
							socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
		}
	}

	/**
	 * Uses the same lookup and error reporting as disconnectClient, but calls startDisconnect on
	 * the handler instead of disconnect.
	 */
	private void startDisconnectClient(Tuple tuple) {
		String socketId = "";
		try {
			socketId = tuple.getSchema().hasField("socketIdentifier") && !tuple.isNull("socketIdentifier")
					? tuple.getString("socketIdentifier") : "";
			DiameterClientHandler clientHandler = getDiameterSharedInstanceServer().getClientHandler(socketId);
			if (clientHandler == null) {
				getStatusPort().onStatus(Operator.LogLevel.ERROR, "Disconnect Error", new String[] { "Error",
						"Unable to locate a client for socket identifier", "SocketIdentifier", socketId, "Tuple",
						(tuple == null ? "" : tuple.toString(true)) });
				return;
			}
			clientHandler.startDisconnect();
		} catch (Exception e) {
			getStatusPort().onStatus(Operator.LogLevel.ERROR, e, "Disconnect Error",
					new String[] { "Error", "Error trying to graceful disconnect client: " + e.getMessage(),
							"SocketIdentifier", socketId, "Tuple", (tuple == null ? "" : tuple.toString(true)) });
		}
	}

	/**
	 * 获取 diameterSharedInstance
	 * 
	 * @return diameterSharedInstance
	 */
	public DiameterServerSharedInstance getDiameterSharedInstanceServer() {
		// Reads the object registered by createDiameterSharedInstance under the same key, and is
		// null until that registration has happened.
		return (DiameterServerSharedInstance) getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD");
	}

	@Override
	public void createDiameterSharedInstance() throws StreamBaseException {
		// Registers only when nothing is stored under the key yet, so the first adapter to get
		// here creates the instance and later ones reuse it.
		if (getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD") == null) {
			getRuntimeEnvironment().getSharedObjectManager().registerSharedObject(
					"D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD", new DiameterServerSharedInstance());
		}
	}

	@Override
	public DiameterSharedInstance getDiameterSharedInstance() {
		return (DiameterSharedInstance) getRuntimeEnvironment().getSharedObjectManager()
				.getSharedObject("D5FB2CD9-D2E0-4E8F-A2DE-53DB5666B7CD");
	}

	@Override
	public DiameterConfiguration createDiameterConfiguration() {
		// Supplies the server configuration type that the casts in setupValuesFromConfigSection
		// depend on.
		return new DiameterServerConfiguration();
	}
	
	/**
	 * Checks whether or not we should try to establish the connection due to a resume
	 * <p/>检查是否或者不是我们应该尝试去建立一个连接由于重连接
	 */
	@Override
	public void resumed() throws Exception {
		super.resumed();
		// After the base resume, the shared server is asked to check startup for this
		// configuration element.
		getDiameterSharedInstanceServer().checkStartup(getConfigElement());
	}
}
