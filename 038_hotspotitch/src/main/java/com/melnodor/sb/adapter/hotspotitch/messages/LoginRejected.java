/*
 * Reports a rejected login with a reason of at most 20 characters, under type byte 'J'. The
 * constructor enforces the limit, getBytes pads the reason to exactly 20 characters before a
 * newline, and parse reverses that.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class LoginRejected extends MessageBase {

  private String reason; // reason 20

  public static final byte LOGIN_REJECTED = 'J';

  @Override
  public final byte getType() {
    return LOGIN_REJECTED;
  }

  public static final String getName() {
    return LoginRejected.class.getSimpleName();
  }

  public String getReason() {
    return reason;
  }

  public LoginRejected(String reason) throws Exception {
    super();
    
    // Checking here means neither a caller nor parse can build a reason wider than its
    // 20-character field. A null reason throws NullPointerException at this call.
    if (reason.length() > 20)
      throw new Exception(String.format(
          "Reason '%s' exceeds maximum length of %d", reason, 20));

    this.reason = reason;
  }

  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(LOGIN_REJECTED);
    write(reason, 20, Pad.Right);
    write((byte) '\n');
    return super.getBytes();
  }

  /** Parse LoginRejected from a string */
  public static LoginRejected parse(String data) throws Exception {
    // 22 is the type byte, the 20-character reason and the newline.
    validateLength(data, 22, getName());
    validateMessageType(data, LOGIN_REJECTED, getName());

    // Trimming drops the right padding, so "Invalid uid/pw" comes back without the six spaces that
    // getBytes added.
    String reason = data.substring(1, 21).trim();
    return new LoginRejected(reason);
  }

  public static void main(String[] args) {

    try {

      LoginRejected msg1 = new LoginRejected("Invalid uid/pw");
      println(msg1.dump());

      String s = new String(msg1.getBytes());

      MessageBase msg2 = MessageBase.parse(s);
      println(msg2.dump());

    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
