/*
 * Turns basket definition refreshes into tuples on the adapter's basket output port, and reports
 * basket save, status and subscription results on its status port. A refresh with good status
 * becomes a parent tuple holding the event type, basket key, divisor and cash position, plus a
 * list of constituent tuples, each with a key and a share count. Status events are reported as
 * modified or failed and then release their slot through the manager. A failed subscription
 * removes the basket key from the manager's basket set.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCContainer;
import com.exegy.xcapi.XCEventBasketDefnDelete;
import com.exegy.xcapi.XCEventBasketDefnRefresh;
import com.exegy.xcapi.XCEventBasketDefnStatus;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCReadwriteBasketDefinitionListener;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketDefinitionRefreshFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketDefinitionStatusFieldSet;
import com.melnodor.sb.util.Util;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Listens to <code>ReadwriteBasketDefinition</code> Exegy events.
 */
public class BasketDefinitionListener implements XCReadwriteBasketDefinitionListener {
	/**
	 * Thread-local for the same reason as in the other listeners: get fills the set's public
	 * fields, so callback threads must not share one.
	 */
	public final ThreadLocal<BasketDefinitionRefreshFieldSet> threadLocalBasketDefinitionRefreshFieldSet = new ThreadLocal<BasketDefinitionRefreshFieldSet>() {
		@Override
		protected BasketDefinitionRefreshFieldSet initialValue() {
			return new BasketDefinitionRefreshFieldSet(manager.basketDefinitionRefreshContainer);
		}
	};
	
	/**
	 * Both field sets are built on the manager's basketDefinitionRefreshContainer; this one is
	 * used only for status events.
	 */
	public final ThreadLocal<BasketDefinitionStatusFieldSet> threadLocalBasketDefinitionStatusFieldSet = new ThreadLocal<BasketDefinitionStatusFieldSet>() {
		@Override
		protected BasketDefinitionStatusFieldSet initialValue() {
			return new BasketDefinitionStatusFieldSet(manager.basketDefinitionRefreshContainer);
		}
	};

	private ExegyInputAdapter adapter;
	ExegyInputManager manager;
	private Logger logger;

	public BasketDefinitionListener(ExegyInputAdapter adapter, ExegyInputManager manager, Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
	}

	@Override
	public void basketDefnDelete(XCEventBasketDefnDelete xcEvent) {
		// Deletes are only logged, through the logEventStatus overload without the final flag.
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void basketDefnRefresh(XCEventBasketDefnRefresh xcEvent) {
		try {
			manager.logEventStatus(this, xcEvent, logger, false);
			// With a bad status no tuple is sent and no error is logged.
			if (xcEvent.isStatusGood()) {
				BasketDefinitionRefreshFieldSet fieldSet = threadLocalBasketDefinitionRefreshFieldSet.get();
				fieldSet.get(xcEvent);

				// Populate the basket definition tuple.
				Tuple tuple = adapter.createBasketOutputTuple();
				// The index counts the parent tuple's fields in order, so the schema from
				// createBasketOutputTuple must list event type, key, divisor, cash position and
				// then the constituent list; the list lands at index 4.
				int index = 0;
				tuple.setInt(index++, ExegyUtil.EventType.Refresh.value());
				tuple.setString(index++, xcEvent.getKey());
				tuple.setDouble(index++, fieldSet.divisor);
				ExegyUtil.setTuplePriceField(tuple, index++, fieldSet.cash_position, fieldSet.price_type);

				// Create the constituent tuples.
				List<Tuple> constituents = new LinkedList<Tuple>();
				for (int i = 0; i < fieldSet.constituent_key_string_count; ++i) {
					Tuple constituent = adapter.createConstituentTuple();
					// Key bytes become a String in the default charset, and trim drops leading and
					// trailing characters up to U+0020, NULs included. Row i pairs key i with
					// shares i, and only the first constituent_key_string_count rows are read.
					constituent.setString(0, new String(fieldSet.constituent_key_string[i]).trim());
					constituent.setInt(1, fieldSet.constituent_shares[i]);
					constituents.add(constituent);
				}
				
				// Add the list of constituent tuples.
				tuple.setList(index++, constituents);

				// Set the PassThru field.
				if (tuple.getSchema().hasField("PassThru")) {
					// PassThru is optional in the schema, so it is set by name rather than by
					// index.
					tuple.setField("PassThru", manager.getBasketDataPassThru(xcEvent.getKey()));
				}
				adapter.sendOutputAsync(adapter.getBasketOutputPortNumber(), tuple);
			}
		} catch (Exception e) {
			String symbol = xcEvent.getKey();
			String message = String.format("Error processing basket definition refresh message for key '%s': %s", symbol,
					e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Failed, symbol, message);
		}
	}

	@Override
	public void basketDefnStatus(XCEventBasketDefnStatus xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);

		String basketName = xcEvent.getKey();
		
		BasketDefinitionStatusFieldSet fieldSet = threadLocalBasketDefinitionStatusFieldSet.get();
		// The status fields are read whatever the event status is, so both messages below can
		// quote status_string.
		fieldSet.get(xcEvent); 
		String basketStatus = new String(fieldSet.status_string).trim();

		if (xcEvent.isStatusGood()) {
			adapter.onStatus(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Modified, basketName,
					String.format("Basket '%s' saved/modified/deleted, status: '%s'", basketName, basketStatus));
		} else {
			// The entire basket save failed.
			adapter.onStatus(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Failed, basketName,
					String.format("Operation on basket '%s' failed, status: '%s'", basketName, basketStatus));
		}

		// Release the slot.
		manager.clearSlotFromCallback((XCContainer) xcEvent.getObject(), xcEvent.getSlot());
	}

	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);
		// On failure the key leaves the manager's basket set only if getEventKey returned a
		// non-empty key; on success the key is reported as returned.
		if (!xcEvent.isStatusGood()) {
			// Failed to subscribe to basket - remove it from the basket set.
			String key = ExegyUtil.getEventKey(this, xcEvent, logger);
			if (!Util.isEmpty(key)) {
				manager.removeBasketKey(key);
			}
		} else {
			String basketName = ExegyUtil.getEventKey(this, xcEvent, logger);
			adapter.onStatus(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Subscribed, basketName,
					String.format("Subscribed to basket %s", basketName));
		}
	}
}
