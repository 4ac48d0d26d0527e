/*
 * Completes a pending halted-price request when the constituent refresh for its symbol arrives. It
 * takes the price the manager queued for the symbol, checks in the event that the symbol is
 * halted, and then asks the manager to set the price. Update-status events are decoded only for a
 * debug log line. Both callbacks end by releasing the event's slot through the manager, and errors
 * are reported to the adapter's status port against the symbol.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCContainer;
import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCEventBasketConstituentRefresh;
import com.exegy.xcapi.XCEventBasketConstituentUpdateStatus;
import com.exegy.xcapi.XCStaticBasketConstituentListener;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketConstituentFieldSet;

import org.slf4j.Logger;

/**
 * Listens to <code>BASKET_CONSTITUENT</code> Exegy events.
 */
public class BasketConstituentListener implements XCStaticBasketConstituentListener {
	/**
	 * Each callback thread gets its own field set, because get writes decoded values into the
	 * set's public fields. initialValue runs on the first get, after the constructor has assigned
	 * manager, so manager is not null there.
	 */
	public final ThreadLocal<BasketConstituentFieldSet> threadLocalBasketConstituentFieldSet = new ThreadLocal<BasketConstituentFieldSet>() {
		@Override
		protected BasketConstituentFieldSet initialValue() {
			return new BasketConstituentFieldSet(manager.haltedPriceContainer);
		}
	};

	private ExegyInputAdapter adapter;
	ExegyInputManager manager;
	private Logger logger;

	public BasketConstituentListener(ExegyInputAdapter adapter, ExegyInputManager manager, Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
	}

	@Override
	public void basketConstituentRefresh(XCEventBasketConstituentRefresh xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);

		// Get the slot and symbol key.
		int slot = xcEvent.getSlot();
		String symbol = xcEvent.getKey();

		// Was a halted price set for this symbol?
		Double price = manager.clearPendingHaltedPrice(symbol);

		// The queued price is cleared before this check, so a bad-status event, a symbol that is
		// not halted or any exception drops it, and nothing here retries it.
		if (xcEvent.isStatusGood() && (price != null)) {
			try {
				BasketConstituentFieldSet fieldSet = threadLocalBasketConstituentFieldSet.get();
				fieldSet.get(xcEvent);

				// A halted price may only be set for a halted symbol.
				boolean isHalted = fieldSet.is_halted;
				if (!isHalted)
					throw new Exception("Symbol is not halted");

				manager.setHaltedPrice(symbol, price);
			} catch (Exception e) {
				adapter.logError(ExegyStatusPort.EventType.HaltedPrice, ExegyStatusPort.Action.Failed, symbol,
						String.format("Error setting halted price for '%s' to %f: %s ", symbol, price, e.getMessage()), e);
			}
		}

		// Release the slot
		manager.clearSlotFromCallback((XCContainer) xcEvent.getObject(), slot);
	}

	@Override
	public void basketConstituentUpdateStatus(XCEventBasketConstituentUpdateStatus xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);

		// Get the slot
		int slot = xcEvent.getSlot();

		try {
			// Decoding happens only when debug logging is on, so with it off this callback just
			// logs the event status and frees the slot.
			if (logger.isDebugEnabled()) {
				BasketConstituentFieldSet fieldSet = threadLocalBasketConstituentFieldSet.get();
				fieldSet.get(xcEvent);
				logger.debug(String.format("The halted price of '%s' is %s", xcEvent.getKey(),
						XCConvert.priceToString(fieldSet.halted_price, 4)));
			}
		} catch (Exception e) {
			adapter.logError(ExegyStatusPort.EventType.HaltedPrice, ExegyStatusPort.Action.Failed, xcEvent.getKey(),
					String.format("Error processing XCEventBasketConstituentUpdateStatus event: %s", e.getMessage()));
		}
		// Release the slot
		manager.clearSlotFromCallback((XCContainer) xcEvent.getObject(), slot);
	}
}
