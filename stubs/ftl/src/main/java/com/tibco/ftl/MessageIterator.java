// Stand-in for com.tibco.ftl.MessageIterator of the FTL Java client: the set fields of a message, in the order they
// were set.
package com.tibco.ftl;

import java.util.Iterator;
import java.util.List;

public class MessageIterator {
    private final Iterator<String> names;

    MessageIterator(List<String> names) {
        this.names = names.iterator();
    }

    public boolean hasNext() {
        return names.hasNext();
    }

    public MessageFieldRef next() {
        return new MessageFieldRef(names.next());
    }
}
