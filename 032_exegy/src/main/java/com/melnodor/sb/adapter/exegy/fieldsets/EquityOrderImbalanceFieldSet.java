/*
 * Field set over a realtime equity summary container for order imbalance messages. It holds
 * imbalance type, auction type, paired and imbalance volumes, reference, near and far prices,
 * line_id, the short-sale flag and the usual statuses, each bound to an identifier by its exact
 * field name.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * XCAPI field set that represents an equity order imbalance message.
 */
public class EquityOrderImbalanceFieldSet extends XCFieldSet {

    public int type;
    public int auction_type;
    public int paired_volume;
    public int reference_price;
    public int near_price;
    public int far_price;
    public int symbol_type;
    public int price_type;
    public int line_id;
    public boolean short_sale_restricted;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int imbalance_volume;

    public EquityOrderImbalanceFieldSet(XCRealtimeEquitySummary container) {
        super(container);

        // Unlike the equity cancel, correction and quote sets shown, this one declares and maps no
        // exchange_hitime.
        map("type", 303148554212343808L);
        map("auction_type", 303148558507311104L);
        map("paired_volume", 303148567097245696L);
        map("reference_price", 303148571392212992L);
        map("near_price", 303148648701624320L);
        map("far_price", 303148652996591616L);
        map("symbol_type", 303148601456984064L);
        map("price_type", 303148584277114880L);
        // line_id and sequence fall outside this message's own run of identifiers; sequence uses
        // the value shared by every sequence mapping shown.
        map("line_id", 288230457756090368L);
        map("short_sale_restricted", 303148644406657024L);
        map("sequence", 288230462051057664L);
        map("instrument_status", 303148635816722432L);
        map("market_status", 303148640111689728L);
        map("imbalance_volume", 303148562802278400L);

    }
}
