package com.melnodor.sb.runtime;

/**
 * INOUT stands for INPUT and OUTPUT together.
 */
public enum TableSharingType {
    /**
     * no sharing type is defined for table
     */
    NONE,
    /**
     * table is shared and importable
     */
    INPUT,
    /**
     * table is shared
     */
    OUTPUT,      
    /**
     * both import and export have been specified for this table
     */
    INOUT
}
