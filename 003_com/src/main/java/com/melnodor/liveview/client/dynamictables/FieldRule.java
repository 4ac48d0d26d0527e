package com.melnodor.liveview.client.dynamictables;

import java.util.ArrayList;
import java.util.List;

/**
 * Describes a logic rule set that defines how to set the values
 * of a given field. The end result of processing a field rule should be
 * a field initialized with an insert value and an update value.
 */
public class FieldRule {

    /**
     * Both defaultCase and cases are created on first access, so their getters never return null.
     */
    private String description;
    private RuleCase defaultCase;
    private List<RuleCase> cases;
    
    public String getDescription() {
        return description;
    }
    
    public FieldRule setDescription(String description) {
        this.description = description;
        return this;
    }

    public RuleCase getDefaultCase() {
        if (defaultCase == null) {
            defaultCase = new RuleCase();
        }
        return defaultCase;
    }
    
    public void setDefaultCase(RuleCase defaultCase) {
        this.defaultCase = defaultCase;
    }
    
    /**
     * Returns the live list. Adding through it has the same effect as calling addCase.
     */
    public synchronized List<RuleCase> getCases() {
        if (cases == null) {
            cases = new ArrayList<RuleCase>();
        }
        return cases;
    }
    
    public synchronized void addCase(RuleCase theCase) {
        getCases().add(theCase);
    }
    
}
