// Stand-in for a member's handle on a space of a metaspace: put, get, take, lock, unlock, browse, listen and size
// against the space's tuples held in this process (see SpaceStore).
package com.tibco.as.space;

import com.tibco.as.space.browser.Browser;
import com.tibco.as.space.browser.BrowserDef;
import com.tibco.as.space.listener.ListenerDef;
import com.tibco.as.space.listener.SpaceListener;

import java.util.List;

/**
 * Locks here are a plain set of keys with no owner: put and take never check it, lock fails at
 * once on a held key whatever lockWait says, and the same member cannot lock a key twice, whereas
 * in the library a locked tuple cannot be changed by others.
 */
public final class Space {
    private final Metaspace metaspace;
    private final SpaceStore store;
    private volatile boolean closed;

    Space(Metaspace metaspace, SpaceStore store) {
        this.metaspace = metaspace;
        this.store = store;
    }

    private SpaceStore open() throws ASException {
        if (closed) {
            throw new ASException("Space " + getName() + " is closed");
        }
        return store;
    }

    public String getName() {
        return store.def.getName();
    }

    public SpaceDef getSpaceDef() throws ASException {
        return open().def;
    }

    public SpaceDef.SpaceState getSpaceState() {
        return closed ? SpaceDef.SpaceState.INITIAL : store.state();
    }

    public long size(String filter) throws ASException {
        return open().select(new Filter(filter)).size();
    }

    public Tuple put(Tuple tuple, PutOptions options) throws ASException {
        SpaceStore s = open();
        synchronized (s) {
            Tuple old = s.put(tuple, options.ttl);
            List<Object> key = s.key(tuple);
            if (options.lock) {
                s.locked.add(key);
            }
            if (options.unlock) {
                s.locked.remove(key);
            }
            return options.forget ? null : old;
        }
    }

    public Tuple put(Tuple tuple) throws ASException {
        return put(tuple, PutOptions.create());
    }

    /** The tuple with the key of the given one, or null. */
    public Tuple get(Tuple key) throws ASException {
        SpaceStore s = open();
        synchronized (s) {
            Tuple t = s.tuples.get(s.key(key));
            return t == null ? null : t.copy();
        }
    }

    public Tuple take(Tuple key, TakeOptions options) throws ASException {
        SpaceStore s = open();
        synchronized (s) {
            Tuple old = s.take(key);
            if (options.unlock) {
                s.locked.remove(s.key(key));
            }
            return options.forget ? null : old;
        }
    }

    /** Locks the key of the given tuple; its tuple (null if none, or with forget) comes back. */
    public Tuple lock(Tuple key, LockOptions options) throws ASException {
        SpaceStore s = open();
        synchronized (s) {
            List<Object> k = s.key(key);
            if (!s.locked.add(k)) {
                throw new ASException("The tuple with key " + k + " of space " + getName() + " is locked");
            }
            Tuple t = s.tuples.get(k);
            return t == null || options.forget ? null : t.copy();
        }
    }

    public void unlock(Tuple key, UnlockOptions options) throws ASException {
        SpaceStore s = open();
        synchronized (s) {
            List<Object> k = s.key(key);
            if (!s.locked.remove(k)) {
                throw new ASException("The tuple with key " + k + " of space " + getName() + " is not locked");
            }
        }
    }

    public Browser browse(BrowserDef.BrowserType type, BrowserDef def, String filter) throws ASException {
        SpaceStore s = open();
        // The selection is taken once, when browse is called, so a NEW time scope gives a browser
        // with no tuples; the library's browser returns tuples put after it starts.
        List<Tuple> selected = def.getTimeScope() == BrowserDef.TimeScope.NEW ? new java.util.ArrayList<>() : s.select(new Filter(filter));
        if (def.getQueryLimit() >= 0 && selected.size() > def.getQueryLimit()) {
            selected = selected.subList(0, (int) def.getQueryLimit());
        }
        java.util.Iterator<Tuple> it = selected.iterator();
        return new Browser() {
            private boolean stopped;

            @Override
            public Tuple next() throws ASException {
                while (!stopped && it.hasNext()) {
                    Tuple t = it.next();
                    if (type == BrowserDef.BrowserType.TAKE) {
                        t = s.take(t);
                    } else if (type == BrowserDef.BrowserType.LOCK) {
                        t = lock(t, LockOptions.create());
                    }
                    if (t != null) {
                        return t;
                    }
                }
                return null;
            }

            @Override
            public void stop() {
                stopped = true;
            }
        };
    }

    public void listen(SpaceListener listener, ListenerDef def, String filter) throws ASException {
        open().listen(this, listener, def, new Filter(filter));
    }

    public void listen(SpaceListener listener) throws ASException {
        listen(listener, ListenerDef.create(), null);
    }

    public void stopListener(SpaceListener listener) throws ASException {
        open().listeners.removeIf(l -> l[1] == listener);
    }

    /** Leaves the space: this member's listeners stop and, as a seeder, it no longer holds the space up. */
    public void close() throws ASException {
        if (!closed) {
            closed = true;
            store.leave(metaspace.getSelfMember(), this);
            metaspace.closed(this);
        }
    }

    public void closeAll() throws ASException {
        close();
    }

    SpaceStore store() {
        return store;
    }
}
