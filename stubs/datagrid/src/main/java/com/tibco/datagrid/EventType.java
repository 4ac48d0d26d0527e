// Stand-in for the kinds of table events.
package com.tibco.datagrid;

public enum EventType {
    PUT, DELETE, EXPIRED, ERROR
}
