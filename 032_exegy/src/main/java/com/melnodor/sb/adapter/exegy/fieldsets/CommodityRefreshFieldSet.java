/*
 * Field set over a realtime commodity summary container for refresh messages, the widest commodity
 * set here: statuses, currency, both sides of the quote, settlement, last trade, session high, low
 * and volume, plus the pd_setl fields. The constructor maps all 27 declared fields, each by its
 * exact name and in declaration order.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;

/**
 * XCAPI field set that represents a commodity refresh message.
 */
public class CommodityRefreshFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    /**
     * Stays a raw byte array here; nothing in this class turns it into a String.
     */
    public byte[] currency;
    public int symbol_type;
    /**
     * exch_time_offset is an int, while every *_extime and *_hitime time in this set is a long.
     */
    public int exch_time_offset;
    public int price_type;
    public int bid_price;
    public int ask_price;
    public int bid_size;
    /**
     * Each side of the quote carries its own extime, declared right after that side's size.
     */
    public long bid_extime;
    public int ask_size;
    public long ask_extime;
    public int setl_price;
    public int trade_tick_flags;
    public int last_price;
    public int last_size;
    public int volume;
    public int total_change;
    public int high_price;
    public int low_price;
    public int open_price_high;
    public long last_extime;
    public long close_extime;
    public int pd_setl_price;
    public long pd_setl_extime;

    public CommodityRefreshFieldSet(XCRealtimeCommoditySummary container) {
        super(container);
        map("exchange_hitime",  292734199117381632L);

        map("sequence",         288230462051057664L);

        map("instrument_status",        292734203412348928L);
        map("market_status",    292734216297250816L);
        map("currency",         292734005843853312L);
        map("symbol_type",      292734014433787904L);
        map("exch_time_offset", 292734018728755200L);
        map("price_type",       292734023023722496L);
        map("bid_price",        292734027318689792L);
        map("ask_price",        292734031613657088L);
        map("bid_size",         292734035908624384L);
        // The identifiers do not rise in declaration order: bid_extime is mapped after bid_size
        // yet gets a larger identifier than ask_size, so the pairing rests on the name alone.
        map("bid_extime",       292734220592218112L);
        map("ask_size",         292734040203591680L);
        map("ask_extime",       292734224887185408L);
        map("setl_price",       292734061678428160L);
        map("trade_tick_flags", 292734083153264640L);
        map("last_price",       292734091743199232L);
        map("last_size",        292734096038166528L);
        map("volume",           292734100333133824L);
        map("total_change",     292734104628101120L);
        map("high_price",       292734108923068416L);
        map("low_price",        292734113218035712L);
        map("open_price_high",  292734117513003008L);
        map("last_extime",      292734233477120000L);
        map("close_extime",     292734250656989184L);
        map("pd_setl_price",    292734160462675968L);
        map("pd_setl_extime",   292734164757643264L);

    }

}
