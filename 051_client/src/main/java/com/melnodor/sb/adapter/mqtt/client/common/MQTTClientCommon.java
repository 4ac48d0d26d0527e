/*
 * Builds and applies MQTT connection settings for adapter operators. It reads a named
 * mqttclientconnection section from the operator's adapter configuration and can layer per-command
 * overrides from an advanced control tuple on top. Configuration flows through
 * setConnectionOptions into the held ConnectOptions object: server URIs, credentials, session and
 * timing values, SSL properties, last will, persistence and buffer settings. connect then hands
 * those options, or a tuple-overridden copy, to a shared connection object that every caller
 * reaches through one fixed key in the runtime's shared object manager. The held options reflect
 * configuration only after setConnectionOptions has run, and the class also builds the control
 * input schema whose Advanced sub-tuple carries the override fields.
 */
package com.melnodor.sb.adapter.mqtt.client.common;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Schema.Field;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr.Section;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.LogStatusManager;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.operator.Operator.SharedObjectManager;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.xpath.XPathExpressionException;

import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttClientPersistence;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.paho.client.mqttv3.persist.MqttDefaultFilePersistence;
import org.slf4j.Logger;
import org.w3c.dom.NodeList;

/**
 * The common class used by the MQTTClient thick adapters. This provides the integration points for managing configuration xml parsing
 */
public class MQTTClientCommon {

	/**
	 * Names for the control input: the field holding the command string, the field holding the
	 * advanced override tuple, and the two command values. createInputControlSchema builds its
	 * schema from the two field names, and COMMAND_CONNECT also labels the error that connect
	 * reports.
	 */
	public final static String COMMAND_FIELD_COMMAND = "Command";
	public final static String COMMAND_FIELD_ADVANCE = "Advanced";
	public final static String COMMAND_CONNECT = "Connect";
	public final static String COMMAND_DISCONNECT = "Disconnect";

	/**
	 * The configured persistence type is lowercased and trimmed before it is compared with the
	 * file value, so " File " selects file persistence. Any other value, including an unknown one,
	 * falls back to memory persistence.
	 */
	public final static String PERSISTENCE_TYPE_MEMORY = "memory";
	public final static String PERSISTENCE_TYPE_FILE = "file";

	/**
	 * Each of these names is used twice: as a key read from the configured connection section and
	 * as a field of the advanced control tuple built by createAdvancedControlSchema. Renaming a
	 * constant changes both the expected configuration key and the schema field, and
	 * overWriteConnectOptions looks fields up by these same names.
	 */
	public final static String ADVANCED_FIELD_MANUALACKS = "manualAcks";
	public final static String ADVANCED_FIELD_URIS = "URIs";
	public final static String ADVANCED_FIELD_IS_CLEAN_SESSION = "isCleanSession";
	public final static String ADVANCED_FIELD_MAXIN_FLIGHT = "maxInFlight";
	public final static String ADVANCED_FIELD_AUTO_RECONNECT = "automaticReconnect";
	public final static String ADVANCED_FIELD_CLIENT_ID = "ClientId";
	public final static String ADVANCED_FIELD_PERSISTENCE_TYPE = "PersistenceType";
	public final static String ADVANCED_FIELD_PERSISTENCE_PATH = "PersistencePath";
	public final static String ADVANCED_FIELD_USRNAME = "Username";
	public final static String ADVANCED_FIELD_PASS = "Password";
	public final static String ADVANCED_FIELD_CONNECTION_TIMEOUT = "connectionTimeout";
	public final static String ADVANCED_FIELD_KEEP_ALIVE_INTERVAL = "keepAliveInterval";
	public final static String ADVANCED_FIELD_WILL_TOPIC = "willTopic";
	public final static String ADVANCED_FIELD_WILL_PAYLOAD = "willPayload";
	public final static String ADVANCED_FIELD_WILL_QOS = "willQos";
	public final static String ADVANCED_FIELD_WILL_RETAINED = "willRetained";
	/**
	 * The SSL names are not stored as-is. Before they go into the SSL properties they are mapped
	 * to the Paho SSL property keys, by toSSLPropertyName on the tuple path and by the explicit
	 * key arguments in setupMqttSSLSettings on the configuration path.
	 */
	public final static String ADVANCED_FIELD_SSL_PROTOCOL = "sslProtocol";
	public final static String ADVANCED_FIELD_SSL_CONTEXT_PROVIDER = "sslContextProvider";
	public final static String ADVANCED_FIELD_SSL_KEYSTORE = "sslKeyStore";
	public final static String ADVANCED_FIELD_SSL_KEYSTORE_PASS = "sslKeyStorePassword";
	public final static String ADVANCED_FIELD_SSL_KEYSTORE_TYPE = "sslKeyStoreType";
	public final static String ADVANCED_FIELD_SSL_KEYSTORE_PROVIDER = "sslKeyStoreProvider";
	public final static String ADVANCED_FIELD_SSL_TRUSTSTORE = "sslTrustStore";
	public final static String ADVANCED_FIELD_SSL_TRUSTSTORE_PASS = "sslTrustStorePassword";
	public final static String ADVANCED_FIELD_SSL_TRUSTSTORE_TYPE = "sslTrustStoreType";
	public final static String ADVANCED_FIELD_SSL_TRUSTSTORE_PROVIDER = "sslTrustStoreProvider";
	public final static String ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES = "sslEnabledCipherSuites";
	public final static String ADVANCED_FIELD_SSL_KEY_MANAGER = "sslKeyManager";
	public final static String ADVANCED_FIELD_SSL_TRUST_MANAGER = "sslTrustManager";

