/*
 * The operator settings and status port that the IEX handlers read when they build a client.
 */
package com.melnodor.sb.adapter.iex;

import com.melnodor.sb.adapter.common.status.IStatusPort;

import pl.zankowski.iextrading4j.client.IEXTradingApiVersion;

public interface IIEXOperator {
	IStatusPort getStatusPort();
	IEXTradingApiVersion getIEXTradingApiVersion();
	String getPublishableToken();
	String getSecretToken();
}
