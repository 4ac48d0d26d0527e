package com.melnodor.sb.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The stack traces of all live threads, as text.
 */
public class GetStackTrace {

    private GetStackTrace() {
    }

    /**
     * @return one line per thread header and per stack frame
     */
    public static List<String> get() {
        List<String> lines = new ArrayList<String>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            Thread t = e.getKey();
            lines.add(Msg.format("\"{0}\" id={1,number,#} {2}", t.getName(), t.getId(), t.getState()));
            for (StackTraceElement frame : e.getValue()) {
                lines.add("    at " + frame);
            }
            lines.add("");
        }
        return lines;
    }
}
