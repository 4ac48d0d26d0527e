/*
 * Holds a Python slice rebuilt by the unpickler and prints it in slice notation.
 */
package com.melnodor.sb.adapter.python.builtin;

import com.melnodor.sb.adapter.python.utils.PickleUtils;

import net.razorvine.pickle.PickleException;

/**
 * Unpickled form of a Python slice: start, end and step, each possibly null.
 */
public class Slice {
    private final Integer start;
    private final Integer end;
    private final Integer step;

    public Slice(Object... args) {
        // The unpickler passes start, end and step positionally; any other count throws
        // PickleException.
        if (args.length != 3) {
            throw new PickleException("Unexpected number of arguments");
        }
        this.start = PickleUtils.cast(args[0], Integer.class, true);
        this.end = PickleUtils.cast(args[1], Integer.class, true);
        this.step = PickleUtils.cast(args[2], Integer.class, true);
    }

    public Integer getStart() {
        return start;
    }

    public Integer getEnd() {
        return end;
    }

    public Integer getStep() {
        return step;
    }

    @Override
    public String toString() {
        // Null parts print as empty, as in Python: start 1, end null and step 2 give "[1::2]", and
        // all null gives "[::]".
        StringBuilder b = new StringBuilder();
        b.append("[");
        if (start != null) {
            b.append(start);
        }
        b.append(":");
        if (end != null) {
            b.append(end);
        }
        b.append(":");
        if (step != null) {
            b.append(step);
        }
        b.append("]");
        return b.toString();
    }

}
