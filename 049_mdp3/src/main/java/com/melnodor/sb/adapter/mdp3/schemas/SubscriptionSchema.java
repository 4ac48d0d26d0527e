/*
 * Defines the three-field input schema for subscription requests: a command string, an int
 * security id and a string security description. It also defines the four command strings the
 * Command field may carry.
 */
package com.melnodor.sb.adapter.mdp3.schemas;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;

/**
 * Definitions of the subscription schema and its command strings
 */
public class SubscriptionSchema {

  public static final String FIELDNAME_Cmd = "Command";
  public static final String FIELDNAME_SecID = "SecurityID";
  public static final String FIELDNAME_SecDesc = "SecurityDesc";
  /**
   * This is the index of Command, the first entry in fields; the id and the description follow at
   * 1 and 2.
   */
  public static final int CMD_FIELDIDX = 0;
  public static final Schema.Field[] fields = {
      new Schema.Field(FIELDNAME_Cmd, "Subscribe, Unsubscribe, UnsubscribeAll", CompleteDataType.forString()),
      new Schema.Field(FIELDNAME_SecID, null, CompleteDataType.forInt()),
      new Schema.Field(FIELDNAME_SecDesc, null, CompleteDataType.forString()),
  };
  public static final Schema SCHEMA = new Schema("Subscription_Schema", fields);

  public static final String SUB_CMDSTR = "Subscribe";
  public static final String UNSUB_CMDSTR = "Unsubscribe";
  public static final String SUBALL_CMDSTR = "SubscribeAll";
  public static final String UNSUBALL_CMDSTR = "UnsubscribeAll";
}
