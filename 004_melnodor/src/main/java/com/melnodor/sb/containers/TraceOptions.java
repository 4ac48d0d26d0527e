/*
 * Immutable settings for tuple tracing: a tri-state switch (TRUE, FALSE or GENERATE), an optional
 * stream-name regex, a filename base and file flags. Every convenience constructor funnels into
 * the last one. The defaults are no pattern, no filename base, no overwrite, no compression, and
 * buffered output. shouldGenerate is static and reads compiler properties instead of an instance.
 */
package com.melnodor.sb.containers;

import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.regex.Pattern;

public class TraceOptions {
    public final Status traceOn;
    public final Pattern streamPattern;
    public final String filenameBase;
    public final boolean overwriteFiles;
    public final boolean compress;
    public final boolean buffered;
    
    public enum Status {
        TRUE, FALSE, GENERATE
    }

    public TraceOptions(String traceTuples) {
        // Upper-casing makes the match case-insensitive, so "generate" becomes GENERATE. An
        // unknown name throws IllegalArgumentException, and a null string throws
        // NullPointerException.
        this(Status.valueOf(traceTuples.toUpperCase()));
    }

    public TraceOptions(Status traceOn) {
        this(traceOn, null, null, false, false, true);
    }

    public TraceOptions(boolean traceOn) {
        this(traceOn, null, null, false, false, true);
    }

    public TraceOptions(boolean traceOn,
                        String streamPattern, String filenameBase, boolean overwriteFiles, boolean compress, boolean buffered)
    {
        this(traceOn ? Status.TRUE : Status.FALSE, streamPattern, filenameBase, overwriteFiles, compress, buffered);
    }

    public TraceOptions(Status traceOn,
                        String streamPattern, String filenameBase, boolean overwriteFiles, boolean compress, boolean buffered)
    {
        this.traceOn = traceOn;
        // An empty pattern string is stored as null, and a malformed regex throws
        // PatternSyntaxException during construction.
        this.streamPattern = Util.isEmpty(streamPattern) ? null : Pattern.compile(streamPattern);
        this.filenameBase = filenameBase;
        this.overwriteFiles = overwriteFiles;
        this.compress = compress;
        this.buffered = buffered;
    }
    
    @Override
    public String toString() {
        return Msg.format("traceOn={0}; streamPattern={1}; filenameBase={2}; overwriteFiles={3}; compress={4}; buffered={5}",
                          traceOn, streamPattern, filenameBase, overwriteFiles, compress, buffered);
    }
    
    /** 
     * Returns true if tracing is currently turned on or if it might be turned 
     * on by container args during a live test.
     */
    public static final boolean shouldGenerate() {
        // Unlike the string constructor, this does not upper-case TRACE_TUPLES, so the value must
        // match an enum name exactly.
        Status status = Status.valueOf(CompilerProperties.getInstance().APPGEN.TRACE_TUPLES);
        // FALSE is upgraded when TRACE_CONTAINERS is non-empty, because container arguments may
        // turn tracing on later. For example, FALSE with a non-empty TRACE_CONTAINERS yields true.
        if ((status == Status.FALSE) && !Util.isEmpty(CompilerProperties.getInstance().APPGEN.TRACE_CONTAINERS)) {
            status = Status.TRUE;
        }
        // GENERATE counts as true on its own, regardless of TRACE_CONTAINERS.
        return (status == Status.TRUE || status == Status.GENERATE);
    }
}
