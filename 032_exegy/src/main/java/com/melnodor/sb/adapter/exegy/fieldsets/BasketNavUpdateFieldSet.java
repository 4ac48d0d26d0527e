package com.melnodor.sb.adapter.exegy.fieldsets;

import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeBasketSummary;

/**
 * XCAPI field set that represents a basket net asset value update: momentum, price type and the NAV prices.
 */
public class BasketNavUpdateFieldSet extends XCFieldSet {

    /**
     * momentum is held in a short, while price_type and all the NAV prices are int.
     */
    public short momentum;
    public int price_type;
    public int last;
    public int bid;
    public int bid_away;
    public int ask;
    public int ask_away;

    /**
     * Each name string must equal its public field name, so a renamed field needs its string
     * changed too.
     */
    public BasketNavUpdateFieldSet(XCRealtimeBasketSummary container) {
        super(container);
        map("momentum", 294422872883986432L);
        map("price_type", 294422859999084544L);
        map("last", 294422829934313472L);
        map("bid", 294422834229280768L);
        map("bid_away", 294422851409149952L);
        map("ask", 294422842819215360L);
        map("ask_away", 294422855704117248L);

    }

}
