/*
 * Carries one ambiguous-field-reference warning raised while typechecking a write query against a
 * query table. It pairs the caught AmbiguousRefException with what is needed to report or resolve
 * it: the box name, write operation, target list, section, the offending field with its index, and
 * the candidate parents it could belong to, including a chosen default. The warning kind is fixed,
 * and its location and message come from the exception.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.expr.AmbiguousRefException;
import com.melnodor.sb.ir.targetlist.TargetListIr;
import com.melnodor.sb.typecheck.WriteQueryTypecheckInfo;

import java.util.Set;

public class AmbiguousFieldRefWarningForQueryTable extends Warning {
    
    private final AmbiguousRefException exc;
    private final LocatedString boxName;
    private final WriteQueryTypecheckInfo.WriteOperation writeOp;
    private final TargetListIr targetList;
    private final LocatedString section;
    private final LocatedItem ambiguousField;
    private final int index; 
    private final String defaultParent;
    private final Set<String> possibleParents;
    
    public AmbiguousFieldRefWarningForQueryTable(LocatedString boxName, WriteQueryTypecheckInfo.WriteOperation writeOp, TargetListIr targetList,
            LocatedString section, LocatedItem ambiguousField, int index, String defaultParent, Set<String> possibleParents,
            AmbiguousRefException ex) {
        // Location and message are read from the exception, so ex must not be null; the other
        // arguments are stored as given without checks.
        super(WarningKind.AMBIGUOUS_FIELD_REF, ex.getLocation(), ex.getMessage());
        // With assertions enabled, a default parent that is not among the possible parents fails
        // construction; with them off nothing is checked.
        assert possibleParents.contains(defaultParent) : defaultParent + " is not amongst the possible prefixes";
        this.exc = ex;
        this.boxName = boxName;
        this.writeOp = writeOp;
        this.targetList = targetList;
        this.section = section;
        this.ambiguousField = ambiguousField;
        this.index = index;
        this.defaultParent = defaultParent;
        // The set is kept by reference, so later changes made through the caller's set or through
        // getPossibleParents show up here.
        this.possibleParents = possibleParents; 
    }
    
    public AmbiguousRefException getException() {
        return exc;
    }

    public LocatedString getBoxName() {
        return boxName;
    }

    public WriteQueryTypecheckInfo.WriteOperation getWriteOperation() {
        return writeOp;
    }

    public LocatedString getSection() {
        return section;
    }

    public TargetListIr getTargetList() {
        return targetList;
    }

    public LocatedItem getAmbiguousField() {
        return ambiguousField;
    }

    public int getIndex() {
        return index;
    }

    public String getDefaultParent() {
        return defaultParent;
    }

    public Set<String> getPossibleParents() {
        return possibleParents;
    }   
}
