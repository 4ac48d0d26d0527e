package com.melnodor.sb.monitor;

import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helpers for the version 3 statistics stream, whose records name entities by number: the
 * {@link IdentityManager} hands out the numbers and turns them back into names.
 */
public class StatsUtil {

    /** The kinds of record, in the order their numbers are assigned. */
    public enum What {
        BEGIN, SYSTEM, THREAD, GC, CONTAINER, MODULE, QUEUE, STREAM, OPERATOR, END;

        public StatTuplev3 newStatTuple(int cycle, long time) {
            return new StatTuplev3(this, cycle, time, 0L);
        }

        public StatTuplev3 newStatTuple(int cycle, long time, long id) {
            return new StatTuplev3(this, cycle, time, id);
        }

        /** Writes the record into the tuple; a failure is a programming error. */
        public Tuple marshal(Tuple t, StatTuplev3 st) {
            assert st.getWhat() == this : st.getWhat() + " marshalled as " + this;
            try {
                return st.marshalTo(t);
            } catch (TupleException e) {
                throw new StreamBaseRuntimeException(e);
            }
        }

        /** @throws TupleException if the tuple is not a record of this kind */
        public StatTuplev3 unmarshal(Tuple t) throws TupleException {
            StatTuplev3 st = toStatTuple(t);
            if (st.getWhat() != this) {
                throw new TupleException(Msg.format("Expected a {0} statistics record, got {1}", this, st.getWhat()));
            }
            return st;
        }
    }

    public static StatTuplev3 toStatTuple(Tuple t) throws TupleException {
        return StatTuplev3.unmarshalFrom(t);
    }

    /**
     * Numbers the entities statistics are reported for. An entity is a name within a container
     * (or within the system module for containers themselves). Entities not reported since the
     * previous {@link #purgeRemoved()} are forgotten by it.
     */
    public static class IdentityManager {
        private static final class Identity {
            final String container;
            final String name;

            Identity(String container, String name) {
                this.container = container;
                this.name = name;
            }
        }

        private final Map<String, Map<String, Long>> ids = new HashMap<String, Map<String, Long>>();
        private final Map<Long, Identity> identities = new HashMap<Long, Identity>();
        private final Set<Long> used = new HashSet<Long>();
        private long nextId = 1;

        /** @return the number of the entity, assigning one if it has none */
        public synchronized long putIfAbsent(String containerName, String itemName) {
            Map<String, Long> names = ids.get(containerName);
            if (names == null) {
                names = new HashMap<String, Long>();
                ids.put(containerName, names);
            }
            Long id = names.get(itemName);
            if (id == null) {
                id = nextId++;
                names.put(itemName, id);
                identities.put(id, new Identity(containerName, itemName));
            }
            used.add(id);
            return id;
        }

        /** @return the entity's name, or null if the number is unknown */
        public synchronized String getName(long id) {
            Identity i = identities.get(id);
            return i == null ? null : i.name;
        }

        /** Forgets the entities that were not reported since the last call. */
        public synchronized void purgeRemoved() {
            for (Iterator<Map.Entry<Long, Identity>> it = identities.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Long, Identity> e = it.next();
                if (!used.contains(e.getKey())) {
                    it.remove();
                    Map<String, Long> names = ids.get(e.getValue().container);
                    names.remove(e.getValue().name);
                    if (names.isEmpty()) {
                        ids.remove(e.getValue().container);
                    }
                }
            }
            used.clear();
        }

        /**
         * @param containerId the number of a container
         * @return "number=name" for each entity of that container, or nothing if the number names
         *         no container
         */
        public synchronized List<String> getAllForContainer(int containerId) {
            List<String> result = new ArrayList<String>();
            Identity container = identities.get((long) containerId);
            if (container != null) {
                Map<String, Long> names = ids.get(container.name);
                if (names != null) {
                    for (Map.Entry<String, Long> e : names.entrySet()) {
                        result.add(e.getValue() + "=" + e.getKey());
                    }
                }
            }
            return result;
        }
    }
}
