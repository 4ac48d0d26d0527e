// Stand-in for the ACTIV ContentPlatform's realtime response: its blocks and the cookie of the subscription made.
package com.activfinancial.contentplatform.contentgatewayapi.common;

import java.util.ArrayList;
import java.util.List;

public class RealtimeResponseParameters {
    public List<ResponseBlock> responseBlockList = new ArrayList<>();
    public long subscriptionCookie;
}
