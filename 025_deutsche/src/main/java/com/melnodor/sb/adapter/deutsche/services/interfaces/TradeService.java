/*
 * Trading contract; in TradeServiceImpl, init must precede doTrade and submitTrade.
 */
package com.melnodor.sb.adapter.deutsche.services.interfaces;

import com.melnodor.sb.Tuple;

public interface TradeService {

	void init();
	void doTrade(Tuple inTuple);
	void submitTrade(Tuple inTuple);

}
