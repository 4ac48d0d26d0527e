// Stand-in for the FXall TCPI API's AdvancedInterfaceHandler: the venue's calls to the maker.
package com.fxall.provider;

import com.fxall.comm.IConnectionHandle;
import com.fxall.constants.CConnectionError;
import com.fxall.constants.CInfoRequestType;
import com.fxall.coreOrder.ICOrder;

import java.util.Map;

public interface AdvancedInterfaceHandler {
    void OnConnect(IConnectionHandle connectionHandle, CConnectionError connectionError);

    void OnDisconnect(IConnectionHandle connectionHandle, CConnectionError connectionError);

    void onReconnect(IConnectionHandle connectionHandle, CConnectionError connectionError);

    void OnQuoteRequest(ICOrder order);

    void OnQuoteRequest(ICOrder[] orders);

    void OnQuoteRequest(ICOrder order, LatencyData latencyData);

    void OnQuoteRequestWithdraw(ICOrder order);

    void OnQuoteRequestWithdraw(ICOrder[] orders);

    void OnQuoteAck(String fxallId);

    void OnDealRequest(ICOrder order);

    void OnDealRequest(ICOrder[] orders);

    void OnDealCompletion(ICOrder order, Boolean dealCompleted);

    void OnDealCompletion(ICOrder[] orders, Boolean[] dealCompleted);

    void OnAcceptTermsAck(String fxallId);

    void OnPostTradeRequest(ICOrder order);

    void OnChatMessage(String fxallId, String chatMessage);

    void OnInfoRequest(String fxallId, CInfoRequestType requestType, Object argument);

    void onLatencyReport(LatencyData latencyData);

    @SuppressWarnings("rawtypes")
    void onCustomerLatencyReport(Map customerLatencies);
}
