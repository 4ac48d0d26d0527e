/*
 * Client heartbeat with no fields. getBytes emits only the type byte 'R' and a newline terminator,
 * two bytes in all, and main prints its dump.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class ClientHeartbeat extends MessageBase {

  public static final byte CLIENT_HEARTBEAT = 'R';
  
  @Override
  public final byte getType() {
    return CLIENT_HEARTBEAT;
  }
  
  public static final String getName() {
    return ClientHeartbeat.class.getSimpleName();
  }

  public byte[] getBytes() throws IOException {
    clear();
    write(getType());
    write((byte) '\n');
    return super.getBytes();
  }
  
  public static void main(String[] args) {
    try {
      println(new ClientHeartbeat().dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
