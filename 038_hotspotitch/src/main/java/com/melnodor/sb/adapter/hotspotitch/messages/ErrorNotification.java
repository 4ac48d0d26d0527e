/*
 * Carries a single error explanation under type byte 'E'. getBytes writes the text into a
 * 100-character right-padded field followed by a newline, and parse reads that field back into a
 * new instance. main round-trips a sample message through MessageBase.parse.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class ErrorNotification extends MessageBase {

  private String errorExplanation;  // free string 100 characters left justified, padded with spaces Err explanation
  
  public static final byte ERROR_NOTIFICATION = 'E';
  
  @Override
  public final byte getType() {
    return ERROR_NOTIFICATION;
  }

  public static final String getName() {
    return ErrorNotification.class.getSimpleName();
  }

  public ErrorNotification(String errorExplanation)
      throws Exception {
    super();
    this.errorExplanation = errorExplanation;
  }


  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(getType());
    write(errorExplanation, 100, Pad.Right);  //100
    write((byte) '\n');
    return super.getBytes();
  }
  
  /** Parse ErrorNotification from a string */
  public static ErrorNotification parse(String data) throws Exception {
    // 102 covers the type byte, the 100-character explanation and the newline.
    validateLength(data, 102, getName());
    validateMessageType(data, ERROR_NOTIFICATION, getName());
    
    // The padding is kept, not trimmed, so the parsed explanation is 100 characters long. The
    // 31-character sample comes back with 69 trailing spaces.
    String errorExplanation = data.substring(1, 101);
    
    return new ErrorNotification(errorExplanation);
  }
  
  public static void main(String[] args) {
    
    try {
      ErrorNotification msg1 = new ErrorNotification("Invalid currency pair requested");
      println(msg1.dump());
      
      String s = new String (msg1.getBytes());
      
      MessageBase msg2 = MessageBase.parse(s);
      println(msg2.dump());
      
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
