package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Path;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Keeps track of the current profile state of a module
 *
 */
public final class ProfileState implements Serializable {
    //reserved for methods that don't have IDs
    public static final int NO_METHOD = 0;

    public ProfileState(Path modulePath) {
        this.modulePath = modulePath;
    }

    //maps method ids to method names
    private Map<Integer, String> idMap = Collections.synchronizedMap(new HashMap<Integer, String>());

    //used to get the next method ID number
    private AtomicInteger nextId = new AtomicInteger(1);

    //the current running method
    //is volatile because it is modified in multiple threads
    public volatile int currentMethod = NO_METHOD;

    //the total number of ticks
    private int ticks = 0;

    //the total of the amount of time spent in a method, indexed by method ID
    private long[] timesArray;

    //the total number of nanoseconds accounted for by this profile
    private long totalNanoTime = 0;
    
    //name of the module to which this profile state belongs
    private final Path modulePath;

    //gets a profile name for an ID
    public String getMethod(int id) {
        // ID 0 never enters idMap, so it is answered here rather than treated as unknown.
        if (id == NO_METHOD) {
            return "(none)";
        }

        String method = idMap.get(id);
        if (method == null) {
            throw new IllegalArgumentException(Msg.format("Unknown method ID {0}", id));
        }
        return method;
    }

    //registers a new method, returns the ID for the method
    public int registerMethod(String method) {
        // IDs start at 1 because 0 is reserved for NO_METHOD. The first registration gets 1, the
        // next 2, and so on.
        int id = nextId.getAndIncrement();
        idMap.put(id, method);
        return id;
    }

    //gets the total number of ticks
    public int getTicks() {
        return ticks;
    }
    
    //gets the total number of nanoseconds accounted for
    public long getTotalTime() {
        return totalNanoTime;
    }

    //gets the amount of time spent in a method, for no method pass NO_METHOD
    public long getTime(int method) {
        // The array is sized once, to nextId at the first tick or getTime call. Every method must
        // be registered before that point, because later IDs fall past the end of the array.
        if (timesArray != null) {
            //assume that if this method exists,
            //it always existed
            return timesArray[method];
        } else {
            // The first call only allocates the per-method totals and reports 0, since nothing has
            // been ticked yet.
            timesArray = new long[ nextId.get() ];
            return 0;
        }
    }

    //prints out the profile data
    public void print() {
        System.out.println(Msg.format("{0}: ticks {1}, totalNS {2}",
                                      modulePath, ticks, totalNanoTime));
        int nextid = nextId.get();
        // Starts at 0, so time spent outside any method is printed as "(none)".
        for (int methId = 0; methId < nextid; ++methId) {
            System.out.println(getMethod(methId) + " -> " + getTime(methId));
        }
    }

    //accounts for nanoTime ticks
    public void tick(long elapsedNanos) {
        if (timesArray != null) {
            // The whole interval is charged to whichever method is current when the tick arrives.
            timesArray[ currentMethod ] += elapsedNanos;
        } else {
            timesArray = new long[ nextId.get() ];
            timesArray[ currentMethod ] = elapsedNanos;
        }
        totalNanoTime += elapsedNanos;
        ticks += 1;

    }
}
