/*
 * Adapts a commodity correction event from the XCAPI feed to the LevelOneEvent accessors. setEvent
 * keeps the raw event and casts the field set to CommodityCorrectionFieldSet, and each getter
 * reads one value straight from that field set. Getters therefore depend on setEvent having been
 * called for the current event. validFields matches the cancel list: message, symbol, status and
 * last-trade fields plus the three adapter timing fields.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventCommodityCorrection;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary.ExegyFieldID;
import com.melnodor.sb.adapter.exegy.ExegyUtil;
import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;
import com.melnodor.sb.adapter.exegy.ExegyUtil.TickFlags;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityCorrectionFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public class CommodityCorrection extends LevelOneEvent {

  private XCEventCommodityCorrection xcEventCommodityCorrection;
  /**
   * Holds the field set of the event most recently passed to setEvent; every getter reads from it,
   * and it stays null before the first setEvent.
   */
  private CommodityCorrectionFieldSet fieldSet;
  
  // defines the fields that are valid for this type of event
  //
  public final static Set<ExegyFieldID> validFields = new LinkedHashSet<ExegyFieldID>( Arrays.asList(
      ExegyFieldID.XC_MESSAGE_TYPE,
      ExegyFieldID.XC_SYMBOL,
      ExegyFieldID.XC_EXCHANGE_TIME,
      ExegyFieldID.XC_SEQUENCE,
      ExegyFieldID.XC_INSTRUMENT_STATUS,
      ExegyFieldID.XC_MARKET_STATUS,
      ExegyFieldID.XC_SYMBOL_TYPE,
      ExegyFieldID.XC_LAST_PRICE,
      ExegyFieldID.XC_LAST_SIZE,
      ExegyFieldID.XC_TRADE_TICK,
      ExegyFieldID.XC_TRADE_UNITS,
      
      ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
      ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
      ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
      ) );

  @Override
  public boolean isValidFieldForEventType( ExegyFieldID fieldID ) {
    // True only for IDs listed in validFields; for example XC_TRADE_TICK is accepted and XC_VOLUME
    // is not.
    return (validFields == null ||  validFields.contains( fieldID ));
  }
  
  @Override
  public EventType getEventType() {
    return EventType.Correction;
  }

  @Override
  public LevelOneEvent setEvent( XCEvent event, XCFieldSet fieldSet ) {
    // The base class is updated before the casts, so a wrong event type fails with
    // ClassCastException after the base already holds the new event.
    super.setEvent( event, fieldSet );
    this.xcEventCommodityCorrection = (XCEventCommodityCorrection) event;
    this.fieldSet = (CommodityCorrectionFieldSet) fieldSet;
    // Returns the same instance, now bound to the given event.
    return this;
  }

  // Exegy defines how to interpret their fields.  Here we provide
  // implementations for them.

  @Override
  public boolean isReceiveHitimeValid() {
    // Corrections always report false here, replacing the base class answer.
    return false; 
  }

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
  public int getLastPrice() throws Exception {
    return fieldSet.last_price;
  }

  @Override
  public int getLastSize() throws Exception {
    return fieldSet.last_size;
  }

  @Override
  public TickFlags getTradeTickFlags() throws Exception {
    // ExegyUtil.getTradeTick converts the raw trade_tick_flags into a TickFlags value.
    return ExegyUtil.getTradeTick( fieldSet.trade_tick_flags );
  }

  @Override
  public int getPriceType() throws Exception {
    return fieldSet.price_type;
  }
}
