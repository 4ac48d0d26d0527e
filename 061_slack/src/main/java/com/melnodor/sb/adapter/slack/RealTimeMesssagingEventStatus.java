/*
 * Lists the Slack real-time event kinds that the adapter can report.
 */
package com.melnodor.sb.adapter.slack;

public enum RealTimeMesssagingEventStatus {
    CONNECTED, MESSAGE, USER_TYPING, CHANNEL_CREATED, CHANNEL_JOINED, CHANNEL_LEFT, CHANNEL_DELETED,GROUP_JOINED, GROUP_LEFT, DIRECT_MESSAGE_CREATED,DIRECT_MESSAGE_CLOSE,MEMBER_JOINED,MEMBER_LEFT;

}
