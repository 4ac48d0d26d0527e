/*
 * Contract for checking that a named JMS server can be reached, given either a configuration file
 * path or already parsed nodes.
 */
package com.melnodor.sb.adapter.jms.common;

import com.melnodor.sb.StreamBaseException;

import java.io.IOException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

public interface ConnectionTester {

	/**
	 * Returns true on success; failures are reported through the declared exceptions.
	 */
	boolean testConnection(String configFilename, String serverName,
			String expectedProvider, Logger logger, boolean isWriter)
			throws IOException, StreamBaseException;

	boolean testConnection(NodeList rdParsedNodes, String serverName,
			String expectedProvider, Logger logger, boolean isWriter)
			throws IOException, StreamBaseException;
}
