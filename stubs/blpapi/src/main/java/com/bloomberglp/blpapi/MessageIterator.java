// Stand-in for BLPAPI's MessageIterator over the messages of an event.
package com.bloomberglp.blpapi;

import java.util.Iterator;

public class MessageIterator {
    private final Iterator<Message> it;

    MessageIterator(Iterator<Message> it) {
        this.it = it;
    }

    public boolean hasNext() {
        return it.hasNext();
    }

    public Message next() {
        return it.next();
    }
}
