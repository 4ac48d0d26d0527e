/*
 * Turns XCAPI price book events into output tuples. A bid or ask refresh is tracked per container
 * and slot, and only once both sides have been seen is the per-thread field set filled and one
 * Snapshot or Refresh tuple emitted. Book updates are emitted as BookUpdate tuples unless the
 * adapter runs refresh-only. Field sets are looked up by container in a map that
 * rebuildThreadLocalPriceBookUpdateFieldSets fills, so it must run before any refresh or update
 * callback for that container arrives. Directory, execution, imbalance, order-on-book, subscribe
 * and trading-action events are only logged, and indicative prices are ignored.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCContainer;
import com.exegy.xcapi.XCCvt;
import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventIndicativePrice;
import com.exegy.xcapi.XCEventMarketDirectory;
import com.exegy.xcapi.XCEventOrderExecution;
import com.exegy.xcapi.XCEventOrderImbalance;
import com.exegy.xcapi.XCEventOrderOnBook;
import com.exegy.xcapi.XCEventPriceBookRefreshAsk;
import com.exegy.xcapi.XCEventPriceBookRefreshBid;
import com.exegy.xcapi.XCEventPriceBookUpdate;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCEventTradingAction;
import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimePriceBookSummary;
import com.exegy.xcapi.XCRealtimePriceBookSummaryListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort.Action;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.ExegyUtil.ContainerType;
import com.melnodor.sb.adapter.exegy.fieldsets.PriceBookUpdateFieldSet;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class PriceBookListener implements XCRealtimePriceBookSummaryListener {
	
	/**
	 * Each thread gets its own field set for this container type, built lazily on its first get()
	 * from the manager's container and the adapter's book depth, so callbacks on different threads
	 * never share decoding buffers; the five fields below follow the same pattern for the other
	 * container types.
	 */
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookEquityUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_EQUITY);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};
	
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookEquityAggregatedUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_EQUITY_AGGREGATED);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};
	
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookCommodityUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};
	
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookCommodityAggregatedUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};
	
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookCommodityImpliedUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_IMPLIED);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};
	
	public final ThreadLocal<PriceBookUpdateFieldSet> threadLocalPriceBookCommodityAggregatedImpliedUpdateFieldSet = new ThreadLocal<PriceBookUpdateFieldSet>() {
		@Override
		protected PriceBookUpdateFieldSet initialValue() {
			XCRealtimePriceBookSummary container = (XCRealtimePriceBookSummary)manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED);
			return new PriceBookUpdateFieldSet(container, adapter.getBookDepth());
		}
	};

	
	/**
	 * Filled only by rebuildThreadLocalPriceBookUpdateFieldSets; if a container has no entry,
	 * get(container) returns null and the handlers below throw NullPointerException when they call
	 * get() on it.
	 */
	Map<XCContainer, ThreadLocal<PriceBookUpdateFieldSet>> threadLocalPriceBookUpdateFieldSets = new HashMap<>();
	
	/**
	 * Adds only those container types the manager currently returns as non-null; existing entries
	 * are never removed, and a second call overwrites entries for the same containers. For
	 * example, if only the equity and commodity containers exist, the map ends up with two
	 * entries.
	 */
	public void rebuildThreadLocalPriceBookUpdateFieldSets() {
		if (manager.getContainer(ContainerType.PRICE_BOOK_EQUITY) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_EQUITY), threadLocalPriceBookEquityUpdateFieldSet);
		if (manager.getContainer(ContainerType.PRICE_BOOK_EQUITY_AGGREGATED) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_EQUITY_AGGREGATED), threadLocalPriceBookEquityAggregatedUpdateFieldSet);
		if (manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY), threadLocalPriceBookCommodityUpdateFieldSet);
		if (manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED), threadLocalPriceBookCommodityAggregatedUpdateFieldSet);
		if (manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_IMPLIED) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_IMPLIED), threadLocalPriceBookCommodityImpliedUpdateFieldSet);
		if (manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED) != null)
			threadLocalPriceBookUpdateFieldSets.put(manager.getContainer(ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED), threadLocalPriceBookCommodityAggregatedImpliedUpdateFieldSet);
	}
	
	/**
	 * Records, for one container slot, whether the bid refresh and the ask refresh have each been
	 * received.
	 */
	private static class PriceBookRefreshState {
		boolean haveBids;
		boolean haveAsks;
		
		public boolean isComplete() {
			return haveBids && haveAsks;
		}
	}
	
	/**
	 * Keyed first by container, then by slot. No entry is removed and no flag is cleared here, so
	 * once both sides have arrived for a slot, every later refresh for that slot reports complete
	 * at once.
	 */
	private Map<XCContainer, Map<Integer, PriceBookRefreshState>> priceBookRefreshStateMap = new HashMap<XCContainer, Map<Integer, PriceBookRefreshState>>();
	
	/**
	 * Synchronized so that the nested maps and flags are created and set under one lock. Marks one
	 * side and returns whether both are now present; for example, a bid for slot 3 returns false,
	 * then an ask for slot 3 returns true.
	 */
	public synchronized boolean setRefreshReceived(XCContainer container, int slot, boolean isBid) {
		
		Map<Integer, PriceBookRefreshState> containerMap = priceBookRefreshStateMap.get(container);
		if (containerMap == null) {
			containerMap = new HashMap<>();
			priceBookRefreshStateMap.put(container, containerMap);
		}
		PriceBookRefreshState refreshState = containerMap.get(slot);
		if (refreshState == null) {
			refreshState = new PriceBookRefreshState();
			containerMap.put(slot, refreshState);
		}
		if (isBid)
			refreshState.haveBids = true;
		else
			refreshState.haveAsks = true;
		
		return refreshState.isComplete();

	}
	
	private ExegyInputAdapter adapter;
	ExegyInputManager manager;
	private Logger logger;
	private int portNumber;
	private boolean includeCallbackNanotime;
	private boolean includeTickerPlantLatency;
	private boolean includeAdapterLatency;
	private boolean readCallbackTime;
	
	/**
	 * Settings are cached once. readCallbackTime is true if either the receipt nanotime or the
	 * adapter latency is wanted, so System.nanoTime is called only when one of them uses it.
	 */
	public PriceBookListener(ExegyInputAdapter adapter, ExegyInputManager manager, Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
		this.portNumber = adapter.getPriceBookOutputPortNumber();
		this.includeCallbackNanotime = adapter.isIncludeReceiptNanotime();
		this.includeTickerPlantLatency = adapter.isIncludeTickerPlantLatency();
		this.includeAdapterLatency = adapter.isAddPerformanceTrace();
		this.readCallbackTime = this.includeCallbackNanotime || this.includeAdapterLatency;
	}

	/**
	 * Indicative price events are dropped without even being logged.
	 */
	@Override
	public void indicativePrice(XCEventIndicativePrice xcEvent) {
		
	}

	@Override
	public void marketDirectory(XCEventMarketDirectory xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void orderExecution(XCEventOrderExecution xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void orderImbalance(XCEventOrderImbalance xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void orderOnBook(XCEventOrderOnBook xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void priceBookRefreshAsk(XCEventPriceBookRefreshAsk xcEvent) {
		
		// Read first so that the adapter latency covers all of the handling that follows.
		long callbackTime = readCallbackTime ? System.nanoTime() : 0L;
		
		manager.logEventStatus(this, xcEvent, logger, false);
		
		// An event whose object is not a container is logged as failed and dropped before any
		// refresh state changes.
		XCContainer container = (xcEvent.getObject() instanceof XCContainer) ?
				(XCContainer)xcEvent.getObject() : null;
				
		if (container == null) {
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
					"Invalid container in price book refresh ask.  Message will be discarded.", null);
			return;
		}
		
		String symbol = xcEvent.getKey();
		// Checked before emission and before removeSnapshot below, which decides whether the tuple
		// is tagged Snapshot or Refresh.
		boolean isSnapshot = manager.isSnapshot(container, symbol, xcEvent.getSlot());

		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Received price book refresh ask event for symbol: %s", xcEvent.getKey()));
		}
		
		// The ask side is marked; nothing is emitted until the bid side for the same slot has also
		// arrived. The field set is then filled from this ask event and the tuple is sent with
		// sequence 0.
		boolean haveBothSides = setRefreshReceived(container, xcEvent.getSlot(), false);
		if (haveBothSides) {
			PriceBookUpdateFieldSet fieldSet = threadLocalPriceBookUpdateFieldSets.get(container).get();
			fieldSet.get(xcEvent);
			populateAndEmitTuple(callbackTime, xcEvent, isSnapshot ? ExegyUtil.EventType.Snapshot : ExegyUtil.EventType.Refresh, fieldSet, false, 0L);
			// The snapshot is removed only after emission, so populateAndEmitTuple can still find
			// its PassThru data.
			if (isSnapshot) {
				manager.removeSnapshot(container, symbol);
			}
		}
		
	}

	@Override
	public void priceBookRefreshBid(XCEventPriceBookRefreshBid xcEvent) {
		
		long callbackTime = readCallbackTime ? System.nanoTime() : 0L;
		
		manager.logEventStatus(this, xcEvent, logger, false);
		
		XCContainer container = (xcEvent.getObject() instanceof XCContainer) ?
				(XCContainer)xcEvent.getObject() : null;
				
		if (container == null) {
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
					"Invalid container in price book refresh bid.  Message will be discarded.", null);
			return;
		}
		
		String symbol = xcEvent.getKey();
		boolean isSnapshot = manager.isSnapshot(container, symbol, xcEvent.getSlot());

		if (logger.isTraceEnabled()) {
			logger.trace(String.format("Received price book refresh bid event for symbol: %s", xcEvent.getKey()));
		}
		
		// Mirror of the ask handler: marks the bid side and emits only when the ask side for this
		// slot is already recorded.
		boolean haveBothSides = setRefreshReceived(container, xcEvent.getSlot(), true);
		if (haveBothSides) {
			PriceBookUpdateFieldSet fieldSet = threadLocalPriceBookUpdateFieldSets.get(container).get();
			fieldSet.get(xcEvent);
			populateAndEmitTuple(callbackTime, xcEvent, isSnapshot ? ExegyUtil.EventType.Snapshot : ExegyUtil.EventType.Refresh, fieldSet, true, 0L);
			if (isSnapshot) {
				manager.removeSnapshot(container, symbol);
			}
		}	
		
	}

	@Override
	public void priceBookUpdate(XCEventPriceBookUpdate xcEvent) {
		
		long callbackTime = readCallbackTime ? System.nanoTime() : 0L;
		
		manager.logEventStatus(this, xcEvent, logger, false);
		
		XCContainer container = (xcEvent.getObject() instanceof XCContainer) ?
				(XCContainer)xcEvent.getObject() : null;
				
		if (container == null) {
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
					"Invalid container in price book update.  Message will be discarded.", null);
			return;
		}
		
		// The field set is read from the event even in refresh-only mode, where the handler then
		// returns without emitting anything.
		PriceBookUpdateFieldSet fieldSet = threadLocalPriceBookUpdateFieldSets.get(container).get();
		fieldSet.get(xcEvent);
		
		if (adapter.isRefreshOnly()) {
			return;
		}
		
		// The sequence comes from the field set after it has been read from this event.
		populateAndEmitTuple(callbackTime, xcEvent, ExegyUtil.EventType.BookUpdate, fieldSet, false, fieldSet.sequence);

	}

	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}

	@Override
	public void tradingAction(XCEventTradingAction xcEvent) {
		manager.logEventStatus(this, xcEvent, logger);
	}
	
	/**
	 * Fills the calling thread's reused price book tuple and sends it asynchronously. Any
	 * exception, including the container check, the field set cast or a field write, is caught at
	 * the end and logged as a failure, and the message is dropped.
	 */
	private void populateAndEmitTuple(long callbackTime, XCEvent xcEvent, ExegyUtil.EventType eventType, XCFieldSet fieldSet, boolean isBid, long sequence) {

		try {
			
			// This check is stricter than the handlers' XCContainer test: the object must be a
			// realtime price book summary.
			XCRealtimePriceBookSummary container = xcEvent.getObject() instanceof XCRealtimePriceBookSummary ?
					(XCRealtimePriceBookSummary)xcEvent.getObject() : null;
							
			if (container == null) {
				throw new Exception(String.format("Invalid container during price book %s. Message will be discarded.",
						eventType == ExegyUtil.EventType.BookUpdate ? "update" : "refresh"), null);
			}
					
			// The tuple is shared across calls on this thread, so it is cleared to stop fields
			// from the previous message leaking into this one.
			Tuple tuple = adapter.threadLocalPriceBookTuple.get();
			tuple.clear();
			tuple.setString(adapter.priceBookSymbolField, xcEvent.getKey());
			tuple.setInt(adapter.priceBookMessageTypeField, eventType.value());
			tuple.setLong(adapter.priceBookSequenceField, sequence);
	
			int priceType;
			// A field set of another class fails here; the cause is attached only when debug
			// logging is on.
			try {
				priceType = ((PriceBookUpdateFieldSet)fieldSet).price_type;
			} catch (Exception e) {
				throw new Exception(String.format("Error retriving price type from price book %s message: %s. Message will be discarded.",
						eventType == ExegyUtil.EventType.BookUpdate ? "update" : "refresh", e.getMessage()),
						logger.isDebugEnabled() ? e : null);
			}
			
			int exchTimeOffset = ((PriceBookUpdateFieldSet)fieldSet).exch_time_offset;
			
			List<Tuple> bids = new LinkedList<>();
			List<Tuple> asks = new LinkedList<>();
			
			PriceBookUpdateFieldSet priceBookUpdateFieldSet = (PriceBookUpdateFieldSet) fieldSet;
			
			// Levels are capped at the smaller of book depth and the level count in the field set:
			// with a depth of 5, a bid count of 3 gives rows 0 to 2, and a count of 8 gives rows 0
			// to 4.
			for (int row = 0; row < Math.min(adapter.getBookDepth(), priceBookUpdateFieldSet.bid_price_count); row++) {
				Tuple priceLevelTuple = createPriceLevelTupleBid(xcEvent, priceBookUpdateFieldSet, row, priceType, exchTimeOffset);
				bids.add(priceLevelTuple);
			}
			tuple.setList(adapter.priceBookBidsField, bids);
			
			for (int row = 0; row < Math.min(adapter.getBookDepth(), priceBookUpdateFieldSet.ask_price_count); row++) {
				Tuple priceLevelTuple = createPriceLevelTupleAsk(xcEvent, priceBookUpdateFieldSet, row, priceType, exchTimeOffset);
				asks.add(priceLevelTuple);
			}
			tuple.setList(adapter.priceBookAsksField, asks);
	
			// Describes the source container: equity or commodity, whether implied levels are
			// included, and whether it is aggregated.
			tuple.setString(adapter.priceBookContainerField, ExegyInputManager.getContainerTypeString(manager.isEquityContainer(container)));
			tuple.setBoolean(adapter.priceBookIncludeImpliedField, manager.isIncludeImpliedContainer(container));
			tuple.setBoolean(adapter.priceBookIsAggregatedField, manager.isAggregatedContainer(container));
			
			if (includeCallbackNanotime)
				tuple.setLong(adapter.priceBookAdapterCallbackNanotimeField, callbackTime);
			if (includeTickerPlantLatency)
				tuple.setLong(adapter.priceBookTickerPlantLatencyField, xcEvent.getXcapiCallbackHitime() - xcEvent.getReceiveHitime());
			// Measured just before sending, so the time spent in sendOutputAsync is not included.
			if (includeAdapterLatency)
				tuple.setLong(adapter.priceBookAdapterLatencyField, System.nanoTime() - callbackTime);
			// PassThru is set only if the schema declares it. Snapshot data wins while the
			// snapshot is still registered, which is why the refresh handlers remove it only after
			// this call.
			if (tuple.getSchema().hasField("PassThru")) {
				Object passThru = null;
				if (manager.isSnapshot(container, xcEvent.getKey(), xcEvent.getSlot())) {
					passThru = manager.getSnapshotPassThruData(container, xcEvent.getKey(), xcEvent.getSlot());
				} else {
					passThru = manager.getSubscriptionPassThruData(container, xcEvent.getKey());
				}
				tuple.setField("PassThru", passThru);
			}
			adapter.sendOutputAsync(portNumber, tuple);			
		} catch (Exception e) {
			
			// Catch-all for the whole tuple build: the error is logged and nothing is sent.
			String message = String.format("Error processing price book message: %s. Message will be discarded.",
					e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
					message, e);
		}
	}
	
	/**
	 * Create a price level tuple holding the bid at the given row.
	 * 
	 * @param xcEvent
	 * @param fieldSet
	 * @param row
	 */
	private Tuple createPriceLevelTupleBid(XCEvent xcEvent, PriceBookUpdateFieldSet fieldSet, int row, int priceType,
			int exchTimeOffset) {
		
		// Builds one bid level tuple, setting each field the manager maps from an XCAPI level
		// field ID. A failure on one field is logged and leaves that field unset while the
		// remaining fields are still processed.
		Tuple tuple = adapter.createPriceLevelTuple();
		
			for (ExegyInputManager.FieldMap fieldMap : manager.priceBookPriceLevelFields) {
				
				Schema.Field sbField = fieldMap.sbField;
				
				try {
					
					switch(fieldMap.exegyFieldID) {
					
					case XC_LEVEL_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, fieldSet.bid_price[row], priceType);
						break;
					case XC_LEVEL_VOLUME:
						tuple.setInt(sbField, fieldSet.bid_volume[row]);
						break;
					case XC_LEVEL_TIME:
						// The exchange time is converted to nanoseconds since the epoch using the
						// offset carried in the field set.
						long nanosSinceEpoch = XCCvt.xcCvtExTimeToHiTime(fieldSet.bid_extime[row], exchTimeOffset);
						ExegyUtil.setTupleTimestampField(tuple, sbField, nanosSinceEpoch);
						break;
					case XC_LEVEL_EXCHANGE:
						// Exchange and country codes are built into strings and trimmed of padding
						// whitespace.
						tuple.setString(sbField, new String(fieldSet.bid_exchange[row]).trim());
						break;
					case XC_LEVEL_COUNTRY:
						tuple.setString(sbField, new String(fieldSet.bid_country[row]).trim());
						break;
					case XC_LEVEL_ORDER_COUNT:
						tuple.setInt(sbField, fieldSet.bid_order_count[row]);
						break;
					// Field IDs not listed here leave their tuple field unset.
					default:
						break;
					}
					
				} catch (Exception e) {
					String message = String.format("Error retrieving field '%s' from price book update: %s",
							sbField.getName(), e.getMessage());
					adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
							message, e);
				}

		}
		
		return tuple;
	}
	
	/**
	 * Create a price level tuple holding the ask at the given row.
	 * 
	 * @param xcEvent
	 * @param fieldSet
	 * @param row
	 */
	private Tuple createPriceLevelTupleAsk(XCEvent xcEvent, PriceBookUpdateFieldSet fieldSet, int row, int priceType,
			int exchTimeOffset) {
		
		// Same mapping as the bid version, but it indexes the ask arrays at the given row.
		Tuple tuple = adapter.createPriceLevelTuple();
		
			for (ExegyInputManager.FieldMap fieldMap : manager.priceBookPriceLevelFields) {
				
				Schema.Field sbField = fieldMap.sbField;
				
				try {
	
					switch(fieldMap.exegyFieldID) {
					
					case XC_LEVEL_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, fieldSet.ask_price[row], priceType);
						break;
					case XC_LEVEL_VOLUME:
						tuple.setInt(sbField, fieldSet.ask_volume[row]);
						break;
					case XC_LEVEL_TIME:
						long nanosSinceEpoch = XCCvt.xcCvtExTimeToHiTime(fieldSet.ask_extime[row], exchTimeOffset);
						ExegyUtil.setTupleTimestampField(tuple, sbField, nanosSinceEpoch);
						break;
					case XC_LEVEL_EXCHANGE:
						tuple.setString(sbField, new String(fieldSet.ask_exchange[row]).trim());
						break;
					case XC_LEVEL_COUNTRY:
						tuple.setString(sbField, new String(fieldSet.ask_country[row]).trim());
						break;
					case XC_LEVEL_ORDER_COUNT:
						tuple.setInt(sbField, fieldSet.ask_order_count[row]);
						break;
					default:
						break;
					}
					
				} catch (Exception e) {
					String message = String.format("Error retrieving field '%s' from price book update: %s",
							sbField.getName(), e.getMessage());
					adapter.logError(ExegyStatusPort.EventType.ExegyEvent, Action.Failed, xcEvent.getKey(),
							message, e);
				}

		}
		
		return tuple;
	}
	
}
