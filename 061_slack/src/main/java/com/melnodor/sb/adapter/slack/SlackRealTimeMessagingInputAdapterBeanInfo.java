/*
 * Describes to the operator framework the settings of the Slack real-time input adapter, so they
 * can be shown and edited as properties. Each setting is a group of constants: the property name,
 * a display name and a description. Only getPropertyDescriptorsChecked turns these groups into
 * descriptors. It binds each name to SlackRealTimeMessagingInputAdapter, and it places the twelve
 * event switches on their own tab. The connection, control-port, token and log-level settings
 * carry no tab hint.
 */
package com.melnodor.sb.adapter.slack;

import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.parameter.JavaEnumPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBPropertyDescriptor;
import com.melnodor.sb.operator.parameter.SBSimpleBeanInfo;
import com.melnodor.sb.operator.parameter.UIHints;

import java.beans.IntrospectionException;

public class SlackRealTimeMessagingInputAdapterBeanInfo extends SBSimpleBeanInfo {

	/**
	 * Tab label used in the UI hints of every event descriptor and of no other descriptor, so all
	 * event switches are grouped on one tab apart from the rest.
	 */
	public static final String TAB_EVENTS = "Events";
	
    /**
     * The token setting is named by this constant when it is bound to the input adapter class.
     * Changing the string changes which adapter property the descriptor addresses.
     */
    public static final String BOT_TOKEN_NAME = "botToken";
    public static final String BOT_TOKEN_DISPLAY_NAME = "Bot User Token";
    public static final String BOT_TOKEN_DESC = "";
    
    /**
     * First of the twelve event groups. Each group keeps the same pattern of property name,
     * display name and description, and each gets one descriptor below. A new event needs all
     * three constants and a matching entry in the descriptor array.
     */
    public static final String EVENT_MSG = "message";
    public static final String EVENT_MSG_DISPLAY_NAME = "Message Event";
    public static final String EVENT_MSG_DESC = "mentioned in a channel or direct message to you";
    
    /**
     * The event property names use camelCase strings. They differ from their constant names, for
     * example EVENT_DM_CREATE maps to "directMessageCreate".
     */
    public static final String EVENT_CHANNEL_CREATE = "channelCreate";
    public static final String EVENT_CHANNEL_CREATE_DISPLAY_NAME = "Channel Create Event";
    public static final String EVENT_CHANNEL_CREATE_DESC = "A channel was created";
    
    
    public static final String EVENT_CHANNEL_DELETE = "channelDelete";
    public static final String EVENT_CHANNEL_DELETE_DISPLAY_NAME = "Channel Delete Event";
    public static final String EVENT_CHANNEL_DELETE_DESC = "A channel was deleted";
    
    public static final String EVENT_CHANNEL_JOIN = "channelJoin";
    public static final String EVENT_CHANNEL_JOIN_DISPLAY_NAME = "Channel Join Event";
    public static final String EVENT_CHANNEL_JOIN_DESC = "You joined a channel";
    
    public static final String EVENT_CHANNEL_LEFT = "channelLeft";
    public static final String EVENT_CHANNEL_LEFT_DISPLAY_NAME = "Channel Left Event";
    public static final String EVENT_CHANNEL_LEFT_DESC = "You left a channel";
    
    public static final String EVENT_USER_TYPING = "userTyping";
    public static final String EVENT_USER_TYPING_DISPLAY_NAME = "User Typing Event";
    public static final String EVENT_USER_TYPING_DESC = "A channel member is typing a message";
    
    /**
     * Group events describe private channels, as their descriptions state. The member events below
     * cover users in both public and private channels.
     */
    public static final String EVENT_GROUP_JOIN = "groupJoin";
    public static final String EVENT_GROUP_JOIN_DISPLAY_NAME = "Group Join Event";
    public static final String EVENT_GROUP_JOIN_DESC = "You joined a private channel";
    
    public static final String EVENT_GROUP_LEFT = "groupLeft";
    public static final String EVENT_GROUP_LEFT_DISPLAY_NAME = "Group Left Event";
    public static final String EVENT_GROUP_LEFT_DESC = "You Left a private channel";
    
    
    public static final String EVENT_DM_CREATE = "directMessageCreate";
    public static final String EVENT_DM_CREATE_DISPLAY_NAME = "Direct Message Create Event";
    public static final String EVENT_DM_CREATE_DESC = "A DM was created";
    
    public static final String EVENT_DM_CLOSE = "directMessageClose";
    public static final String EVENT_DM_CLOSE_DISPLAY_NAME = "Direct Message Close Event";
    public static final String EVENT_DM_CLOSE_DESC = "A DM was closed";
    
    public static final String EVENT_MEMBER_JOIN = "memberJoin";
    public static final String EVENT_MEMBER_JOIN_DISPLAY_NAME = "Member Join Event";
    public static final String EVENT_MEMBER_JOIN_DESC = "A user joined a public or private channel";
    
