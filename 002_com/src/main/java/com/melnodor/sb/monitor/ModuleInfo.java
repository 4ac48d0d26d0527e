package com.melnodor.sb.monitor;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class ModuleInfo implements Cloneable {

    private String name;

    /**
     * Length figures for one named queue of a module, filled in by ModuleInfo.extractInfo.
     */
    public static class QueueInfo implements Cloneable {
        final String queueName;
        int maxQueueLength, currentQueueLength;

        QueueInfo(String s) {
            queueName = s;
        }

        @Override
        public boolean equals(Object o) {
            return queueName.equals(o);
        }
        @Override
        public int hashCode() {
            return queueName.hashCode();
        }

        @Override
        public String toString() {
            return "Queue: " + queueName + ", maxLength: " + maxQueueLength + ", currentLength: " + currentQueueLength;
        }

        public int getMaxQueueLength() {
            return maxQueueLength;
        }
        public int getCurrentQueueLength() {
            return currentQueueLength;
        }
        public String getName() {
            return queueName;
        }

        void clear() {
            maxQueueLength = 0;
            currentQueueLength = 0;
        }

        public Object clone() {
            try {
                QueueInfo ci = (QueueInfo)super.clone();
                return ci;
            } catch (CloneNotSupportedException e) {
                // This should never happen because we are Cloneable.
                throw new RuntimeException(e);
            }
        }
    }

    private int numTasks;
    private HashMap queues = new HashMap();
    boolean isActive;

    ModuleInfo(String n) {
        numTasks = 0;
        isActive = false;
        name = n;
    }

    /**
     * "mtsq" sets the task count. "mimq" and "micq" set the max and current length of the queue
     * named st.name, creating that queue the first time it appears. Every tuple, even one of an
     * unlisted kind, marks the module active.
     */
    void extractInfo(StatTuple st) {
        if ("mtsq".equals(st.what)) {
            numTasks = st.value;
        } else if ("mimq".equals(st.what)) {
            QueueInfo q = (QueueInfo)queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                queues.put(st.name, q);
            }
            // Each value replaces the previous one and is not added to it.
            q.maxQueueLength = st.value;
        } else if ("micq".equals(st.what)) {
            QueueInfo q = (QueueInfo)queues.get(st.name);
            if (q == null) {
                q = new QueueInfo(st.name);
                queues.put(st.name, q);
            }
            q.currentQueueLength = st.value;
        }
        isActive = true;
    }

    /**
     * A live view of the map: queues added later by extractInfo show up in it.
     */
    public Collection queues() {
        return queues.values();
    }

    /**
     * The copy is shallow, so the clone and the original share one queues map and the same
     * QueueInfo objects.
     */
    public Object clone() {
        try {
            ModuleInfo mi = (ModuleInfo)super.clone();
            return mi;
        } catch (CloneNotSupportedException e) {
            // This should never happen because we are Cloneable.
            throw new RuntimeException(e);
        }        
    }

    void saveForNextCycle() {
    }


    // Rendering access

    public String getName() {
        return name;
    }

    public int getNumTasks() {
        return numTasks;
    }

    void prettyPrint() {
        System.out.println("Module: "+name);
        System.out.println("  : NumTasks: "+getNumTasks());
    }

    /**
     * Queue entries are kept, with their counts zeroed, so queues() still lists every queue seen
     * before.
     */
    void clear() {
        numTasks = 0;
        for (Iterator i = queues.values().iterator();i.hasNext();) {
            QueueInfo q = (QueueInfo)i.next();
            q.clear();
        }
        isActive = false;
    }
}
