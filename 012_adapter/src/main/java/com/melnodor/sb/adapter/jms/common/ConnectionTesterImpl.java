/*
 * Checks a JMS server connection by reading the named server's entry from a configuration file,
 * starting a JMSServer with it, optionally looking up each configured destination, and then
 * stopping the server. Any error, whether thrown or reported through the connection listener, is
 * stored in the shared exception field and rethrown as a StreamBaseException after cleanup.
 */
package com.melnodor.sb.adapter.jms.common;

import com.melnodor.sb.NotImplementedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.jms.common.ConfigurationFileReader;
import com.melnodor.sb.adapter.common.jms.common.JMSServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

public class ConnectionTesterImpl implements ConnectionTester {
	/**
	 * Written both by the listener callback and by the catch block; it is reset at the start of
	 * each test and checked once cleanup is done.
	 */
	public Throwable exception;
	public Logger logger;

	@Override
	public boolean testConnection(String configFilename, String serverName,
			String expectedProvider, Logger logger, boolean isWriter)
			throws IOException, StreamBaseException {
		// The stream is opened outside the try block, so a missing file raises an IOException
		// straight to the caller, before any server is created.
		File f = new File(configFilename);
		FileInputStream fis = new FileInputStream(f);
		JMSServer server = null;
		exception = null;
		try {
			ConfigurationFileReader cfr = new ConfigurationFileReader(logger);
			cfr.open(fis);
			ConfigurationFileReader.JMSServerConfig serverCfg = cfr.get_jmsServer(serverName);
			if (serverCfg == null) {
				throw new StreamBaseException(String.format("Could not find a server named '%s' in configuration file", serverName));
			}
			// Sets the retry count in the loaded server config to zero before the server is built
			// from it.
			serverCfg._serverNumRetries = 0;
			server = new JMSServer(serverCfg, expectedProvider, logger);
	        server.addConnectionListener(new JMSServer.ConnectionListener() {
				@Override public void onConnection(String serverName) {}
				@Override public void onDisconnection(String serverName) {}
				@Override public void onStatus(String serverName, String destinationName, String message) {}
				@Override public void onDestinationAvailable(String serverName, String destinationName) {}
				@Override 
				public void logError(String message, Throwable t, boolean emitOnErrorPort) {
					// ignore the retries-exceeded report; the original error is reported separately
					if (message.startsWith("Exceeded number of connection retries")) {
						return;
					}
					// Only a non-null throwable is recorded, so an error reported with just a
					// message is printed but does not fail the test.
					if (t != null) {
						exception = t;
					}
					System.err.println("=============================");
					System.err.println(message);
					System.err.println("=============================\n");
				}
				@Override public void onDestinationUnavailable(String serverName, String destinationName) {}
	        });
	        server.start();
	        // Destinations are looked up one by one only when start reported no error and the
	        // config does not create destinations itself.
	        if (exception == null && !serverCfg._createDestinations) {
	        	for (ConfigurationFileReader.DestinationConfig destCfg : serverCfg._destinations.values() ) {
	        		server.lookupOrCreateDestination(destCfg._name, destCfg, false);
	        	}
	        }
		} catch (Throwable t) {
			// Catching Throwable means even errors are recorded, and the finally block still stops
			// the server and closes the file.
			exception = t;
		} finally {
			if (server != null) {
				server.stop();
			}
			fis.close();
		}
		if (exception != null) {
			throw new StreamBaseException("Connection test failed", exception);
		}
		return true;
	}

	@Override
	public boolean testConnection(NodeList rdParsedNodes, String serverName,
			String expectedProvider, Logger logger, boolean isWriter)
			throws IOException, StreamBaseException {
		throw new NotImplementedException("");
	}

}
