/*
 * Adapts a trading-action event from the Exegy XCAPI to the LevelOneEvent interface, reading each
 * value straight out of a bound EquityTradingActionFieldSet. setEvent must run first: it hands the
 * raw event to the base class and keeps the typed field set, so any getter called before it
 * dereferences a null field set. Only the getters overridden here return data. Every other
 * LevelOneEvent getter still throws the base class's not-available exception. The static
 * validFields set lists the dictionary fields a caller may ask this event type for.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventTradingAction;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.fieldsets.EquityTradingActionFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class EquityTradingAction extends LevelOneEvent {
    /**
     * Insertion-ordered set, so iteration yields the fields in the order listed; it is static, so
     * all instances share it.
     */
    public static final Set<Dictionary.ExegyFieldID> validFields = new LinkedHashSet<Dictionary.ExegyFieldID>(Arrays.asList(
            Dictionary.ExegyFieldID.XC_MESSAGE_TYPE,
            Dictionary.ExegyFieldID.XC_SYMBOL, Dictionary.ExegyFieldID.XC_EXCHANGE_TIME,
            Dictionary.ExegyFieldID.XC_SEQUENCE, Dictionary.ExegyFieldID.XC_INSTRUMENT_STATUS,
            Dictionary.ExegyFieldID.XC_MARKET_STATUS, Dictionary.ExegyFieldID.XC_SYMBOL_TYPE,
            Dictionary.ExegyFieldID.XC_SHORT_SALE_RESTRICTED, Dictionary.ExegyFieldID.XC_ADAPTER_LATENCY_NANOS));

    @Override
    public boolean isValidFieldForEventType(Dictionary.ExegyFieldID fieldID) {
        // Returns true when fieldID is one of the listed fields; any field not listed yields
        // false.
        return (validFields == null) || validFields.contains(fieldID);
    }

    @Override
    public ExegyUtil.EventType getEventType() {
        return ExegyUtil.EventType.TradingAction;
    }

    private XCEventTradingAction xcEventTradingAction;
    /**
     * Field set bound by the latest setEvent call; the getters below read its public fields
     * directly, so their values follow whichever event was bound last.
     */
    private EquityTradingActionFieldSet fieldSet;

    public EquityTradingAction() {
    }

    @Override
    public LevelOneEvent setEvent(XCEvent xcEvent, XCFieldSet xcFieldSet) {
        // The base version runs first so that getKey, getSlot and the hitime getters see this
        // event. The two casts below throw ClassCastException if the caller passes another event
        // or field set type.
        super.setEvent(xcEvent, xcFieldSet);
        xcEventTradingAction = (XCEventTradingAction) xcEvent;
        this.fieldSet = (EquityTradingActionFieldSet) xcFieldSet;
        return this;
    }

    /**
     * Reports false for this type while the inherited final getReceiveHitime still delegates to
     * the event, so this flag is the only signal that the receive time is not to be used here.
     */
    @Override
    public boolean isReceiveHitimeValid() {
        return false;
    }

    /**
     * Each override from here on returns a field set value as stored, without checking whether
     * that field was populated.
     */
    @Override
    public long getExchangeHitime() throws Exception {
        return fieldSet.exchange_hitime;
    }

    @Override
    public long getSequence() throws Exception {
        return fieldSet.sequence;
    }

    @Override
    public int getInstrumentStatus() throws Exception {
        return fieldSet.instrument_status;
    }

    @Override
    public int getMarketStatus() throws Exception {
        return fieldSet.market_status;
    }

    @Override
    public int getSymbolType() throws Exception {
        return fieldSet.symbol_type;
    }

    @Override
    public boolean isShortSaleRestricted() throws Exception {
        return fieldSet.short_sale_restricted;
    }

    @Override
    public int getPriceType() throws Exception {
        return fieldSet.price_type;
    }
}
