// Stand-in for XCAPI's container: slots holding the keys (symbols, key lists, baskets) it follows on the ticker
// plant of its session; the plant sends the keys' events to the container's listener.
package com.exegy.xcapi;

import java.util.HashMap;
import java.util.Map;

public class XCContainer extends XCObject {
    /** A slot number that asks the container to choose a free slot. */
    public static final int UNDEFINED = -1;

    final XCSessionBase session;
    final Object listener;
    private final String[] slots;
    /** Values set on the container for the next submit (definitions: divisor, constituents...). */
    final Map<Object, Object> pending = new HashMap<>();

    XCContainer(XCObject session, int slots, Object listener) throws XCException {
        if (!(session instanceof XCSessionBase) || !((XCSessionBase) session).isOpen()) {
            throw new XCException("The session is not open");
        }
        this.session = (XCSessionBase) session;
        this.slots = new String[Math.max(1, slots)];
        this.listener = listener;
        this.session.plant.attach(this);
    }

    @Override
    public synchronized String getKey(int slot) {
        return slot >= 0 && slot < slots.length ? slots[slot] : null;
    }

    synchronized int slotOf(String key) {
        for (int i = 0; i < slots.length; ++i) {
            if (key.equals(slots[i])) {
                return i;
            }
        }
        return -1;
    }

    /** A free slot. */
    public synchronized int nextSlot() throws XCException {
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i] == null) {
                return i;
            }
        }
        throw new XCException("No free slot (" + slots.length + " in use)");
    }

    /** Follows the key in the slot (a free one for UNDEFINED): its refresh and later events come to the listener. */
    public int requestItem(int slot, String key) throws XCException {
        synchronized (this) {
            slot = slot == UNDEFINED ? nextSlot() : slot;
            if (slot < 0 || slot >= slots.length) {
                throw new XCException("Invalid slot " + slot);
            }
            slots[slot] = key;
        }
        session.plant.requested(this, slot, key);
        return slot;
    }

    /** Saves the definition built on this container under the key. */
    public void submitItem(int slot, String key) throws XCException {
        Map<Object, Object> values;
        synchronized (this) {
            values = new HashMap<>(pending);
            pending.clear();
        }
        session.plant.submitted(this, slot, key, values);
    }

    /** Deletes the definition of the key. */
    public void deleteItem(int slot, String key) throws XCException {
        session.plant.deleted(this, slot, key);
    }

    public synchronized void clearSlot(int slot) throws XCException {
        if (slot < 0 || slot >= slots.length) {
            throw new XCException("Invalid slot " + slot);
        }
        slots[slot] = null;
    }

    public synchronized void clearAllSlots() throws XCException {
        java.util.Arrays.fill(slots, null);
    }

    public synchronized boolean isActive(int slot) {
        return getKey(slot) != null;
    }

    /** Sets a value of the definition being built (a row of an array value when row is not negative). */
    @SuppressWarnings("unchecked")
    synchronized void set(String name, int row, Object value) {
        if (row < 0) {
            pending.put(name, value);
            return;
        }
        java.util.List<Object> list = (java.util.List<Object>) pending.computeIfAbsent(name, k -> new java.util.ArrayList<Object>());
        while (list.size() <= row) {
            list.add(null);
        }
        list.set(row, value);
    }

    /** Stops following its keys. */
    public void close() {
        session.plant.detach(this);
    }

    public synchronized int activeCount() {
        int n = 0;
        for (String s : slots) {
            n += s == null ? 0 : 1;
        }
        return n;
    }
}
