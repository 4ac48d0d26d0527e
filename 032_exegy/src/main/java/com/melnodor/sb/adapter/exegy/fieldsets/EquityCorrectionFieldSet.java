/*
 * Field set over a realtime equity summary container for trade correction messages. It has the
 * same nine fields as the equity cancel set and the shared sequence identifier, but every other
 * field maps to a different identifier.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * XCAPI field set that represents an equity trade correction message.
 */
public class EquityCorrectionFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public int last_price;
    public int last_size;
    public int trade_tick_flags;

    public EquityCorrectionFieldSet(XCRealtimeEquitySummary container) {
        super(container);
        // exchange_hitime and sequence are longs; the status, price, size and tick-flag fields are
        // ints.
        map("exchange_hitime", 290763792676028416L);

        map("sequence", 288230462051057664L);

        map("instrument_status", 290763796970995712L);
        map("market_status", 290763805560930304L);
        map("symbol_type", 290763771201191936L);
        map("price_type", 290763663827009536L);
        map("last_price", 290763676711911424L);
        map("last_size", 290763681006878720L);
        map("trade_tick_flags", 290763668121976832L);

    }

}
