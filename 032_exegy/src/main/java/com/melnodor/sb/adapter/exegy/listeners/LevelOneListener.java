/*
 * Turns Exegy level one equity and commodity callbacks into stream tuples and sends them to the
 * adapter's output ports. Each callback records a callback nanotime when needed and logs the event
 * through the manager. It then fills a per-thread field set from the event and binds it to a
 * per-thread event wrapper. populateAndEmitTuple then walks the manager's field map, copies each
 * field that is valid for the event type into a reused per-thread tuple, and sends the tuple
 * asynchronously. Order imbalance events take their own path: a dedicated tuple when enabled,
 * otherwise a status message. Refresh events decide between snapshot and refresh wrappers using
 * snapshot state held by the manager.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCContainer;
import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCCvt;
import com.exegy.xcapi.XCEventCommodityCancel;
import com.exegy.xcapi.XCEventCommodityCorrection;
import com.exegy.xcapi.XCEventCommodityQuote;
import com.exegy.xcapi.XCEventCommodityRefresh;
import com.exegy.xcapi.XCEventCommodityTrade;
import com.exegy.xcapi.XCEventEquityCancel;
import com.exegy.xcapi.XCEventEquityCorrection;
import com.exegy.xcapi.XCEventEquityQuote;
import com.exegy.xcapi.XCEventEquityRefresh;
import com.exegy.xcapi.XCEventEquityTrade;
import com.exegy.xcapi.XCEventIndicativePrice;
import com.exegy.xcapi.XCEventOrderImbalance;
import com.exegy.xcapi.XCEventSubscribe;
import com.exegy.xcapi.XCEventTradingAction;
import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCRealtimeCommoditySummary;
import com.exegy.xcapi.XCRealtimeCommoditySummaryListener;
import com.exegy.xcapi.XCRealtimeEquitySummary;
import com.exegy.xcapi.XCRealtimeEquitySummaryListener;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.events.CommodityCancel;
import com.melnodor.sb.adapter.exegy.events.CommodityCorrection;
import com.melnodor.sb.adapter.exegy.events.CommodityQuote;
import com.melnodor.sb.adapter.exegy.events.CommodityRefresh;
import com.melnodor.sb.adapter.exegy.events.CommoditySnapshot;
import com.melnodor.sb.adapter.exegy.events.CommodityTrade;
import com.melnodor.sb.adapter.exegy.events.EquityCancel;
import com.melnodor.sb.adapter.exegy.events.EquityCorrection;
import com.melnodor.sb.adapter.exegy.events.EquityQuote;
import com.melnodor.sb.adapter.exegy.events.EquityRefresh;
import com.melnodor.sb.adapter.exegy.events.EquitySnapshot;
import com.melnodor.sb.adapter.exegy.events.EquityTrade;
import com.melnodor.sb.adapter.exegy.events.EquityTradingAction;
import com.melnodor.sb.adapter.exegy.events.LevelOneEvent;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityCancelFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityCorrectionFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityQuoteFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityRefreshFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityTradeFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityCancelFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityCorrectionFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityOrderImbalanceFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityQuoteFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityRefreshFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityTradeFieldSet;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityTradingActionFieldSet;

import org.slf4j.Logger;

/**
 * Implementation of equity and commodity listeners for level one data.
 */
public class LevelOneListener implements XCRealtimeEquitySummaryListener, XCRealtimeCommoditySummaryListener
{

	/**
	 * Event wrappers are kept per thread, so each callback thread reuses one instance of each type
	 * instead of allocating per event; a wrapper is only valid until the same thread's next event
	 * of that type overwrites it.
	 */
	private final ThreadLocal<CommodityCancel> threadLocalEventCommodityCancel 		= new ThreadLocal<CommodityCancel>() 		{ protected CommodityCancel 		initialValue(){ return new CommodityCancel();};};
	private final ThreadLocal<CommodityCorrection> threadLocalEventCommodityCorrection 	= new ThreadLocal<CommodityCorrection>() 	{ protected CommodityCorrection 	initialValue(){ return new CommodityCorrection();};};
	private final ThreadLocal<CommodityQuote> threadLocalEventCommodityQuote 			= new ThreadLocal<CommodityQuote>() 		{ protected CommodityQuote 			initialValue(){ return new CommodityQuote();};};
	private final ThreadLocal<CommodityRefresh> threadLocalEventCommodityRefresh 		= new ThreadLocal<CommodityRefresh>() 		{ protected CommodityRefresh 		initialValue(){ return new CommodityRefresh();};};
	private final ThreadLocal<CommoditySnapshot> threadLocalEventCommoditySnapshot 		= new ThreadLocal<CommoditySnapshot>() 		{ protected CommoditySnapshot		initialValue(){ return new CommoditySnapshot();};};
	private final ThreadLocal<CommodityTrade> threadLocalEventCommodityTrade 			= new ThreadLocal<CommodityTrade>() 		{ protected CommodityTrade 			initialValue(){ return new CommodityTrade();};};
	
