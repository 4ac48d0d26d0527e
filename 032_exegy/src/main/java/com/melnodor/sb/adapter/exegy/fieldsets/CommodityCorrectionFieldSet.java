/*
 * Field set over a realtime commodity summary container for trade correction messages. It declares
 * the same nine fields as the commodity cancel set but maps every one except sequence to a
 * different identifier.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;

/**
 * XCAPI field set that represents a Commodity trade correction message.
 */
public class CommodityCorrectionFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public int trade_tick_flags;
    public int last_price;
    public int last_size;

    /**
     * Every string passed to map below is the exact name of a public field declared above; only
     * that name ties an identifier to its field.
     */
    public CommodityCorrectionFieldSet(XCRealtimeCommoditySummary container) {
        super(container);
        map("exchange_hitime",          293859978765139968L);

        map("sequence",                 288230462051057664L);

        map("instrument_status",        293859983060107264L);
        map("market_status",            293859991650041856L);
        map("symbol_type",              293859965880238080L);
        map("price_type",               293859948700368896L);
        map("trade_tick_flags",         293859918635597824L);
        map("last_price",               293859927225532416L);
        map("last_size",                293859931520499712L);

    }
}
