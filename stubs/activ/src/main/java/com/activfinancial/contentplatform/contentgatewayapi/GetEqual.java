// Stand-in for the ACTIV ContentPlatform's GetEqual request.
package com.activfinancial.contentplatform.contentgatewayapi;

import com.activfinancial.contentplatform.contentgatewayapi.common.RequestBlock;
import com.activfinancial.contentplatform.contentgatewayapi.common.SubscribeParameters;
import com.activfinancial.contentplatform.contentgatewayapi.common.SymbolId;
import com.activfinancial.contentplatform.contentgatewayapi.requestparameters.IRealtimeRequestParameters;

import java.util.ArrayList;
import java.util.List;

public class GetEqual extends RealtimeRequestHelper<GetEqual.RequestParameters> {
    public static class RequestParameters implements IRealtimeRequestParameters {
        public List<SymbolId> symbolIdList = new ArrayList<>();
        public List<RequestBlock> requestBlockList = new ArrayList<>();
        public SubscribeParameters subscribeParameters = new SubscribeParameters();
        public int permissionLevel;
        public char tableNumber;
        public int numberOfRecords;
        public String userContext;
    }
}
