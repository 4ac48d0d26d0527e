// Stand-in for com.tibco.ftl.TibMapIterator of the FTL Java client: steps through the entries of a map.
package com.tibco.ftl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TibMapIterator {
    private final Iterator<Map.Entry<String, Message>> entries;
    private Map.Entry<String, Message> current;

    TibMapIterator(List<Map.Entry<String, Message>> entries) {
        this.entries = entries.iterator();
    }

    /** @return whether there is a next entry, which becomes the current one */
    public boolean next() throws FTLException {
        current = entries.hasNext() ? entries.next() : null;
        return current != null;
    }

    public String currentKey() throws FTLException {
        return current().getKey();
    }

    public Message currentValue() throws FTLException {
        return current().getValue();
    }

    private Map.Entry<String, Message> current() throws FTLException {
        if (current == null) {
            throw new FTLException("The iterator is at no entry");
        }
        return current;
    }

    public void destroy() throws FTLException {
        current = null;
    }
}
