package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Warning;

import java.util.List;

/**
 * Interface for classes that collect warnings during execution.
 */
public interface WarningCollector
{

    /**
     * Adds a warning to the collection. If the warning is related to a specific
     * item, it should be passed as the "related" argument.
     * 
     * @param kind
     *            the kind of warning
     * @param related
     *            the item to be related to the warning message
     * @param message
     *            the message to render in the warning message
     */
    public void addWarning(Warning.WarningKind kind, LocatedItem related, String message);

    /**
     * Returns the collected messages.
     * 
     * @return the collected messages.
     */
    public List<Warning> getWarnings();

    /**
     * Clears the collected messages.
     * 
     * @return true if warnings were cleared
     */
    public boolean clearWarnings();

}
