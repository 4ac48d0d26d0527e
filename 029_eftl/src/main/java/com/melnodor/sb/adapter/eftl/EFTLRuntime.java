/*
 * Manages one eFTL connection for an operator. Connection properties and an optional SSL trust
 * store are built from EFTLConnectParams, and then an asynchronous connect is started. The live
 * Connection sits in an AtomicReference: the listener sets it on connect and reconnect, and
 * onDisconnected clears it. Subclasses read that reference to do their work and override
 * onConnected for setup once connected. Disconnect and error codes are turned into readable
 * messages and sent to the operator's log and status manager.
 */
package com.melnodor.sb.adapter.eftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator.LogLevel;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Util;
import com.tibco.eftl.Connection;
import com.tibco.eftl.ConnectionListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Handles managing the connection to eFTL.  It also contains various settings
 * that are used during connection processing.
 *
 */

public class EFTLRuntime implements IEFTLRuntime {
	//Connection is maintained in an AtomicReference to be used in multiple threads
	protected AtomicReference<Connection> connection = new AtomicReference<Connection>();
	
	protected IEFTLOperator operator;
	
	public EFTLRuntime(IEFTLOperator operator) {
		this.operator = operator;
	}
	
	/**
	 * Replaces the holder itself, not its contents. Runtimes given the same AtomicReference all
	 * see the connection that any one of them connects or clears.
	 */
	public void setConnection(AtomicReference<Connection> connection) {
		this.connection = connection;	
	}
	
	public void init() throws StreamBaseException {
		if (operator.getLogStatusManager().getLogger().isDebugEnabled()) {
			operator.getLogStatusManager().getLogger().debug(String.format("eFTL Version: %s", com.tibco.eftl.EFTL.getVersion()));
		}
	}
	
	public boolean isConnected() {
		// Returns false when no connection has been stored yet, or after a disconnect has cleared
		// it.
		return connection.get() != null && connection.get().isConnected();
	}
	
	protected Properties getEFTLConnectionProperties(EFTLConnectParams connectParams) {
		Properties props = new Properties();
		// Numeric settings are turned into strings with "" + because Properties stores strings.
		props.setProperty("auto_reconnect_attempts", "" + connectParams.getAutoReconnectAttempts());
		props.setProperty("auto_reconnect_max_delay", "" + connectParams.getAutoReconnectMaxDelay());
		// Optional values are only added when non-empty; otherwise the key is simply absent from
		// the properties.
		if (!Util.isEmpty(connectParams.getClientId())) {
			props.setProperty("client_id", connectParams.getClientId());
		}
		if (!Util.isEmpty(connectParams.getNotificationToken())) {
			props.setProperty("notification_token", connectParams.getNotificationToken());			
		}
		// The password is always set, and Properties.setProperty throws NullPointerException on a
		// null value, so the authentication key must not be null.
		props.setProperty("password", connectParams.getAuthenticationKey());
		props.setProperty("timeout", "" + connectParams.getConnectionTimeout());
		if (!Util.isEmpty(connectParams.getUsername())) {
			props.setProperty("user", connectParams.getUsername());
		}		
		return props;
	}
	
