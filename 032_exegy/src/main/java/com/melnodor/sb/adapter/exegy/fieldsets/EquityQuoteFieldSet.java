/*
 * Field set over a realtime equity summary container for quote messages. It holds the shared
 * statuses and the short-sale flag, plus price, size and exchange for each side of the quote, each
 * bound by exact field name to its identifier.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * XCAPI field set that represents an equity quote message.
 */
public class EquityQuoteFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public boolean short_sale_restricted;
    /**
     * Unlike the commodity quote set, each side here also carries its exchange, kept as raw bytes.
     */
    public byte[] ask_exchange;
    public int ask_price;
    public int ask_size;
    public byte[] bid_exchange;
    public int bid_price;
    public int bid_size;

    /**
     * @param container the XCAPI container for this fieldset
     */
    public EquityQuoteFieldSet(XCRealtimeEquitySummary container) {
        super(container);
        map("exchange_hitime", 289919320501256192L);

        map("sequence", 288230462051057664L);

        map("instrument_status", 289919324796223488L);
        map("market_status", 289919333386158080L);
        map("symbol_type", 289919307616354304L);
        map("price_type", 289919238896877568L);
        map("short_sale_restricted", 289919337681125376L);
        // Ask fields are mapped before bid fields, in the same order as their declarations above.
        map("ask_exchange", 289919256076746752L);
        map("ask_price", 289919264666681344L);
        map("ask_size", 289919273256615936L);
        map("bid_exchange", 289919251781779456L);
        map("bid_price", 289919260371714048L);
        map("bid_size", 289919268961648640L);

    }

}
