package com.melnodor.sb.eventflow;

/**
 * Can create an {@link OpTypechecker} object given a type. Useful to hide especifics of how typecheckers are lookup/stored.
 */
public interface TypeCheckersRegistry {

    /**
     * Get operator typechecker for given type. Typecheckers must be annotated with {@link TypeChecker} and must have a no-arguments
     * constructor.  
     * 
     * @param type type of the operation
     * @return new instance of operator typechecker or null if no typecker class can be lookup. 
     */
    OpTypechecker getTypechecker(String type);
}