	/**
 	 * Load the truststore file and return the KeyStore.
 	 * 
 	 * @param trustStoreFilePath Path and filename to the truststore file.
 	 * @param trustStorePassword The password associated with the truststore.
 	 */
 	protected KeyStore loadKeyStore(String trustStoreFilePath, String trustStorePassword) throws ResourceNotFoundException,
 		StreamBaseException, KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
 		KeyStore keystore = null;
 		// A blank or whitespace-only path returns null without opening any file; the path is
 		// trimmed before use.
 		if (trustStoreFilePath.trim().length() > 0) {
     		// Try-with-resources closes the file even when load throws, for example on a wrong
     		// password.
     		try (FileInputStream is = new FileInputStream(trustStoreFilePath.trim())) {
 				// Uses the JVM's default keystore type, so the file must be in that format.
 				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
     			keystore.load(is, trustStorePassword.toCharArray());
     		}
 		}
 		return keystore;
 	}

	/**
 	 * Set the SSL Trust Store
 	 * 
 	 * @param connectParams Connection parameters holding the truststore settings.
 	 */
 	protected void setSSLTrustStore(EFTLConnectParams connectParams) throws StreamBaseException {
 		try {
    		KeyStore keystore = null;
 			// A blank path leaves the eFTL trust store unchanged. When set, it is a static,
 			// library-wide setting rather than one per connection.
 			if (connectParams.getTrustStoreFilePath().trim().length() > 0) {
 				keystore = loadKeyStore(connectParams.getTrustStoreFilePath(), connectParams.getTrustStorePassword());
 	 			com.tibco.eftl.EFTL.setSSLTrustStore(keystore);
 			}
 		} catch (NoSuchAlgorithmException | CertificateException | IOException | KeyStoreException e) {
 			throw new StreamBaseException("Error setting the Trust Store: " + e.getMessage(), e);
 		}
 	}
	
	@SuppressWarnings("deprecation")
	public void connect (final EFTLConnectParams connectParams) throws StreamBaseException {
		// Properties and trust store are prepared before the connect call, because the trust store
		// has to be in place before the connection is made.
		Properties props = getEFTLConnectionProperties(connectParams);
		setSSLTrustStore(connectParams);
		try {
			// Connect only starts the attempt; the reference stays empty until onConnect runs.
			// Only an IllegalArgumentException thrown synchronously is caught here, and it is
			// rethrown with the URL included.
			com.tibco.eftl.EFTL.connect(connectParams.getURL(), props, new ConnectionListener() {
				
				@Override
			    public void onConnect(Connection conn) {
			    	// The reference is stored before onConnected runs, so the hook and isConnected
			    	// already see the new connection.
			    	connection.set(conn);  //Set the atomic reference on the connection
			    	operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.INFO, "Connected", connectParams.getURL(), String.format("Connected to %s", connectParams.getURL()));
				    onConnected(conn, connectParams);
			    }
	
				@Override
				public void onDisconnect(Connection conn, int code, String reason) {
				    onDisconnected(code, reason);
				}
	
				@Override
				public void onError(Connection conn, int code, String reason) {
				    onConnectionError(code, reason);
				}
	
				@Override
				public void onReconnect(Connection conn) {
					operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.INFO, "Reconnect", connectParams.getURL(), String.format("Reconnected"));
				    // A reconnect hands over a Connection object, which replaces whatever the
				    // reference held.
				    connection.set(conn);
					}
				});
		} catch (IllegalArgumentException e) {
			throw new StreamBaseException(String.format("Error connecting to URI (%s): %s", connectParams.getURL(), e.getMessage()), e);
		}
	}
	
	/**
	 * Does nothing by default; subclasses put post-connect work here.
	 */
	protected void onConnected(Connection conn, EFTLConnectParams connectParams) {	
		//Handle extra processing after the connection has been made (Ex: creating producers and/or consumers)
	}
	
	@Override
	public void disconnect() {
		// Requires a stored connection. The resulting disconnect comes back through onDisconnect,
		// which clears the reference.
		connection.get().disconnect();		
	}
	
	protected void onDisconnected(int code, String reason) {
		// Only code 1000 with a null or empty reason counts as a plain INFO disconnect. For
		// example, code 1000 with reason "x" takes the else branch and logs the error
		// "Disconnected: Unknown - x".
		if (code == 1000 && (reason == null || reason.length() <= 0)) {
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.INFO, LogLevel.INFO, "Disconnected", "" + code, String.format("Disconnected"));
		} else {
			String disconnectMsg = "Unknown";
			if (code == 1003) {
				disconnectMsg = "Invalid message from server. Please report this error to TIBCO support staff.";
			} else if (code == 1007) {
				disconnectMsg = "Invalid network data. Please report this error to TIBCO support staff.";
			} else if (code == 1006) {
				disconnectMsg = "Connection error.";
			} else if (code == 1015) {
				disconnectMsg = "The client could not establish a secure connection to the eFTL server. Possible diagnoses: The client rejected the server certificate, or Encryption protocols do not match.";
			} else if (code == 4000) {
				disconnectMsg = "The eFTL server closed the connection because another client with the same client identifier has connected.";
			} else if (code == 1009) {
				disconnectMsg = "The eFTL server closed the connection because the program sent a message that exceeds the channel's maximum message size.";
			} else if (code == 4002) {
				disconnectMsg = "The eFTL server could not authenticate the client's username and passsword.";
			} else if (code == 1008) {
				disconnectMsg = "Policy violation. Please report this error to TIBCO support staff.";
			} else if (code == 1002) {
				disconnectMsg = "Protocol error. Please report this error to TIBCO support staff.";
			} else if (code == 1011) {
				disconnectMsg = "eFTL server error. Please report this error to TIBCO support staff.";
			} else if (code == 1001) {
				disconnectMsg = "The server closed the connection because the server is exiting.";
			}
			// In both branches the reference is then set to null, so isConnected returns false and
			// publishes are rejected until the next connect.
			operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Disconnect", "" + code,
					String.format("Disconnected: %s - %s", disconnectMsg, reason));
		}
		//Since we've been disconnected, remove the connection.
		connection.set(null);
	}
	
	protected void onConnectionError(int code, String reason) {
		String errorMsg = "Unknown";
		// Only codes 12 and 20 have specific text; all others are logged as "Unknown". Unlike a
		// disconnect, an error leaves the connection reference as it is.
		if (code == 12) {
			errorMsg = "This user is not allowed to publish messages.";
		} else if (code == 20) {
			errorMsg = "The server detected an invalid subscription identifier. Please report this error to TIBCO support staff.";
		}
		operator.getLogStatusManager().sendLogAndStatusOutput(LogLevel.ERROR, LogLevel.ERROR, "Connect", "" + code, 
				String.format("Error: %s - %s", errorMsg, reason));
	}
}
