// Stand-in for the ACTIV ContentPlatform's request block: a relationship and the fields wanted of it.
package com.activfinancial.contentplatform.contentgatewayapi.common;

import java.util.ArrayList;
import java.util.List;

public class RequestBlock {
    public char relationshipId;
    public List<Integer> fieldIdList = new ArrayList<>();
    public int flags;
}