	/**
	 * Gives access to the runtime's shared object manager and to the operator configuration
	 * accessor that holds the adapter configuration blocks.
	 */
	private Operator operator;
	private Logger logger;
	private StatusPort statusPort;
	/**
	 * Rebuilt by both setLogger and setStatusPort, so it always pairs the logger and status port
	 * that were current at the last change.
	 */
	private LogStatusManager logStatusManager;
	/**
	 * The configured defaults. setupBufferOptions and the two-argument setupMqttConnectOptions
	 * write into it, and connect either passes it on or builds an overridden copy from it. The
	 * last will fallback in setupLastWillAndTestamentFromTuple also reads this field.
	 */
	private ConnectOptions connectOptions;

	public MQTTClientCommon(Operator operator, Logger logger, StatusPort statusPort) {
		this.operator = operator;
		setLogger(logger);
		// setLogger has just built a manager while statusPort was still null. This call rebuilds
		// the manager with both values, so without it status output would have no port.
		setStatusPort(statusPort);

		// Starts with a fresh ConnectOptions, so connect can run before any configuration is read,
		// using whatever defaults ConnectOptions supplies.
		setConnectOptions(new ConnectOptions());
	}

	/**
	 * Each setter builds a new LogStatusManager from the current logger and status port, so
	 * replacing one keeps the other. Anyone still holding the previous manager from
	 * getLogStatusManager keeps the old pair.
	 */
	public void setLogger(Logger logger) {
		this.logger = logger;
		this.logStatusManager = new LogStatusManager(this.logger, this.statusPort, true);
	}

	public void setStatusPort(StatusPort statusPort) {
		this.statusPort = statusPort;
		this.logStatusManager = new LogStatusManager(this.logger, this.statusPort, true);
	}

	/**
	 * Gets a single instance of Shared Object across multiple instances of the operator.
	 */
	private MQTTClientConnectionSharedInstance getSharedObject() throws StreamBaseException {
		// Registers a new shared instance only when nothing is held under the fixed key. It then
		// reads the key back, so the returned object is always whatever the manager holds there,
		// whether created just now or earlier by another operator.
		SharedObjectManager sharedObjectManager = this.operator.getRuntimeEnvironment().getSharedObjectManager();
		if (sharedObjectManager.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F") == null) {
			sharedObjectManager.registerSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F", new MQTTClientConnectionSharedInstance());
		}
		return (MQTTClientConnectionSharedInstance) sharedObjectManager.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F");
	}

	/**
	 * Returns the options the shared instance holds for the named connection. If the shared object
	 * lookup throws StreamBaseException, the method returns null instead of throwing, so callers
	 * must handle null.
	 */
	public MqttConnectOptions getMqttConnectOptions(String mqttConnectionElement) {
		try {
			MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance = getSharedObject();
			return mqttClientConnectionSharedInstance.getMqttConnectOptions(mqttConnectionElement);
		} catch (StreamBaseException e) {

		}
		return null;
	}

	public void registerConnectionOperator(String mqttConnectionElement) throws StreamBaseException {
		MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance = getSharedObject();
		// Records this operator against the connection name in the shared instance that all
		// operators reach.
		mqttClientConnectionSharedInstance.registerConnectionOperator(mqttConnectionElement, operator);
	}