    public static final String EVENT_MEMBER_LEFT = "memberLeft";
    public static final String EVENT_MEMBER_LEFT_DISPLAY_NAME = "Member Left Event";
    public static final String EVENT_MEMBER_LEFT_DESC = "A user left a public or private channel";
    
    /**
     * Same name, display name and description as the log-level constants in the output adapter's
     * bean info. Both adapters therefore expose the setting under the identical name "LogLevel".
     */
    public static final String LOG_LEVEL_PARAMETER_NAME = "LogLevel";
    public static final String LOG_LEVEL_DISPLAY_NAME = "Log Level";   	
    public static final String LOG_LEVEL_DESC = "The log level used by the adapter. Operates independently of the top-level StreamBase log level value.";
    /**
     * Connection and control-port constants list the description before the display name, unlike
     * the groups above. Only the names matter to the descriptors below.
     */
    public static final String CONNECT_PROPERTY_NAME = "connectOnStartup";
    public static final String CONNECT_DESCRIPTION = "If enabled, the adapter will connect to slack on startup";
    public static final String CONNECT_DISPLAY_NAME = "Connect At Startup";
    public static final String ENABLECONTROL_DISPLAY_NAME = "Enable Control Port";
    public static final String ENABLECONTROL_DESCRIPTION = "Enable control port";
    public static final String ENABLECONTROL_PROPERTY_NAME = "enableControl";

    /**
     * Builds a new descriptor array on each call. The order is connect, control port, token, the
     * twelve events, then log level, and the array is returned in that order. Every descriptor is
     * marked optional, so none of the sixteen settings is required.
     */
    @Override
    public SBPropertyDescriptor[] getPropertyDescriptorsChecked() throws IntrospectionException
    {
        // Each entry is built fluently. The display name and description come from the matching
        // constants, event entries add the events tab hint, and every entry ends with optional(),
        // which leaves the setting unrequired.
        SBPropertyDescriptor propertyDescriptors[] = {
        		new SBPropertyDescriptor(CONNECT_PROPERTY_NAME, SlackRealTimeMessagingInputAdapter.class).displayName(CONNECT_DISPLAY_NAME).description(CONNECT_DESCRIPTION)
				.optional(),
				new SBPropertyDescriptor(ENABLECONTROL_PROPERTY_NAME, SlackRealTimeMessagingInputAdapter.class).displayName(ENABLECONTROL_DISPLAY_NAME)
				.description(ENABLECONTROL_DESCRIPTION).optional(),
				new SBPropertyDescriptor(BOT_TOKEN_NAME, SlackRealTimeMessagingInputAdapter.class).displayName(BOT_TOKEN_DISPLAY_NAME).description(BOT_TOKEN_DESC)
				.optional(),
				new SBPropertyDescriptor(EVENT_MSG, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_MSG_DISPLAY_NAME).description(EVENT_MSG_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_CHANNEL_CREATE, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_CHANNEL_CREATE_DISPLAY_NAME).description(EVENT_CHANNEL_CREATE_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_CHANNEL_DELETE, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_CHANNEL_DELETE_DISPLAY_NAME).description(EVENT_CHANNEL_DELETE_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_CHANNEL_JOIN, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_CHANNEL_JOIN_DISPLAY_NAME).description(EVENT_CHANNEL_JOIN_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_CHANNEL_LEFT, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_CHANNEL_LEFT_DISPLAY_NAME).description(EVENT_CHANNEL_LEFT_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_USER_TYPING, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_USER_TYPING_DISPLAY_NAME).description(EVENT_USER_TYPING_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_GROUP_JOIN, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_GROUP_JOIN_DISPLAY_NAME).description(EVENT_GROUP_JOIN_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_GROUP_LEFT, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_GROUP_LEFT_DISPLAY_NAME).description(EVENT_GROUP_LEFT_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_DM_CREATE, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_DM_CREATE_DISPLAY_NAME).description(EVENT_DM_CREATE_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_DM_CLOSE, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_DM_CLOSE_DISPLAY_NAME).description(EVENT_DM_CLOSE_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_MEMBER_JOIN, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_MEMBER_JOIN_DISPLAY_NAME).description(EVENT_MEMBER_JOIN_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),
				new SBPropertyDescriptor(EVENT_MEMBER_LEFT, SlackRealTimeMessagingInputAdapter.class).displayName(EVENT_MEMBER_LEFT_DISPLAY_NAME).description(EVENT_MEMBER_LEFT_DESC)
				.setUIHints(UIHints.create().setTab(TAB_EVENTS))
				.optional(),

                new JavaEnumPropertyDescriptor( LOG_LEVEL_PARAMETER_NAME, SlackRealTimeMessagingInputAdapter.class, Operator.LogLevel.class)
                .optional().displayName(LOG_LEVEL_DISPLAY_NAME).description( LOG_LEVEL_DESC )
                
                
        };
        
        // The caller receives this freshly built array, so two calls never hand back the same
        // array instance.
        return propertyDescriptors;
    }
}
