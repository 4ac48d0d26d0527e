// Stand-in for com.tibco.ftl.SubscriberListener of the FTL Java client: receives the messages of the subscribers
// an event queue dispatches.
package com.tibco.ftl;

import java.util.List;

public interface SubscriberListener {
    void messagesReceived(List<Message> messages, EventQueue eventQueue);
}
