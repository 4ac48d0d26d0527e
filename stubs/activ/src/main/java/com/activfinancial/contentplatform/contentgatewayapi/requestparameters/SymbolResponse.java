// Stand-in for the ACTIV ContentPlatform's symbol list entry.
package com.activfinancial.contentplatform.contentgatewayapi.requestparameters;

import com.activfinancial.contentplatform.contentgatewayapi.common.SymbolId;

public class SymbolResponse {
    public SymbolId symbolId;

    public SymbolResponse(SymbolId symbolId) {
        this.symbolId = symbolId;
    }
}
