/*
 * Runs a one-shot connectivity check against a JMS server named in an XML configuration. The file
 * overload parses the document, selects the root sb-jms-adapter-config element by XPath and passes
 * that node list to the second overload. The second overload reads the named server's settings,
 * sets its retry count to zero, starts a JMSServer and then stops it. Both a listener registered
 * on the server and the catch block write into the shared exception field. After the connection is
 * stopped, any recorded throwable is rethrown wrapped in a StreamBaseException, so the check
 * either returns true or throws.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.jms.common.ConnectionTester;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.jms.JMSException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ConnectionTesterImpl implements ConnectionTester
{
	/**
	 * Last failure seen by the current test, written by both the connection listener and the catch
	 * block; it is cleared at the start of each NodeList test so an earlier failure does not carry
	 * over.
	 */
	public Throwable exception;
    public Logger logger;
	public boolean testConnection(String fileName, String serverName, String expectedProvider, Logger logger, boolean isConsumer) throws IOException, StreamBaseException
	{
		NodeList nodes = null;
		File f = new File(fileName);
		// The stream is opened outside the try, so a missing file surfaces as a plain
		// FileNotFoundException rather than as the wrapped parse error.
		FileInputStream fis = new FileInputStream(f);
		try{
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			domFactory.setNamespaceAware(true);
			// do not resolve external entities or DTDs
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = domFactory.newDocumentBuilder();
			Document doc = builder.parse(fis);

			XPathFactory factory = XPathFactory.newInstance();
			XPath xpath = factory.newXPath();

			// A document whose root element has another name yields an empty node list rather than
			// an error, and that list is still passed on.
			nodes = (NodeList) xpath.evaluate("/sb-jms-adapter-config", doc, XPathConstants.NODESET);

		}
		catch (Throwable e){
			throw new StreamBaseException("Could not parse configuration file", e);
		}
		finally {
			if (fis != null)
				fis.close();
		}
		return testConnection(nodes, serverName, expectedProvider, logger, isConsumer);

	}

	public boolean testConnection(NodeList nodes, String serverName, String expectedProvider, Logger logger, boolean isConsumer) throws IOException, StreamBaseException {
		JMSServer server = null;
		exception = null;
        try {
            ConfigurationFileReader cfr = new ConfigurationFileReader(logger);
            cfr.open(nodes,false);
            ConfigurationFileReader.ServerConfig serverCfg = cfr.getJMSServer(serverName);
            if (serverCfg == null) throw new StreamBaseException(String.format("Could not find a server named '%s' in configuration file", serverName));
            // The retry count is set to zero on the config just read, so a failed attempt is
            // reported rather than retried.
            serverCfg.serverNumRetries = 0;
            server = new JMSServer(serverCfg, expectedProvider);
            server.registerConnectionListener(new JMSServer.IConnectionListener() {
                public void logError(JMSServer server, String msg, Throwable t) {
                	// Messages starting with this text are dropped entirely: they are neither
                	// printed nor recorded as the failure.
                	if (msg.startsWith("Exceeded number of connection retries")) return;
                	if (t != null)
                		exception = t;
                	System.err.println("=============================");
                	System.err.println(msg);
                	System.err.println("=============================\n");
                }

                public void onException(JMSServer svr, JMSException ex) {}
                public void onStatus(JMSServer server, String msg) {}
                public void onConnected(JMSServer server) {}
                public void onConnectionLost(JMSServer server) {}
                public void onConnectionClosed(JMSServer server) {}
            });
            server.startConnection(true);
            if (exception == null && !serverCfg.createDestinations) {
            }
		} catch (Throwable t) {
			// Catches everything, including the unknown-server exception thrown above, so the
			// server is still stopped before the failure is rethrown.
			exception = t;
		} finally {
			// server is still null when the failure happens before JMSServer is constructed, for
			// example when the server name is not found.
			if (server != null) {
				server.stopConnection(false);
			}
		}

		if (exception != null)
		{
			throw new StreamBaseException("Connection test failed", exception);
		}

		return true;
	}

}
