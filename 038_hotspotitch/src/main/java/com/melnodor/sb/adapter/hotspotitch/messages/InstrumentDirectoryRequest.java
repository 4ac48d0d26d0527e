/*
 * Request for the instrument directory, with no fields. getBytes writes the type byte 'I' and a
 * newline terminator, two bytes in total, and main prints the message's dump.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class InstrumentDirectoryRequest extends MessageBase {

  public static final byte INSTRUMENT_DIRECTORY_REQUEST = 'I';
  
  @Override
  public final byte getType() {
    return INSTRUMENT_DIRECTORY_REQUEST;
  }
  
  public static final String getName() {
    return InstrumentDirectoryRequest.class.getSimpleName();
  }

  public byte[] getBytes() throws IOException {
    clear();
    write(INSTRUMENT_DIRECTORY_REQUEST);
    write((byte) '\n');
    return super.getBytes();
  }

  public static void main(String[] args) {
    try {
      println(new InstrumentDirectoryRequest().dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
