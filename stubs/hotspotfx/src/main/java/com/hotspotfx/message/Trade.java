// Stand-in for the Hotspot FX API's Trade message (a deal between two users: cpty1 the maker whose price was hit, cpty2 the aggressor).
package com.hotspotfx.message;

public class Trade extends HsfxMessage {
    public static final int TYPE = 303;
    public static final int TYPE_REGULAR = 1;
    /** the maker accepts or refuses (or takes part of) the deal with a trade process ack or nak */
    public static final int TYPE_PARTIAL_FILLABLE = 2;
    public String tradeId;
    public int tradeType;
    public int aggressor;
    public boolean bidFullMatched;
    public boolean offerFullMatched;
    public String ccy1;
    public String ccy2;
    public String dealtCcy;
    public double price;
    public double quantity1;
    public double quantity2;
    public String cpty1LoginId;
    public String cpty1Name;
    public String cpty1ShortName;
    public String cpty1RequestId;
    public String cpty2LoginId;
    public String cpty2Name;
    public String cpty2ShortName;
    public String cpty2RequestId;
    public String extPriceID;
    /** yyyyMMdd */
    public String tradeDate;
    /** yyyyMMdd */
    public String valueDate;
    /** HH:mm:ss, UTC */
    public String trantime;

    @Override
    public int getMessageType() {
        return TYPE;
    }

    @Override
    public String toString() {
        return tradeId + " " + ccy1 + "/" + ccy2 + " " + quantity1 + " @ " + price;
    }
}
