/*
 * Logout request with no fields. getBytes writes the type byte 'O' and a newline, two bytes in
 * all, and main prints the dump.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class LogoutRequest extends MessageBase {

  public static final byte LOGOUT_REQUEST = 'O';
  
  @Override
  public final byte getType() {
    return LOGOUT_REQUEST;
  }

  public static final String getName() {
    return LogoutRequest.class.getSimpleName();
  }

  public byte[] getBytes() throws IOException {
    clear();
    write(LOGOUT_REQUEST);
    write((byte) '\n');
    return super.getBytes();
  }

  public static void main(String[] args) {
    try {
      println(new LogoutRequest().dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

}
