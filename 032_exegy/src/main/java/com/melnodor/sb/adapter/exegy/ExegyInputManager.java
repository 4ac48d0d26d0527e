/*
 * Connects an input adapter to a ticker plant through XCAPI and turns the tuples arriving on its
 * input ports into container requests for level one, price book, key list, basket and halted-price
 * data. A connection loop builds the session and its containers whenever a connection is wanted
 * but missing. Subscribe tuples go onto a queue that one thread drains with optional throttling,
 * and each live subscription's slot and pass-through value is recorded per container so listener
 * callbacks can look them up. Separate threads clear slots, set halted prices and refresh the
 * basket list, so callbacks can ask for that work without doing it themselves. init must run
 * before any tuple is processed, and suspend and resume move the active subscriptions aside and
 * then queue them again.
 */
package com.melnodor.sb.adapter.exegy;

import com.exegy.xcapi.XCContainer;
import com.exegy.xcapi.XCConvert;
import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventSessionStatus;
import com.exegy.xcapi.XCException;
import com.exegy.xcapi.XCObject;
import com.exegy.xcapi.XCReadwriteBasketDefinition;
import com.exegy.xcapi.XCReadwriteKeylistDefinition;
import com.exegy.xcapi.XCRealtimeBasketList;
import com.exegy.xcapi.XCRealtimeBasketSummary;
import com.exegy.xcapi.XCRealtimeCommoditySummary;
import com.exegy.xcapi.XCRealtimeEquitySummary;
import com.exegy.xcapi.XCRealtimePriceBookSummary;
import com.exegy.xcapi.XCRealtimePriceBookSummaryListener;
import com.exegy.xcapi.XCSessionTicker;
import com.exegy.xcapi.XCStaticBasketConstituent;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.exegy.listeners.BasketConstituentListener;
import com.melnodor.sb.adapter.exegy.listeners.BasketDefinitionListener;
import com.melnodor.sb.adapter.exegy.listeners.BasketListListener;
import com.melnodor.sb.adapter.exegy.listeners.BasketSummaryListener;
import com.melnodor.sb.adapter.exegy.listeners.KeyListDefinitionListener;
import com.melnodor.sb.adapter.exegy.listeners.LevelOneListener;
import com.melnodor.sb.adapter.exegy.listeners.PriceBookListener;
import com.melnodor.sb.adapter.exegy.listeners.SessionListener;
import com.melnodor.sb.util.Util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Serves as the connection thread's runnable, while its inner runnables share its maps, flags,
 * adapter and logger. Every worker loop keeps running while debugging or while the adapter should
 * run, and exits once stopDebugging is set.
 */
public class ExegyInputManager implements Runnable {

    /**
     * Used as the source name on connection status events and in every connect and disconnect
     * message.
     */
    private static final String TICKER_PLANT_NAME = "Exegy Ticker Plant";
    /**
     * These names label the threads that init either registers with the adapter or starts directly
     * in debugging mode.
     */
    private static final String CONNECTION_THREAD_NAME = "ConnectionThread";
    private static final String SUBSCRIBE_THREAD_NAME = "SubscribeThread";
    private static final String CLEAR_CONTAINER_SLOT_THREAD_NAME = "CleanContainerSlotThread";
    private static final String BASKET_LIST_REFRESH_THREAD_NAME = "BasketListRefreshThread";
    private static final String SET_HALTED_PRICE_THREAD_NAME = "SetHaltedPriceThread";

    /**
     * Passed as the slot argument to requestItem by subscribe and by the halted-price path. In
     * subscribe the slot that requestItem returns, not this value, is the one that gets recorded.
     */
    public static final int UNDEFINED = -1;
    public static final int INVALID_PORT = -1;

    /**
     * In milliseconds. It is both the connection loop's retry interval and the length of the
     * subscription throttling window.
     */
    private static final int ONE_SECOND = 1000;

    // Key list definition containers
    public static final int KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_COUNT = 1;
    // Slot used for key list definition save and delete requests
    public static final int KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_NUMBER = 0;
    /**
     * Sizes the refresh container. Each distinct key that gets refreshed keeps the slot nextSlot
     * gave it in keyListDefinitionMap.
     */
    public static final int KEY_LIST_DEFINITION_REFRESH_CONTAINER_SLOT_COUNT = 1000;

    // Basket containers
    public static final int BASKET_CONTAINER_SLOT_COUNT = 1000;
    /**
     * The basket list is always requested into this slot with a null key. forceBasketListRefresh
     * clears the slot before each request.
     */
    public static final int BASKET_LIST_CONTAINER_SLOT_NUMBER = 0;

    // Valid values for 'subscriptionType'
    public static final String SUBSCRIPTION_TYPE_LEVEL_ONE = "level_one";
    public static final String SUBSCRIPTION_TYPE_PRICE_BOOK = "price_book";
    /**
     * Matched by validateStringField without regard to case, so "LEVEL_ONE" is accepted and
     * returned as it was written; later checks compare it against the constants.
     */
    public static final String[] VALID_SUBSCRIPTION_TYPES = new String[] {
            SUBSCRIPTION_TYPE_LEVEL_ONE, SUBSCRIPTION_TYPE_PRICE_BOOK };
    /**
     * Inverse of the level-one test in processSubscriptionTuple: true gives "level_one" and false
     * gives "price_book".
     */
    public static String getSubscriptionTypeString(boolean isLevelOne) {
        return (isLevelOne ? SUBSCRIPTION_TYPE_LEVEL_ONE : SUBSCRIPTION_TYPE_PRICE_BOOK);
    }

    // Valid values for 'containerType'
    public static final String CONTAINER_TYPE_EQUITY = "equity";
    public static final String CONTAINER_TYPE_COMMODITY = "commodity";
    /**
     * Validated the same way as the subscription types. Any value other than equity counts as
     * commodity once it has passed validation.
     */
    public static final String[] VALID_CONTAINER_TYPES = new String[] {
            CONTAINER_TYPE_EQUITY, CONTAINER_TYPE_COMMODITY };
    /**
     * true gives "equity" and false gives "commodity".
     */
    public static String getContainerTypeString(boolean isEquity) {
        return (isEquity ? CONTAINER_TYPE_EQUITY : CONTAINER_TYPE_COMMODITY);
    }

    // Supported command values
    public static final String SUBSCRIBE_COMMAND = "subscribe";
    public static final String UNSUBSCRIBE_COMMAND = "unsubscribe";
    public static final String REFRESH_COMMAND = "refresh";
    public static final String SAVE_COMMAND = "save";
    public static final String SUBSCRIBE_ALL_COMMAND = "subscribeAll";
    public static final String DELETE_COMMAND = "delete";
    public static final String SUBSCRIBE_NAV_COMMAND = "subscribeNav";
    public static final String UNSUBSCRIBE_NAV_COMMAND = "unsubscribeNav";

    /**
     * Commands accepted on the subscribe port. Any other value is rejected when the subscribe
     * thread validates the tuple, not when the tuple is queued.
     */
    private static final String[] VALID_SUBSCRIPTION_COMMANDS =
        new String[] { SUBSCRIBE_COMMAND, UNSUBSCRIBE_COMMAND };

    private static final String[] VALID_KEY_LIST_DEFINITION_COMMANDS =
        new String[] { REFRESH_COMMAND, SAVE_COMMAND, DELETE_COMMAND };

    /**
     * Holds both the basket definition commands and the nav commands. processBasketTuple handles
     * the first group in one if-chain and the nav pair in a second chain.
     */
    private static final String[] VALID_BASKET_COMMANDS =
        new String[] {
            REFRESH_COMMAND, SAVE_COMMAND, DELETE_COMMAND, SUBSCRIBE_COMMAND,
            SUBSCRIBE_ALL_COMMAND, UNSUBSCRIBE_COMMAND, SUBSCRIBE_NAV_COMMAND,
            UNSUBSCRIBE_NAV_COMMAND };

    /**
     * Keyed by the lower-cased command so that getBasketFailureAction can find an entry whatever
     * the case of the tuple's command.
     */
    private static final Map<String, ExegyStatusPort.Action> basketFailureActions =
        new HashMap<String, ExegyStatusPort.Action>();

    static {
        basketFailureActions.put(REFRESH_COMMAND.toLowerCase(), ExegyStatusPort.Action.RefreshFailed);
        basketFailureActions.put(SAVE_COMMAND.toLowerCase(), ExegyStatusPort.Action.SaveFailed);
        basketFailureActions.put(DELETE_COMMAND.toLowerCase(), ExegyStatusPort.Action.DeleteFailed);
        basketFailureActions.put(SUBSCRIBE_COMMAND.toLowerCase(), ExegyStatusPort.Action.SubscribeFailed);
        basketFailureActions.put(SUBSCRIBE_ALL_COMMAND.toLowerCase(), ExegyStatusPort.Action.SubscribeAllFailed);
        basketFailureActions.put(UNSUBSCRIBE_COMMAND.toLowerCase(), ExegyStatusPort.Action.UnsubscribeFailed);
        basketFailureActions.put(SUBSCRIBE_NAV_COMMAND.toLowerCase(), ExegyStatusPort.Action.SubscribeNavFailed);
        basketFailureActions.put(UNSUBSCRIBE_NAV_COMMAND.toLowerCase(), ExegyStatusPort.Action.UnsubscribeNavFailed);
    }

    /**
     * A null command, as when validation failed before a command was read, or an unknown one
     * returns defaultAction. For example "SubscribeAll" becomes "subscribeall" and maps to
     * SubscribeAllFailed, while null with Rejected returns Rejected.
     */
    public ExegyStatusPort.Action getBasketFailureAction(String command, ExegyStatusPort.Action defaultAction) {
        ExegyStatusPort.Action ret = (command == null ? null : basketFailureActions.get(command.toLowerCase()));
        return (ret == null ? defaultAction : ret);
    }

    public static final String CONNECT_COMMAND = "connect";
    public static final String DISCONNECT_COMMAND = "disconnect";
    public static final String DUMP_DICT_COMMAND = "dumpDict";

    private static final String[] VALID_ADMIN_COMMANDS =
        new String[] { CONNECT_COMMAND, DISCONNECT_COMMAND, DUMP_DICT_COMMAND };

    /**
     * Lower-cased copy of the admin commands in declaration order, filled by the static block
     * below.
     */
    private static final Set<String> VALID_ADMIN_COMMAND_SET = new LinkedHashSet<String>();

