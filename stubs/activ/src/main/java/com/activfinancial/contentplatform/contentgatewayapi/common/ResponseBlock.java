// Stand-in for the ACTIV ContentPlatform's response block: the record of a symbol and relationship.
package com.activfinancial.contentplatform.contentgatewayapi.common;

import com.activfinancial.middleware.StatusCode;

public class ResponseBlock {
    public static final int FLAG_SUBSCRIBED = 0x1;
    public SymbolId requestedKey = new SymbolId();
    public SymbolId responseKey = new SymbolId();
    public char relationshipId;
    public FieldData fieldData = new FieldData();
    public StatusCode statusCode = StatusCode.STATUS_CODE_SUCCESS;
    public int flags;

    public boolean isValidResponse() {
        return statusCode == StatusCode.STATUS_CODE_SUCCESS;
    }

    public String flagsToString(int flags) {
        return (flags & FLAG_SUBSCRIBED) != 0 ? "SUBSCRIBED" : "";
    }
}
