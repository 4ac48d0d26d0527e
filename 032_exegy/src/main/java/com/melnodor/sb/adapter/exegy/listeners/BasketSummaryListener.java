/*
 * Turns NAV update callbacks for real-time basket summaries into output tuples. Each update is
 * logged, then read into this thread's reusable field set. Its symbol, momentum and five prices
 * are copied into the adapter's per-thread tuple, which is sent asynchronously on the NAV basket
 * port. Subscribe callbacks are only logged.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCEventNavUpdate;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCRealtimeBasketSummaryListener;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketNavUpdateFieldSet;

import org.slf4j.Logger;

public class BasketSummaryListener implements XCRealtimeBasketSummaryListener  {
	// These are common reusable field sets to be used with the Exegy callbacks.
	public final ThreadLocal<BasketNavUpdateFieldSet> threadLocalBasketListRefreshFieldSet = new ThreadLocal<BasketNavUpdateFieldSet>() {
		@Override protected BasketNavUpdateFieldSet initialValue() {
			return new BasketNavUpdateFieldSet(manager.navBasketContainer);
		}
	};

	ExegyInputManager manager;
	private ExegyInputAdapter adapter;
	private Logger logger;

	public BasketSummaryListener(final ExegyInputAdapter adapter, final ExegyInputManager manager, final Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
	}

	@Override
	public void navUpdate(XCEventNavUpdate xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);
		BasketNavUpdateFieldSet fieldSet = threadLocalBasketListRefreshFieldSet.get();
		fieldSet.get(xcEvent);

		// The symbol starts as "unknown" so the error message still names something if getKey
		// throws before it is assigned.
		String symbol = "unknown";
		try {
			Tuple tuple = adapter.threadLocalNavBasketUpdateTuple.get();

			// The index follows the output schema's field order: symbol 0, momentum 1, then last,
			// bid, bid away, ask and ask away at 2 to 6.
			int index = 0;
			symbol = xcEvent.getKey();
			tuple.setString(index++, symbol);
			tuple.setInt(index++, fieldSet.momentum);

			// The price must be scaled appropriately.
			final int priceType = fieldSet.price_type;
			ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.last, priceType);
			ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.bid, priceType);
			ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.bid_away, priceType);
			ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.ask, priceType);
			ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.ask_away, priceType);

			// Attach the basket's pass-through data when the schema has a PassThru field.
			if (tuple.getSchema().hasField("PassThru")) {
				tuple.setField("PassThru", manager.getNavBasketDataPassThru(symbol));
			}

			adapter.sendOutputAsync(adapter.getNavBasketOutputPortNumber(), tuple);
		} catch (Exception e) {
			final String message = String.format("Error processing nav update message for symbol '%s': %s", symbol, e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Failed, symbol, message);
		}
	}

	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);
	}
}