    static {
        for (String command : VALID_ADMIN_COMMANDS) {
            VALID_ADMIN_COMMAND_SET.add(command.toLowerCase());
        }
    }

    /**
     * Created by connect. disconnect and a failed connect close it and set it back to null.
     */
    private XCSessionTicker session = null;
    /**
     * Kept as exact inverses of containerToContainerTypeMap: addContainer writes both, and
     * disconnect or a failed connect clears both together. This direction picks the container for
     * a subscription request, and the reverse direction tells callers which kind a container is.
     */
    private final Map<ExegyUtil.ContainerType, XCContainer> containerTypeToContainerMap =
        new LinkedHashMap<ExegyUtil.ContainerType, XCContainer>();
    private final Map<XCContainer, ExegyUtil.ContainerType> containerToContainerTypeMap =
        new LinkedHashMap<XCContainer, ExegyUtil.ContainerType>();

    /**
     * Throws for any container that was not registered through addContainer. That covers the key
     * list and basket containers, and also containers from an earlier session once disconnect has
     * cleared the maps.
     */
    private ExegyUtil.ContainerType getContainerType(XCContainer container) throws Exception {
        ExegyUtil.ContainerType type = containerToContainerTypeMap.get(container);
        if (type == null) {
            throw new Exception(String.format("Unknown %s container", container.getClass().getName()));
        }
        return type;
    }
    /**
     * These four helpers let listeners branch on the kind of container that raised a callback. An
     * unknown container raises an exception rather than returning false.
     */
    public boolean isLevelOneContainer(XCContainer container) throws Exception {
        return getContainerType(container).isLevelOne();
    }
    public boolean isEquityContainer(XCContainer container) throws Exception {
        return getContainerType(container).isEquity();
    }
    public boolean isAggregatedContainer(XCContainer container) throws Exception {
        return getContainerType(container).isAggregated();
    }
    public boolean isIncludeImpliedContainer(XCContainer container) throws Exception {
        return getContainerType(container).includeImplied();
    }
    /**
     * Uses only the simple class name. All price book variants are XCRealtimePriceBookSummary
     * instances, so they show the same identifier in log messages.
     */
    public String getContainerIdentifier(XCObject container) {
        return container.getClass().getSimpleName();
    }

    // The key list definitions and basket definitions containers
    XCReadwriteKeylistDefinition keyListDefinitionSaveContainer = null;
    /**
     * Like the other fields in this group, these are created in connect only when their feature is
     * enabled and stay null otherwise. They are not registered in the container-type maps.
     */
    public XCReadwriteKeylistDefinition keyListDefinitionRefreshContainer = null;
    XCReadwriteBasketDefinition basketDefinitionSaveContainer = null;
    public XCReadwriteBasketDefinition basketDefinitionRefreshContainer = null;
    public XCRealtimeBasketList basketListContainer = null;
    public XCRealtimeBasketSummary navBasketContainer = null;
    public XCStaticBasketConstituent haltedPriceContainer = null;

    /**
     * Sorted by name. setAvailableBaskets replaces the contents in place under
     * availableBasketsLock, and getAvailableBaskets hands out a copy made under the same lock, so
     * callers never iterate the live set.
     */
    private final Set<String> availableBaskets = new TreeSet<String>();
    public void setAvailableBaskets(Set<String> availableBaskets) {
        synchronized (availableBasketsLock) {
            this.availableBaskets.clear();
            this.availableBaskets.addAll(availableBaskets);
        }
    }
    public Set<String> getAvailableBaskets() {
        synchronized (availableBasketsLock) {
            return new TreeSet<String>(availableBaskets);
        }
    }
    /**
     * Declared after the methods that lock it, but instance fields are initialized before the
     * constructor body runs, so the lock exists before any call.
     */
    private final Object availableBasketsLock = new Object();

    /**
     * The run loop calls connect only while shouldConnect is true and connected is false.
     * shouldConnect starts from the adapter's connect-on-startup setting and disconnect clears it;
     * the connect admin command calls connect directly without changing it.
     */
    private boolean connected = false;
    private boolean shouldConnect = false;
    /**
     * connect sets connected and calls notifyAll while holding this monitor.
     */
    private final Object connectionWaiter = new Object();
    /**
     * Set by shutdown. From then on the worker threads discard whatever they dequeue, and
     * subscription errors are no longer logged.
     */
    private boolean shuttingDown = false;

    /**
     * Supplied by the constructor. They read pass-through values from subscribe and basket tuples,
     * and the subscribe one also shapes the tuples that resumed builds.
     */
    private Schema.Field subscribePassThruField = null;
    private Schema.Field basketPassThruField = null;

    // Various callbacks classes used with XCAPI containers
    private SessionListener sessionListener = null;
    /**
     * Created once in init and shared by every container of the matching kind built in each later
     * connect.
     */
    private LevelOneListener levelOneListener = null;
    private PriceBookListener priceBookListener = null;
    private KeyListDefinitionListener keyListDefinitionListener = null;
    private BasketDefinitionListener basketDefinitionSaveListener = null;
    private BasketDefinitionListener basketDefinitionRefreshListener = null;
    private BasketListListener basketListListener = null;
    private BasketSummaryListener basketSummaryListener = null;
    private BasketConstituentListener basketConstituentListener = null;

    // Threads that perform container operations outside of the
    // threads that deliver tuples and callbacks
    private SubscribeThread subscribeThread = null;
    /**
     * Both runnables are created in init, so clearSlotFromCallback and the queueing paths must not
     * be called before init.
     */
    private ClearContainerSlotThread clearContainerSlotThread = null;

    // Clears container slots on a separate thread so that callback
    // methods can request a slot to be cleared
    class ClearContainerSlotThread implements Runnable {
        /**
         * A container and slot pair waiting to be cleared.
         */
        private class SlotInfo {

            private SlotInfo(XCContainer container, int slot) {
                this.container = container;
                this.slot = slot;
            }

            private XCContainer container;
            private int slot;
        }

        /**
         * Unbounded, so add never blocks and a callback that queues a request returns at once.
         */
        private BlockingQueue<SlotInfo> clearSlotRequests =
            new LinkedBlockingQueue<SlotInfo>();

        /**
         * Only enqueues the request. The actual clearSlot call runs later on this runnable's
         * thread.
         */
        public void addClearSlotRequest(XCContainer container, int slot) {
            clearSlotRequests.add(new SlotInfo(container, slot));
        }

        @Override
        public void run() {
            if (logger.isDebugEnabled())
                logger.debug("In run");
            // The one-second poll timeout makes the exit conditions get rechecked at least once a
            // second even when no requests arrive.
            while ((debugging || adapter.shouldRun()) && !stopDebugging) {
                SlotInfo slotInfo = null;
                try {
                    slotInfo = clearSlotRequests.poll(1000, TimeUnit.MILLISECONDS);
                    // Requests taken after shutdown has begun are dropped. An interrupt is
                    // swallowed and the loop simply checks its conditions again.
                    if (!shuttingDown && slotInfo != null)
                        clearSlot(slotInfo.container, slotInfo.slot);
                } catch (InterruptedException e) {}
            }
            if (logger.isDebugEnabled())
                logger.debug("Leaving run");
        }
    };

    // Used from call back methods to clear a slot
    public void clearSlotFromCallback(XCContainer container, int slot) {
        // Safe to call from a listener callback because it only enqueues. The slot is cleared
        // afterwards on the clear-slot thread through clearSlot, which logs failures rather than
        // throwing them.
        clearContainerSlotThread.addClearSlotRequest(container, slot);
    }

    // Refreshes the basket list on request
    BasketListRefreshThread basketListRefreshThread = null;
    public void requestBasketListRefresh() {
        // Only sets a flag and wakes the refresh thread, so several requests made before that
        // thread wakes lead to a single refresh.
        basketListRefreshThread.requestRefresh();
    }

    // Per-symbol data kept across callbacks: the container slot, the pass-through
    // value from the subscription tuple and the max quote rate
    public static class SymbolData {
        /**
         * slot is the slot requestItem returned for the symbol. passThru and maxQuoteRate are kept
         * so that resumed can rebuild the original subscribe tuple.
         */
        public Integer slot = null;
        public Object passThru = null;
        public Integer maxQuoteRate = null;
        public SymbolData(Integer slot, Object passThru, int maxQuoteRate) {
            this.slot = slot;
            this.passThru = passThru;
            this.maxQuoteRate = maxQuoteRate;
        }
    }

    /**
     * slot comes from nextSlot on the basket definition refresh container or the nav container.
     * passThru is taken from the tuple that created the entry, and later subscribes for the same
     * basket reuse the entry and keep that first value.
     */
    public static class BasketData {
        public Integer slot = null;
        public Object passThru = null;
        public BasketData(Integer slot, Object passThru) {
            this.slot = slot;
            this.passThru = passThru;
        }
    }

    // This maps the name of a nav basket to the basket data used by the container callbacks
    private final Map<String, BasketData> navBasketToBasketDataMap =
        new HashMap<String, BasketData>();
    /**
     * Only drops the map entry; the basket's slot in the nav container is not cleared here.
     */
    public void removeNavasketKey(String key) {
        if (logger.isDebugEnabled())
            logger.debug(String.format("Removing nav basket key '%s' from nav basket map", key));
        navBasketToBasketDataMap.remove(key);
    }
    /**
     * Returns null both when the basket has no entry and when its stored pass-through is null.
     */
    public Object getNavBasketDataPassThru(String key) {
        BasketData basketData = navBasketToBasketDataMap.get(key);
        return (basketData != null ? basketData.passThru : null);
    }

    // This maps the name of a basket to the basket data used by the container callbacks
    private final Map<String, BasketData> basketToBasketDataMap =
        new HashMap<String, BasketData>();
    /**
     * Like the nav variant, this removes the mapping without clearing the container slot.
     */
    public void removeBasketKey(String key) {
        if (logger.isDebugEnabled())
            logger.debug(String.format("Removing basket key '%s' from basket map", key));
        basketToBasketDataMap.remove(key);
    }
    public Object getBasketDataPassThru(String key) {
        BasketData basketData = basketToBasketDataMap.get(key);
        return (basketData != null ? basketData.passThru : null);
    }

    // This maps the key of a key list definition to its refresh container slot.
    // Note that a key list definition doesn't correspond to a symbol, but rather is a
    // collection of symbols
    private final Map<String, Integer> keyListDefinitionMap =
        new HashMap<String, Integer>();
    /**
     * Called by the delete command after deleteItem succeeds. After that a later refresh of the
     * same key takes a fresh slot.
     */
    public void removeKeyListDefinitionKey(String key) {
        if (logger.isDebugEnabled())
            logger.debug(String.format("Removing key list definition map key '%s'", key));
        keyListDefinitionMap.remove(key);
    }

