/*
 * Field set over a realtime commodity summary container for trade messages. It holds the shared
 * statuses and short-sale flag, the last price, size, tick flags and exchange, and running volume
 * and total change, each bound by name to its identifier in the constructor.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;

/**
 * XCAPI field set that represents a Commodity trade message.
 */
public class CommodityTradeFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public boolean short_sale_restricted;
    public int trade_tick_flags;
    public int last_price;
    public int last_size;
    /**
     * exchange is kept as raw bytes, unlike the numeric trade fields around it; the other
     * commodity field sets shown declare no exchange field.
     */
    public byte[] exchange;
    public int volume;
    public int total_change;

    public CommodityTradeFieldSet(XCRealtimeCommoditySummary container) {
        super(container);
        map("exchange_hitime",  293015558129975296L);

        map("sequence",         288230462051057664L);

        map("instrument_status",        293015562424942592L);
        map("market_status",    293015571014877184L);
        map("symbol_type",      293015536655138816L);
        map("price_type",       293015515180302336L);
        map("short_sale_restricted",    293015583899779072L);
        map("trade_tick_flags", 293015472230629376L);
        map("last_price",       293015480820563968L);
        map("last_size",        293015485115531264L);
        map("exchange",         293015579604811776L);
        map("volume",           293015540950106112L);
        map("total_change",     293015545245073408L);

    }
}
