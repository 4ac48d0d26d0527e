package com.melnodor.sb.runtime;

/**
 * Enumeration describing where a table in a module comes from.
 */
public enum TableSourceType {
    
    /**
     * Means that this is a concrete table whose definition derives from the current module
     */
    CONCRETE,
    
    /**
     * Means that this is an input table, imported to this module from its parent module
     */
    INPUT,
    
    /**
     * Means that this source actually derives from another submodule of the parent module
     */
    SUBMODULE,
    
    /**
     * This means that this is a table Imported from a Stream Connection.
     */
    CONNECTION

}
