/*
 * Base for stream targets that keeps the path fixed at construction; subclasses supply enqueue and
 * newDataClass.
 */
package com.melnodor.sb.runtime;

import com.melnodor.sb.util.Path;

public abstract class StreamTargetImpl implements StreamTarget {
    private final Path path;
    
    protected StreamTargetImpl(Path path) {
        this.path = path;
    }
    
    @Override
    public Path getPath() {
        return path;
    }   
}
