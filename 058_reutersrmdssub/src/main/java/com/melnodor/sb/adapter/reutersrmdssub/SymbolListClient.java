/*
 * Reuses OrderBookClient's handling and changes only the class name and message model number,
 * whose name comes from RDMMsgTypes.
 */
package com.melnodor.sb.adapter.reutersrmdssub;

import com.reuters.rfa.rdm.RDMMsgTypes;

public class SymbolListClient extends OrderBookClient {
    
    @Override
    public String getClassName() {
        return "SymbolListClient";
    }

    @Override
    public short getMessageModel() {
        return 10;
    }

    @Override
    public String getMessageModelName() {
        return RDMMsgTypes.toString(getMessageModel());
    }

}
