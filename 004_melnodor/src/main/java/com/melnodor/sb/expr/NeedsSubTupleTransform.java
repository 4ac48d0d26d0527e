package com.melnodor.sb.expr;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a method that needs a sub-tuple transform during code generation.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface NeedsSubTupleTransform {
    /**
     * Retained at runtime so code generation can read it through reflection.
     */
    public boolean value();
}
