// Stand-in for the ACTIV ContentPlatform's GetSymbols request: the symbols whose field holds the search text.
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.SymbolResponse;
import com.activfinancial.middleware.StatusCode;
import com.activfinancial.middleware.system.HeapMessage;
import com.activfinancial.middleware.system.RequestId;

import java.util.ArrayList;
import java.util.List;

public class GetSymbols {
    public static class RequestParameters {
        public int fieldId;
        public int filterType;
        public String searchString;
    }

    public static class ResponseParameters {
        public List<SymbolResponse> symbolResponseList = new ArrayList<>();
    }

    /**
     * Unlike the ACTIV client, which sends the request over its connection to a gateway, this stub
     * hands the parameters straight to the in-process server object that the client holds.
     */
    public StatusCode postRequest(ContentGatewayClient client, RequestId requestId, RequestParameters parameters) {
        ContentGatewayServer server = client.server();
        if (server == null) {
            return StatusCode.STATUS_CODE_NOT_CONNECTED;
        }
        server.symbols(client, requestId, parameters);
        return StatusCode.STATUS_CODE_SUCCESS;
    }

    public StatusCode deserialize(ContentGatewayClient client, HeapMessage message, ResponseParameters response) {
        if (!(message.getBody() instanceof ResponseParameters)) {
            return StatusCode.STATUS_CODE_INVALID_PARAMETER;
        }
        response.symbolResponseList.addAll(((ResponseParameters) message.getBody()).symbolResponseList);
        return StatusCode.STATUS_CODE_SUCCESS;
    }
}
