/*
 * Field set over a realtime commodity summary container for trade cancel messages; the constructor
 * binds each of the nine public fields to an identifier by passing that field's exact name to map.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;

/**
 * XCAPI field set that represents a Commodity trade cancel message.
 */
public class CommodityCancelFieldSet extends XCFieldSet {

    /**
     * exchange_hitime and sequence are declared long, while the statuses, prices, sizes and tick
     * flags are int.
     */
    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public int trade_tick_flags;
    public int last_price;
    public int last_size;

    public CommodityCancelFieldSet(XCRealtimeCommoditySummary container) {
        super(container);
        map("exchange_hitime",  293578482313592832L);

        // This sequence identifier is the same value used by every sequence mapping in the field
        // sets shown, while the other identifiers here differ by message type.
        map("sequence",         288230462051057664L);

        map("instrument_status",        293578486608560128L);
        map("market_status",    293578495198494720L);
        map("symbol_type",      293578469428690944L);
        map("price_type",       293578452248821760L);
        map("trade_tick_flags",         293578422184050688L);
        map("last_price",       293578430773985280L);
        map("last_size",        293578435068952576L);

    }
}
