/*
 * Field set over a realtime commodity summary container for quote messages: the shared status
 * fields plus bid and ask price and size, each bound by name to its identifier in the constructor.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;

/**
 * XCAPI field set that represents a Commodity quote message.
 */
public class CommodityQuoteFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    /**
     * Among the commodity field sets shown, only this one and the trade set declare and map
     * short_sale_restricted; the cancel, correction and refresh sets do not.
     */
    public boolean short_sale_restricted;
    public int bid_price;
    public int ask_price;
    public int bid_size;
    public int ask_size;

    public CommodityQuoteFieldSet(XCRealtimeCommoditySummary container) {
        super(container);
        map("exchange_hitime",  293297011631849472L);

        map("sequence",         288230462051057664L);

        map("instrument_status",        293297015926816768L);
        map("market_status",    293297024516751360L);
        map("symbol_type",      293296998746947584L);
        map("price_type",       293296981567078400L);
        map("short_sale_restricted",    293297028811718656L);
        map("bid_price",        293296955797274624L);
        map("ask_price",        293296960092241920L);
        map("bid_size",         293296964387209216L);
        map("ask_size",         293296968682176512L);

    }

}
