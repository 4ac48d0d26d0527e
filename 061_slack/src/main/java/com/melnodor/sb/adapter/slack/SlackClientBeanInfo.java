/*
 * Gives the framework a display name and a description for three optional SlackClient properties:
 * the token, the channel-listing-at-startup flag and the log level. It returns them as property
 * descriptors from getPropertyDescriptorsChecked.
 */
package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;

import java.beans.IntrospectionException;

/**
 * This class provides named descriptions for all static parameters and nested
 * types declared in SlackClient.
 */
public class SlackClientBeanInfo extends SBSimpleBeanInfo{

   
   
  /**
   * Each property-name constant is looked up as a bean property on SlackClient by its descriptor,
   * so it must match a property name there.
   */
  public static final String TOKEN = "token";
  public final static String TOKEN_DISPLAY_NAME = "Token";
  public final static String TOKEN_DESC = "The token that is automatically generated when you installed the app to your group";

  /**
   * Name of the flag that, when set, has the adapter list every channel when it starts.
   */
  public final static String LISTCHANNELS_PROPERTY_NAME  =  "listChannelsOnStartup";
  public final static String LISTCHANNELS_DESCRIPTION = "If enabled, the adapter will list all channels on startup";
  public final static String LISTCHANNELS_DISPLAY_NAME = "List Channels At Startup";

  /**
   * The name of Log Level parameter
   */
  public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
  /**
   * The display name and description are the user-facing text for the LogLevel property named
   * above.
   */
  public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";
  public static final String LOG_LEVEL_DESC = "The log level used by the adapter. " +
  "Operates independently of the top-level StreamBase log level value.";

  /**
   * Returns this Operator class' property descriptors.
   */
  @Override
  public SBPropertyDescriptor[] getPropertyDescriptorsChecked()
          throws IntrospectionException
  {
      // All three descriptors are marked optional. The log level descriptor is also tied to the
      // Operator.LogLevel enum, so its choices come from that enum's constants.
      SBPropertyDescriptor[] sbPropertyDescriptors = {
          new SBPropertyDescriptor(TOKEN, SlackClient.class).
          displayName(TOKEN_DISPLAY_NAME).description(TOKEN_DESC).optional(),
          new SBPropertyDescriptor(LISTCHANNELS_PROPERTY_NAME, SlackClient.class).
          displayName(LISTCHANNELS_DISPLAY_NAME).description(LISTCHANNELS_DESCRIPTION).optional(),
          
          new JavaEnumPropertyDescriptor(LOG_LEVEL_PARAMETER_NAME, SlackClient.class, Operator.LogLevel.class).
          optional().displayName(LOG_LEVEL_DISPLAY_NAME).description(LOG_LEVEL_DESC)
      };

      // A new array is built on each call, so callers cannot alter the descriptors held by another
      // caller.
      return sbPropertyDescriptors;
  }

}
