package com.melnodor.sb.monitor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

public class ModuleInfo implements Cloneable {

    private String name;

    /**
     * Length and timing figures for one named queue of a module, filled in by ModuleInfo.extractInfo.
     */
    public static class QueueInfo implements Cloneable {
        final String queueName;
        int maxQueueLength, currentQueueLength;
        int batchLatency, batchProcessingTime;

        QueueInfo(String s) {
            queueName = s;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof QueueInfo && queueName.equals(((QueueInfo) o).queueName);
        }
        @Override
        public int hashCode() {
            return queueName.hashCode();
        }

        @Override
        public String toString() {
            return "Queue: " + queueName + ", maxLength: " + maxQueueLength + ", currentLength: " + currentQueueLength
                    + ", batchLatency: " + batchLatency + ", batchProcessingTime: " + batchProcessingTime;
        }

        public int getMaxQueueLength() {
            return maxQueueLength;
        }
        public int getCurrentQueueLength() {
            return currentQueueLength;
        }
        /**
         * @return the average time a batch waited in this queue, in microseconds ("mltq")
         */
        public int getBatchLatency() {
            return batchLatency;
        }
        /**
         * @return the average time taken to process a batch from this queue, in microseconds ("mbpt")
         */
        public int getBatchProcessingTime() {
            return batchProcessingTime;
        }
        public String getName() {
            return queueName;
        }

        void clear() {
            maxQueueLength = 0;
            currentQueueLength = 0;
            batchLatency = 0;
            batchProcessingTime = 0;
        }

        public Object clone() {
            try {
                return (QueueInfo)super.clone();
            } catch (CloneNotSupportedException e) {
                // This should never happen because we are Cloneable.
                throw new RuntimeException(e);
            }
        }
    }

    private int numTasks;
    private LinkedHashMap<String, QueueInfo> queues = new LinkedHashMap<String, QueueInfo>();
    boolean isActive;

    ModuleInfo(String n) {
        numTasks = 0;
        isActive = false;
        name = n;
    }

    /**
     * "mtsq" sets the task count. "mimq", "micq", "mltq" and "mbpt" set the max length, current
     * length, batch latency and batch processing time of the queue named st.name, creating that
     * queue the first time it appears. Every tuple, even one of an unlisted kind, marks the module
     * active.
     */
    void extractInfo(StatTuple st) {
        if ("mtsq".equals(st.what)) {
            numTasks = (int) st.value;
        } else if ("mimq".equals(st.what)) {
            // Each value replaces the previous one and is not added to it.
            queue(st.name).maxQueueLength = (int) st.value;
        } else if ("micq".equals(st.what)) {
            queue(st.name).currentQueueLength = (int) st.value;
        } else if ("mltq".equals(st.what)) {
            queue(st.name).batchLatency = (int) st.value;
        } else if ("mbpt".equals(st.what)) {
            queue(st.name).batchProcessingTime = (int) st.value;
        }
        isActive = true;
    }

    private QueueInfo queue(String queueName) {
        QueueInfo q = queues.get(queueName);
        if (q == null) {
            q = new QueueInfo(queueName);
            queues.put(queueName, q);
        }
        return q;
    }

    /**
     * The queues seen so far, in the order they first appeared.
     */
    public List<QueueInfo> queues() {
        return new ArrayList<QueueInfo>(queues.values());
    }

    /**
     * The copy is shallow, so the clone and the original share one queues map and the same
     * QueueInfo objects.
     */
    public Object clone() {
        try {
            return (ModuleInfo)super.clone();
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
        for (Iterator<QueueInfo> i = queues.values().iterator();i.hasNext();) {
            QueueInfo q = i.next();
            q.clear();
        }
        isActive = false;
    }
}
