package com.melnodor.sb.runtime;

import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

/**
 * A collector of {@link AuditError}s.
 */
public interface AuditErrorCollector {
    /**
     * Add a new AuditError to this set of results.
     */
    public void addAuditError(ErrorKind kind, LocatedItem item, String msg);
    
    /**
     * Return the list of AuditErrors that have been detected so far.
     */
    public List<AuditError> getAuditErrors();

    /**
     * Clear all AuditErrors that have been detected so far.
     */
    public void clearAuditErrors();
}