    // Pending set halted price requests, keyed by symbol
    private SetHaltedPriceThread setHaltedPriceThread = null;
    /**
     * Holds symbols whose halted-price requestItem is outstanding, together with the latest price
     * asked for. Every access goes through the map's own monitor because entries are added on the
     * input path and removed through the public clearPendingHaltedPrice.
     */
    private final Map<String, Double> pendingHaltedPriceMap =
        new HashMap<String, Double>();
    /**
     * Returns the price that was replaced, or null when this is the first pending request for the
     * symbol.
     */
    private Double setPendingHaltedPrice(String symbol, Double price) {
        synchronized (pendingHaltedPriceMap) {
            return pendingHaltedPriceMap.put(symbol, price);
        }
    }
    public Double clearPendingHaltedPrice(String symbol) {
        synchronized (pendingHaltedPriceMap) {
            return pendingHaltedPriceMap.remove(symbol);
        }
    }
    /**
     * Queues the pair for the halted-price thread. That thread is only created in init when
     * baskets are enabled, so this needs baskets to be enabled.
     */
    public void setHaltedPrice(String symbol, double price) {
        setHaltedPriceThread.setHaltedPrice(symbol, price);
    }
    /**
     * Two paths live here. processSetHaltedPriceTuple runs on the caller's thread and only issues
     * a request, while run submits the prices queued through setHaltedPrice.
     */
    class SetHaltedPriceThread implements Runnable {
        private class HaltedPriceInfo {
            public HaltedPriceInfo(String symbol, double price) {
                this.symbol = symbol;
                this.price = price;
            }
            public String symbol;
            public double price;
        }

