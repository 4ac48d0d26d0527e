/*
 * Runs one maintenance command, chosen by the first argument, and returns its report as an array
 * of lines. Command names must match exactly; an empty argument list or an unknown name throws
 * instead of returning lines.
 */
package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.containers.Container;
import com.melnodor.sb.containers.ContainerNotStartedException;
import com.melnodor.sb.runtime.MainModule;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Maintenance commands that sbadmin passes through unchanged ("sbadmin cmd ..."): the first
 * argument names the command, and each result line is returned as one string.
 */
public class InternalCommands
{
    private static final String HELP = "help";
    private static final String GC = "gc";
    private static final String THREADS = "threads";
    private static final String OUTPUT_QUEUES = "output-queues";

    /**
     * Only args[0] is read, so any further arguments are ignored; node is used only by
     * output-queues.
     */
    public static String[] run(StreamBaseNode node, String[] args) throws StreamBaseException
    {
        if (Util.isEmpty(args)) {
            throw new StreamBaseException("No internal command given");
        }
        List<String> out = new ArrayList<String>();
        String command = args[0];
        if (HELP.equals(command)) {
            out.add(GC + ": run the garbage collector and report heap use");
            out.add(THREADS + ": list the server's threads with their stacks");
            out.add(OUTPUT_QUEUES + ": list the output queues of every started container");
        } else if (GC.equals(command)) {
            Runtime rt = Runtime.getRuntime();
            rt.gc();
            // Figures come from integer division by 1024 after a collection is requested, e.g.
            // 1,048,576 free bytes report free=1024kb.
            out.add(Msg.format("total={0}kb free={1}kb max={2}kb",
                               rt.totalMemory() / 1024, rt.freeMemory() / 1024, rt.maxMemory() / 1024));
        } else if (THREADS.equals(command)) {
            // Each thread yields a line with its name and state, then one indented line per stack
            // frame, in the map's order.
            for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                out.add(Msg.format("\"{0}\" state={1}", e.getKey().getName(), e.getKey().getState()));
                for (StackTraceElement s : e.getValue()) {
                    out.add("    at " + s);
                }
            }
        } else if (OUTPUT_QUEUES.equals(command)) {
            for (Container c : node.getContainerManager().containers()) {
                // A container that is not started adds a single "not started" line and the listing
                // goes on; a started one with no module adds nothing.
                try {
                    MainModule m = c.getModule();
                    if (m != null) {
                        for (OutputQueue q : m.getOutputQueues()) {
                            out.add(q.getStats());
                        }
                    }
                } catch (ContainerNotStartedException e) {
                    out.add(Msg.format("{0}: not started", c.getName()));
                }
            }
        } else {
            throw new StreamBaseException(Msg.format("Unknown internal command: {0} (try \"{1}\")", command, HELP));
        }
        return out.toArray(new String[out.size()]);
    }
}
