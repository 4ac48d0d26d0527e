package com.melnodor.sb.runtime;

/**
 * Enumeration describing the visibility of a table in a module. 
 *
 */
public enum TableVisibility {
    
    /**
     * No sharing or exposure at the module level
     */
    NONE(false, false, "not shared"),
    
    /**
     * This table is shared to submodules, but not exposed at the parent module level
     */ 
    SHARED(true, false, "shared"),
    
    /**
     * This table is exposed at the parent module level, but not used as shared input in submodules
     */
    EXPOSED(false, true, "exposed"),
    
    /**
     * This table is shared to submodules and exposed at the module level
     */
    SHARED_EXPOSED(true, true, "shared and exposed");
    
    /**
     * Each constant sets a distinct pair of these flags, so the pair identifies the constant.
     */
    private final boolean isSharedOutput;
    private final boolean isExposed;
    
    /**
     * Text used when the visibility is shown to users.
     */
    private final String humanString;

    TableVisibility(boolean isSharedOutput, boolean isExposed, String humanString)
    {
        this.isSharedOutput = isSharedOutput;
        this.isExposed = isExposed;
        this.humanString = humanString;
    }
    
    /**
     * True if the table is used as shared input by any submodules
     */
    public boolean isSharedOutput()
    {
        return isSharedOutput;
    }
    
    /**
     * Is access to the table available at the parent module level
     */
    public boolean isExposed()
    {
        return isExposed;
    }
    
    public String getHumanString()
    {
        return humanString;
    }
    
    /**
     * Maps the two flags one-to-one onto the four constants, reversing isSharedOutput and
     * isExposed.
     */
    public static TableVisibility fromSharedExposed(boolean isSharedOutput, boolean isExposed) {
        if (isSharedOutput) {
            if (isExposed) {
                return SHARED_EXPOSED;
            }  else  {
                return SHARED;
            }
        } else {
            if (isExposed) {
                return EXPOSED;
            }  else  {
                return NONE;
            }            
        }
    }
    
    /**
     * A single flag maps to both shared and exposed, or to neither. SHARED and EXPOSED are never
     * returned here.
     */
    public static TableVisibility fromShared(boolean isShared) {
        return isShared ? SHARED_EXPOSED : NONE; 
    }
    
}