        private BlockingQueue<HaltedPriceInfo> haltedPriceQueue =
            new LinkedBlockingQueue<HaltedPriceInfo>();
        public void setHaltedPrice(String symbol, double price) {
            haltedPriceQueue.add(new HaltedPriceInfo(symbol, price));
        }
        /**
         * Only the first request for a symbol calls requestItem. For example, asking for 10.0 and
         * then 10.5 for symbol ABC before the pending entry is cleared issues one requestItem,
         * leaves 10.5 in the map and logs that the price changed from 10.000000 to 10.500000.
         */
        public void processSetHaltedPriceTuple(Tuple tuple) throws StreamBaseException {
            String symbol = null;
            try {
                checkConnected();
                symbol = validateStringField(tuple, "symbol");
                double price = validateDoubleField(tuple, "haltedPrice");
                Double oldHaltedPrice = setPendingHaltedPrice(symbol, price);
                if (oldHaltedPrice == null)
                    haltedPriceContainer.requestItem(UNDEFINED, symbol);
                else
                    logger.info(String.format("The price of a pending set halted price request for '%s' has been changed from %f to %f",
                                              symbol, oldHaltedPrice, price));
            } catch (Exception e) {
                // The original exception is attached as the cause only when debugging or when
                // debug logging is on.
                throw new StreamBaseException(
                                              String.format("Error processing halted price: %s", e.getMessage()),
                                              (debugging || logger.isDebugEnabled() ? e : null));
            }
        }
        @Override
        public void run() {
            if (logger.isDebugEnabled())
                logger.debug("In run");
            while ((debugging || adapter.shouldRun()) && !stopDebugging) {
                HaltedPriceInfo haltedPriceInfo = null;
                try {
                    // An interrupt leaves haltedPriceInfo null, so that pass of the loop does
                    // nothing.
                    haltedPriceInfo = haltedPriceQueue.poll(1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {}
                if (!shuttingDown && haltedPriceInfo != null) {
                    String symbol = haltedPriceInfo.symbol;
                    double price = haltedPriceInfo.price;
                    try {
                        // Each queued price uses a fresh slot from nextSlot. The price is
                        // converted to the container's price form before submitItem sends it under
                        // the symbol.
                        int slot = haltedPriceContainer.nextSlot();
                        haltedPriceContainer.setHaltedPrice(slot,
                                                            ExegyUtil.convertDoubleToPrice(price));
                        haltedPriceContainer.submitItem(slot, symbol);
                    } catch (Exception e) {
                        String message = String.format("Error setting halted price for '%s' to %f: %s",
                                                       symbol, price, e.getMessage());
                        // A failure is reported for that symbol only, and the loop goes on with
                        // the next queued price.
                        adapter.logError(ExegyStatusPort.EventType.HaltedPrice,
                                         ExegyStatusPort.Action.Failed,
                                         symbol,
                                         message,
                                         e);
                    }
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("Leaving run");
        }
    };

    // Subscription tuples waiting to be processed by the subscribe thread
    private BlockingQueue<Tuple> subscriptionQueue = new LinkedBlockingQueue<Tuple>();

    /**
     * Maps container to symbol to data for live subscriptions. suspend moves these inner maps into
     * suspendedSubscriptionMap, and snapshotMap records a second request made for a symbol that is
     * already subscribed, under the slot of that request.
     */
    private final Map<XCContainer, Map<String, SymbolData>> subscriptionMap =
        new HashMap<XCContainer, Map<String, SymbolData>>();
    private Map<XCContainer, Map<String, SymbolData>> suspendedSubscriptionMap =
        new HashMap<XCContainer, Map<String, SymbolData>>();
    private final Map<XCContainer, Map<String, SymbolData>> snapshotMap =
        new HashMap<XCContainer, Map<String, SymbolData>>();

    private boolean isActiveSubscription(XCContainer container, String symbol) {
        return isActiveSubscriptionOrSnapshot(container, symbol, subscriptionMap);
    }
    public boolean isActiveSnapshot(XCContainer container, String symbol) {
        return isActiveSubscriptionOrSnapshot(container, symbol, snapshotMap);
    }
    /**
     * Returns true only when the event's slot equals the snapshot's recorded slot. This tells a
     * snapshot callback apart from the ongoing subscription for the same symbol, which uses a
     * different slot.
     */
    public boolean isSnapshot(XCContainer container, String symbol, int slot) {
        Map<String, SymbolData> symbolToSlotMap = snapshotMap.get(container);
        if (symbolToSlotMap == null)
            return false;
        SymbolData symbolData = symbolToSlotMap.get(symbol);
        // symbolData.slot is an Integer compared with an int, so it is unboxed and compared by
        // value, not by identity.
        return (symbolData != null && symbolData.slot != null && symbolData.slot == slot);
    }
    public Object getSnapshotPassThruData(XCContainer container, String symbol, int slot) {
        Map<String, SymbolData> symbolToSlotMap = snapshotMap.get(container);
        if (symbolToSlotMap == null)
            return null;
        SymbolData symbolData = symbolToSlotMap.get(symbol);
        return (symbolData != null && symbolData.slot != null && symbolData.slot == slot ? symbolData.passThru : null);
    }
    /**
     * Returns null when the container has no subscriptions, when the symbol is not subscribed, or
     * when the stored pass-through is null.
     */
    public Object getSubscriptionPassThruData(XCContainer container, String symbol) {
        Map<String, SymbolData> symbolToMap = subscriptionMap.get(container);
        if (symbolToMap == null)
            return null;
        SymbolData symbolData = symbolToMap.get(symbol);
        return (symbolData != null ? symbolData.passThru : null);
    }
    private boolean isActiveSubscriptionOrSnapshot(XCContainer container, String symbol,
                                                   Map<XCContainer, Map<String, SymbolData>> map) {
        // The containsKey check on the container comes first so that get never returns null here.
        return map.containsKey(container) && map.get(container).containsKey(symbol);
    }
    private int addSubscription(XCContainer container, int slot, String symbol, Object passThru, int maxQuoteRate) {
        return addSubscriptionOrSnapshot(container, slot, symbol, passThru, maxQuoteRate, subscriptionMap);
    }
    private int addSnapshot(XCContainer container, int slot, String symbol, Object passThru, int maxQuoteRate) {
        return addSubscriptionOrSnapshot(container, slot, symbol, passThru, maxQuoteRate, snapshotMap);
    }
    /**
     * Creates the inner map for a container on first use. A put for a symbol that is already
     * present replaces its data. The count returned is the number of entries for this container
     * only, which subscribe uses for its every-thousand log line.
     */
    private int addSubscriptionOrSnapshot(XCContainer container, int slot, String symbol, Object passThru,
                                          int maxQuoteRate, Map<XCContainer, Map<String, SymbolData>> map) {
        Map<String, SymbolData> symbolToSlotMap = map.get(container);
        if (symbolToSlotMap == null) {
            symbolToSlotMap = new HashMap<String,SymbolData>();
            map.put(container, symbolToSlotMap);
        }
        symbolToSlotMap.put(symbol, new SymbolData(slot, passThru, maxQuoteRate));
        return symbolToSlotMap.size();
    }
    private SymbolData removeSubscription(XCContainer container, String symbol) throws Exception {
        // Throwing here lets unsubscribe report UnsubscribeFailed for a symbol that has no live
        // subscription.
        if (!isActiveSubscription(container, symbol))
            throw new Exception(String.format("No active subscription for symbol '%s'", symbol));
        return removeSubscriptionOrSnapshot(container, symbol, subscriptionMap);
    }
    /**
     * Does nothing when no snapshot is recorded. The slot is cleared through the clear-slot queue,
     * so this can be called from a callback.
     */
    public void removeSnapshot(XCContainer container, String symbol) {
        if (isActiveSnapshot(container, symbol)) {
            SymbolData symbolData = removeSubscriptionOrSnapshot(container, symbol, snapshotMap);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Removing snapshot from container slot %d", symbolData.slot));
            clearSlotFromCallback(container, symbolData.slot);
        }
    }
    private SymbolData removeSubscriptionOrSnapshot(XCContainer container, String symbol,
                                                    Map<XCContainer, Map<String, SymbolData>> map) {
        // Needs the container to already have an inner map, otherwise get returns null. Both
        // callers check for an active entry first.
        return map.get(container).remove(symbol);
    }

    // Maps an Exegy field ID to the StreamBase field its value is written to
    public static class FieldMap {
        /**
         * Pairs a dictionary field ID with the output schema field that receives its value.
         */
        public FieldMap(Dictionary.ExegyFieldID exegyFieldID, Schema.Field sbField) {
            this.exegyFieldID = exegyFieldID;
            this.sbField = sbField;
        }
        public Dictionary.ExegyFieldID exegyFieldID = null;
        public Schema.Field sbField = null;
    };

    // Fields for level one streams
    public FieldMap[] levelOneEquityFields = null;
    /**
     * Built in init from the output schemas. The entries follow the schemas' field order.
     */
    public FieldMap[] levelOneCommodityFields = null;

    // Fields for price book
    public FieldMap[] priceBookPriceLevelFields = null;

    private ExegyInputAdapter adapter = null;
    private Logger logger = null;
    /**
     * When debugging is true, init starts the threads directly and the loops ignore
     * adapter.shouldRun. shutdown sets stopDebugging only in that mode.
     */
    private boolean debugging = false, stopDebugging = false;

    /**
     * Only stores its arguments and reads two adapter settings. Listeners and threads are created
     * in init, and containers are created in connect.
     */
    public ExegyInputManager(ExegyInputAdapter adapter, Logger logger, Schema.Field subscribePassThruField,
                             Schema.Field basketPassThruField) {
        this.adapter = adapter;
        this.logger = logger;
        this.subscribePassThruField = subscribePassThruField;
        this.basketPassThruField = basketPassThruField;
        debugging = adapter.isDebugging();
        shouldConnect = adapter.isConnectOnStartup();
    }

    /**
     * Builds the field maps and listeners, then the worker runnables, and finally starts or
     * registers them. The streaming containers are not created here; connect creates them.
     */
    public void init() throws Exception {
        sessionListener = new SessionListener(adapter, this, logger, TICKER_PLANT_NAME);

        // Create the field map objects
        levelOneEquityFields = createFieldMap(adapter.getLevelOneEqtySchema());
        // Maps the element schema of the price book's bids list, which is the layout of one price
        // level.
        priceBookPriceLevelFields = createFieldMap(adapter.getPriceBookSchema().
                                                   getField("bids").getElementType().getSchema());
        levelOneCommodityFields = createFieldMap(adapter.getLevelOneCmtySchema());

        // Create the callback objects but don't create the streaming containers yet
        levelOneListener = new LevelOneListener(adapter, this, logger);
        priceBookListener = new PriceBookListener(adapter, this, logger);
        if (adapter.isEnableKeyListDefinition())
            keyListDefinitionListener = new KeyListDefinitionListener(adapter, this, logger);
        if (adapter.isEnableBaskets()) {
            basketDefinitionSaveListener = new BasketDefinitionListener(adapter, this, logger);
            basketDefinitionRefreshListener = new BasketDefinitionListener(adapter, this, logger);
            basketListListener = new BasketListListener(adapter, this, logger);
            basketSummaryListener = new BasketSummaryListener(adapter, this, logger);
            basketConstituentListener = new BasketConstituentListener(adapter, this, logger);
            setHaltedPriceThread = new SetHaltedPriceThread();
        }
        // These three runnables are created whatever features are enabled. The halted-price
        // runnable exists only when baskets are enabled.
        subscribeThread = new SubscribeThread();
        clearContainerSlotThread = new ClearContainerSlotThread();
        basketListRefreshThread = new BasketListRefreshThread();

        if (debugging) {
            // In debugging mode these are plain threads, and the connection runnable's thread gets
            // no name.
            new Thread(this).start();
            new Thread(subscribeThread, SUBSCRIBE_THREAD_NAME).start();
            new Thread(clearContainerSlotThread, CLEAR_CONTAINER_SLOT_THREAD_NAME).start();
            new Thread(basketListRefreshThread, BASKET_LIST_REFRESH_THREAD_NAME).start();
            new Thread(setHaltedPriceThread, SET_HALTED_PRICE_THREAD_NAME).start();
        } else {
            // Outside debugging mode the adapter registers each runnable under its name. The
            // halted-price runnable is registered only when it was created.
            adapter.registerRunnable(CONNECTION_THREAD_NAME, this, true);
            adapter.registerRunnable(CLEAR_CONTAINER_SLOT_THREAD_NAME, clearContainerSlotThread, true);
            adapter.registerRunnable(SUBSCRIBE_THREAD_NAME, subscribeThread, true);
            adapter.registerRunnable(BASKET_LIST_REFRESH_THREAD_NAME, basketListRefreshThread, true);
            if (setHaltedPriceThread != null) // made only with baskets
                adapter.registerRunnable(SET_HALTED_PRICE_THREAD_NAME, setHaltedPriceThread, true);
        }
    }

    private FieldMap[] createFieldMap(Schema schema) throws StreamBaseException {
        // The array leaves out the PassThru field. With a schema of symbol, bid, PassThru the
        // count is 2 and indexes 0 and 1 map symbol and bid.
        int fieldCount = (schema.hasField("PassThru") ?
                schema.getFieldCount() - 1 : schema.getFieldCount());
        FieldMap[] ret = new FieldMap[fieldCount];
        for (int i = 0; i < fieldCount; i++) {
            Schema.Field field = schema.getField(i);
            String fieldName = field.getName();
            if ("PassThru".equals(fieldName))
                continue;
            try {
                ret[i] = new FieldMap(Dictionary.getID(fieldName), field);
            } catch (Exception e) {
                // Wraps a failed dictionary lookup so the message names the schema field that has
                // no ID.
                throw new StreamBaseException(
                                              String.format("Error getting Exegy field ID for field '%s': %s", fieldName, e.getMessage()), e);
            }
        }
        return ret;
    }

    public void suspend() throws Exception {
        // Each container's inner map is moved whole, not copied, and clearAllSlots stops its
        // updates. snapshotMap is left as it is.
        adapter.onStatus(ExegyStatusPort.EventType.SuspendResume,
                         ExegyStatusPort.Action.Suspending,
                         adapter.getName(),
                         String.format("%s is being suspended", adapter.getName()));
        suspendedSubscriptionMap.clear();
        for (XCContainer container : subscriptionMap.keySet()) {
            suspendedSubscriptionMap.put(container, subscriptionMap.get(container));
            container.clearAllSlots();
        }
        // The suspended subscriptions are requested again when the adapter is resumed
        subscriptionMap.clear();
    }

    /**
     * The first call to resumed is the initial start, not a resume after a suspend.
     */
    boolean firstResume = true;

    /**
     * On the first call it only dumps the dictionary, and only if configured to. On later calls it
     * rebuilds one subscribe tuple per suspended symbol and queues it, so these subscriptions pass
     * through the same connection check and throttling as user requests.
     */
    public void resumed() throws StreamBaseException {
        if (!firstResume) {
            adapter.onStatus(ExegyStatusPort.EventType.SuspendResume,
                             ExegyStatusPort.Action.Resumed,
                             adapter.getName(),
                             String.format("%s has been resumed", adapter.getName()));

            // Queue the subscriptions that were active when the adapter was suspended
            Schema subscribeSchema = ExegyInputAdapter.createExpectedSubscribeSchema(subscribePassThruField, "");
            for (XCContainer container : suspendedSubscriptionMap.keySet()) {
                Map<String, SymbolData> subscriptions = suspendedSubscriptionMap.get(container);
                ExegyUtil.ContainerType containerType = null;
                try {
                    containerType = getContainerType(container);
                } catch (Exception e) {
                    adapter.logError(ExegyStatusPort.EventType.SuspendResume,
                                     ExegyStatusPort.Action.Failed,
                                     adapter.getName(),
                                     String.format("Error resubscribing to subscriptions for container %s after being resumed",
                                                   getContainerIdentifier(container)));
                    // A container that is no longer registered, for example one from before a
                    // disconnect and reconnect, is reported once and its symbols are skipped.
                    continue;
                }
                boolean isLevelOne = containerType.isLevelOne();
                boolean isEquity = containerType.isEquity();
                boolean isAggregated = containerType.isAggregated();
                boolean includeImplied = containerType.includeImplied();
                for (String symbol : subscriptions.keySet()) {
                    Tuple tuple = adapter.createSubscriptionTuple(subscribeSchema, symbol,
                                                                  isLevelOne, isEquity,
                                                                  isAggregated, includeImplied,
                                                                  subscriptions.get(symbol).passThru,
                                                                  subscriptions.get(symbol).maxQuoteRate);
                    if (logger.isDebugEnabled())
                        logger.debug(String.format("Resubscribing to container %s symbol %s", 
                                                   getContainerIdentifier(container), symbol));
                    subscriptionQueue.add(tuple);
                }
            }

        } else if (adapter.getDumpDictionaryOnStartup())
            dumpDictionary();

        firstResume = false;
    }

    /**
     * Sends one tuple whose "fields" list holds one element per dictionary entry. The six values
     * are set by position: name, type name and four membership flags, so the element schema must
     * keep that order. Errors are logged, not thrown.
     */
    private void dumpDictionary() {
        try {
            Dictionary.ExegyField[] dictionaryFields = Dictionary.getDictionary();
            Tuple fieldsTuple = adapter.getDictSchema().createTuple();
            int index;
            List<Tuple> fieldList = new LinkedList<Tuple>();
            for (Dictionary.ExegyField field : dictionaryFields) {
                Tuple fieldTuple =
                    adapter.getDictSchema().
                    getField("fields").
                    getElementType().getSchema().createTuple();
                index = 0;
                fieldTuple.setField(index++, field.name);
                fieldTuple.setField(index++, field.type.getName());
                fieldTuple.setField(index++, field.inLevelOneEquity);
                fieldTuple.setField(index++, field.inLevelOneCommodity);
                fieldTuple.setField(index++, field.inPriceBoolTop);
                fieldTuple.setField(index++, field.inPriceBookSubLevel);
                fieldList.add(fieldTuple);
            }
            fieldsTuple.setList("fields", fieldList);
            adapter.sendOutputAsync(adapter.getDumpDictionaryOutputPortNumber(), fieldsTuple);
        } catch (Exception e) {
            String message = String.format("Error dumping dictionary: %s", e.getMessage());
            adapter.logError(ExegyStatusPort.EventType.Dictionary,
                             ExegyStatusPort.Action.DumpFailed,
                             null, message);
        }
    }

    // Connects to the ticker plant whenever a connection is wanted but not established
    @Override
    public void run() {
        if (logger.isDebugEnabled())
            logger.debug("In run");
        // A failed connect leaves connected false, so while shouldConnect stays true the loop
        // tries again about once a second.
        while ((debugging || adapter.shouldRun()) && !stopDebugging) {
            if (!connected && shouldConnect)
                connect();
            sleep(ONE_SECOND);
        }
        if (logger.isDebugEnabled())
            logger.debug("Leaving run");
    }

    /**
     * synchronized so that a connect admin command and the loop cannot build two sessions at once.
     * When already connected it only logs a warning and returns.
     */
    private synchronized void connect() {
        if (connected) {
            String message = String.format("Error connecting to %s; already connected", TICKER_PLANT_NAME);
            adapter.logWarning(ExegyStatusPort.EventType.Connection,
                               ExegyStatusPort.Action.ConnectFailed,
                               TICKER_PLANT_NAME,
                               message);
            return;
        }
        if (logger.isDebugEnabled())
            logger.debug(String.format("Connecting to %s", TICKER_PLANT_NAME));
        try {
            // The session is built first because every container constructor takes it.
            session = new XCSessionTicker(adapter.getServerAddress(),
                                          adapter.getUsername(),
                                          adapter.getPassword(),
                                          sessionListener);

            // Create the streaming containers
            int maxSymbols = adapter.getMaxSymbols();
            if (adapter.isEnableLevelOne()) {
                if (adapter.isEnableEquities()) {
                    XCRealtimeEquitySummary container = new XCRealtimeEquitySummary(session,
                                                                                    maxSymbols,
                                                                                    levelOneListener);
                    addContainer(ExegyUtil.ContainerType.LEVEL_ONE_EQUITY, container);
                }
                if (adapter.isEnableCommodities()) {
                    XCRealtimeCommoditySummary container = new XCRealtimeCommoditySummary(session,
                                                                                          maxSymbols,
                                                                                          levelOneListener);
                    addContainer(ExegyUtil.ContainerType.LEVEL_ONE_COMMODITY, container);
                }
            }
            // Each enabled asset class gets a plain and an aggregated book. Commodities also get
            // an implied pair when implied is enabled, so at most six price book containers and
            // two level one containers are registered.
            if (adapter.isEnablePriceBook()) {
                int priceBookDepth = adapter.getBookDepth();
                if (adapter.isEnableEquities()) {
                    addContainer(ExegyUtil.ContainerType.PRICE_BOOK_EQUITY,
                                 createPriceBookContainer(session,
                                                          maxSymbols,
                                                          priceBookDepth,
                                                          false,
                                                          false,
                                                          priceBookListener));
                    addContainer(ExegyUtil.ContainerType.PRICE_BOOK_EQUITY_AGGREGATED,
                                 createPriceBookContainer(session,
                                                          maxSymbols,
                                                          priceBookDepth,
                                                          true,
                                                          false,
                                                          priceBookListener));
                }
                if (adapter.isEnableCommodities()) {
                    addContainer(ExegyUtil.ContainerType.PRICE_BOOK_COMMODITY,
                                 createPriceBookContainer(session,
                                                          maxSymbols,
                                                          priceBookDepth,
                                                          false,
                                                          false,
                                                          priceBookListener));
                    addContainer(ExegyUtil.ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED,
                                 createPriceBookContainer(session,
                                                          maxSymbols,
                                                          priceBookDepth,
                                                          true,
                                                          false,
                                                          priceBookListener));
                    if (adapter.isEnableImplied()) {
                        addContainer(ExegyUtil.ContainerType.PRICE_BOOK_COMMODITY_IMPLIED,
                                     createPriceBookContainer(session,
                                                              maxSymbols,
                                                              priceBookDepth,
                                                              false,
                                                              true,
                                                              priceBookListener));
                        addContainer(ExegyUtil.ContainerType.PRICE_BOOK_COMMODITY_AGGREGATED_IMPLIED,
                                     createPriceBookContainer(session,
                                                              maxSymbols,
                                                              priceBookDepth,
                                                              true,
                                                              true,
                                                              priceBookListener));
                    }
                }
                // Called after every price book container has been added.
                priceBookListener.rebuildThreadLocalPriceBookUpdateFieldSets();
            }
            if (adapter.isEnableKeyListDefinition()) {
                keyListDefinitionSaveContainer = new XCReadwriteKeylistDefinition(session,
                                                                                  KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_COUNT,
                                                                                  keyListDefinitionListener);
                keyListDefinitionRefreshContainer = new XCReadwriteKeylistDefinition(session,
                                                                                     KEY_LIST_DEFINITION_REFRESH_CONTAINER_SLOT_COUNT,
                                                                                     keyListDefinitionListener);
            }
            // Every basket container uses BASKET_CONTAINER_SLOT_COUNT slots.
            if (adapter.isEnableBaskets()) {
                // Create the basket containers
                basketDefinitionSaveContainer = new XCReadwriteBasketDefinition(session,
                                                                                BASKET_CONTAINER_SLOT_COUNT,
                                                                                basketDefinitionSaveListener);
                basketDefinitionRefreshContainer = new XCReadwriteBasketDefinition(session,
                                                                                   BASKET_CONTAINER_SLOT_COUNT,
                                                                                   basketDefinitionRefreshListener);
                basketListContainer = new XCRealtimeBasketList(session,
                                                               BASKET_CONTAINER_SLOT_COUNT,
                                                               basketListListener);
                navBasketContainer = new XCRealtimeBasketSummary(session,
                                                                 BASKET_CONTAINER_SLOT_COUNT,
                                                                 basketSummaryListener);
                haltedPriceContainer = new XCStaticBasketConstituent(session,
                                                                     BASKET_CONTAINER_SLOT_COUNT,
                                                                     basketConstituentListener);
                // Needs basketListContainer, which was assigned just above.
                forceBasketListRefresh();
            }
            String message = String.format("Connected to %s at address %s, client version: %s, server version: %s",
                                           TICKER_PLANT_NAME,
                                           adapter.getServerAddress(),
                                           session.getClientVersion(),
                                           session.getServerVersion());
            logger.info(message);
            adapter.onStatus(ExegyStatusPort.EventType.Connection,
                             ExegyStatusPort.Action.Connected,
                             TICKER_PLANT_NAME,
                             message);
            // connected is set only after every container exists, so checkConnected keeps
            // rejecting requests while the setup is still under way.
            synchronized (connectionWaiter) {
                connected = true;
                // Wake any threads waiting for the connection
                connectionWaiter.notifyAll();
            }
        } catch (XCException e) {
            String message = String.format("Error connecting to %s at address %s: %s",
                                           TICKER_PLANT_NAME, adapter.getServerAddress(), e.getMessage());
            adapter.logError(ExegyStatusPort.EventType.Connection,
                             ExegyStatusPort.Action.ConnectFailed,
                             TICKER_PLANT_NAME,
                             message,
                             e);
            for (XCContainer container : containerTypeToContainerMap.values())
                container.close();
            containerTypeToContainerMap.clear();
            containerToContainerTypeMap.clear();
            if (session != null) {
                session.close();
                session = null;
            }
        }
    }

    /**
     * Called once during connect and then from the refresh thread. It throws XCException when the
     * request fails.
     */
    public void forceBasketListRefresh() throws XCException {
        // Clears the basket list slot and requests the basket list again
        int slot = BASKET_LIST_CONTAINER_SLOT_NUMBER;
        if (logger.isDebugEnabled())
            logger.debug(String.format("Forcing a basket list refresh using slot %d", slot));
        clearSlot(basketListContainer, slot);
        basketListContainer.requestItem(slot, (String) null);
    }

    /**
     * Writes both directions so that the two container maps stay inverses of each other.
     */
    private void addContainer(ExegyUtil.ContainerType type, XCContainer container) {
        containerTypeToContainerMap.put(type, container);
        containerToContainerTypeMap.put(container, type);
    }

    /**
     * Returns null when the feature for that type is disabled or when no connection is
     * established.
     */
    public XCContainer getContainer(ExegyUtil.ContainerType type) {
        return containerTypeToContainerMap.get(type);
    }

    /**
     * Every price book container shares the one listener. isAggregated is passed to
     * setMergePrices.
     */
    private XCRealtimePriceBookSummary createPriceBookContainer(XCSessionTicker session,
                                                                int slots,
                                                                int depth,
                                                                boolean isAggregated,
                                                                boolean includeImplied,
                                                                XCRealtimePriceBookSummaryListener listener) throws XCException {
        XCRealtimePriceBookSummary container =
            new XCRealtimePriceBookSummary(session, slots, listener);
        container.setDepth(adapter.getBookDepth());
        container.setMergePrices(isAggregated);
        container.setIncludeImplied(includeImplied ? 0 : 1);
        return container;
    }

    /**
     * Clears shouldConnect first so the run loop does not reconnect. When not connected it warns,
     * unless shutting down, and still runs the cleanup. The Disconnected status is sent only when
     * a connection existed.
     */
    private void disconnect() {
        shouldConnect = false;
        boolean previouslyConnected = connected;
        if (!connected) {
            if (!shuttingDown) {
                String message = String.format("Error disconnecting from %s; not currently connected", TICKER_PLANT_NAME);
                adapter.logWarning(ExegyStatusPort.EventType.Connection,
                                   ExegyStatusPort.Action.DisconnectFailed,
                                   TICKER_PLANT_NAME,
                                   message);
            }
        } else {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Disconnecting from %s", TICKER_PLANT_NAME));
        }
        connected = false;
        for (XCContainer container : containerTypeToContainerMap.values())
            container.close();
        containerTypeToContainerMap.clear();
        containerToContainerTypeMap.clear();
        if (session != null) {
            session.close();
            session = null;
        }
        if (previouslyConnected) {
            String message = String.format("Disconnected from %s", TICKER_PLANT_NAME);
            logger.info(message);
            adapter.onStatus(ExegyStatusPort.EventType.Connection,
                             ExegyStatusPort.Action.Disconnected,
                             TICKER_PLANT_NAME,
                             message);
           
        }
    }

    /**
     * Swallows the interrupt. The caller's loop rechecks its exit conditions afterwards.
     */
    private void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Routes a tuple by input port. Subscribe tuples are only queued, so their errors surface
     * later on the subscribe thread, while the other ports are handled on the calling thread. A
     * port that matches none of these is ignored.
     */
    public void processTuple(int port, Tuple tuple) {
        try {
            if (port == adapter.getSubscribeInputPortNumber())
                subscriptionQueue.add(tuple);
            else if (port == adapter.getAdminCommandInputPortNumber())
                processAdminTuple(tuple);
            else if (port == adapter.getKeyListDefinitionInputPortNumber())
                processKeyListDefinitionTuple(tuple);
            else if (port == adapter.getBasketInputPortNumber())
                processBasketTuple(tuple);
            else if (port == adapter.getSetHaltedPriceInputPortNumber())
                setHaltedPriceThread.processSetHaltedPriceTuple(tuple);
        } catch (Exception e) {
            String message = String.format("Error processing tuple: %s", e.getMessage());
            adapter.logError(ExegyStatusPort.EventType.UserInput,
                             ExegyStatusPort.Action.Rejected,
                             tuple.toString(true),
                             message,
                             e);
        }
    }

    // Subscribe and unsubscribe run in a thread
    class SubscribeThread implements Runnable {
        /**
         * Counts the subscriptions processed in the current window, which starts at startTime. For
         * a limit of 100 with 101 counted in the first 300 ms, the next tuple sleeps 700 ms and
         * both counters reset. Only tuples for which processSubscriptionTuple returns true are
         * counted.
         */
        int subscriptionsProcessed = 0;
        long startTime = 0;
        @Override
        public void run() {
            if (logger.isDebugEnabled())
                logger.debug("In run");
            while ((debugging || adapter.shouldRun()) && !stopDebugging) {
                Tuple tuple = null;
                try {
                    // A single thread drains this queue, so subscribe and unsubscribe calls happen
                    // in arrival order.
                    tuple = subscriptionQueue.poll(1000, TimeUnit.MILLISECONDS);
                    if (!shuttingDown && tuple != null) {
                        if (startTime == 0)
                            startTime = System.currentTimeMillis();
                        // Once more than the allowed number of subscriptions per second
                        // has been processed, wait out the rest of the second
                        if (adapter.isThrottleSubscriptions() &&
                                subscriptionsProcessed > adapter.getThrottleSubscriptionsPerSecond()) {
                            long waitTime = ONE_SECOND - (System.currentTimeMillis() - startTime);
                            if (waitTime > 0) {
                                if (logger.isDebugEnabled())
                                    logger.debug(String.format("Sleeping %d ms before processing more subscriptions", waitTime));
                                Thread.sleep(waitTime);
                            }
                            subscriptionsProcessed = 0;
                            startTime = 0;
                        }
                        if (processSubscriptionTuple(tuple))
                            subscriptionsProcessed++;
                    }
                } catch (InterruptedException e) {}
            }
            if (logger.isDebugEnabled())
                logger.debug("Leaving run");
        }
    }

    /**
     * Logs a failure as a warning instead of throwing it, so callers carry on. For example
     * unsubscribe has already removed its map entry by the time it clears the slot.
     */
    public void clearSlot(XCContainer container, int slot) {
        try {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Clearing slot %d in %s container, %d active slots",
                                           slot,
                                           getContainerIdentifier(container),
                                           container.activeCount()));
            container.clearSlot(slot);
        } catch (XCException e) {
            String object = getContainerIdentifier(container);
            String message = String.format("Error clearing slot %d in %s container: %s",
                                           slot,
                                           object,
                                           e.getMessage());
            adapter.logWarning(ExegyStatusPort.EventType.XCAPI,
                               ExegyStatusPort.Action.Failed,
                               object,
                               message,
                               e);
        }
    }

    public void logEventStatus(Object listener, XCEvent xcEvent, Logger logger) {
        // Non-forced form: a message is built only when debug logging is on or the event's status
        // is bad.
        logEventStatus(listener, xcEvent, logger, false);
    }

    /**
     * A bad status is always reported as an error. Otherwise the message goes to debug when debug
     * is on, or to info when forced. The active slot count is read only from XCContainer objects,
     * and a failure to read it is logged without stopping the message.
     */
    public void logEventStatus(Object listener, XCEvent xcEvent, Logger logger, boolean force) {
        String message = null;
        if (force || logger.isDebugEnabled() || !xcEvent.isStatusGood()) {
            String key = ExegyUtil.getEventKey(listener, xcEvent, logger);
            String activeSlots = "N/A";
            XCObject container = xcEvent.getObject();
            try {
                if (container != null && container instanceof XCContainer)
                    activeSlots = Integer.toString(((XCContainer) container).activeCount());
            } catch (Exception e) {
                String object = getContainerIdentifier(container);
                adapter.logError(ExegyStatusPort.EventType.ExegyEvent,
                                 ExegyStatusPort.Action.Failed,
                                 object,
                                 String.format("Error retrieving active slot count from container %s: %s",
                                               object,
                                               e.getMessage()),
                                 e);
            }
            // Uses an exact class check, so only XCEventSessionStatus events show "N/A" for the
            // slot.
            String slot = (xcEvent.getClass() == XCEventSessionStatus.class ? "N/A" : ("" +  xcEvent.getSlot()));
            message = String.format("In %s processing %s event, slot: %s, active slots: %s, key: '%s', callback status: %s",
                                    listener.getClass().getSimpleName(),
                                    xcEvent.getClass().getSimpleName(),
                                    slot,
                                    activeSlots,
                                    key == null ? "" : key,
                                    XCConvert.statusToString(xcEvent.getCallbackStatus()));
        }
        if (!xcEvent.isStatusGood()) {
            adapter.logError(ExegyStatusPort.EventType.ExegyEvent,
                             ExegyStatusPort.Action.EventError,
                             ExegyUtil.getCallbackName(listener, xcEvent),
                             message);
        } else if (logger.isDebugEnabled()) {
            logger.debug(message);
        } else if (force) {
            logger.info(message);
        }
    }

    /**
     * A flag guarded by requestRefreshObject. If a request arrives while the thread is busy
     * refreshing, the notify finds no waiter, but the flag is still read within one second when
     * the wait times out.
     */
    class BasketListRefreshThread implements Runnable {
        private boolean requestRefresh = false;
        private final Object requestRefreshObject = new Object();
        public void requestRefresh() {
	    // Sets the flag under the same monitor the run loop waits on, so the update and the wakeup
	    // cannot slip between its read and reset.
	    synchronized(requestRefreshObject) {
                requestRefresh = true;
		requestRefreshObject.notify();
	    }
        }
        @Override
        public void run() {
            if (logger.isDebugEnabled())
                logger.debug("In run");
            while ((debugging || adapter.shouldRun()) && !stopDebugging) {
                boolean requestRefresh;
	        // The flag is read and reset under the monitor, and the refresh itself runs outside
	        // it, so requestRefresh callers are not held up by container calls.
	        synchronized(requestRefreshObject) {
		    try {
			requestRefreshObject.wait(1000);
		    } catch (InterruptedException e) { }
		    requestRefresh = this.requestRefresh;
                    this.requestRefresh = false;
		}
                if (requestRefresh) {
                    try {
                        forceBasketListRefresh();
                    } catch (XCException e) {
                        String message = String.format("Error requesting a basket list refresh: %s",
                                                       e.getMessage());
                        adapter.logWarning(ExegyStatusPort.EventType.Basket,
                                           ExegyStatusPort.Action.ListRefreshFailed,
                                           getContainerIdentifier(basketListContainer),
                                           message, e);
                    }
                }
            }
            if (logger.isDebugEnabled())
                logger.debug("Leaving run");
        }
    }

    /**************************************************************************
     *                        Command processing methods                      *
     *************************************************************************/

    private void processAdminTuple(Tuple tuple) throws Exception {
        // Runs on the input thread, so connect happens inline and the caller waits until it
        // finishes.
        String command = validateStringField(tuple, "command", VALID_ADMIN_COMMANDS);
        if (command.equalsIgnoreCase(CONNECT_COMMAND))
            connect();
        else if (command.equalsIgnoreCase(DISCONNECT_COMMAND))
            disconnect();
        else if (command.equalsIgnoreCase(DUMP_DICT_COMMAND))
            dumpDictionary();
    }

    private boolean processSubscriptionTuple(Tuple tuple) {
        // Returns true only when subscribe or unsubscribe returned normally. subscribe catches its
        // own errors, so a failed subscribe still counts toward throttling, while a failed
        // unsubscribe or failed validation does not.
        boolean ret = false;
        try {
            checkConnected();
            // Get the command
            String command = validateStringField(tuple, "command", VALID_SUBSCRIPTION_COMMANDS);
            // Get the symbol
            String symbol = validateStringField(tuple, "symbol");
            // Get the subscriptionType
            String subscriptionType = validateStringField(tuple,
                                                          "subscriptionType",
                                                          VALID_SUBSCRIPTION_TYPES);
            // Get the containerType
            String containerType = validateStringField(tuple,
                                                       "containerType",
                                                       VALID_CONTAINER_TYPES);
            // Get the passThru
            Object passThru = null;
            // The value is read through the field passed to the constructor, and only when the
            // tuple's schema has a PassThru field.
            if (tuple.getSchema().hasField("PassThru")) {
                passThru = tuple.getField(subscribePassThruField);
            }
            // Get the max quote rate
            int maxQuoteRate = adapter.getMaxQuoteRate();
            if (tuple.getSchema().hasField("maxQuoteRate") &&
                    !tuple.isNull("maxQuoteRate"))
                maxQuoteRate =
                    tuple.getInt("maxQuoteRate");

            // Extract the boolean values of the arguments
            boolean isLevelOne = subscriptionType.equalsIgnoreCase(SUBSCRIPTION_TYPE_LEVEL_ONE);
            boolean isEquity = containerType.equalsIgnoreCase(CONTAINER_TYPE_EQUITY);
            boolean isAggreate = false;
            boolean includeImplied = false;
            // The price book flags are read only for price book requests when price book is
            // enabled. isAggregated must then be non-null, includeImplied is read only for
            // commodities with implied enabled, and otherwise both stay false.
            if (adapter.isEnablePriceBook() &&
                    subscriptionType.equals(SUBSCRIPTION_TYPE_PRICE_BOOK)) {
                isAggreate = validateBooleanField(tuple, "isAggregated");
                if (adapter.isEnableImplied() &&
                        containerType.equalsIgnoreCase(CONTAINER_TYPE_COMMODITY))
                    includeImplied = validateBooleanField(tuple, "includeImplied");
            }

            if (command.equalsIgnoreCase(SUBSCRIBE_COMMAND)) {
                subscribe(symbol, isLevelOne, isEquity, isAggreate, includeImplied, passThru, maxQuoteRate);
                ret = true;
            } else if (command.equalsIgnoreCase(UNSUBSCRIBE_COMMAND)) {
                unsubscribe(symbol, isLevelOne, isEquity, isAggreate, includeImplied);
                ret = true;
            }
        } catch (Exception e) {
            if (!shuttingDown) {
                String message = String.format("Error processing subscription request: %s", e.getMessage());
                adapter.logError(ExegyStatusPort.EventType.UserInput,
                                 ExegyStatusPort.Action.Rejected,
                                 tuple.toString(true),
                                 message,
                                 e);
            }
        }
        return ret;
    }

    /**
     * With no subscription for the symbol, it requests the symbol and records a subscription. If a
     * subscription already exists, another request is recorded as a snapshot under its own slot;
     * if a snapshot is also pending, the request is ignored. Errors are logged and reported as
     * SubscribeFailed, not rethrown.
     */
    private void subscribe(String symbol,
                           boolean isLevelOne, boolean isEquity,
                           boolean isAggregated, boolean includeImplied,
                           Object passThru, int maxQuoteRate) throws Exception {
        try {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Subscribing to '%s', %s",
                        symbol,
                        ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied)));
            XCContainer container = getContainer(isLevelOne, isEquity, isAggregated, includeImplied);
            boolean isActiveSubscription = isActiveSubscription(container, symbol);
            boolean isActiveSnapshot = isActiveSnapshot(container, symbol);
            // A subscription with a pending snapshot already exists for this symbol; ignore the request
            if (isActiveSubscription && isActiveSnapshot) {
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Ignoring duplicate snapshot request for symbol '%s'", symbol));
                return;
            }
            // Set the max quote rate for a new level one subscription
            if (!isActiveSubscription) {
                // The max quote rate is set on a level one container just before requestItem.
                // Price book containers get no such call.
                if (container instanceof XCRealtimeEquitySummary) {
                    ((XCRealtimeEquitySummary) container).setMaxQuoteRate(maxQuoteRate);
                } else if (container instanceof XCRealtimeCommoditySummary) {
                    ((XCRealtimeCommoditySummary) container).setMaxQuoteRate(maxQuoteRate);
                }
            }
            int slot = container.requestItem(UNDEFINED, symbol);
            if (!isActiveSubscription) {
                int subscriptionCount = addSubscription(container, slot, symbol, passThru, maxQuoteRate);
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Subscribed to '%s', %s, slot: %d, active slots: %d",
                                               symbol, ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied),
                                               slot, container.activeCount()));
                // The count is per container, so this logs when a single container reaches 1000,
                // 2000 and so on.
                if (subscriptionCount % 1000 == 0 && logger.isInfoEnabled())
                    logger.info(String.format("Subscription count is now %d", subscriptionCount));
            } else {
                addSnapshot(container, slot, symbol, passThru, maxQuoteRate);
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Requested snapshot for '%s', %s, slot: %d, active slots: %d",
                                               symbol, ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied),
                                               slot, container.activeCount()));
            }
        } catch (Exception e) {
            String message = String.format("Error subscribing to symbol '%s': %s", symbol, e.getMessage());
            adapter.logError(ExegyStatusPort.EventType.UserInput,
                             ExegyStatusPort.Action.Rejected,
                             ExegyUtil.ContainerType.get(isLevelOne, isEquity, isAggregated, includeImplied).toString(),
                             message,
                             e);
            adapter.onStatus(ExegyStatusPort.EventType.Subscription,
                             ExegyStatusPort.Action.SubscribeFailed,
                             symbol,
                             String.format("Failed to subscribe to symbol %s %s", symbol,
                                           ExegyUtil.ContainerType.toString(isLevelOne,
                                                                            isEquity, isAggregated, includeImplied)));
        }
    }

    /**
     * Checks only the flag, which connect sets last and disconnect clears first.
     */
    public void checkConnected() throws Exception {
        if (!connected)
            throw new Exception(String.format("Not connected to %s", TICKER_PLANT_NAME));
    }

    /**
     * Removes the map entry before clearing the slot. Any failure sends an UnsubscribeFailed
     * status and is rethrown, so processSubscriptionTuple logs a Rejected error as well.
     */
    private void unsubscribe(String symbol,
                             boolean isLevelOne, boolean isEquity,
                             boolean isAggregated, boolean includeImplied) throws Exception {
        try {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Unsubscribing from '%s', %s", symbol,
                        ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied)));
            XCContainer container = getContainer(isLevelOne, isEquity, isAggregated, includeImplied);
            SymbolData symbolData = removeSubscription(container, symbol);
            clearSlot(container, symbolData.slot);
            if (logger.isDebugEnabled())
                logger.debug(String.format("Unsubscribed from '%s', %s, slot: %d, active slots: %d",
                                           symbol, ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied),
                                           symbolData.slot, container.activeCount()));
        } catch (Exception e) {
            adapter.onStatus(ExegyStatusPort.EventType.Subscription,
                             ExegyStatusPort.Action.UnsubscribeFailed,
                             symbol,
                             String.format("Failed to unsubscribe from symbol %s %s", symbol,
                                           ExegyUtil.ContainerType.toString(isLevelOne,
                                                                            isEquity, isAggregated, includeImplied)));
            throw new Exception(String.format("Error unsubscribing from symbol '%s': %s", symbol, e.getMessage()),
                                (debugging || logger.isDebugEnabled() ? e : null));
        }
    }

    private XCContainer getContainer(boolean isLevelOne, boolean isEquity, boolean isAggregated, boolean includeImplied) throws Exception {
        XCContainer ret = null;
        // ContainerType.get may return null for some flag combinations. Either that or an
        // unregistered type ends in the same exception naming the combination.
        ExegyUtil.ContainerType key =
            ExegyUtil.ContainerType.get(isLevelOne, isEquity, isAggregated, includeImplied);
        ret = (key == null ? null : containerTypeToContainerMap.get(key));
        if (ret == null)
            throw new Exception(String.format("No %s container available",
                ExegyUtil.ContainerType.toString(isLevelOne, isEquity, isAggregated, includeImplied)));
        return ret;
    }

    // Validates that a string field is not null
    private static String validateStringField(Tuple tuple, String fieldName) throws Exception {
        // Any non-null value passes, including an empty string.
        return validateStringField(tuple, fieldName, null);
    }

    // Validates that a string field is not null and, if valid values are given,
    // that it matches one of them ignoring case
    static String validateStringField(Tuple tuple, String fieldName,
                                      String[] validValues) throws Exception {
        // A null value fails in either mode; with validValues the message prints null and lists
        // the valid values. A match returns the value in its original case, so "Subscribe" comes
        // back unchanged and callers compare it with equalsIgnoreCase.
        String value = (tuple.isNull(fieldName) ? null : tuple.getString(fieldName));
        if (value != null) {
            if (validValues == null)
                return value;
            String valueLower = value.toLowerCase();
            for (String validValue : validValues)
                if (valueLower.equals(validValue.toLowerCase()))
                    return value;
        }
        throw new Exception(validValues != null ?
            String.format("Invalid '%s' field value: '%s', valid values are: %s", fieldName, value,
                          Util.join(", ", validValues)):
            String.format("Field '%s' may not be null", fieldName));
    }

    /**
     * Like validateIntField, validateDoubleField and validateListField below, this turns a null
     * field into an exception instead of letting a null value reach the getter.
     */
    private static boolean validateBooleanField(Tuple tuple, String fieldName) throws Exception {
        if (tuple.isNull(fieldName))
            throw new Exception(String.format("Field '%s' may not be null", fieldName));
        return tuple.getBoolean(fieldName);
    }
    private static int validateIntField(Tuple tuple, String fieldName) throws Exception {
        if (tuple.isNull(fieldName))
            throw new Exception(String.format("Field '%s' may not be null", fieldName));
        return tuple.getInt(fieldName);
    }
    private static double validateDoubleField(Tuple tuple, String fieldName) throws Exception {
        if (tuple.isNull(fieldName))
            throw new Exception(String.format("Field '%s' may not be null", fieldName));
        return tuple.getDouble(fieldName);
    }

    private static List<?> validateListField(Tuple tuple, String fieldName) throws Exception {
        if (tuple.isNull(fieldName))
            throw new Exception(String.format("Field '%s' may not be null", fieldName));
        return tuple.getList(fieldName);
    }

    /**
     * Validation errors are wrapped and rethrown to processTuple. Save and delete both use slot 0
     * of the save container, and refresh keeps a separate slot per key in the refresh container.
     */
    @SuppressWarnings("unchecked")
    private void processKeyListDefinitionTuple(Tuple tuple) throws StreamBaseException {
        String command, key;
        try {
            checkConnected();
            // Get the command
            command = validateStringField(tuple, "command",
                                          VALID_KEY_LIST_DEFINITION_COMMANDS);
            // Get the key
            key = validateStringField(tuple, "key");
        } catch (Exception e) {
            throw new StreamBaseException(
                                          String.format("Error processing key list definition tuple: %s",
                                                        e.getMessage()),
                                          (debugging || logger.isDebugEnabled() ? e : null));
        }
        if (command.equalsIgnoreCase(SAVE_COMMAND)) {
            if (logger.isDebugEnabled())
                logger.debug(String.format("Processing key list definition tuple, command: '%s', key: '%s'",
                                           command, key));
            try {
                int slot = KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_NUMBER;
                // Every key is checked for null before any row is written, so a bad list leaves
                // slot 0 untouched. For example, the list "A", null fails with "Constituent key 2
                // is null".
                List<String> constituentKeys = (List<String>) validateListField(tuple, "values");
                if (constituentKeys.size() == 0)
                    throw new Exception("No constituent keys are present");
                // Make sure there are no constituent keys that are null
                int index = 0;
                for (Object constituentKey : constituentKeys) {
                    if (constituentKey == null)
                        throw new Exception(String.format("Constituent key %d is null", index + 1));
                    index++;
                }
                int row = 0;
                // Writes one row per key in list order, then sets the count and submits the slot
                // under the list's key.
                for (String constituentKey : constituentKeys) {
                    keyListDefinitionSaveContainer.setConstituentKey(slot, row, constituentKey);
                    keyListDefinitionSaveContainer.setConstituentSymbolType(
                        slot, row, 13);
                    row++;
                }
                keyListDefinitionSaveContainer.setConstituentCount(slot, constituentKeys.size());
                keyListDefinitionSaveContainer.submitItem(slot, key);
            } catch (Exception e) {
                throw new StreamBaseException(
                                              String.format("Error setting key list definition for key '%s': %s", key, e.getMessage()),
                                              (debugging || logger.isDebugEnabled() ? e : null));
            }

        } else if (command.equalsIgnoreCase(REFRESH_COMMAND)) {
            try {
                // The first refresh of a key takes a slot from nextSlot and remembers it. Later
                // refreshes clear that slot and request it again.
                Integer slot = keyListDefinitionMap.get(key);
                boolean alreadySubscribed = (slot != null);
                if (logger.isDebugEnabled())
                    logger.debug(String.format("Processing key list definition tuple, command: '%s', key: '%s', already subscribed: %s",
                                               command, key, alreadySubscribed));
                if (slot == null) {
                    slot = keyListDefinitionRefreshContainer.nextSlot();
                    keyListDefinitionMap.put(key, slot);
                }
                if (alreadySubscribed)
                    clearSlot(keyListDefinitionRefreshContainer, slot);
                keyListDefinitionRefreshContainer.requestItem(slot, key);
            } catch (Exception e) {
                throw new StreamBaseException(
                                              String.format("Error requesting key list definition refresh for key '%s': %s", key, e.getMessage()),
                                              (debugging || logger.isDebugEnabled() ? e : null));
            }

        } else if (command.equalsIgnoreCase(DELETE_COMMAND)) {
            try {
                // Deletes through slot 0 and then forgets any refresh slot recorded for the key.
                // That refresh slot is not cleared here.
                int slot = KEY_LIST_DEFINITION_SAVE_CONTAINER_SLOT_NUMBER;
                keyListDefinitionSaveContainer.deleteItem(slot, key);
                removeKeyListDefinitionKey(key);
            } catch (Exception e) {
                throw new StreamBaseException(
                                              String.format("Error deleting key list definition for key '%s': %s", key, e.getMessage()),
                                              (debugging || logger.isDebugEnabled() ? e : null));
            }
        }
    }

    /**
     * The whole command runs inside one try block, and any failure is logged with the action
     * getBasketFailureAction gives for the command; a null command gives Rejected. subscribeAll
     * needs no basket name, and save does not check the name against availableBaskets.
     */
    @SuppressWarnings("unchecked")
    private void processBasketTuple(Tuple tuple) throws Exception {
        String command = null;
        try {
            checkConnected();
            // Get the command
            command = validateStringField(tuple, "command",
                                          VALID_BASKET_COMMANDS);
            // Get the basket name
            String basketName = (command.equalsIgnoreCase(SUBSCRIBE_ALL_COMMAND) ?
                                 null : validateStringField(tuple, "basketName"));
            // Get the passThru
            Object passThru = null;
            if (basketPassThruField != null &&
                tuple.getSchema().hasField("PassThru")) {
                passThru = tuple.getField(basketPassThruField);
            }
            // Validate the command and execute
            if (command.equalsIgnoreCase(SUBSCRIBE_COMMAND)) {
                // A new basket takes a refresh slot, is recorded, and is requested. A basket that
                // is already subscribed has its slot cleared and requested again and keeps its
                // first pass-through.
                validateBasketName(basketName);
                BasketData basketData = basketToBasketDataMap.get(basketName);
                try {
                    if (basketData == null) {
                        basketData = new BasketData(basketDefinitionRefreshContainer.nextSlot(), passThru);
                        basketToBasketDataMap.put(basketName, basketData);
                        basketDefinitionRefreshContainer.requestItem(basketData.slot, basketName);
                    } else {
                        clearSlot(basketDefinitionRefreshContainer, basketData.slot);
                        basketDefinitionRefreshContainer.requestItem(basketData.slot, basketName);
                    }
                } catch (Exception e) {
                    throw new Exception(String.format("Error susbcribing to basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            } else if (command.equalsIgnoreCase(UNSUBSCRIBE_COMMAND)) {
                // clearSlot logs its own failures, so the entry is removed even when the clear did
                // not succeed.
                validateBasketName(basketName);
                BasketData basketData = basketToBasketDataMap.get(basketName);
                if (basketData == null)
                    throw new Exception(String.format("No subscription found for basket '%s'", basketName));
                try {
                    clearSlot(basketDefinitionRefreshContainer, basketData.slot);
                    basketToBasketDataMap.remove(basketName);
                } catch (Exception e) {
                    throw new Exception(String.format("Error unsubscribing from basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            } else if (command.equalsIgnoreCase(REFRESH_COMMAND)) {
                validateBasketName(basketName);
                BasketData basketData = basketToBasketDataMap.get(basketName);
                if (basketData == null)
                    throw new Exception(String.format("No subscription found for basket '%s'", basketName));
                try {
                    clearSlot(basketDefinitionRefreshContainer, basketData.slot);
                    basketDefinitionRefreshContainer.requestItem(basketData.slot, basketName);
                } catch (Exception e) {
                    throw new Exception(String.format("Error request refresh for basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            } else if (command.equalsIgnoreCase(SAVE_COMMAND)) {
                // divisor and the constituents are validated before the container is touched, and
                // a null cashPosition becomes 0.0. For constituents (A, 100) and (B, 50), row 0
                // gets A with 100 shares, row 1 gets B with 50 and the count is 2.
                try {
                    int slot = basketDefinitionSaveContainer.nextSlot();
                    double divisor = validateDoubleField(tuple, "divisor");
                    double cashPosition = (tuple.isNull("cashPosition") ?
                                           0.0 : tuple.getDouble("cashPosition"));
                    // Get the constituents
                    List<Tuple> constituents = (List<Tuple>)
                        validateListField(tuple, "constituents");
                    int constituentCount = constituents.size();
                    if (constituentCount == 0)
                        throw new Exception("No constituents specified");
                    String[] symbols = new String[constituentCount];
                    int[] weights = new int[constituentCount];
                    int index = 0;
                    for (Tuple constituent : constituents) {
                        symbols[index] = validateStringField(
                                constituent, "symbol");
                        weights[index] = validateIntField(constituent, "weight");
                        index++;
                    }
                    basketDefinitionSaveContainer.setDivisor(slot, divisor);
                    basketDefinitionSaveContainer.setPriceType(slot, 4);
                    basketDefinitionSaveContainer.setCashPosition(slot, ExegyUtil.convertDoubleToPrice(cashPosition));
                    int row = 0;
                    for (row = 0; row < constituents.size(); row++) {
                        basketDefinitionSaveContainer.setConstituentKey(slot, row, symbols[row]);
                        basketDefinitionSaveContainer.setConstituentShares(slot, row, weights[row]);
                    }
                    basketDefinitionSaveContainer.setNumberConstituents(slot, constituentCount);
                    basketDefinitionSaveContainer.submitItem(slot, basketName);
                } catch (Exception e) {
                    throw new Exception(String.format("Error saving basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            } else if (command.equalsIgnoreCase(SUBSCRIBE_ALL_COMMAND)) {
                // Each available basket is handled like a subscribe, and every new entry shares
                // this tuple's pass-through. The first failure stops the loop, leaving later
                // baskets unsubscribed.
                try {
                    for (String basket : availableBaskets) {
                        BasketData basketData = basketToBasketDataMap.get(basket);
                        logger.info(String.format("Subscribing to basket '%s'", basket));
                        if (basketData == null) {
                            basketData = new BasketData(basketDefinitionRefreshContainer.nextSlot(), passThru);
                            basketToBasketDataMap.put(basket, basketData);
                            basketDefinitionRefreshContainer.requestItem(basketData.slot, basket);
                        } else {
                            clearSlot(basketDefinitionRefreshContainer, basketData.slot);
                            basketDefinitionRefreshContainer.requestItem(basketData.slot, basket);
                        }
                    }
                } catch (Exception e) {
                    throw new Exception(String.format("Error susbcribing to all baskets: %s", e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }

            } else if (command.equalsIgnoreCase(DELETE_COMMAND)) {
                // The delete request uses a fresh slot from nextSlot, and the error message
                // includes whether that slot is active.
                validateBasketName(basketName);
                int slot = basketDefinitionSaveContainer.nextSlot();
                try {
                    basketDefinitionSaveContainer.deleteItem(slot, basketName);
                } catch (Exception e) {
                    throw new Exception(String.format("Error deleting basket '%s', state: %s: %s",
                                                      basketName, basketDefinitionSaveContainer.isActive(slot), e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            }

            // The nav commands sit in a second if-chain. Each command matches only one branch, so
            // at most one branch runs across both chains.
            if (command.equalsIgnoreCase(SUBSCRIBE_NAV_COMMAND)) {
                validateBasketName(basketName);
                BasketData basketData = navBasketToBasketDataMap.get(basketName);
                try {
                    if (basketData == null) {
                        basketData = new BasketData(navBasketContainer.nextSlot(), passThru);
                        navBasketToBasketDataMap.put(basketName, basketData);
                        navBasketContainer.requestItem(basketData.slot, basketName);
                    } else {
                        clearSlot(navBasketContainer, basketData.slot);
                        navBasketContainer.requestItem(basketData.slot, basketName);
                    }
                } catch (Exception e) {
                    throw new Exception(String.format("Error susbcribing to basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            } else if (command.equalsIgnoreCase(UNSUBSCRIBE_NAV_COMMAND)) {
                validateBasketName(basketName);
                BasketData basketData = navBasketToBasketDataMap.get(basketName);
                if (basketData == null)
                    throw new Exception(String.format("No subscription found for nav basket '%s'", basketName));
                try {
                    clearSlot(navBasketContainer, basketData.slot);
                    navBasketToBasketDataMap.remove(basketName);
                } catch (Exception e) {
                    throw new Exception(String.format("Error unsubscribing from nav basket '%s': %s", basketName, e.getMessage()),
                                        (debugging || logger.isDebugEnabled() ? e : null));
                }
            }

        } catch (Exception e) {
            String message = String.format("Error processing basket command: %s", e.getMessage());
            adapter.logError(ExegyStatusPort.EventType.Basket,
                             getBasketFailureAction(command, ExegyStatusPort.Action.Rejected),
                             tuple.toString(true),
                             message,
                             e);
        }
    }

    /**
     * Basket names are never null here, since validateStringField rejected null. The error lists
     * the available baskets in sorted order.
     */
    private void validateBasketName(String basketName) throws Exception {
        if (!availableBaskets.contains(basketName))
            throw new Exception(String.format(
                "Basket '%s' does not exist. The following baskets are available: %s",
                basketName, Util.join(", ", availableBaskets)));
    }

    /**
     * shuttingDown is set first, so worker threads drop queued work and disconnect does not warn
     * when no connection exists. In debugging mode stopDebugging ends the loops; otherwise they
     * end once the adapter stops running.
     */
    public void shutdown() {
        logger.info("Shutting down");
        shuttingDown = true;
        if (debugging)
            stopDebugging = true;
        disconnect();
    }
}
