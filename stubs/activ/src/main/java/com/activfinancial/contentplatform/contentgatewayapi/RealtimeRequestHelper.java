// Stand-in for the ACTIV ContentPlatform's realtime request helpers (GetEqual, GetPattern, GetFirst): they post a
// request to the gateway the client is connected to, and read its response.
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.contentplatform.contentgatewayapi.common.RealtimeResponseParameters;
import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.IRealtimeRequestParameters;
import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.system.HeapMessage;
import com.activfinancial.middleware.system.RequestId;

public abstract class RealtimeRequestHelper<P extends IRealtimeRequestParameters> {
    /** Posts the request; the response comes to the client's callback for the request kind. */
    public StatusCode postRequest(ContentGatewayClient client, RequestId requestId, P parameters) {
        ContentGatewayServer server = client.server();
        if (server == null) {
            return StatusCode.STATUS_CODE_NOT_CONNECTED;
        }
        server.post(client, this, requestId, parameters);
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    /** Sends the request and waits for its response. */
    public StatusCode sendRequest(ContentGatewayClient client, P parameters, RealtimeResponseParameters response) {
        ContentGatewayServer server = client.server();
        if (server == null) {
            return StatusCode.STATUS_CODE_NOT_CONNECTED;
        }
        RealtimeResponseParameters r = server.answer(client, this, parameters);
        response.responseBlockList.addAll(r.responseBlockList);
        response.subscriptionCookie = r.subscriptionCookie;
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    public StatusCode deserialize(ContentGatewayClient client, HeapMessage message, RealtimeResponseParameters response) {
        if (!(message.getBody() instanceof RealtimeResponseParameters)) {
            return StatusCode.STATUS_CODE_INVALID_PARAMETER;
        }
        RealtimeResponseParameters r = (RealtimeResponseParameters) message.getBody();
        response.responseBlockList.addAll(r.responseBlockList);
        response.subscriptionCookie = r.subscriptionCookie;
        return StatusCode.STATUS_CODE_SUCCESS;
    }
}
