/*
 * Declares the callbacks a StreamBase-side handler receives for FXall connection, quoting, deal
 * and information events. Every method returns nothing and takes a long timestamp as its last
 * argument, alongside the FXall objects for that event.
 */
package com.melnodor.sb.adapter.fxallmaker;

import com.fxall.comm.IConnectionHandle;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.CInfoRequestType;
import com.fxall.coreOrder.ICOrder;
import com.fxall.provider.LatencyData;

import java.util.Map;

/**
  The StreamBase-specific advanced interface handler
*/
public interface SBAdvancedInterfaceHandler {

	public void OnAcceptTermsAck(String reference, long timestamp);

	public void OnQuoteRequest(ICOrder quoteRequest, LatencyData latencyReport, long timestamp);

	public void onLatencyReport(LatencyData latencyReport, long timestamp);

	public void OnChatMessage(String sourceGUID, String message, long timestamp);

	/**
	 * Connect, reconnect and disconnect share one signature: the connection handle plus an FXall
	 * connection error code.
	 */
	public void OnConnect(IConnectionHandle connectionHandle, CConnectionError errorCode, long timestamp);

	public void OnDealCompletion(ICOrder completionResult, Boolean fromLastReconnection, long timestamp);

	public void OnPostTradeRequest(ICOrder trade, long timestamp);

	public void onCustomerLatencyReport(Map<?,?> reports, long timestamp);

	public void onReconnect(IConnectionHandle connectionHandle, CConnectionError errorCode, long timestamp);

	public void OnDealRequest(ICOrder deal, long timestamp);

	public void OnDisconnect(IConnectionHandle connectionHandle, CConnectionError errorCode,long timestamp);

	/**
	 * The response is typed as Object, so an implementer must check its runtime type before using
	 * it.
	 */
	public void OnInfoRequest(String infoRequestID, CInfoRequestType infoRequestType, Object response, long timestamp);

	public void OnQuoteAck(String sourceQuoteID, long timestamp);

	public void OnQuoteRequestWithdraw(ICOrder withdrawdomain, long timestamp);
}
