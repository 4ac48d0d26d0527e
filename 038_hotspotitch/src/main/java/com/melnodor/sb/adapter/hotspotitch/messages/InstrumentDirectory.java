/*
 * Lists supported currency pairs under type byte 'R', a byte ClientHeartbeat also uses. getBytes
 * writes a 4-character count, then each pair in turn, then a newline. parse reads the count and
 * then that many 7-character pairs. createSchema declares one list-of-strings field, and
 * populateTuple fills it with the pair list.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.Tuple;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class InstrumentDirectory extends MessageBase {

  public List<String> getCurrencyPairs() {
    return currencyPairs;
  }

  /**
   * Each entry is expected to be 7 characters, since parse slices pairs at that width. The list is
   * stored as the same object that was passed in.
   */
  private List<String> currencyPairs; // a list of fixed-length (7) strings,
                                  // containing all supported instruments
  
  public static final byte INSTRUMENT_DIRECTORY_RESPONSE = 'R';
  
  @Override
  public final byte getType() {
    return INSTRUMENT_DIRECTORY_RESPONSE;
  }
  
  public static final String getName() {
    return InstrumentDirectory.class.getSimpleName();
  }

  public InstrumentDirectory(List<String> currencyPairs)
      throws Exception {
    super();
    this.currencyPairs = currencyPairs;
  }

  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(INSTRUMENT_DIRECTORY_RESPONSE);
    // The count field is 4 characters wide, matching the 4 characters parse reads before the first
    // pair.
    write(currencyPairs.size(), 4);
    for (String currencyPair : currencyPairs)
      write(currencyPair);
    write((byte) '\n');
    return super.getBytes();
  }


  /** Parse InstrumentDirectory from a string */
  public static InstrumentDirectory parse(String data) throws Exception {
    // No overall length check is made here because the length depends on the count. Data too short
    // for the declared count fails inside substring with StringIndexOutOfBoundsException.
    validateMessageType(data, INSTRUMENT_DIRECTORY_RESPONSE, getName());

    List<String> currencyPairs = new LinkedList<String>();

    Index index = new Index(1);
    // A non-numeric count throws NumberFormatException, and a count of 0 yields an empty list.
    int currencyPairCount = Integer.parseInt(data
        .substring(index.get(), index.add(4)).trim());
    for (int i = 0; i < currencyPairCount; i++) {
      // With the sample pairs, "ZAR/JPY" is read from positions 5 to 11 and "GBP/JPY" from 12 to
      // 18, leaving the newline at 19 unread.
      String currencyPair = data.substring(index.get(), index.add(7));
      currencyPairs.add(currencyPair);
    }

    return new InstrumentDirectory(currencyPairs);
 
  }

  public static Schema createSchema() {
    return new Schema(null, new Schema.Field[] {
        new Schema.Field("currencyPairs", CompleteDataType.forList(CompleteDataType.forString()))
    });
  }
  
  public void populateTuple(Tuple t) throws Exception{
    t.setList(0, this.currencyPairs);
  }
  
  public static void main(String[] args) {

    try {
      List<String> currencyPairs = Arrays.asList("ZAR/JPY", "GBP/JPY");

      InstrumentDirectory msg1 = new InstrumentDirectory(currencyPairs);
      println(msg1.dump());

      String s = new String(msg1.getBytes());

      MessageBase msg2 = MessageBase.parse(s);
      println(msg2.dump());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }


}