	/**
	 * Connects using the configured options, overridden by the values of the advanced tuple when one is given.
	 * Errors are reported through the log and status port.
	 */
	public void connect(String mqttConnectionElement, Tuple advanceTuple) {
		try {
			MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance = getSharedObject();
			if (advanceTuple != null) {

				// Overrides are written into a new ConnectOptions built from the held one, rather
				// than into the held object itself.
				ConnectOptions usrDefinedConnectOptions = new ConnectOptions(this.connectOptions);
				overWriteConnectOptions(advanceTuple, usrDefinedConnectOptions);
				mqttClientConnectionSharedInstance.connect(mqttConnectionElement, operator, usrDefinedConnectOptions);
			} else {
				// With no advanced tuple, the held configured options are passed straight through.
				mqttClientConnectionSharedInstance.connect(mqttConnectionElement, operator, this.connectOptions);

			}
		} catch (StreamBaseException e) {
			// Failures are reported through the log and status port and are not rethrown, so the
			// caller sees connect return normally either way.
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, COMMAND_CONNECT, mqttConnectionElement, "An error occured while trying to connect to the MQTT broker: " + e.getMessage(), e);
		}
	}

	public void configConnectOptions(String mqttConnectionElement) throws StreamBaseException {
		// Only delegates to setConnectionOptions.
		setConnectionOptions(mqttConnectionElement);
	}

	public void setConnectionOptions(String mqttConnectionElement) throws StreamBaseException {
		// Throws TypecheckException when no configured section matches the name. Connect options
		// are set up before buffer options, so an invalid URI list aborts before any buffer
		// setting changes.
		Section configuredSection = getConfigurationElementFromAdapterConfigXML(mqttConnectionElement);
		setupMqttConnectOptions(configuredSection, mqttConnectionElement);
		setupBufferOptions(configuredSection, mqttConnectionElement);
	}

	private void setupBufferOptions(Section configuredSection, String mqttConnectionElement) {

		// Each buffer key falls back to the option's current value, so keys absent from the
		// section keep their present settings. Null buffer options skip the step entirely.
		DisconnectedBufferOptions bufferOptions = this.connectOptions.getBufferOptions();

		if (bufferOptions != null) {
			bufferOptions.setBufferEnabled(configuredSection.getValAsBool("enableBuffer", bufferOptions.isBufferEnabled()));
			bufferOptions.setBufferSize(configuredSection.getValAsInt("bufferSize", bufferOptions.getBufferSize()));
			bufferOptions.setPersistBuffer(configuredSection.getValAsBool("persistBuffer", bufferOptions.isPersistBuffer()));
			bufferOptions.setDeleteOldestMessages(configuredSection.getValAsBool("deleteOldestMessages", bufferOptions.isDeleteOldestMessages()));
		}
	}

	/**
	 * Validates the section's URI list and writes the configured values into the held
	 * connectOptions. It also records the client id, manualAcks and persistence type and path on
	 * the held ConnectOptions wrapper.
	 */
	private void setupMqttConnectOptions(Section configuredSection, String mqttConnectionElement) throws StreamBaseException {
		Tuple t = null;
		String URIs = configuredSection.getValAsString(ADVANCED_FIELD_URIS, "");

		String[] uriArry = null;
		MqttConnectOptions mqttConnectOptions = connectOptions.getMqttConnectOptions();

		if (URIs != null && URIs.trim().length() > 0) {
			uriArry = URIs.split(",", -1);
		}
		// split always returns at least one element, so the final else branch is reached only when
		// URIs was blank or missing.
		if (uriArry != null && uriArry.length > 0) {
			for (String uri : uriArry) {
				if (Util.isEmpty(uri.trim())) {
					throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URI '%s' is invalid in URIs '%s'", uri, URIs));
				}

				try {
					// Building a throwaway client checks each URI's form without connecting. A
					// MqttException or IllegalArgumentException here becomes a TypecheckException
					// that names the bad URI and the whole list.
					new MqttAsyncClient(uri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
				} catch (MqttException | IllegalArgumentException e) {
					throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URI '%s' is invalid in URIs '%s'", uri, URIs), e);
				}
			}
			try {

				// Setup persistence based on configuration values
				MqttClientPersistence persistence = null;
				String persistenceTypeString = configuredSection.getValAsString(ADVANCED_FIELD_PERSISTENCE_TYPE, PERSISTENCE_TYPE_MEMORY);
				if (persistenceTypeString.toLowerCase().trim().equals(PERSISTENCE_TYPE_FILE.toLowerCase())) {
					String persistencePath = configuredSection.getValAsString(ADVANCED_FIELD_PERSISTENCE_PATH, "");
					if (Util.isEmpty(persistencePath)) {
						// With no path given, file persistence uses the library's default
						// directory.
						persistence = new MqttDefaultFilePersistence();
					} else {
						persistence = new MqttDefaultFilePersistence(persistencePath);
					}
				} else {
					persistence = new MemoryPersistence();
				}

				// An empty client id is stored as empty. A generated id is used only for the probe
				// client built below.
				String clientId = configuredSection.getValAsString(ADVANCED_FIELD_CLIENT_ID, "");
				this.connectOptions.setClientId(clientId);

				this.connectOptions.setManualAcks(configuredSection.getValAsBool(ADVANCED_FIELD_MANUALACKS, false));
				this.connectOptions.setPersistenceType(persistenceTypeString);
				this.connectOptions.setPersistencePath(configuredSection.getValAsString(ADVANCED_FIELD_PERSISTENCE_PATH, ""));
				// get either client id from adapter or create a new one
				MqttAsyncClient client = new MqttAsyncClient(uriArry[0], Util.isEmpty(clientId) ? MqttAsyncClient.generateClientId() : clientId, persistence);
				client.setManualAcks(configuredSection.getValAsBool(ADVANCED_FIELD_MANUALACKS, false));
				client.close();
				// When the held options carry no MqttConnectOptions, none of the settings below
				// are applied. The client id and persistence fields recorded above are still kept.
				if (mqttConnectOptions != null) {
					// The array is stored exactly as split, not trimmed, so the server URIs match
					// the strings that were validated above.
					mqttConnectOptions.setServerURIs(uriArry);

					String username = configuredSection.getValAsString(ADVANCED_FIELD_USRNAME, "");
					// An empty configured username leaves any username already set in place.
					if (!Util.isEmpty(username)) {
						mqttConnectOptions.setUserName(username);
					}

					
					String passwordFromConfig = configuredSection.getValAsString(ADVANCED_FIELD_PASS, "");
					if (!Util.isEmpty(passwordFromConfig)) {
						String password = passwordFromConfig;
						try {
							// decryptIfNeeded turns a stored secret into plain text. If it throws
							// SecurityRuntimeException, the configuration text is used unchanged.
							password = MasterSecretManager.getInstance().decryptIfNeeded(password);
						} catch (SecurityRuntimeException e) {
							//The MasterSecretManager data is not ready yet and we'll fall back to interpreting the
							// password as-is.
							password = passwordFromConfig;
						}
						mqttConnectOptions.setPassword(password.toCharArray());
					}

					// Each key falls back to the option's current value, so absent keys keep the
					// MqttConnectOptions defaults or earlier values.
					mqttConnectOptions.setCleanSession(configuredSection.getValAsBool(ADVANCED_FIELD_IS_CLEAN_SESSION, mqttConnectOptions.isCleanSession()));

					mqttConnectOptions.setConnectionTimeout(configuredSection.getValAsInt(ADVANCED_FIELD_CONNECTION_TIMEOUT, mqttConnectOptions.getConnectionTimeout()));
					mqttConnectOptions.setKeepAliveInterval(configuredSection.getValAsInt(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL, mqttConnectOptions.getKeepAliveInterval()));
					mqttConnectOptions.setMaxInflight(configuredSection.getValAsInt(ADVANCED_FIELD_MAXIN_FLIGHT, mqttConnectOptions.getMaxInflight()));
					mqttConnectOptions.setAutomaticReconnect(configuredSection.getValAsBool(ADVANCED_FIELD_AUTO_RECONNECT, mqttConnectOptions.isAutomaticReconnect()));

					// SSL properties are merged first, then the last will is set only if both
					// topic and payload are configured.
					setupMqttSSLSettings(mqttConnectOptions, configuredSection);
					setupLastWillAndTestament(mqttConnectOptions, configuredSection);
				}

			} catch (MqttException e) {
				// Both exception types are wrapped with the same message, with the original as
				// cause.
				throw new StreamBaseException("Unable to create MQTT Connection", e);
			} catch (IllegalArgumentException e) {
				throw new StreamBaseException("Unable to create MQTT Connection", e);
			}
		} else {
			throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URIs value not set for select item '%s'", mqttConnectionElement));
		}
	}

	/**
	 * Every override is applied only when the tuple's schema has the field and its value is
	 * non-null. A partial advanced tuple, or one with null fields, therefore keeps the values
	 * already in the passed options. Settings go either into the nested MqttConnectOptions or onto
	 * the ConnectOptions wrapper, such as client id, persistence and manualAcks.
	 */
	public void overWriteConnectOptions(Tuple advanceTuple, ConnectOptions connectOptions) throws StreamBaseException {

		MqttConnectOptions mqttConnectOptions = connectOptions.getMqttConnectOptions();

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_URIS) && !advanceTuple.isNull(ADVANCED_FIELD_URIS)) {

			if (!advanceTuple.getList(ADVANCED_FIELD_URIS).isEmpty() && !advanceTuple.getList(ADVANCED_FIELD_URIS).contains(null)) {

				List<?> UR_links = advanceTuple.getList(ADVANCED_FIELD_URIS);
				// The elements are copied into a String array. The schema declares this field as a
				// string list.
				mqttConnectOptions.setServerURIs(UR_links.toArray(new String[UR_links.size()]));

			}

		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_AUTO_RECONNECT) && !advanceTuple.isNull(ADVANCED_FIELD_AUTO_RECONNECT)) {
			mqttConnectOptions.setAutomaticReconnect(advanceTuple.getBoolean(ADVANCED_FIELD_AUTO_RECONNECT));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_IS_CLEAN_SESSION) && !advanceTuple.isNull(ADVANCED_FIELD_IS_CLEAN_SESSION)) {
			mqttConnectOptions.setCleanSession(advanceTuple.getBoolean(ADVANCED_FIELD_IS_CLEAN_SESSION));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_CONNECTION_TIMEOUT) && !advanceTuple.isNull(ADVANCED_FIELD_CONNECTION_TIMEOUT)) {
			mqttConnectOptions.setConnectionTimeout(advanceTuple.getInt(ADVANCED_FIELD_CONNECTION_TIMEOUT));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL) && !advanceTuple.isNull(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL)) {
			mqttConnectOptions.setKeepAliveInterval(advanceTuple.getInt(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_MAXIN_FLIGHT) && !advanceTuple.isNull(ADVANCED_FIELD_MAXIN_FLIGHT)) {
			mqttConnectOptions.setMaxInflight(advanceTuple.getInt(ADVANCED_FIELD_MAXIN_FLIGHT));
		}

		// override old username password for new password
		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_PASS) && !advanceTuple.isNull(ADVANCED_FIELD_PASS)) {
			// The tuple's password is set as given. Unlike the configuration path, it does not go
			// through decryptIfNeeded.
			mqttConnectOptions.setPassword(advanceTuple.getString(ADVANCED_FIELD_PASS).toCharArray());
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_USRNAME) && !advanceTuple.isNull(ADVANCED_FIELD_USRNAME)) {
			mqttConnectOptions.setUserName(advanceTuple.getString(ADVANCED_FIELD_USRNAME));
		}

		// SSL properties and the last will are merged onto the passed options, keeping any values
		// the tuple leaves unset.
		setupMqttSSLSettingsFromTuple(advanceTuple, mqttConnectOptions);

		setupLastWillAndTestamentFromTuple(advanceTuple, mqttConnectOptions);

		// The remaining fields go onto the ConnectOptions wrapper rather than onto
		// MqttConnectOptions.
		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_CLIENT_ID) && !advanceTuple.isNull(ADVANCED_FIELD_CLIENT_ID))
			connectOptions.setClientId(advanceTuple.getString(ADVANCED_FIELD_CLIENT_ID));

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_PERSISTENCE_TYPE) && !advanceTuple.isNull(ADVANCED_FIELD_PERSISTENCE_TYPE)) {
			connectOptions.setPersistenceType(advanceTuple.getString(ADVANCED_FIELD_PERSISTENCE_TYPE));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_PERSISTENCE_PATH) && !advanceTuple.isNull(ADVANCED_FIELD_PERSISTENCE_PATH)) {
			connectOptions.setPersistencePath(advanceTuple.getString(ADVANCED_FIELD_PERSISTENCE_PATH));
		}

		if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_MANUALACKS) && !advanceTuple.isNull(ADVANCED_FIELD_MANUALACKS)) {
			connectOptions.setManualAcks(advanceTuple.getBoolean(ADVANCED_FIELD_MANUALACKS));
		}
	}

	/**
	 * Merges into the SSL properties already present, or into a new Properties if there are none.
	 * Keys the tuple does not set keep their configured values.
	 */
	private static void setupMqttSSLSettingsFromTuple(Tuple t, MqttConnectOptions mqttConnectOptions) throws StreamBaseException {
		// SSL specific options
		Properties mqttSSLProperties = mqttConnectOptions.getSSLProperties();
		if (mqttSSLProperties == null) {
			mqttSSLProperties = new Properties();
		}

		// Now set or update values for new options
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_PROTOCOL);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_CONTEXT_PROVIDER);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_PASS);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_TYPE);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_PROVIDER);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_PASS);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_TYPE);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_PROVIDER);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_KEY_MANAGER);
		setMqttSSLSettingFromTuple(t, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUST_MANAGER);

		// Set final SSL properties
		mqttConnectOptions.setSSLProperties(mqttSSLProperties);
	}

	/**
	 * Cipher suites come from a string list and are joined with ";": ["A","B"] becomes "A;B". An
	 * empty list or one holding null leaves the property unset. Every other setting is read as a
	 * single string, and a TupleException is rethrown as StreamBaseException naming the field.
	 */
	private static void setMqttSSLSettingFromTuple(Tuple t, Properties mqttSSLProperties, String sslSettingName) throws StreamBaseException {
		String sslSetting = null;

		if (sslSettingName.equals(ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES)) {
			try {
				if (t.getSchema().hasField(sslSettingName) && !t.isNull(sslSettingName) && !t.getList(sslSettingName).isEmpty() && !t.getList(sslSettingName).contains(null)) {
					sslSetting = String.join(";", t.getList(sslSettingName).toArray(new String[t.getList(sslSettingName).size()]));
				}
			} catch (TupleException te) {
				throw new StreamBaseException("Input tuple does not have a field named " + sslSettingName, te);
			}
		} else {

			try {
				if (t.getSchema().hasField(sslSettingName) && !t.isNull(sslSettingName)) {
					sslSetting = t.getString(sslSettingName);
				}
			} catch (TupleException te) {
				throw new StreamBaseException("Input tuple does not have a field named " + sslSettingName, te);
			}

		}

		// Null and empty values are skipped, so they never overwrite a property already set.
		if (sslSetting != null && !Util.isEmpty(sslSetting)) {
			mqttSSLProperties.setProperty(toSSLPropertyName(sslSettingName), sslSetting);
		}
	}

	/**
	 * Maps a tuple field name to its Paho SSL property key. The default branch returns the name
	 * unchanged and is never hit for the thirteen names that setupMqttSSLSettingsFromTuple passes.
	 */
	private static String toSSLPropertyName(String sslSettingName) {
		switch (sslSettingName) {
		case ADVANCED_FIELD_SSL_PROTOCOL: return "com.ibm.ssl.protocol";
		case ADVANCED_FIELD_SSL_CONTEXT_PROVIDER: return "com.ibm.ssl.contextProvider";
		case ADVANCED_FIELD_SSL_KEYSTORE: return "com.ibm.ssl.keyStore";
		case ADVANCED_FIELD_SSL_KEYSTORE_PASS: return "com.ibm.ssl.keyStorePassword";
		case ADVANCED_FIELD_SSL_KEYSTORE_TYPE: return "com.ibm.ssl.keyStoreType";
		case ADVANCED_FIELD_SSL_KEYSTORE_PROVIDER: return "com.ibm.ssl.keyStoreProvider";
		case ADVANCED_FIELD_SSL_TRUSTSTORE: return "com.ibm.ssl.trustStore";
		case ADVANCED_FIELD_SSL_TRUSTSTORE_PASS: return "com.ibm.ssl.trustStorePassword";
		case ADVANCED_FIELD_SSL_TRUSTSTORE_TYPE: return "com.ibm.ssl.trustStoreType";
		case ADVANCED_FIELD_SSL_TRUSTSTORE_PROVIDER: return "com.ibm.ssl.trustStoreProvider";
		case ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES: return "com.ibm.ssl.enabledCipherSuites";
		case ADVANCED_FIELD_SSL_KEY_MANAGER: return "com.ibm.ssl.keyManager";
		case ADVANCED_FIELD_SSL_TRUST_MANAGER: return "com.ibm.ssl.trustManager";
		default: return sslSettingName;
		}
	}

	/**
	 * Starts from the will already in the passed options. With no will message, QoS starts at 1
	 * and retained at false, and the tuple's fields then replace these one by one.
	 */
	private void setupLastWillAndTestamentFromTuple(Tuple advanceTuple, MqttConnectOptions mqttConnectOptions) throws StreamBaseException {
		String currentTopic = mqttConnectOptions.getWillDestination();
		byte[] currentPayload = ((mqttConnectOptions.getWillMessage() == null) ? null : mqttConnectOptions.getWillMessage().getPayload());
		int currentQos = (mqttConnectOptions.getWillMessage() == null) ? 1 : mqttConnectOptions.getWillMessage().getQos();
		boolean currentRetained = (mqttConnectOptions.getWillMessage() == null) ? false : mqttConnectOptions.getWillMessage().isRetained();

		String topic = currentTopic;
		byte[] payload = currentPayload;
		int qos = currentQos;
		boolean retained = currentRetained;

		try {
			if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_WILL_TOPIC) && !advanceTuple.isNull(ADVANCED_FIELD_WILL_TOPIC)) {
				topic = advanceTuple.getString(ADVANCED_FIELD_WILL_TOPIC);
			}

			if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_WILL_PAYLOAD) && !advanceTuple.isNull(ADVANCED_FIELD_WILL_PAYLOAD)) {
				// The payload string is encoded with the platform default charset.
				payload = advanceTuple.getString(ADVANCED_FIELD_WILL_PAYLOAD).getBytes();
			}

			if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_WILL_QOS) && !advanceTuple.isNull(ADVANCED_FIELD_WILL_QOS)) {
				qos = advanceTuple.getInt(ADVANCED_FIELD_WILL_QOS);
			}

			if (advanceTuple.getSchema().hasField(ADVANCED_FIELD_WILL_RETAINED) && !advanceTuple.isNull(ADVANCED_FIELD_WILL_RETAINED)) {
				retained = advanceTuple.getBoolean(ADVANCED_FIELD_WILL_RETAINED);
			}

			// A will is set only when the topic is non-empty and the payload non-null. An empty
			// payload string from the tuple gives a zero-length array that still passes this
			// check.
			if (!Util.isEmpty(topic) && payload != null) {
				mqttConnectOptions.setWill(topic, payload, qos, retained);
			} else {

				// Otherwise the will is taken from the held connectOptions field, not from a
				// parameter, if that field has a topic, a message and a payload. When called from
				// connect, this copies the configured will into the overridden options.
				if (!Util.isEmpty(connectOptions.getMqttConnectOptions().getWillDestination()) && connectOptions.getMqttConnectOptions().getWillMessage() != null && connectOptions.getMqttConnectOptions().getWillMessage().getPayload() != null) {
					MqttConnectOptions defaultMqttConnectOptions = connectOptions.getMqttConnectOptions();
					mqttConnectOptions.setWill(defaultMqttConnectOptions.getWillDestination(), defaultMqttConnectOptions.getWillMessage().getPayload(), defaultMqttConnectOptions.getWillMessage().getQos(), defaultMqttConnectOptions.getWillMessage().isRetained());

				}
			}
		} catch (TupleException e) {
			// A TupleException raised while reading the will fields is rethrown as
			// StreamBaseException.
			throw new StreamBaseException("Error happended setting will.", e);
		}
	}

	/**
	 * Disconnects the named connection through the shared instance; failures are reported through the log and status port.
	 */
	public void disconnect(String mqttConnectionElement) {
		// Unlike getSharedObject, this never registers a shared instance. If none exists, it
		// reports a WARN naming the unknown connection.
		try {
			SharedObjectManager sharedObjectManager = this.operator.getRuntimeEnvironment().getSharedObjectManager();
			if (sharedObjectManager
					.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F") != null) {
				MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance = (MQTTClientConnectionSharedInstance) sharedObjectManager
						.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F");
				mqttClientConnectionSharedInstance.disconnect(mqttConnectionElement);
			} else {
				this.getLogStatusManager()
						.sendLogAndStatusOutput(
								LogLevel.WARN,
								"Disconnect Failed",
								mqttConnectionElement,
								String.format("Failed to disconnect: Unknown connection %s", mqttConnectionElement));
			}
		} catch (StreamBaseException e) {
			// A StreamBaseException is reported as an ERROR through the log and status port rather
			// than thrown.
			this.getLogStatusManager().sendLogAndStatusOutput(
					LogLevel.ERROR,
					"Disconnect Failed",
					mqttConnectionElement,
					String.format("Failed to disconnect from connection %s", mqttConnectionElement), e);
		}

	}

	/**
	 * Asks the shared instance to shut down. A StreamBaseException is only printed to standard
	 * error. If no shared instance exists, a WARN with empty context and message is sent.
	 */
	public void shutdown() {

		this.logger.debug("shuting down in mqtt client common");
		SharedObjectManager sharedObjectManager = this.operator.getRuntimeEnvironment().getSharedObjectManager();

		if (sharedObjectManager.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F") != null) {

			MQTTClientConnectionSharedInstance mqttClientConnectionSharedInstance = (MQTTClientConnectionSharedInstance) sharedObjectManager
					.getSharedObject("38A7681A-D961-4E40-8DCD-C97578EE606F");

			try {
				mqttClientConnectionSharedInstance.shutdownObject();
			} catch (StreamBaseException e) {
				e.printStackTrace();
			}
		} else {
			this.getLogStatusManager().sendLogAndStatusOutput(LogLevel.WARN, "Shutdown failed", "", "");
		}
	}

	/**
	 * Defaults to true when the section has no connectOnStartup key, and throws whatever the
	 * section lookup throws.
	 */
	public boolean connectOnStartup(String mqttConnectionElement) throws StreamBaseException {
		Section configuredSection = getConfigurationElementFromAdapterConfigXML(mqttConnectionElement);
		return configuredSection.getValAsBool("connectOnStartup", true);
	}

	public Section getConfigurationElementFromAdapterConfigXML(String mqttConnectionElement)
			throws StreamBaseException {
		NodeList settingsXML = null;
		try {
			// Queries the operator's configuration for adapter-configuration blocks named
			// mqttclientconnections. A malformed XPath is rethrown as StreamBaseException.
			settingsXML = this.operator.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML(
					"adapter-configuration[@name='mqttclientconnections']");
		} catch (XPathExpressionException e) {
			throw new StreamBaseException(
					"Error parsing <adapter-configuration name='mqttclientconnections'></adapter-configuration> section",
					e);
		}

		// Zero matching blocks is a TypecheckException.
		if (settingsXML.getLength() == 0) {
			throw new TypecheckException(
					"Expected at least one <adapter-configuration name='mqttclientconnections'></adapter-configuration> section to be present under <adapter-configurations>");
		}
		AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
		Section mqttClientConnectionConfigSection = null;
		try {
			// Any exception while parsing the blocks is wrapped as StreamBaseException. A null
			// result is rejected just below.
			mqttClientConnectionConfigSection = adapterConfigurationManager.init(settingsXML);
		} catch (Exception e) {
			throw new StreamBaseException(
					"Expected at least one <adapter-configuration name='mqttclientconnections'> section to be present under <adapter-configurations>",
					e);
		}
		if (mqttClientConnectionConfigSection == null) {
			throw new StreamBaseException(
					"Could not find MQTT Client Connection configuration block <adapter-configuration name='mqttclientconnections'><section name='mqttclientconnection'></section></adapter-configuration>");
		}

		Section configuredSection = null;
		List<Section> sectionList = mqttClientConnectionConfigSection.getSections("mqttclientconnection");

		// The first section whose id equals the name exactly, including case, wins. Later sections
		// with the same id are ignored.
		for (Section section : sectionList) {
			if (section.getValAsString("id").equals(mqttConnectionElement)) {
				configuredSection = section;
				break;
			}
		}

		// No section matching the requested name is a TypecheckException.
		if (configuredSection == null) {
			throw new TypecheckException(String.format("Error reading adapter configuration, could not find %s",
					mqttConnectionElement));
		}

		return configuredSection;
	}

	/**
	 * Sets up and returns a valid MqttAsyncClient instance.
	 */
	public IMqttAsyncClient getMqttAsyncClientConnection(String mqttConnectionElement, MqttConnectOptions mqttConnectOptions)
			throws StreamBaseException {

		// Returns the client built by the three-argument setupMqttConnectOptions, neither
		// connected nor closed here, so the caller owns it and must close it.
		Section configuredSection = getConfigurationElementFromAdapterConfigXML(mqttConnectionElement);
		return setupMqttConnectOptions(configuredSection, mqttConnectionElement, mqttConnectOptions);

	}

	/**
	 * Performs the same URI validation and option reading as the two-argument version, but writes
	 * into the caller's MqttConnectOptions. It leaves the held connectOptions untouched and
	 * returns the client open instead of closing it.
	 */
	private IMqttAsyncClient setupMqttConnectOptions(Section configuredSection, String mqttConnectionElement, MqttConnectOptions mqttConnectOptions) throws StreamBaseException {
		String URIs = configuredSection.getValAsString(ADVANCED_FIELD_URIS, "");

		String[] uriArry = null;

		if (URIs != null && URIs.trim().length() > 0) {
			uriArry = URIs.split(",", -1);
		}
		if (uriArry != null && uriArry.length > 0) {
			for (String uri : uriArry) {
				if (Util.isEmpty(uri.trim())) {
					throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URI '%s' is invalid in URIs '%s'", uri, URIs));
				}

				try {
					new MqttAsyncClient(uri, MqttAsyncClient.generateClientId(), new MemoryPersistence());
				} catch (MqttException | IllegalArgumentException e) {
					throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URI '%s' is invalid in URIs '%s'", uri, URIs), e);
				}
			}
			try {

				// Setup persistence based on configuration values
				MqttClientPersistence persistence = null;
				String persistenceTypeString = configuredSection.getValAsString(ADVANCED_FIELD_PERSISTENCE_TYPE, PERSISTENCE_TYPE_MEMORY);
				if (persistenceTypeString.toLowerCase().trim().equals(PERSISTENCE_TYPE_FILE.toLowerCase())) {
					String persistencePath = configuredSection.getValAsString(ADVANCED_FIELD_PERSISTENCE_PATH, "");
					if (Util.isEmpty(persistencePath)) {
						persistence = new MqttDefaultFilePersistence();
					} else {
						persistence = new MqttDefaultFilePersistence(persistencePath);
					}
				} else {
					persistence = new MemoryPersistence();
				}

				String clientId = configuredSection.getValAsString(ADVANCED_FIELD_CLIENT_ID, "");

				// With no configured client id, each call gets a freshly generated id.
				MqttAsyncClient client = new MqttAsyncClient(uriArry[0], Util.isEmpty(clientId) ? MqttAsyncClient.generateClientId() : clientId, persistence);
				client.setManualAcks(configuredSection.getValAsBool(ADVANCED_FIELD_MANUALACKS, false));

				// When mqttConnectOptions is null, only the options are skipped; the client is
				// still returned.
				if (mqttConnectOptions != null) {
					mqttConnectOptions.setServerURIs(uriArry);
					String username = configuredSection.getValAsString(ADVANCED_FIELD_USRNAME, "");
					if (!Util.isEmpty(username)) {
						mqttConnectOptions.setUserName(username);
					}
					String passwordFromConfig = configuredSection.getValAsString(ADVANCED_FIELD_PASS, "");
					if (!Util.isEmpty(passwordFromConfig)) {
						String password = passwordFromConfig;
						try {
							password = MasterSecretManager.getInstance().decryptIfNeeded(password);
						} catch (SecurityRuntimeException e) {
							//The MasterSecretManager data is not ready yet and we'll fall back to interpreting the
							// password as-is.
							password = passwordFromConfig;
						}

						mqttConnectOptions.setPassword(password.toCharArray());
					}
					mqttConnectOptions.setCleanSession(configuredSection.getValAsBool(ADVANCED_FIELD_IS_CLEAN_SESSION, mqttConnectOptions.isCleanSession()));
					mqttConnectOptions.setConnectionTimeout(configuredSection.getValAsInt(ADVANCED_FIELD_CONNECTION_TIMEOUT, mqttConnectOptions.getConnectionTimeout()));
					mqttConnectOptions.setKeepAliveInterval(configuredSection.getValAsInt(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL, mqttConnectOptions.getKeepAliveInterval()));
					mqttConnectOptions.setMaxInflight(configuredSection.getValAsInt(ADVANCED_FIELD_MAXIN_FLIGHT, mqttConnectOptions.getMaxInflight()));
					mqttConnectOptions.setAutomaticReconnect(configuredSection.getValAsBool(ADVANCED_FIELD_AUTO_RECONNECT, mqttConnectOptions.isAutomaticReconnect()));

					setupMqttSSLSettings(mqttConnectOptions, configuredSection);
					setupLastWillAndTestament(mqttConnectOptions, configuredSection);
				}

				return client;

			} catch (MqttException e) {
				throw new StreamBaseException("Unable to create MQTT Connection", e);
			} catch (IllegalArgumentException e) {
				throw new StreamBaseException("Unable to create MQTT Connection", e);
			}
		} else {
			throw new TypecheckException(String.format("Error in MQTT Client connection adapter configuration, URIs value not set for select item '%s'", mqttConnectionElement));
		}

	}

	/**
	 * Merges configured SSL values into the existing properties, creating a new Properties if
	 * there are none. Keys absent from the section keep their current values.
	 */
	private void setupMqttSSLSettings(MqttConnectOptions mqttConnectOptions, Section configuredSection) throws StreamBaseException {
		// SSL specific options
		Properties mqttSSLProperties = mqttConnectOptions.getSSLProperties();
		if (mqttSSLProperties == null) {
			mqttSSLProperties = new Properties();
		}

		// Now set or update values for new options
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_PROTOCOL, "com.ibm.ssl.protocol");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_CONTEXT_PROVIDER, "com.ibm.ssl.contextProvider");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE, "com.ibm.ssl.keyStore");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_PASS, "com.ibm.ssl.keyStorePassword");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_TYPE, "com.ibm.ssl.keyStoreType");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_KEYSTORE_PROVIDER, "com.ibm.ssl.keyStoreProvider");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE, "com.ibm.ssl.trustStore");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_PASS, "com.ibm.ssl.trustStorePassword");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_TYPE, "com.ibm.ssl.trustStoreType");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUSTSTORE_PROVIDER, "com.ibm.ssl.trustStoreProvider");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES, "com.ibm.ssl.enabledCipherSuites");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_KEY_MANAGER, "com.ibm.ssl.keyManager");
		setMqttSSLSetting(mqttConnectOptions, configuredSection, mqttSSLProperties, ADVANCED_FIELD_SSL_TRUST_MANAGER, "com.ibm.ssl.trustManager");

		// Set final SSL properties
		mqttConnectOptions.setSSLProperties(mqttSSLProperties);
	}

	/**
	 * The will is set only when both topic and payload are non-empty. QoS defaults to 0 here,
	 * while the tuple path starts from 1 when no will exists yet.
	 */
	private void setupLastWillAndTestament(MqttConnectOptions mqttConnectOptions, Section configuredSection) {
		String topic = configuredSection.getValAsString(ADVANCED_FIELD_WILL_TOPIC, "");
		String payload = configuredSection.getValAsString(ADVANCED_FIELD_WILL_PAYLOAD, "");
		int qos = configuredSection.getValAsInt(ADVANCED_FIELD_WILL_QOS, 0);
		boolean retained = configuredSection.getValAsBool(ADVANCED_FIELD_WILL_RETAINED, false);

		if (!Util.isEmpty(topic) && !Util.isEmpty(payload)) {
			mqttConnectOptions.setWill(topic, payload.getBytes(), qos, retained);
		}
	}

	/**
	 * Only values that Util.isEmpty does not report as empty are written under setterKey. Any
	 * other value leaves the property already stored there in place.
	 */
	private void setMqttSSLSetting(MqttConnectOptions mqttConnectOptions, Section configuredSection, Properties mqttSSLProperties, String sectionKey, String setterKey) throws StreamBaseException {
		String sslSetting = configuredSection.getValAsString(sectionKey, mqttSSLProperties.getProperty(sectionKey));

		if (!Util.isEmpty(sslSetting)) {
			mqttSSLProperties.setProperty(setterKey, sslSetting);
		}
	}

	/**
	 * Builds and returns an input control schema containing the COMMAND_FIELD_COMMAND and COMMAND_FIELD_ADVANCE fields.
	 *
	 * @return builds a control schema
	 */
	public Schema createInputControlSchema(String mainName) {
		// Passing null extra fields gives exactly two fields: the command string and the Advanced
		// sub-tuple.
		return this.createInputControlSchema(mainName, null);
	}

	/**
	 * URIs is a string list and cipher suites a list of strings, which matches the getList calls
	 * that read them. Every other field is a scalar read with getString, getInt or getBoolean.
	 */
	public Schema createAdvancedControlSchema(String mainName) {
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "AdvanceControlSchema"),
				new Schema.Field(ADVANCED_FIELD_MANUALACKS, CompleteDataType.forBoolean()),
				new Schema.Field(ADVANCED_FIELD_URIS, CompleteDataType.forStringList()),
				new Schema.Field(ADVANCED_FIELD_IS_CLEAN_SESSION, CompleteDataType.forBoolean()),
				new Schema.Field(ADVANCED_FIELD_MAXIN_FLIGHT, CompleteDataType.forInt()),
				new Schema.Field(ADVANCED_FIELD_AUTO_RECONNECT, CompleteDataType.forBoolean()),
				new Schema.Field(ADVANCED_FIELD_CLIENT_ID, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_PERSISTENCE_TYPE, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_PERSISTENCE_PATH, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_USRNAME, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_PASS, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_CONNECTION_TIMEOUT, CompleteDataType.forInt()),
				new Schema.Field(ADVANCED_FIELD_KEEP_ALIVE_INTERVAL, CompleteDataType.forInt()),
				new Schema.Field(ADVANCED_FIELD_WILL_TOPIC, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_WILL_PAYLOAD, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_WILL_QOS, CompleteDataType.forInt()),
				new Schema.Field(ADVANCED_FIELD_WILL_RETAINED, CompleteDataType.forBoolean()),
				new Schema.Field(ADVANCED_FIELD_SSL_PROTOCOL, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_CONTEXT_PROVIDER, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_KEYSTORE, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_KEYSTORE_PASS, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_KEYSTORE_TYPE, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_KEYSTORE_PROVIDER, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_TRUSTSTORE, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_TRUSTSTORE_PASS, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_TRUSTSTORE_TYPE, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_TRUSTSTORE_PROVIDER, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_ENABLED_CIPHER_SUITES, CompleteDataType.forList(CompleteDataType.forString())),
				new Schema.Field(ADVANCED_FIELD_SSL_KEY_MANAGER, CompleteDataType.forString()),
				new Schema.Field(ADVANCED_FIELD_SSL_TRUST_MANAGER, CompleteDataType.forString()));
	}

	/**
	 * Builds and returns an input control schema containing a COMMAND_FIELD_COMMAND field, the provided extra fields and a COMMAND_FIELD_ADVANCE field.
	 *
	 * @param extraFields The list of extra fields that must be included in the control schema.
	 * @return builds a control schema
	 */
	public Schema createInputControlSchema(String mainName, List<Field> extraFields) {
		// Fields are ordered command first, then the extras, then Advanced. One extra field Topic
		// gives [Command, Topic, Advanced].
		ArrayList<Field> fields = new ArrayList<Field>();
		fields.add(new Schema.Field(COMMAND_FIELD_COMMAND, CompleteDataType.forString()));
		if (extraFields != null)
			fields.addAll(extraFields);
		// The Advanced field is a nested tuple of the advanced schema, named from the same
		// mainName.
		fields.add(new Schema.Field(COMMAND_FIELD_ADVANCE, CompleteDataType.forTuple(createAdvancedControlSchema(mainName))));
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "ControlSchema"),
				fields.toArray(new Field[0]));
	}

	public LogStatusManager getLogStatusManager() {
		return logStatusManager;
	}

	/**
	 * Replaces the object that the setup methods write into and that connect reads. Replacing it
	 * after setConnectionOptions hides the configured values from connect.
	 */
	public void setConnectOptions(ConnectOptions connectOptions) {
		this.connectOptions = connectOptions;
	}

}
