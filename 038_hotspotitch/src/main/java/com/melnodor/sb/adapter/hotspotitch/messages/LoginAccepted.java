/*
 * Signals an accepted login and carries one sequence number under type byte 'A', a byte
 * MarketDataSubscribeRequest also uses. getBytes writes the number between the type byte and a
 * newline, and parse rebuilds the message from a 12-character string. main round-trips a sample
 * through MessageBase.parse.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class LoginAccepted extends MessageBase {

  private long sequenceNumber; // sequence number 10
  
  public static final byte LOGIN_ACCEPTED = 'A';
  
  @Override
  public final byte getType() {
    return LOGIN_ACCEPTED;
  }

  public static final String getName() {
    return LoginAccepted.class.getSimpleName();
  }

  public LoginAccepted(long sequenceNumber)
      throws Exception {
    super();
    this.sequenceNumber = sequenceNumber;
  }

  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(LOGIN_ACCEPTED);
    write(sequenceNumber);
    write((byte) '\n');
    return super.getBytes();
  }

  /** Parse LoginAccepted from a string */
  public static LoginAccepted parse(String data) throws Exception {
    // 12 is the type byte, a 10-character sequence number and the newline.
    validateLength(data, 12, getName());
    validateMessageType(data, LOGIN_ACCEPTED, getName());

    try {
      // Trimming strips the spaces around the number, so a field holding padding and "1" gives 1.
      long sequenceNumber = Long.parseLong(data.substring(1, 11).trim());
      return new LoginAccepted(sequenceNumber);
    } catch (NumberFormatException e) {
      throw new Exception(String.format(
          "Invalid sequence number in %s message: '%s'", getName(),
          e.getMessage()));
    }
  }

  public static void main(String[] args) {

    try {
      long sequenceNumber = 1;
      LoginAccepted msg1 = new LoginAccepted(sequenceNumber);
      println(msg1.dump());

      String s = new String(msg1.getBytes());

      MessageBase msg2 = MessageBase.parse(s);
      println(msg2.dump());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