	/**
	 * Equity wrappers follow the same per-thread reuse pattern; EquitySnapshot and EquityRefresh
	 * both wrap refresh events, and equityRefresh picks between them.
	 */
	private final ThreadLocal<EquityCancel> threadLocalEventEquityCancel 				= new ThreadLocal<EquityCancel>() 			{ protected EquityCancel 	initialValue(){ return new EquityCancel();};};
	private final ThreadLocal<EquityCorrection> threadLocalEventEquityCorrection 		= new ThreadLocal<EquityCorrection>() 		{ protected EquityCorrection 	initialValue(){ return new EquityCorrection();};};
	private final ThreadLocal<EquityQuote> threadLocalEventEquityQuote 					= new ThreadLocal<EquityQuote>() 			{ protected EquityQuote 		initialValue(){ return new EquityQuote();};};
	private final ThreadLocal<EquityRefresh> threadLocalEventEquityRefresh 				= new ThreadLocal<EquityRefresh>() 			{ protected EquityRefresh 		initialValue(){ return new EquityRefresh();};};
	private final ThreadLocal<EquitySnapshot> threadLocalEventEquitySnapshot			= new ThreadLocal<EquitySnapshot>() 		{ protected EquitySnapshot 		initialValue(){ return new EquitySnapshot();};};
	private final ThreadLocal<EquityTrade> threadLocalEventEquityTrade 					= new ThreadLocal<EquityTrade>() 			{ protected EquityTrade 		initialValue(){ return new EquityTrade();};};
	private final ThreadLocal<EquityTradingAction> threadLocalEventTradingAction	 	= new ThreadLocal<EquityTradingAction>() 	{ protected EquityTradingAction initialValue(){ return new EquityTradingAction();};};

	// Per-thread field sets, created once against the matching container and reused for every event
	public final ThreadLocal<CommodityCancelFieldSet> threadLocalCommodityCancelFieldSet = new ThreadLocal<CommodityCancelFieldSet>() 					{ 
		@Override
		protected CommodityCancelFieldSet initialValue(){ 
			// initialValue runs lazily on a thread's first get(), not during field initialization,
			// so the manager field assigned in the constructor is already set by the time the
			// container is looked up.
			XCRealtimeCommoditySummary container =(XCRealtimeCommoditySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY);
			return new CommodityCancelFieldSet(container);
			} 
	};
	
	public final ThreadLocal<CommodityCorrectionFieldSet> threadLocalCommodityCorrectionFieldSet= new ThreadLocal<CommodityCorrectionFieldSet>() 			{ 
		@Override
		protected CommodityCorrectionFieldSet initialValue(){ 
			XCRealtimeCommoditySummary container =(XCRealtimeCommoditySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY);
			return new CommodityCorrectionFieldSet(container);
			} 
	};
	
	public final ThreadLocal<CommodityQuoteFieldSet> threadLocalCommodityQuoteFieldSet = new ThreadLocal<CommodityQuoteFieldSet>() 						{ 
		@Override
		protected CommodityQuoteFieldSet initialValue(){ 
			XCRealtimeCommoditySummary container =(XCRealtimeCommoditySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY);
			return new CommodityQuoteFieldSet(container);
			} 
	};
	
	public final ThreadLocal<CommodityRefreshFieldSet> threadLocalCommodityRefreshFieldSet = new ThreadLocal<CommodityRefreshFieldSet>() 					{ 
		@Override
		protected CommodityRefreshFieldSet initialValue(){ 
			XCRealtimeCommoditySummary container =(XCRealtimeCommoditySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY);
			return new CommodityRefreshFieldSet(container);
			} 
	};
	
	public final ThreadLocal<CommodityTradeFieldSet> threadLocalCommodityTradeFieldSet = new ThreadLocal<CommodityTradeFieldSet>() 						{ 
		@Override
		protected CommodityTradeFieldSet initialValue(){ 
			XCRealtimeCommoditySummary container =(XCRealtimeCommoditySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY);
			return new CommodityTradeFieldSet(container);
			} 
	};
	
