/*
 * Builds the outgoing login message under type byte 'L'. It holds a username and a password, each
 * in a 40-character right-padded field, then a one-byte market-data flag, a trailing field written
 * with a width of 9, and a newline. main prints dumps for both flag values.
 */
package com.melnodor.sb.adapter.hotspotitch.messages;

import java.io.IOException;

public class LoginRequest extends MessageBase {

  private String username; // user id 40
  private String password; // password 40
  private boolean subscribeToMarketData; // market data 1

  public static final byte LOGIN_REQUEST = 'L';

  @Override
  public final byte getType() {
    return LOGIN_REQUEST;
  }

  public static final String getName() {
    return LoginRequest.class.getSimpleName();
  }

  public LoginRequest(String username,
                    String password,
                    boolean subscribeToMarketData) throws Exception {
    super();
    
    // Both limits are checked in the constructor, so an over-long value throws and no message is
    // built. A null username or password throws NullPointerException here. The password error text
    // leaves out the value itself.
    if (username.length() > 40)
      throw new Exception(String.format(
          "Username '%s' exceeds maximum length of %d", username, 40));

    if (password.length() > 40)
      throw new Exception(String.format(
          "Password exceeds maximum length of %d", 40));

    this.username = username;
    this.password = password;
    this.subscribeToMarketData = subscribeToMarketData;
  }

  @Override
  public byte[] getBytes() throws IOException {
    clear();
    write(LOGIN_REQUEST);
    write(username, 40, Pad.Right);
    write(password, 40, Pad.Right);
    // The flag byte is 'F' when subscribeToMarketData is true and 'T' when it is false.
    write(subscribeToMarketData
        ? (byte) 'F'
        : (byte) 'T');
    write((byte) '0', 9, Pad.Left);
    write((byte) '\n');
    return super.getBytes();
  }

  public static void main(String[] args) {
    try {
      println(new LoginRequest("example-user", "PASSWORD_PLACEHOLDER", true).dump());
      println();
      println(new LoginRequest("example-user", "PASSWORD_PLACEHOLDER", false).dump());
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
