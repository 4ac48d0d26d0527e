// Stand-in for the data of one space of a metaspace, shared by every member of this process: the tuples by key,
// the locked keys, the listeners and the members. Internal to the stand-in.
package com.tibco.as.space;

import com.tibco.as.space.event.ExpireEvent;
import com.tibco.as.space.event.PutEvent;
import com.tibco.as.space.event.SpaceEvent;
import com.tibco.as.space.event.TakeEvent;
import com.tibco.as.space.listener.ExpireListener;
import com.tibco.as.space.listener.ListenerDef;
import com.tibco.as.space.listener.PutListener;
import com.tibco.as.space.listener.SpaceListener;
import com.tibco.as.space.listener.SpaceMemberListener;
import com.tibco.as.space.listener.SpaceStateListener;
import com.tibco.as.space.listener.TakeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * state() gives only INITIAL or READY, READY as soon as any seeder has joined, so SUSPENDED and
 * LOADING never occur here, unlike the library, where a space can also be suspended or loading.
 */
final class SpaceStore {
    /** Listeners are told on this thread, in order, as a metaspace's own threads would. */
    static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "ActiveSpaces events");
        t.setDaemon(true);
        return t;
    });
    private static final ScheduledExecutorService EXPIRY = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "ActiveSpaces expiry");
        t.setDaemon(true);
        return t;
    });

    final SpaceDef def;
    final Map<List<Object>, Tuple> tuples = new LinkedHashMap<>();
    final Set<List<Object>> locked = new HashSet<>();
    final Map<Member, Member.DistributionRole> members = new LinkedHashMap<>();
    final List<Object[]> listeners = new CopyOnWriteArrayList<>();
    final List<SpaceMemberListener> memberListeners = new CopyOnWriteArrayList<>();
    final List<SpaceStateListener> stateListeners = new CopyOnWriteArrayList<>();

    SpaceStore(SpaceDef def) {
        this.def = def;
    }

    synchronized SpaceDef.SpaceState state() {
        return members.containsValue(Member.DistributionRole.SEEDER) ? SpaceDef.SpaceState.READY : SpaceDef.SpaceState.INITIAL;
    }

    /** The key of a tuple; ASException when a key field is missing. */
    List<Object> key(Tuple t) throws ASException {
        List<Object> key = new ArrayList<>();
        for (String f : def.getKey()) {
            Object v = t.get(f);
            if (v == null) {
                throw new ASException("Key field " + f + " of space " + def.getName() + " is not set");
            }
            key.add(v instanceof byte[] ? List.of(v) : v);
        }
        return key;
    }

    /** Checks the tuple's fields against the space's definition. */
    void check(Tuple t) throws ASException {
        for (String f : t.fields.keySet()) {
            if (def.getFieldDef(f) == null) {
                throw new ASException("Field " + f + " is not defined in space " + def.getName());
            }
        }
        key(t);
    }

    synchronized Tuple put(Tuple t, long ttl) throws ASException {
        check(t);
        List<Object> key = key(t);
        Tuple stored = t.copy();
        Tuple old = tuples.put(key, stored);
        Metaspace.logUndo(() -> restore(key, old));
        fire(new PutEvent(stored.copy()));
        if (ttl > 0) {
            EXPIRY.schedule(() -> expire(key, stored), ttl, TimeUnit.MILLISECONDS);
        }
        return old;
    }

    synchronized Tuple take(Tuple t) throws ASException {
        List<Object> key = key(t);
        Tuple old = tuples.remove(key);
        if (old != null) {
            Metaspace.logUndo(() -> restore(key, old));
            fire(new TakeEvent(old.copy()));
        }
        return old;
    }

    private synchronized void restore(List<Object> key, Tuple old) {
        if (old == null) {
            tuples.remove(key);
        } else {
            tuples.put(key, old);
        }
    }

    private synchronized void expire(List<Object> key, Tuple stored) {
        if (tuples.get(key) == stored) {
            tuples.remove(key);
            fire(new ExpireEvent(stored.copy()));
        }
    }

    synchronized List<Tuple> select(Filter filter) {
        List<Tuple> ret = new ArrayList<>();
        for (Tuple t : tuples.values()) {
            if (filter.matches(t)) {
                ret.add(t.copy());
            }
        }
        return ret;
    }

    void fire(SpaceEvent event) {
        for (Object[] l : listeners) {
            SpaceListener listener = (SpaceListener) l[1];
            if (!((Filter) l[3]).matches(event.getTuple())) {
                continue;
            }
            if (event instanceof PutEvent && listener instanceof PutListener) {
                EVENTS.execute(() -> ((PutListener) listener).onPut((PutEvent) event));
            } else if (event instanceof TakeEvent && listener instanceof TakeListener) {
                EVENTS.execute(() -> ((TakeListener) listener).onTake((TakeEvent) event));
            } else if (event instanceof ExpireEvent && listener instanceof ExpireListener) {
                EVENTS.execute(() -> ((ExpireListener) listener).onExpire((ExpireEvent) event));
            }
        }
    }

    synchronized void listen(Space space, SpaceListener listener, ListenerDef def, Filter filter) {
        ListenerDef.TimeScope scope = def.getTimeScope();
        if ((scope == ListenerDef.TimeScope.ALL || scope == ListenerDef.TimeScope.SNAPSHOT) && listener instanceof PutListener) {
            for (Tuple t : select(filter)) {
                EVENTS.execute(() -> ((PutListener) listener).onPut(new PutEvent(t)));
            }
        }
        if (scope != ListenerDef.TimeScope.SNAPSHOT) {
            listeners.add(new Object[] { space, listener, def, filter });
        }
    }

    synchronized void join(Member member, Member.DistributionRole role) {
        SpaceDef.SpaceState before = state();
        Member.DistributionRole old = members.put(member, role);
        for (SpaceMemberListener l : memberListeners) {
            EVENTS.execute(() -> {
                if (old == null) {
                    l.onJoin(def.getName(), member, role);
                } else {
                    l.onUpdate(def.getName(), member, role);
                }
            });
        }
        stateChanged(before);
    }

    synchronized void leave(Member member, Space space) {
        SpaceDef.SpaceState before = state();
        listeners.removeIf(l -> l[0] == space);
        if (members.remove(member) != null) {
            for (SpaceMemberListener l : memberListeners) {
                EVENTS.execute(() -> l.onLeave(def.getName(), member));
            }
        }
        stateChanged(before);
    }

    private void stateChanged(SpaceDef.SpaceState before) {
        SpaceDef.SpaceState now = state();
        if (now != before) {
            for (SpaceStateListener l : stateListeners) {
                EVENTS.execute(() -> l.onStateChange(def.getName(), now));
            }
        }
    }
}
