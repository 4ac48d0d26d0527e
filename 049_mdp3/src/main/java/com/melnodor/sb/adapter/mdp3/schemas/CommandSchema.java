/*
 * Defines the single-field input schema for connection control, along with the three command
 * strings expected in its Command field.
 */
package com.melnodor.sb.adapter.mdp3.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Definitions of the command schema and its command strings
 */
public class CommandSchema {

  public static final String FIELDNAME_Cmd = "Command";
  /**
   * Matches the position of Command, which is the only entry in fields.
   */
  public static final int CMD_FIELDIDX = 0;
  public static final Schema.Field[] fields = {
      new Schema.Field(FIELDNAME_Cmd, "Connect, Disconnect, GetConnecttionState", CompleteDataType.forString()),
  };
  public static final Schema SCHEMA = new Schema("Command_Schema", fields);

  public static final String CONNECT_CMDSTR = "Connect";
  public static final String DISCONNECT_CMDSTR = "Disconnect";
  public static final String GETSTATE_CMDSTR = "GetConnectionState";
}
