/*
 * Keeps the manager's set of available baskets current. A list refresh decodes basket_count keys,
 * rewrites any key without a colon into country:exchange:symbol form and passes the sorted set to
 * manager.setAvailableBaskets. A list update does not apply its own rows; it asks the manager for
 * a new refresh, so the set is only ever replaced from a full list.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCEventBasketListRefresh;
import com.exegy.xcapi.XCEventBasketListUpdate;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCRealtimeBasketListListener;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketListRefreshFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.BasketListUpdateFieldSet;
import com.melnodor.sb.util.Util;

import java.util.Set;
import java.util.TreeSet;

import org.slf4j.Logger;

/**
 * Listens to <code>RealtimeBasketList</code> Exegy events.
 */
public class BasketListListener implements XCRealtimeBasketListListener {
	/**
	 * Per-thread field sets, both built on the manager's basketListContainer.
	 */
	public final ThreadLocal<BasketListRefreshFieldSet> threadLocalBasketListRefreshFieldSet = new ThreadLocal<BasketListRefreshFieldSet>() {
		@Override
		protected BasketListRefreshFieldSet initialValue() {
			return new BasketListRefreshFieldSet(manager.basketListContainer);
		}
	};
	
	public final ThreadLocal<BasketListUpdateFieldSet> threadLocalBasketListUpdateFieldSet = new ThreadLocal<BasketListUpdateFieldSet>() {
		@Override
		protected BasketListUpdateFieldSet initialValue() {
			return new BasketListUpdateFieldSet(manager.basketListContainer);
		}
	};
	


	private ExegyInputAdapter adapter;
	ExegyInputManager manager;
	private Logger logger;

	public BasketListListener(ExegyInputAdapter adapter, ExegyInputManager manager, Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
	}

	private static final int LIST_UPDATE_ACTION_INSERT = 1;
	private static final int LIST_UPDATE_ACTION_REPLACE = 2;
	private static final int LIST_UPDATE_ACTION_REMOVE = 3;

	@Override
	public void basketListRefresh(XCEventBasketListRefresh xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);

		BasketListRefreshFieldSet fieldSet = threadLocalBasketListRefreshFieldSet.get();
		fieldSet.get(xcEvent);

		// A TreeSet keeps the names sorted for the log line and collapses duplicates, including a
		// converted key that matches one which already had colons.
		Set<String> baskets = new TreeSet<String>();
		int basketCount = fieldSet.basket_count;
		for (int row = 0; row < basketCount; ++row) {
			String basketName = new String(fieldSet.basket_key[row]).trim();
			// Keys without separators are converted to the country:exchange:symbol form.
			if (!basketName.contains(":") && (basketName.length() > 4)) {
				// The first two characters are the exchange and the next two the country, so a key
				// AABBXYZ becomes BB:AA:XYZ; a key of four characters or fewer, such as AABB, is
				// kept as it is because the length test fails.
				String country = basketName.substring(2, 4);
				String exchange = basketName.substring(0, 2);
				String symbol = basketName.substring(4);
				basketName = String.format("%s:%s:%s", country, exchange, symbol);
			}
			baskets.add(basketName);
		}

		// Log the Available Baskets
		if (logger.isInfoEnabled()) {
			if (baskets.size() == 0) {
				logger.info("There are no available baskets");
			} else {
				logger.info(String.format("Available baskets: %s", Util.join(", ", baskets)));
			}
		}

		// Set the list of available baskets.
		manager.setAvailableBaskets(baskets);
	}

	@Override
	public void basketListUpdate(XCEventBasketListUpdate xcEvent) {
		// Failures in decoding or in the refresh request are logged against the container's
		// identifier, because a list update has no single basket key.
		try {
			manager.logEventStatus(this, xcEvent, logger, false);
			BasketListUpdateFieldSet fieldSet = threadLocalBasketListUpdateFieldSet.get();
			fieldSet.get(xcEvent);

			// Any update re-requests the whole basket list.
			manager.requestBasketListRefresh();
		} catch (Exception e) {
			String object = manager.getContainerIdentifier(xcEvent.getObject());
			String message = String.format("Error updating list of available baskets in %s container: %s", object,
					e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.Basket, ExegyStatusPort.Action.Failed, object, message, e);
		}
	}

	/**
	 * Subscription results for the basket list are only logged.
	 */
	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);
	}
}
