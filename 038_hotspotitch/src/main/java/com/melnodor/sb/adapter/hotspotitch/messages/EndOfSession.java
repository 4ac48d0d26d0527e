/*
 * End-of-session marker with no fields. getBytes writes the type byte 'S' followed by a newline,
 * two bytes in all, and main prints its dump.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class EndOfSession extends MessageBase {

  public static final byte END_OF_SESSION = 'S';
  
  @Override 
  public final byte getType() {
    return END_OF_SESSION;
  }
  
  public static final String getName() {
    return EndOfSession.class.getSimpleName();
  }

  public byte[] getBytes() throws IOException  {
    clear();
    write(getType());
    write((byte) '\n');
    return super.getBytes();
  }
  
  public static void main(String[] args) {
    try {
      println(new EndOfSession().dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
