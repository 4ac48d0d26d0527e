/*
 * Labels a parse with a description naming the stream whose predicate is being parsed.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Msg;

public class PredicateParseDescriptor extends ParseDescriptor {
    public PredicateParseDescriptor(Stream stream) {
        super(Msg.format("predicate for stream \"{0}\"", stream.getName()));
    }
}
