/*
 * Collects typecheck errors, warnings and audit errors while an operator is checked, and turns
 * them into a single thrown exception on demand. Every error overload ends in
 * error(TypecheckException), which appends to a list that, for instances made by the public
 * constructors, ignores duplicates. Warnings are kept separately and never cause a throw. Callers
 * record problems through error or errorIfTrue, then call throwFirstError or read errors(),
 * getWarnings() and getAuditErrors().
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.AuditErrorCollector;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.util.AuditError;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Warning;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections.list.SetUniqueList;

public class TypecheckErrors implements WarningCollector, AuditErrorCollector {
    
    /**
     * Shared instance whose error and warning lists are the immutable empty lists from
     * Collections, so adding errors or warnings to it throws UnsupportedOperationException.
     */
    public static final TypecheckErrors NO_ERRORS = new TypecheckErrors(
                                                            Collections.<TypecheckException>emptyList(),
                                                            Collections.<Warning>emptyList());

    private final List<TypecheckException> errors;
    private final List<Warning> warnings;
    private final List<AuditError> auditErrors;

    private TypecheckErrors(List<TypecheckException> errors, List<Warning> warnings) {
        this.errors = errors;
        this.warnings = warnings;
        auditErrors = new ArrayList<AuditError>();
    }

    public TypecheckErrors() {
        // SetUniqueList drops an error equal to one already held and keeps first-seen order;
        // warnings allow repeats.
        this(SetUniqueList.<TypecheckException>decorate(new ArrayList<TypecheckException>()),
             new ArrayList<Warning>());
    }
    
    public TypecheckErrors(List<? extends StreamBaseException> errors) {
        this();
        addAll(errors);
    }
    
    protected void error(TypecheckException error) {
        errors.add(error);
    }
    
    public void error(String msg) {
        error(new TypecheckException(msg));
    }
    
    public void error(String msg, Throwable cause) {
        error(new TypecheckException(msg, cause));
    }

    public void error(Throwable cause) {
        error(new TypecheckException(cause));
    }
    
    /**
     * Any other StreamBaseException is wrapped, so the list holds only TypecheckException.
     */
    public void error(StreamBaseException cause) {
        if (cause instanceof TypecheckException)
            error((TypecheckException)cause);
        else
            error(new TypecheckException(cause, cause));
    }

    public void error(LocatedItem loc, String msg, Throwable cause) {
        error(new TypecheckException(loc, msg, cause));
    }
    
    public void error(LocatedItem loc, String msg) {
        error(new TypecheckException(loc, msg));
    }
    
    public void error(LocatedItem loc, Throwable cause) {
        error(new TypecheckException(loc, cause));
    }
    
    /**
     * Returns true when the check passes and false when an error was recorded, so callers can
     * guard later steps; msg goes through Msg.format only when params are given.
     */
    public boolean errorIfTrue(boolean condition, LocatedItem loc, String msg, Object ... params) {
        if (condition) {
            if (params != null && params.length > 0)
                msg = Msg.format(msg, params);
            error(new TypecheckException(loc, msg));
        }
        return !condition;
    }
    
    public void addAll(Collection<? extends StreamBaseException> errors) {
        for (StreamBaseException typecheckException : errors) {
            error(typecheckException);
        }
    }
    
    /**
     * Merges errors and warnings only; the other collector's audit errors are not copied.
     */
    public void addAll(TypecheckErrors errors) {
        addAll(errors.errors());
        warnings.addAll(errors.getWarnings());
    }
    
    public List<TypecheckException> errors() {
        return errors;
    }

    /**
     * Ordinary errors win: the first one recorded is thrown after all are logged at debug level.
     * With none, the audit errors are folded into one new exception, tagged with the error kind's
     * key only when there is exactly one. Warnings alone let it return normally.
     */
    public void throwFirstError()
            throws TypecheckException {
        if (!errors.isEmpty()) {
            if (Msg.debug()) {
                String msg = "Errors:\n";
                for (TypecheckException error : errors) {
                    msg += "\t" + error.toString() + "\n";
                }
                Msg.debug(msg);
            }
            throw errors.get(0);
        } else if (!auditErrors.isEmpty()) {
            String message = "Audit Errors: " + auditErrors + "\n";
            TypecheckException tce = new TypecheckException(message);
            if (auditErrors.size() == 1) {
                tce.setType(auditErrors.get(0).getKind().getKey());
            }
            throw tce;
        }
    }
    
    /**
     * Warnings survive a clear, and isEmpty likewise looks only at errors and audit errors.
     */
    public void clear() {
        errors.clear();
        clearAuditErrors();
    }
    
    public boolean isEmpty() {
        return errors.isEmpty() && auditErrors.isEmpty();
    }
    
    public void set(TypecheckErrors other) {
        set(other.errors());
    }

    /**
     * Replaces the current errors, also dropping audit errors through clear; warnings stay.
     */
    public void set(List<? extends StreamBaseException> errors) {
        clear();
        addAll(errors);
    }
    
    public TypecheckException getFirst() {
        if (errors.isEmpty())
            return null;
        return errors.get(0);
    }

    /*----------------------------------------------------------------------------------
     *  Warning Collector Interface
     *----------------------------------------------------------------------------------*/
    @Override
    public void addWarning(Warning.WarningKind kind, LocatedItem loc,
                           String message) {
        addWarning(new Warning(kind, loc, message));
    }
    
    public void addWarning(Warning warning) {
        getWarnings().add(warning);
    }
    
    @Override
    public List<Warning> getWarnings() {
        return warnings;
    }

    @Override
    public boolean clearWarnings() {
        warnings.clear();
        return true;
    }

    /*----------------------------------------------------------------------------------
     *  Audit Error Collector Interface
     *----------------------------------------------------------------------------------*/
    @Override
    public void addAuditError(ErrorKind kind, LocatedItem location,
                              String message) {
        auditErrors.add(new AuditError(kind, location, message));
    }

    @Override
    public List<AuditError> getAuditErrors() {
        return auditErrors;
    }

    @Override
    public void clearAuditErrors() {
        auditErrors.clear();
    }
    
    @Override
    public String toString() {
        // Prints the three lists in the order errors, audit errors, warnings.
        return Arrays.toString(new Object[] { errors, auditErrors, warnings });
    }
}
