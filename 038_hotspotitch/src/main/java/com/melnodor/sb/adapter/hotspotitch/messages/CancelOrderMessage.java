/*
 * Builds and parses the fixed-width order-cancel message: a type byte 'X', then a currency pair,
 * then an order ID. getBytes lays the fields out in the buffer inherited from MessageBase, and
 * parse reads them back from a string. createSchema and populateTuple copy the same two fields
 * into a Tuple in matching order.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.Date;

public class CancelOrderMessage extends MessageBase {

  private String currencyPair;
  private String orderID;

  public static final byte CANCEL_ORDER = 'X';
  
  @Override
  public final byte getType() {
    return CANCEL_ORDER;
  }

  public static final String getName() {
    return CancelOrderMessage.class.getSimpleName();
  }

  public String getCurrencyPair() {
    return currencyPair;
  }

  public CancelOrderMessage(String currencyPair, String orderID)
      throws Exception {
    this.currencyPair = currencyPair;
    this.orderID = orderID;
  }

  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(getType());
    write(currencyPair);
    // The order ID takes exactly 15 characters, padded on the right. parse trims that padding, so
    // "143712" goes out with nine trailing spaces and comes back as "143712".
    write(orderID, 15, Pad.Right);
    return super.getBytes();
  }

  /** Parse a CancelOrderMessage from a string */
  public static CancelOrderMessage parse(String data) throws Exception {
    // 23 is the type byte plus a 7-character currency pair plus the 15-character order ID.
    validateLength(data, 23, getName());
    validateMessageType(data, CANCEL_ORDER, getName());

    // Reading starts at 1, just past the type byte.
    Index index = new Index(1);

    String currencyPair = data.substring(index.get(), index.add(7));
    validateCurrencyPair(currencyPair);

    String orderID = data.substring(index.get(), index.add(15)).trim();
    
    return new CancelOrderMessage(currencyPair, orderID);
  }

  public static Schema createSchema() {
    return new Schema(null, new Schema.Field[] {
        Schema.createField(DataType.STRING, "currencyPair"),
        Schema.createField(DataType.STRING, "orderID")
    });
  }
  
  /**
   * Field positions 0 and 1 must follow the order declared in createSchema.
   */
  public void populateTuple(Tuple t) throws Exception{
    int i = 0;
    t.setString(i++, this.currencyPair);
    t.setString(i++, this.orderID);
  }
  
  public static void main(String[] args) {
    try {
      SequencedDataPacket msg1 = new SequencedDataPacket(new Date(), new CancelOrderMessage("AUD/USD", "143712"));
      println(msg1.dump());
      
      // Round trip: the serialized bytes go back through the shared parser, and compare then
      // checks the result against the original.
      MessageBase msg2 = MessageBase.parse(new String(msg1.getBytes()));
      println(msg2.dump());
      
      msg1.compare(msg2);
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}
