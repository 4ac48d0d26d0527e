// Stand-in for the handler a table listener gives its events to.
package com.tibco.datagrid;

import java.util.List;

public interface TableEventHandler {
    void eventsReceived(List<Event> events, TableListener listener);
}
