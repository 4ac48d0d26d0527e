/*
 * Field set over a realtime equity summary container for trade cancel messages. It binds exchange
 * time, sequence, statuses, price type, last price, last size and tick flags, each by its exact
 * field name.
 */
package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeEquitySummary;

/**
 * XCAPI field set that represents an equity trade cancel message.
 */
public class EquityCancelFieldSet extends XCFieldSet {

    public long exchange_hitime;
    public long sequence;
    public int instrument_status;
    public int market_status;
    public int symbol_type;
    public int price_type;
    public int last_price;
    public int last_size;
    public int trade_tick_flags;

    public EquityCancelFieldSet(XCRealtimeEquitySummary container) {
        super(container);
        map("exchange_hitime", 290482274749644800L);

        map("sequence", 288230462051057664L);

        map("instrument_status", 290482279044612096L);
        map("market_status", 290482287634546688L);
        map("symbol_type", 290482257569775616L);
        // The last four mappings run in a different order from the declarations above:
        // trade_tick_flags is declared last but mapped just before last_price, with pairing done
        // by name.
        map("price_type", 290482188850298880L);
        map("last_price", 290482201735200768L);
        map("last_size", 290482206030168064L);
        map("trade_tick_flags", 290482193145266176L);

    }
}