	/**
	 * Equity field sets are built against the LEVEL_ONE_EQUITY container cast to
	 * XCRealtimeEquitySummary, in the same way the commodity ones use LEVEL_ONE_COMMODITY.
	 */
	public final ThreadLocal<EquityCancelFieldSet> threadLocalEquityCancelFieldSet = new ThreadLocal<EquityCancelFieldSet>() 							{ 
		@Override
		protected EquityCancelFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityCancelFieldSet(container);
			} 
	};
	
	public final ThreadLocal<EquityCorrectionFieldSet> threadLocalEquityCorrectionFieldSet = new ThreadLocal<EquityCorrectionFieldSet>() 					{ 
		@Override
		protected EquityCorrectionFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityCorrectionFieldSet(container);
			} 
	};
	
	/**
	 * Read only by orderImbalance, which formats its own output rather than going through
	 * populateAndEmitTuple.
	 */
	public final ThreadLocal<EquityOrderImbalanceFieldSet> threadLocalEquityOrderImbalanceFieldSet = new ThreadLocal<EquityOrderImbalanceFieldSet>() 				{ 
		@Override
		protected EquityOrderImbalanceFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityOrderImbalanceFieldSet(container);
			} 
	};
	
	public final ThreadLocal<EquityQuoteFieldSet> threadLocalEquityQuoteFieldSet = new ThreadLocal<EquityQuoteFieldSet>() 								{ 
		@Override
		protected EquityQuoteFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityQuoteFieldSet(container);
			} 
	};
	
	public final ThreadLocal<EquityRefreshFieldSet> threadLocalEquityRefreshFieldSet = new ThreadLocal<EquityRefreshFieldSet>() 							{ 
		@Override
		protected EquityRefreshFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityRefreshFieldSet(container);
			} 
	};
	
	public final ThreadLocal<EquityTradeFieldSet> threadLocalEquityTradeFieldSet = new ThreadLocal<EquityTradeFieldSet>() 								{ 
		@Override
		protected EquityTradeFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityTradeFieldSet(container);
			} 
	};
	
	public final ThreadLocal<EquityTradingActionFieldSet> threadLocalEquityTradingActionFieldSet = new ThreadLocal<EquityTradingActionFieldSet>() 				{ 
		@Override
		protected EquityTradingActionFieldSet initialValue(){ 
			XCRealtimeEquitySummary container =(XCRealtimeEquitySummary)manager.getContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY);
			return new EquityTradingActionFieldSet(container);
			} 
	};

	
	/**
	 * Source of configuration, output ports, per-thread tuples and the error/status reporting used
	 * by every callback.
	 */
	private ExegyInputAdapter adapter;
	/**
	 * Package-visible and read from the anonymous ThreadLocal initializers; also supplies the
	 * field maps, logging and snapshot/pass-through state.
	 */
	ExegyInputManager manager;
	private org.slf4j.Logger logger;
	
	/**
	 * Output port numbers are read from the adapter once at construction; getPortNumber picks
	 * between them.
	 */
	private int equityPortNumber;
	private int commodityPortNumber;

	/**
	 * Option flags copied from the adapter at construction, so later changes on the adapter are
	 * not seen by this listener.
	 */
	private boolean includeCallbackNanotime;
	private boolean includeTickerPlantLatency;
	private boolean includeAdapterLatency;
	private boolean readCallbackTime;
	
	/**
	 * When true, only refresh or snapshot events are emitted; populateAndEmitTuple drops every
	 * other event type.
	 */
	private boolean noUpdates;

	/**
	 * Creates an instance with reference to the adapter and the manager
	 * @param adapter the input adapter that emits the tuples
	 * @param manager the adapter's input manager
	 * @param logger the logger instance
	 */
	public LevelOneListener(ExegyInputAdapter adapter, ExegyInputManager manager, org.slf4j.Logger logger) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
		this.equityPortNumber = adapter.getLevelOneEquityOutputPortNumber();
		this.commodityPortNumber = adapter.getLevelOneCommodityOutputPortNumber();
		
		this.includeCallbackNanotime = adapter.isIncludeReceiptNanotime();
		this.includeTickerPlantLatency = adapter.isIncludeTickerPlantLatency();
		// Adapter latency comes from the performance trace setting. For example,
		// includeCallbackNanotime=false and includeAdapterLatency=true still give
		// readCallbackTime=true, because the latency calculation subtracts the callback time.
		this.includeAdapterLatency = adapter.isAddPerformanceTrace();
		
		// If need to either include the callback nanotime or we are adding a performance trace
		this.readCallbackTime = includeCallbackNanotime || includeAdapterLatency;
		this.noUpdates = adapter.isRefreshOnly();
	}
	
	/**
	 * Gets the appropriate output port number, based on whether it is equity or commodity
	 * @param isEquity whether equity or commodity
	 * @return the output port number to emit the tuple to
	 */
	private int getPortNumber(boolean isEquity) {
		// For example, isEquity=true returns the level one equity port, and false returns the
		// commodity port.
		return isEquity ? this.equityPortNumber : this.commodityPortNumber;
	}

	/**
	 * Method implementation for the commodity cancel callback
	 */
	@Override
	public void commodityCancel(XCEventCommodityCancel xcEvent) {
		// The timestamp is taken before any logging or field reads, so the adapter latency covers
		// all of the callback's work. When no option needs it, 0L is used to avoid the nanoTime
		// call.
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		// Uses the three-argument logEventStatus overload, as the cancel, correction, subscribe,
		// order imbalance and trading action callbacks also do.
		manager.logEventStatus(this, xcEvent, logger);
		CommodityCancelFieldSet commodityCancelfs =threadLocalCommodityCancelFieldSet.get();
		// Loads the event's values into the reused field set; this must happen before setEvent,
		// which binds the wrapper to the already-filled field set.
		commodityCancelfs.get(xcEvent);
		// setEvent returns the wrapper as a LevelOneEvent; null is passed as the field set
		// argument and false sends it to the commodity tuple and port.
		populateAndEmitTuple(callbackTime, threadLocalEventCommodityCancel.get().setEvent(xcEvent, commodityCancelfs), null, false);
	}

	/**
	 * Method implementation for the commodity correction callback
	 */
	@Override
	public void commodityCorrection(XCEventCommodityCorrection xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger);
		CommodityCorrectionFieldSet commodityCorrectionfs =threadLocalCommodityCorrectionFieldSet.get();
		commodityCorrectionfs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventCommodityCorrection.get().setEvent(xcEvent, commodityCorrectionfs), null, false);
	}

	/**
	 * Method implementation for the commodity quote callback
	 */
	@Override
	public void commodityQuote(XCEventCommodityQuote xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		// Quote, trade and refresh callbacks use the overload with a trailing false flag.
		manager.logEventStatus(this, xcEvent, logger, false);
		CommodityQuoteFieldSet commodityQuotefs =threadLocalCommodityQuoteFieldSet.get();
		commodityQuotefs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventCommodityQuote.get().setEvent(xcEvent, commodityQuotefs), null, false);
	}

	/**
	 * Method implementation for the commodity refresh callback
	 */
	@Override
	public void commodityRefresh(XCEventCommodityRefresh xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger, false);
		CommodityRefreshFieldSet commodityRefreshfs =threadLocalCommodityRefreshFieldSet.get();
		commodityRefreshfs.get(xcEvent);
		
		// A refresh whose getObject() is not an XCContainer cannot be looked up for snapshot
		// state, so it is reported and dropped; the field set has already been filled by then but
		// nothing is emitted.
		XCContainer container = (xcEvent.getObject() instanceof XCContainer ? (XCContainer) xcEvent.getObject() : null);
		if (container == null) {
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, ExegyStatusPort.Action.Failed, xcEvent.getKey(), "Invalid container in commodity refresh.  Message will be discarded.", null);
			return;
		}

		String symbol = xcEvent.getKey();
		// The manager decides from container, symbol and slot whether this refresh answers a
		// snapshot request rather than a subscription.
		boolean isSnapshot = manager.isSnapshot(container, symbol, xcEvent.getSlot());

		LevelOneEvent event;
		// The same refresh data is wrapped as either a snapshot or a refresh event, which changes
		// the message type and how PassThru data is looked up later.
		if (isSnapshot)
			event = threadLocalEventCommoditySnapshot.get();
		else
			event = threadLocalEventCommodityRefresh.get();
		populateAndEmitTuple(callbackTime, event.setEvent(xcEvent, commodityRefreshfs), null, false);
		// The snapshot entry is removed only after emitting, so it is still registered when
		// populateAndEmitTuple fetches the snapshot PassThru data by container, key and slot.
		if (isSnapshot)
			manager.removeSnapshot(container,symbol);
	}

	/**
	 * Method implementation for the commodity trade callback
	 */
	@Override
	public void commodityTrade(XCEventCommodityTrade xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger, false);
		CommodityTradeFieldSet commodityTradefs =threadLocalCommodityTradeFieldSet.get();
		commodityTradefs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventCommodityTrade.get().setEvent(xcEvent, commodityTradefs), null, false);
	}

	/**
	 * Method implementation for the subscribe callback
	 */
	@Override
	public void subscribe(XCEventSubscribe xcEvent) {
		// Any callback status other than 1107 is passed to the manager's normal logging; status
		// 1107 is reported on the status port as SubscribeFailed for the key.
		if (xcEvent.getCallbackStatus() != 1107) {
			manager.logEventStatus(this, xcEvent, logger);
		}
		else {
			adapter.onStatus(ExegyStatusPort.EventType.Subscription, ExegyStatusPort.Action.SubscribeFailed, xcEvent.getKey(), String.format("Error subscribing to %s", xcEvent.getKey()));
		}
	}

	/**
	 * Method implementation for the equity cancel callback
	 */
	@Override
	public void equityCancel(XCEventEquityCancel xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger);
		EquityCancelFieldSet equityCancelfs =threadLocalEquityCancelFieldSet.get();
		equityCancelfs.get(xcEvent);
		// true selects the equity tuple, the equity field map and the equity output port in
		// populateAndEmitTuple.
		populateAndEmitTuple(callbackTime, threadLocalEventEquityCancel.get().setEvent(xcEvent, equityCancelfs), null, true);
	}

	/**
	 * Method implementation for the equity correction callback
	 */
	@Override
	public void equityCorrection(XCEventEquityCorrection xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger);
		EquityCorrectionFieldSet equityCorrectionfs =threadLocalEquityCorrectionFieldSet.get();
		equityCorrectionfs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventEquityCorrection.get().setEvent(xcEvent, equityCorrectionfs), null, true);
	}

	/**
	 * Method implementation for the equity quote callback
	 */
	@Override
	public void equityQuote(XCEventEquityQuote xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger, false);
		EquityQuoteFieldSet equityQuotefs =threadLocalEquityQuoteFieldSet.get();
		equityQuotefs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventEquityQuote.get().setEvent(xcEvent,equityQuotefs), null, true);
	}

	/**
	 * Method implementation for the equity refresh callback
	 */
	@Override
	public void equityRefresh(XCEventEquityRefresh xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger, false);
		EquityRefreshFieldSet equityRefreshfs =threadLocalEquityRefreshFieldSet.get();
		equityRefreshfs.get(xcEvent);
		// The same container check as commodityRefresh: a non-container object logs an error and
		// discards the event.
		XCContainer container = (xcEvent.getObject() instanceof XCContainer ? (XCContainer) xcEvent.getObject() : null);
		if (container == null) {
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, ExegyStatusPort.Action.Failed, xcEvent.getKey(), "Invalid container in equity refresh.  Message will be discarded.", null);
			return;
		}

		String symbol = xcEvent.getKey();
		boolean isSnapshot = manager.isSnapshot(container, symbol, xcEvent.getSlot());

		LevelOneEvent event;
		if (isSnapshot)
			event = this.threadLocalEventEquitySnapshot.get();
		else
			event = this.threadLocalEventEquityRefresh.get();

		// Unlike the other callbacks, the equity refresh passes its field set as the fs argument.
		populateAndEmitTuple(callbackTime, event.setEvent(xcEvent, equityRefreshfs), equityRefreshfs, true);
		if (isSnapshot)
			manager.removeSnapshot(container,symbol);

	}

	/**
	 * Method implementation for the equity trade callback
	 */
	@Override
	public void equityTrade(XCEventEquityTrade xcEvent) {
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger, false);
		EquityTradeFieldSet equityTradefs =threadLocalEquityTradeFieldSet.get();
		equityTradefs.get(xcEvent);
		populateAndEmitTuple(callbackTime, threadLocalEventEquityTrade.get().setEvent(xcEvent, equityTradefs), null, true);
	}

	/**
	 * Method implementation for the indicative price callback
	 */
	@Override
	public void indicativePrice(XCEventIndicativePrice xcEvent) {
		// Indicative price events are ignored; the method is required by the listener interface
	}

	/**
	 * Method implementation for the order imbalance callback
	 */
	@Override
	public void orderImbalance(XCEventOrderImbalance xcEvent) {
		// No callback time is taken here, because this path does not use populateAndEmitTuple and
		// emits no latency fields.
		manager.logEventStatus(this, xcEvent, logger);
		EquityOrderImbalanceFieldSet equityOrderImbalancefs =threadLocalEquityOrderImbalanceFieldSet.get();
		equityOrderImbalancefs.get(xcEvent);

		try {
			// Read values from the field set
			final int priceType = equityOrderImbalancefs.price_type;
			final int orderImbalanceType = equityOrderImbalancefs.type;
			final String orderImbalanceTypeString = XCConvert.orderImbalanceTypeToString(orderImbalanceType);
			final String auctionTypeString = ExegyUtil.getorderImbalanceAuctionTypeString(equityOrderImbalancefs.auction_type);


			// The adapter setting chooses the output: a dedicated order imbalance tuple when
			// enabled, otherwise only a status message carrying the same values as text.
			if (adapter.isEnabledOrderImbalance()) {
				// Per-thread tuple from the adapter; every field written below is set on each
				// event, so values left by this thread's previous imbalance are overwritten.
				Tuple tuple = adapter.threadLocalOrderImbanaceTuple.get();

				tuple.setString("symbol", xcEvent.getKey());
				tuple.setString("type", orderImbalanceTypeString);
				tuple.setString("auctionType", auctionTypeString);
				tuple.setInt("pairedVolume", equityOrderImbalancefs.paired_volume);

				// Each price field is looked up by name in the tuple's schema and written through
				// setTuplePriceField with the event's price type.
				ExegyUtil.setTuplePriceField(tuple, tuple.getSchema().getField("referencePrice"), equityOrderImbalancefs.reference_price, priceType);
				ExegyUtil.setTuplePriceField(tuple, tuple.getSchema().getField("nearPrice"), equityOrderImbalancefs.near_price, priceType);
				ExegyUtil.setTuplePriceField(tuple, tuple.getSchema().getField("farPrice"), equityOrderImbalancefs.far_price, priceType);

				tuple.setString("symbolType", ExegyUtil.getSymbolTypesString(equityOrderImbalancefs.symbol_type));
				tuple.setString("priceType", ExegyUtil.getPriceTypesString(priceType));
				tuple.setInt("lineId", equityOrderImbalancefs.line_id);
				tuple.setBoolean("isBoundary", xcEvent.isBoundary());
				tuple.setBoolean("shortSaleRestricted", equityOrderImbalancefs.short_sale_restricted);
				tuple.setLong("sequence", equityOrderImbalancefs.sequence);
				tuple.setString("instrumentStatus", ExegyUtil.getInstrumentStatusString(equityOrderImbalancefs.instrument_status));
				tuple.setString("marketStatus", ExegyUtil.getMarketStatusString(equityOrderImbalancefs.market_status));
				tuple.setInt("imbalanceVolume", equityOrderImbalancefs.imbalance_volume);

				// Sent with sendOutput on the order imbalance port, not with sendOutputAsync as
				// level one tuples are.
				adapter.sendOutput(adapter.getOrderImbalanceOutputPortNumber(), tuple);
			}
			else {

				// The same fields as the tuple branch, formatted into one string that becomes the
				// object of the status event; prices are rendered with XCConvert.priceToString
				// using the price type.
				String object = String.format(
						"Symbol: %s, Auction type: %s, Far price: %s, Instrument status: %s, Line ID: %d, " +
								"Market status: %s, Near price: %s, Paired volume: %d, Reference price: %s, " +
								"Sequence: %d, Symbol type: %s, Imbalance type: %s, Boundary: %s, Short sale restricted: %s, Imbalance Volume: %s, Price Type: %s",
								xcEvent.getKey(), auctionTypeString, XCConvert.priceToString(equityOrderImbalancefs.far_price, priceType),
								ExegyUtil.getInstrumentStatusString(equityOrderImbalancefs.instrument_status), equityOrderImbalancefs.line_id,
								ExegyUtil.getMarketStatusString(equityOrderImbalancefs.market_status), XCConvert.priceToString(equityOrderImbalancefs.near_price, priceType),
								equityOrderImbalancefs.paired_volume, XCConvert.priceToString(equityOrderImbalancefs.reference_price, priceType),
								equityOrderImbalancefs.sequence, ExegyUtil.getSymbolTypesString(equityOrderImbalancefs.symbol_type),
								orderImbalanceTypeString, xcEvent.isBoundary(), equityOrderImbalancefs.short_sale_restricted, equityOrderImbalancefs.imbalance_volume,
								ExegyUtil.getPriceTypesString(priceType));

				adapter.onStatus(ExegyStatusPort.EventType.ExegyEvent, ExegyStatusPort.Action.OrderImbalance, object, String.format("Received order imbalance event"));
			}
		}
		catch (Exception e) {
			// Any failure while reading or emitting is reported as an internal EventError, naming
			// the event class; the event is not retried.
			String object = XCEventOrderImbalance.class.getSimpleName();
			adapter.logError(ExegyStatusPort.EventType.Internal, ExegyStatusPort.Action.EventError, object, String.format("Error processing %s event: %s", object, e.getMessage()), e);
		}

	}

	/**
	 * Method implementation for the trading action callback
	 */
	@Override
	public void tradingAction(XCEventTradingAction xcEvent) {
		// Trading actions are equity-only and go through the common populate path with
		// isEquity=true.
		long callbackTime = this.readCallbackTime ? System.nanoTime() : 0L;
		manager.logEventStatus(this, xcEvent, logger);
		EquityTradingActionFieldSet equityTradingActionfs =threadLocalEquityTradingActionFieldSet.get();
		equityTradingActionfs.get(xcEvent);

		populateAndEmitTuple(callbackTime, threadLocalEventTradingAction.get().setEvent(xcEvent,equityTradingActionfs), null, true);
	}


	/**
	 * Populate the Tuple for the output port and emit it
	 * @param callbackTime the callback nanotime, if included in the schema or performance trace
	 * @param event the level one event to emit
	 * @param fs the field set the event was read from, or null
	 * @param isEquity whether the event is an equity or a commodity event
	 */
	private void populateAndEmitTuple(long callbackTime, LevelOneEvent event, XCFieldSet fs,boolean isEquity) {
		// In refresh-only mode, any event that is neither a refresh nor a snapshot returns here
		// before any tuple is touched.
		if (this.noUpdates && !event.isRefreshOrSnapshot()) {
			return;
		}

		try {
			Tuple tuple;
			// Each thread reuses one tuple per asset class, owned by the adapter.
			if (isEquity) {
				tuple = adapter.threadLocalLevelOneEquityTuple.get();
			}
			else {
				tuple = adapter.threadLocalLevelOneCommodityTuple.get();
			}
			// Clearing is required because the tuple is reused and not every field is written for
			// every event type; without it, values from this thread's previous event would leak
			// into the output.
			tuple.clear();

			int priceType;
			// Price type is fetched once up front because every price field and the traded value
			// conversion depend on it.
			try {
				priceType = event.getPriceType();
			}
			catch (Exception e) {
				// Failure here rethrows into the outer catch, discarding the whole message; the
				// original exception is attached as the cause only when debug logging is on.
				throw new Exception(String.format("Error retriving price type from equity %s message: %s. Message will be discarded.", event.getEventTypeName().toLowerCase(), e.getMessage()), (logger.isDebugEnabled() ? e : null));
			}


			// Holds the schema field for adapter latency so it can be written after all other
			// fields are done.
			Schema.Field performanceTraceField = null;

			// The field map lists which Exegy field IDs are mapped to which schema fields; each
			// entry is handled independently below.
			ExegyInputManager.FieldMap[] fields = isEquity?manager.levelOneEquityFields:manager.levelOneCommodityFields;
			// Iterate over the fields for that message
			for (ExegyInputManager.FieldMap fieldMap: fields) {
				// Check the type of message is valid for that FieldID
				if (!event.isValidFieldForEventType(fieldMap.exegyFieldID)) {
					// Fields that are not defined for this event type are skipped and remain
					// cleared in the tuple.
					continue;
				}

				Schema.Field sbField = fieldMap.sbField;

				try {
					// Prices go through setTuplePriceField with the event's price type, times
					// through setTupleTimestampField, and status and type codes are turned into
					// strings by ExegyUtil.
					switch (fieldMap.exegyFieldID) {


					case XC_MESSAGE_TYPE:
						// Writes the numeric value of the event type enum, not its name.
						tuple.setInt(sbField, event.getEventType().value());
						break;


					case XC_SYMBOL:
						tuple.setString(sbField, event.getKey());
						break;

					case XC_EXCHANGE_TIME:
						// Exchange hitime is converted by ExegyUtil into the tuple's timestamp
						// representation.
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getExchangeHitime());
						break;

					case XC_SEQUENCE:
						tuple.setLong(sbField, event.getSequence());
						break;

					case XC_INSTRUMENT_STATUS:
						tuple.setString(sbField, ExegyUtil.getInstrumentStatusString(event.getInstrumentStatus()));
						break;

					case XC_MARKET_STATUS:
						tuple.setString(sbField, ExegyUtil.getMarketStatusString(event.getMarketStatus()));
						break;


					case XC_CLOSE_PRICE:
						// Price fields are scaled by the price type read once above.
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getClosePrice(), priceType);
						break;

					case XC_CLOSE_TIME:
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getCloseExtime());
						break;

					case XC_CLOSE_EXCH:
						tuple.setString(sbField, event.getCloseExch());
						break;

					case XC_CLOSE_SIZE:
						tuple.setInt(sbField, event.getCloseSize());
						break;

					case XC_CURRENCY:
						tuple.setString(sbField, event.getCurrency());
						break;

					case XC_SYMBOL_TYPE:
						tuple.setString(sbField, ExegyUtil.getSymbolTypesString(event.getSymbolType()));
						break;

					case XC_PRIME_EXCH:
						tuple.setString(sbField, event.getPrimeExch());
						break;

					case XC_SHORT_SALE_RESTRICTED:
						tuple.setBoolean(sbField, event.isShortSaleRestricted());
						break;

					case XC_BID_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getBidPrice(), priceType);
						break;

					case XC_ASK_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getAskPrice(), priceType);
						break;

					case XC_BID_SIZE:
						tuple.setInt(sbField, event.getBidSize());
						break;

					case XC_ASK_SIZE:
						tuple.setInt(sbField, event.getAskSize());
						break;

					case XC_BID_EXCHANGE:
						tuple.setString(sbField, event.getBidExchange());
						break;

					case XC_ASK_EXCHANGE:
						tuple.setString(sbField, event.getAskExchange());
						break;

					case XC_BID_TIME:
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getBidExtime());
						break;

					case XC_ASK_TIME:
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getAskExtime());
						break;

					case XC_LAST_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getLastPrice(), priceType);
						break;

					case XC_TRADE_TIME:
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getTradeTime());
						break;

					case XC_PREV_CLOSE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getPrevClose(), priceType);
						break;

					case XC_LAST_SIZE:
						tuple.setInt(sbField, event.getLastSize());
						break;

					case XC_LAST_EXCH:
						tuple.setString(sbField, event.getLastExch());
						break;

					case XC_TRADE_TICK:
						// Trade tick flags are written as the integer value of the flags object.
						tuple.setInt(sbField, event.getTradeTickFlags().value());
						break;

					case XC_TOTAL_CHANGE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getTotalChange(), priceType);
						break;

					case XC_TRADE_UNITS:
						// Trade units are written as the raw price type code from the event.
						tuple.setInt(sbField, event.getPriceType());
						break;

					case XC_VOLUME:
						tuple.setInt(sbField, event.getVolume());
						break;

					case XC_VWAP_VOLUME:
						tuple.setInt(sbField, event.getVwapVolume());
						break;

					case XC_TRADED_VALUE:
						// Traded value is converted to a double with XCCvt using the price type
						// narrowed to short.
						tuple.setDouble(sbField, XCCvt.xcCvtTradedValueToDouble(event.getTradedValue(), (short)priceType));
						break;

					case XC_HIGH_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getHighPrice(), priceType);
						break;

					case XC_LOW_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getLowPrice(), priceType);
						break;

					case XC_OPEN_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getOpenPrice(), priceType);
						break;

					case XC_SETTLEMENT_PRICE:
						ExegyUtil.setTuplePriceField(tuple, sbField, event.getSettlementPrice(), priceType);
						break;

					case XC_SETTLEMENT_DATE:
						ExegyUtil.setTupleTimestampField(tuple, sbField, event.getSettlementDate());
						break;
						
					// Special/extra fields.
					case XC_ADAPTER_CALLBACK_NANOTIME:
						// callbackTime is non-zero here because includeCallbackNanotime also sets
						// readCallbackTime.
						if (this.includeCallbackNanotime) {
							tuple.setLong(sbField, callbackTime);
						}
						break;

					case XC_TICKER_PLANT_LATENCY_NANOS:
						// Written only when enabled and the event's receive hitime is valid; for
						// example, a callback hitime of 2,000,300 and a receive hitime of
						// 2,000,000 give 300.
						if (this.includeTickerPlantLatency && event.isReceiveHitimeValid()) {
							// Latency is callback time minus receipt timestamp
							tuple.setLong(sbField, event.getXcapiCallbackHitime() - event.getReceiveHitime());
						}
						break;

					case XC_ADAPTER_LATENCY_NANOS:
						// Store the mapped field and populate after we have iterated all fields
						if (includeAdapterLatency) {
							// Only the field is remembered here; the value is written after the
							// loop so the measurement includes populating every field.
							performanceTraceField = sbField;
						}
						break;

					// Field IDs without a case, including the ones handled outside this switch,
					// leave the tuple field cleared.
					default:
						break;
					}

				}
				catch (Exception e) {
					// A failing field is logged and the loop continues, so one bad field does not
					// drop the tuple; that field stays cleared.
					String message = String.format("Error retrieving field '%s' from %s %s message: %s", 
							sbField.getName(),
							ExegyInputManager.getContainerTypeString(isEquity), event.getEventTypeName().toLowerCase(), e.getMessage());
					adapter.logError(ExegyStatusPort.EventType.ExegyEvent, ExegyStatusPort.Action.Failed, event.getKey(), message, e);
				}
			}


			// Example: a callbackTime of 1,000,000 and a nanoTime of 1,004,500 here store 4,500
			// ns. This measurement does not cover the PassThru lookup or the send below.
			if (includeAdapterLatency && performanceTraceField != null) {
				// Latency is time now minus the beginning of the callback time
				tuple.setLong(performanceTraceField, (System.nanoTime() - callbackTime));
			}
			
			
			// PassThru is filled only when the output schema declares it; the value comes from the
			// manager, not from the Exegy event.
			if (tuple.getSchema().hasField("PassThru")) {
				Object passThru=null;
				// Snapshots look up data by container, key and slot, while subscriptions use
				// container and key; the cast assumes the event's object is an XCContainer.
				if (event.isSnapshot()) 
					passThru = manager.getSnapshotPassThruData((XCContainer)event.getObject(), event.getKey(), event.getSlot());
				else
					passThru = manager.getSubscriptionPassThruData((XCContainer)event.getObject(), event.getKey());
				tuple.setField("PassThru", passThru);
			}


			// Send the output tuple
			adapter.sendOutputAsync(getPortNumber(isEquity), tuple);
		}
		catch (Exception e) {
			// Errors outside the per-field loop, including a price type failure or a send failure,
			// discard the whole message and report it with the event's key.
			String message = String.format("Error processing %s %s: %s. Message will be discarded.", ExegyInputManager.getContainerTypeString(isEquity), event.getEventTypeName().toLowerCase(), e.getMessage());
			adapter.logError(ExegyStatusPort.EventType.ExegyEvent, ExegyStatusPort.Action.Failed, event.getKey(), message, e);
		}
	}

}
