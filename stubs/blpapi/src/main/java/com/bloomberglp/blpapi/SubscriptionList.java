// Stand-in for BLPAPI's SubscriptionList.
package com.bloomberglp.blpapi;

import java.util.ArrayList;
import java.util.Iterator;

public class SubscriptionList implements Iterable<Subscription> {
    private final ArrayList<Subscription> list = new ArrayList<>();

    public void add(Subscription s) {
        list.add(s);
    }

    public boolean isEmpty() {
        return list.isEmpty();
    }

    public int size() {
        return list.size();
    }

    public Subscription get(int i) {
        return list.get(i);
    }

    @Override
    public Iterator<Subscription> iterator() {
        return list.iterator();
    }
}
