// Stand-in for the ACTIV ContentPlatform's symbol id: a symbol in a table (the table number is a character).
package com.activfinancial.contentplatform.contentgatewayapi.common;

public class SymbolId {
    public char tableNumber;
    public String symbol;

    public SymbolId() {
    }

    public SymbolId(String symbol) {
        this.symbol = symbol;
    }

    public SymbolId(char tableNumber, String symbol) {
        this.tableNumber = tableNumber;
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return (int) tableNumber + "/" + symbol;
    }
}
