/*
 * Base for handlers that each build one output schema and an IEX Cloud client on behalf of an
 * IIEXOperator. createIEXCloudClient reads the operator's tokens and API version on each call,
 * passes both tokens through decryptProperty, and builds the client from the results. getSchema
 * builds the schema on first use and caches it. The owning operator assigns port and enabled; a
 * port of -1 means no output port has been assigned yet.
 */
package com.melnodor.sb.adapter.iex;

import com.melnodor.sb.Schema;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.security.DecipherException;
import com.melnodor.sb.util.security.SBDecipherImpl;

import pl.zankowski.iextrading4j.client.IEXCloudClient;
import pl.zankowski.iextrading4j.client.IEXCloudTokenBuilder;
import pl.zankowski.iextrading4j.client.IEXTradingClient;

public abstract class BaseAbstractIEXHandler {
	protected Schema schema;
	protected int port = -1;
	protected boolean enabled = true;
	protected IIEXOperator operator;
	protected String publishToken = "";
	protected String secretToken = "";

	public BaseAbstractIEXHandler( IIEXOperator operator) {
		this.operator = operator;
	}

	protected IEXCloudClient createIEXCloudClient() {
		IEXCloudTokenBuilder iexCloudTokenBuilder = new IEXCloudTokenBuilder();
		publishToken = decryptProperty(operator.getPublishableToken());
		secretToken = decryptProperty(operator.getSecretToken());
		// Empty tokens are left off the builder, so only the token kinds that are actually
		// configured are passed to the client.
		if (!Util.isEmpty(publishToken)) {
			iexCloudTokenBuilder.withPublishableToken(publishToken);
		}
		if (!Util.isEmpty(secretToken)) {
			iexCloudTokenBuilder.withSecretToken(secretToken);
		}
		return IEXTradingClient.create(operator.getIEXTradingApiVersion(), iexCloudTokenBuilder.build());
	}

	/**
	 * When getClearText throws DecipherException, the original string is returned unchanged
	 * instead of failing. An empty input is returned as given without any attempt to decipher it.
	 */
	protected String decryptProperty(String prop) {
		if (Util.isEmpty(prop)) {
			return prop;
		}

		String res = prop;
		try {
			res = new SBDecipherImpl().getClearText(prop);
		} catch (DecipherException e) {
			res = prop;
		}
		return res;
	}
	
	protected abstract Schema createSchema();

	public Schema getSchema() {
		if (schema == null) {
			schema = createSchema();
		}
		return schema;
	}
	
	public boolean getEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}
}
