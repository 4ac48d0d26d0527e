/*
 * Abstract base for level-one market data events wrapped around an XCAPI event. It keeps the raw
 * XCEvent passed to setEvent and exposes its key, slot, object and timestamps through final
 * delegating methods. Every data getter defaults to throwing an exception that names the event
 * type, so a subclass overrides just the getters its message carries and the rest fail loudly.
 * Subclasses supply getEventType and isValidFieldForEventType, and the helpers isSnapshot,
 * isRefreshOrSnapshot and getEventTypeName are built on getEventType.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCException;
import com.exegy.xcapi.XCFieldSet;
import com.exegy.xcapi.XCObject;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;

public abstract class LevelOneEvent {
    /**
     * Package-private so subclasses in this package can read it; it stays null until setEvent
     * runs, and the delegating accessors throw NullPointerException before then.
     */
    XCEvent xcEvent;

    /**
     * The field set argument is ignored here; subclasses that need it override this, call super
     * first and keep their own typed copy. It returns this so binding and reading can be chained.
     */
    public LevelOneEvent setEvent(XCEvent xcEvent, XCFieldSet xcFieldSet) {
        this.xcEvent = xcEvent;
        return this;
    }

    public abstract ExegyUtil.EventType getEventType();

    public abstract boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldID);

    /**
     * Final, so every subclass classifies alike: true for Refresh or Snapshot, false for any other
     * type, null included.
     */
    public final boolean isRefreshOrSnapshot() {
        ExegyUtil.EventType type = getEventType();
        return (type == ExegyUtil.EventType.Refresh) || (type == ExegyUtil.EventType.Snapshot);
    }

    public final boolean isSnapshot() {
        return getEventType() == ExegyUtil.EventType.Snapshot;
    }

    /**
     * Falls back to the Unknown name when a subclass returns null, whereas badEventTypeException
     * calls name() directly and would fail on null.
     */
    public final String getEventTypeName() {
        ExegyUtil.EventType type = getEventType();
        return (type == null) ? ExegyUtil.EventType.Unknown.name() : type.name();
    }

    /**
     * Builds the exception but does not throw it; each default getter throws the result. On an
     * EquityTradingAction, calling getBidPrice throws with the message "Field is not available in
     * 'TradingAction' message".
     */
    private Exception badEventTypeException() throws Exception {
        return new Exception(String.format("Field is not available in '%s' message", getEventType().name()));
    }

    /**
     * These final accessors pass straight through to the stored event, so no subclass can
     * reinterpret key, slot, object or the hitimes.
     */
    public final String getKey() {
        return xcEvent.getKey();
    }

    public final int getSlot() {
        return xcEvent.getSlot();
    }

    public final XCObject getObject() {
        return xcEvent.getObject();
    }

    public final long getXcapiCallbackHitime() throws XCException {
        return xcEvent.getXcapiCallbackHitime();
    }

    /**
     * Defaults to true. A subclass may return false, as EquityTradingAction does, but
     * getReceiveHitime is final and still delegates either way.
     */
    public boolean isReceiveHitimeValid() {
        return true;
    }

    public final long getReceiveHitime() throws XCException {
        return xcEvent.getReceiveHitime();
    }

    public final long getTransmitHitime() throws XCException {
        return xcEvent.getTransmitHitime();
    }

    /**
     * From here to the end, each getter throws by default; a subclass declares that its message
     * carries a field by overriding that getter.
     */
    public int getPriceType() throws Exception {
        throw badEventTypeException();
    }

    public long getExchangeHitime() throws Exception {
        throw badEventTypeException();
    }

    public long getSequence() throws Exception {
        throw badEventTypeException();
    }

    public int getInstrumentStatus() throws Exception {
        throw badEventTypeException();
    }

    public int getMarketStatus() throws Exception {
        throw badEventTypeException();
    }

    public int getClosePrice() throws Exception {
        throw badEventTypeException();
    }

    public long getCloseExtime() throws Exception {
        throw badEventTypeException();
    }

    public String getCloseExch() throws Exception {
        throw badEventTypeException();
    }

    public int getCloseSize() throws Exception {
        throw badEventTypeException();
    }

    public String getCurrency() throws Exception {
        throw badEventTypeException();
    }

    public String getPrimeExch() throws Exception {
        throw badEventTypeException();
    }

    public int getSymbolType() throws Exception {
        throw badEventTypeException();
    }

    public boolean isShortSaleRestricted() throws Exception {
        throw badEventTypeException();
    }

    public int getBidPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getAskPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getBidSize() throws Exception {
        throw badEventTypeException();
    }

    public int getAskSize() throws Exception {
        throw badEventTypeException();
    }

    public String getBidExchange() throws Exception {
        throw badEventTypeException();
    }

    public String getAskExchange() throws Exception {
        throw badEventTypeException();
    }

    public long getBidExtime() throws Exception {
        throw badEventTypeException();
    }

    public long getAskExtime() throws Exception {
        throw badEventTypeException();
    }

    public int getLastPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getLastSize() throws Exception {
        throw badEventTypeException();
    }

    public long getTradeTime() throws Exception {
        throw badEventTypeException();
    }

    public int getPrevClose() throws Exception {
        throw badEventTypeException();
    }

    public String getLastExch() throws Exception {
        throw badEventTypeException();
    }

    public ExegyUtil.TickFlags getTradeTickFlags() throws Exception {
        throw badEventTypeException();
    }

    public int getTotalChange() throws Exception {
        throw badEventTypeException();
    }

    public int getVolume() throws Exception {
        throw badEventTypeException();
    }

    public int getVwapVolume() throws Exception {
        throw badEventTypeException();
    }

    public long getTradedValue() throws Exception {
        throw badEventTypeException();
    }

    public int getHighPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getLowPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getOpenPrice() throws Exception {
        throw badEventTypeException();
    }

    public int getSettlementPrice() throws Exception {
        throw badEventTypeException();
    }

    public long getSettlementDate() throws Exception {
        throw badEventTypeException();
    }

}
