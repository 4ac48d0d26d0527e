/*
 * Holds one case of a field rule: an optional test string plus separate lists of insert and update
 * assignments. Both lists are created with the object, so the getters never return null. The
 * getters return the live lists that the add methods append to.
 */
package com.melnodor.liveview.client.dynamictables;

import java.util.ArrayList;
import java.util.List;

/**
 * One case within a FieldRules logic. 
 */
public class RuleCase {

    private String test;
    private List<Assignment> insertAssignments = new ArrayList<Assignment>();
    private List<Assignment> updateAssignments = new ArrayList<Assignment>();
    
    public String getTest() {
        return test;
    }
    
    public void setTest(String test) {
        this.test = test;
    }

    public List<Assignment> getInsertAssignments() {
        return insertAssignments;
    }
    
    public void addInsertAssignment(Assignment assignment) {
        getInsertAssignments().add(assignment);
    }
    
    public List<Assignment> getUpdateAssignments() {
        return updateAssignments;
    }
    
    public void addUpdateAssignment(Assignment assignment) {
        getUpdateAssignments().add(assignment);
    }
    
    /**
     * A null value skips that list, so a field can get only an insert or only an update
     * assignment; if both are null, nothing is added.
     */
    public void addFieldAssignment(String fieldName, String insertValue, String updateValue) {
        if (insertValue != null) {
            addInsertAssignment(new Assignment(fieldName, insertValue));
        }
        if (updateValue != null) {
            addUpdateAssignment(new Assignment(fieldName, updateValue));
        }
    }

    /**
     * A case needs at least one assignment of either kind, plus a non-null test when testRequired
     * is set; a case with one insert assignment and no test passes only when testRequired is
     * false.
     */
    public boolean isComplete(boolean testRequired) {
        if ((testRequired && (test == null))) {
            return false;
        }
        return getUpdateAssignments().size() > 0 || getInsertAssignments().size() > 0;
    }
    
}
