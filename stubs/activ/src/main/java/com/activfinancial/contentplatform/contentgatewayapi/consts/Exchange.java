// Stand-in for the ACTIV ContentPlatform's exchange of a symbol: the code after the last '.'.
package com.activfinancial.contentplatform.contentgatewayapi.consts;

public final class Exchange {
    private Exchange() {
    }

    public static String getExchange(String symbol) {
        int dot = symbol == null ? -1 : symbol.lastIndexOf('.');
        return dot < 0 ? null : symbol.substring(dot + 1);
    }
}
