// Stand-in for BLPAPI's Event: an event type and the messages it carries.
package com.bloomberglp.blpapi;

import java.util.Collections;
import java.util.List;

/**
 * Messages are read here only through messageIterator; BLPAPI's Event can also be walked directly
 * with a for-each loop over its messages.
 */
public class Event {
    public static final class EventType {
        public static final class Constants {
            public static final int ADMIN = 1, SESSION_STATUS = 2, SUBSCRIPTION_STATUS = 3, REQUEST_STATUS = 4, RESPONSE = 5,
                    PARTIAL_RESPONSE = 6, SUBSCRIPTION_DATA = 8, SERVICE_STATUS = 9, TIMEOUT = 10, AUTHORIZATION_STATUS = 11,
                    RESOLUTION_STATUS = 12, TOPIC_STATUS = 13, TOKEN_STATUS = 14, REQUEST = 15;

            private Constants() {
            }
        }

        public static final EventType ADMIN = new EventType(Constants.ADMIN, "ADMIN");
        public static final EventType SESSION_STATUS = new EventType(Constants.SESSION_STATUS, "SESSION_STATUS");
        public static final EventType SUBSCRIPTION_STATUS = new EventType(Constants.SUBSCRIPTION_STATUS, "SUBSCRIPTION_STATUS");
        public static final EventType REQUEST_STATUS = new EventType(Constants.REQUEST_STATUS, "REQUEST_STATUS");
        public static final EventType RESPONSE = new EventType(Constants.RESPONSE, "RESPONSE");
        public static final EventType PARTIAL_RESPONSE = new EventType(Constants.PARTIAL_RESPONSE, "PARTIAL_RESPONSE");
        public static final EventType SUBSCRIPTION_DATA = new EventType(Constants.SUBSCRIPTION_DATA, "SUBSCRIPTION_DATA");
        public static final EventType SERVICE_STATUS = new EventType(Constants.SERVICE_STATUS, "SERVICE_STATUS");
        public static final EventType TIMEOUT = new EventType(Constants.TIMEOUT, "TIMEOUT");
        public static final EventType AUTHORIZATION_STATUS = new EventType(Constants.AUTHORIZATION_STATUS, "AUTHORIZATION_STATUS");
        /**
         * Int constants exist for RESOLUTION_STATUS, TOPIC_STATUS and REQUEST, but no EventType
         * instances do, unlike BLPAPI, which defines those types too.
         */
        public static final EventType TOKEN_STATUS = new EventType(Constants.TOKEN_STATUS, "TOKEN_STATUS");

        private final int value;
        private final String name;

        private EventType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        public int intValue() {
            return value;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    private final EventType eventType;
    private final List<Message> messages;

    public Event(EventType eventType, List<Message> messages) {
        this.eventType = eventType;
        this.messages = messages != null ? messages : Collections.emptyList();
    }

    public EventType eventType() {
        return eventType;
    }

    public MessageIterator messageIterator() {
        return new MessageIterator(messages.iterator());
    }
}
