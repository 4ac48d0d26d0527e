package com.melnodor.sb.runtime;

/**
 * This is a subset of WindowTypes, which are relevant for the generation and calculation of materialized windows.
 */
public enum MaterializedWindowTypes
{
    /**
     * These lower-case names are used by toString, so TUPLES prints as "tuples".
     */
    TUPLES, TIME, VALUE;
    
    
    /**
     * Convert from the enum to a lower-case string (TUPLES -> "tuples").
     */
    @Override
    public String toString()
    {
        return name().toLowerCase();
    }
    
    /**
     * Convert from a WindowTypes to a MaterializedWindowTypes. Allowed types:
     * TUPLE, TIME, VALUE.  Throws RuntimeException for all other types.
     * 
     * @param typ
     *            The Window Type being converted.
     * @return The corresponding window typed supported by the Materialized
     *         window. Throws an exception if no corresponding window type was
     *         found.
     */
    public static MaterializedWindowTypes fromWindowType(WindowTypes typ) {
        // A null typ makes this switch throw NullPointerException before the default branch is
        // reached.
        switch (typ) {
            case TUPLE:
                // The singular TUPLE maps to the plural TUPLES.
                return MaterializedWindowTypes.TUPLES;
            case TIME:
                return MaterializedWindowTypes.TIME;
            case VALUE:
                return MaterializedWindowTypes.VALUE;
            default:
                
                // Other window types are not supported.
            
                throw new RuntimeException("Only TUPLE, TIME, and VALUE window types are valid for materialized windows");
        }
    }
}
