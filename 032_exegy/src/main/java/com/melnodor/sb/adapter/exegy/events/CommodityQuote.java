/*
 * Adapts a commodity quote event from the XCAPI feed to the LevelOneEvent accessors. setEvent
 * binds the raw event and its CommodityQuoteFieldSet, and the getters then read the quote's values
 * from that field set, so they need setEvent first. validFields holds bid and ask prices and sizes
 * plus the short-sale flag, with no last-trade fields. Unlike the cancel, correction and refresh
 * classes, this class leaves isReceiveHitimeValid to LevelOneEvent.
 */
package com.melnodor.sb.adapter.exegy.events;

import com.exegy.xcapi.XCEvent;
import com.exegy.xcapi.XCEventCommodityQuote;
import com.exegy.xcapi.XCFieldSet;
import com.melnodor.sb.adapter.exegy.Dictionary.ExegyFieldID;
import com.melnodor.sb.adapter.exegy.ExegyUtil.EventType;
import com.melnodor.sb.adapter.exegy.fieldsets.CommodityQuoteFieldSet;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Each Exegy event corresponds to a level_one event. Each StreamBase field is
 * set using a method defined in the LevelOneEvent.
 *
 */
public class CommodityQuote extends LevelOneEvent {

  private XCEventCommodityQuote xcEventCommodityQuote;
  /**
   * Set by setEvent; each getter dereferences it, so it must be bound before any getter is used.
   */
  private CommodityQuoteFieldSet fieldSet;
  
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
      ExegyFieldID.XC_SHORT_SALE_RESTRICTED,
      ExegyFieldID.XC_BID_PRICE,
      ExegyFieldID.XC_ASK_PRICE,
      ExegyFieldID.XC_BID_SIZE,
      ExegyFieldID.XC_ASK_SIZE,
      ExegyFieldID.XC_TRADE_UNITS,
      
      ExegyFieldID.XC_ADAPTER_CALLBACK_NANOTIME,
      ExegyFieldID.XC_TICKER_PLANT_LATENCY_NANOS,
      ExegyFieldID.XC_ADAPTER_LATENCY_NANOS
      ) );

  @Override
  public boolean isValidFieldForEventType( ExegyFieldID fieldID ) {
    // True when fieldID appears in validFields; XC_ASK_SIZE passes while XC_LAST_PRICE does not.
    return (validFields == null ||  validFields.contains( fieldID ));
  }
  
  @Override
  public EventType getEventType() {
    return EventType.Quote;
  }

  @Override
  public LevelOneEvent setEvent( XCEvent event, XCFieldSet fieldSet ) {
    // The base class is given the event first; a non-quote event or field set then fails the casts
    // with ClassCastException.
    super.setEvent( event, fieldSet );
    this.xcEventCommodityQuote = (XCEventCommodityQuote) event;
    this.fieldSet = (CommodityQuoteFieldSet) fieldSet;
    // Returning this allows a getter call to follow setEvent directly.
    return this;
  }

  // Exegy defines how to interpret their fields.  Here we provide
  // implementations for them.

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
    // Taken directly from the field set's boolean, with no conversion.
    return fieldSet.short_sale_restricted;
  }

  @Override
  public int getBidPrice() throws Exception {
    // Returned as the raw int from the field set; getPriceType returns the field set's price_type
    // that goes with it.
    return fieldSet.bid_price;
  }

  @Override
  public int getAskPrice() throws Exception {
    return fieldSet.ask_price;
  }

  @Override
  public int getBidSize() throws Exception {
    return fieldSet.bid_size;
  }

  @Override
  public int getAskSize() throws Exception {
    return fieldSet.ask_size;
  }

  @Override
  public int getPriceType() throws Exception {
    // Read from the field set's price_type, as in the other event classes.
    return fieldSet.price_type;
  }
}
