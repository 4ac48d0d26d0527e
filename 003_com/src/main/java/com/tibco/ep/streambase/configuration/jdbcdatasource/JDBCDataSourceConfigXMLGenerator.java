/*
 * Turns one JDBCDataSource into a DOM "data-source" element, named after the data source and typed
 * jdbc, then attaches it under a parent element the caller supplies. The constructor fixes the
 * name and the settings, and generate reads the settings' fields directly into the given document.
 * Values that SDCrypto reports as encrypted go through DOMUtils' enciphered helpers, and all
 * others are written as plain value attributes or params. Scalar settings are always written as
 * decimal or true/false text. List settings produce one repeated param per entry, and optional
 * settings are skipped when null or, for the batch size, when not positive.
 */
package com.tibco.ep.streambase.configuration.jdbcdatasource;

import com.tibco.ep.dtm.configuration.hocon.util.BasicUtils;
import com.tibco.ep.dtm.configuration.hocon.util.DOMUtils;
import com.tibco.ep.security.crypto.SDCrypto;

import java.util.Map;
import java.util.TreeMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class JDBCDataSourceConfigXMLGenerator {

	private final String dataSourceName;

	private final JDBCDataSource dataSource;

	/**
	 * Rejects a null name or data source up front, so generate can dereference both without
	 * further checks.
	 */
	public JDBCDataSourceConfigXMLGenerator(String dataSourceName, JDBCDataSource dataSource) {
		BasicUtils.assertNotNull("dataSourceName", dataSourceName);
		BasicUtils.assertNotNull("dataSource", dataSource);
		this.dataSourceName = dataSourceName;
		this.dataSource = dataSource;
	}

	/**
	 * Builds the whole element before attaching it, so parentElt changes only at the final append.
	 */
	public void generate(Document document, Element parentElt) {
		BasicUtils.assertNotNull("document", document);
		BasicUtils.assertNotNull("parentElt", parentElt);
		Element dataSourceElt = document.createElement("data-source");
		dataSourceElt.setAttribute("name", dataSourceName);
		dataSourceElt.setAttribute("type", "jdbc");
		// serverURL is mandatory, so no null test comes first; an encrypted URL becomes an
		// enciphered uri element, and a plain one becomes a uri element with a value attribute.
		if (SDCrypto.isEncrypted(dataSource.serverURL)) {
			dataSourceElt.appendChild(DOMUtils.createEncipheredElt(document, "uri", null, dataSource.serverURL));
		} else {
			Element uriElt = document.createElement("uri");
			uriElt.setAttribute("value", dataSource.serverURL);
			dataSourceElt.appendChild(uriElt);
		}
		Element driverElt = document.createElement("driver");
		driverElt.setAttribute("value", dataSource.driverClassName);
		dataSourceElt.appendChild(driverElt);
		// User name and password are optional, and each produces no param when null.
		if (dataSource.userName != null) {
			if (SDCrypto.isEncrypted(dataSource.userName)) {
				dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document, "user", dataSource.userName));
			} else {
				dataSourceElt.appendChild(DOMUtils.createParam(document, "user", dataSource.userName));
			}
		}
		if (dataSource.password != null) {
			if (SDCrypto.isEncrypted(dataSource.password)) {
				dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document, "password", dataSource.password));
			} else {
				dataSourceElt.appendChild(DOMUtils.createParam(document, "password", dataSource.password));
			}
		}
		// These numeric params are written even at their defaults; for example, the default fetch
		// size of zero becomes the text "0".
		dataSourceElt.appendChild(
				DOMUtils.createParam(document, "jdbc-fetch-size", Integer.toString(dataSource.fetchSize)));
		dataSourceElt.appendChild(
				DOMUtils.createParam(document, "jdbc-max-column-size", Long.toString(dataSource.maxColumnSizeBytes)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-timeout",
				Integer.toString(dataSource.operationTimeoutMilliseconds)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-query-timeout",
				Integer.toString(dataSource.queryTimeoutMilliseconds)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-connection-timeout",
				Integer.toString(dataSource.connectionTimeoutMilliseconds)));
		// Each SQLSTATE gets its own param under the same name, in array order.
		if (dataSource.retrySQLStateValues != null) {
			for (String v : dataSource.retrySQLStateValues) {
				dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-retry-sqlstate", v));
			}
		}
		// A batch size of zero or less, including the default of zero, leaves the param out
		// entirely.
		if (dataSource.operationBatchSize > 0) {
			dataSourceElt.appendChild(
					DOMUtils.createParam(document, "jdbc-batch-size", Integer.toString(dataSource.operationBatchSize)));
		}
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-batch-timeout-ms",
				Integer.toString(dataSource.batchTimeoutMilliseconds)));
		// With the default single ".*" pattern this writes one jdbc-reconnect-regexp param, and a
		// null array writes none.
		if (dataSource.reconnectRegexps != null) {
			for (String reconnectRegexp : dataSource.reconnectRegexps) {
				dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-reconnect-regexp", reconnectRegexp));
			}
		}
		if (dataSource.dontReconnectRegexps != null) {
			for (String dontReconnectRegexp : dataSource.dontReconnectRegexps) {
				dataSourceElt.appendChild(
						DOMUtils.createParam(document, "jdbc-dont-reconnect-regexp", dontReconnectRegexp));
			}
		}
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-reconnect-attempts",
				Integer.toString(dataSource.maxReconnectAttempts)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-typecheck-reconnect-attempts",
				Integer.toString(dataSource.maxTypeCheckReconnectAttempts)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-reconnect-sleep",
				Integer.toString(dataSource.reconnectSleepMilliseconds)));
		dataSourceElt.appendChild(
				DOMUtils.createParam(document, "jdbc-share-connection", Boolean.toString(dataSource.shareConnection)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-use-connection-pool",
				Boolean.toString(dataSource.useConnectionPool)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-max-pool-connections",
				Integer.toString(dataSource.maximumNumberOfConnections)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-min-pool-connections",
				Integer.toString(dataSource.minimumNumberOfConnections)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-initial-pool-connections",
				Integer.toString(dataSource.initialNumberOfConnections)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-wait-pool-connection-ms",
				Integer.toString(dataSource.connectionWaitMilliseconds)));
		dataSourceElt.appendChild(DOMUtils.createParam(document, "jdbc-attempt-transaction-isolation",
				Boolean.toString(dataSource.attemptTransactionIsolation)));
		dataSourceElt
				.appendChild(DOMUtils.createParam(document, "jdbc-quote-strings", Boolean.toString(dataSource.quoteStrings)));
		if (dataSource.zeroValues != null) {
			for (ZeroValue zv : dataSource.zeroValues) {
				// Zero values need an extra index attribute, so they are built by hand rather than
				// through DOMUtils.createParam.
				Element param = document.createElement("param");
				param.setAttribute("name", "jdbc-zero-value");
				param.setAttribute("index", Integer.toString(zv.index));
				param.setAttribute("value", zv.value);
				dataSourceElt.appendChild(param);
			}
		}
		if (dataSource.additionalDriverArguments != null) {
			// Copying into a TreeMap writes the driver arguments sorted by name, so keys "b" and
			// "a" come out as "a" then "b", whatever order the source map iterates in.
			TreeMap<String, String> orderedMap = new TreeMap<>();
			for (Map.Entry<String, Object> ent : dataSource.additionalDriverArguments.entrySet()) {
				orderedMap.put(ent.getKey(), (String) ent.getValue());
			}
			for (Map.Entry<String, String> ent : orderedMap.entrySet()) {
				String jdbcArgName = ent.getKey();
				String jdbcArgVal = ent.getValue();
				if (SDCrypto.isEncrypted(jdbcArgVal)) {
					// Each argument name is used directly as the param name, alongside the fixed
					// jdbc-* names written above.
					dataSourceElt.appendChild(DOMUtils.createEncipheredParam(document, jdbcArgName, jdbcArgVal));
				} else {
					dataSourceElt.appendChild(DOMUtils.createParam(document, jdbcArgName, jdbcArgVal));
				}
			}
		}
		parentElt.appendChild(dataSourceElt);
	}

}
