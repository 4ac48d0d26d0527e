/*
 * Holds a named, typed variable with separate initial-value strings for insert and for update.
 * Every field can be changed after construction through its setter.
 */
package com.melnodor.liveview.client.dynamictables;

import com.melnodor.sb.DataType;

public class Variable {
    
    private String name;
    private DataType type;
    private String insertInitialValue;
    private String updateInitialValue;
    
    public Variable(String name, DataType type, String insertInitialValue, String updateInitialValue) {
        this.name = name;
        this.type = type;
        this.insertInitialValue = insertInitialValue;
        this.updateInitialValue = updateInitialValue;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getInsertInitialValue() {
        return insertInitialValue;
    }
    
    public void setInsertInitialValue(String initialValue) {
        this.insertInitialValue = initialValue;
    }
    
    public String getUpdateInitialValue() {
        return updateInitialValue;
    }
    
    public void setUpdateInitialValue(String initialValue) {
        this.updateInitialValue = initialValue;
    }
    
    public DataType getType() {
        return type;
    }
    
    public void setType(DataType type) {
        this.type = type;
    }
    
    /**
     * Requires a non-null name and type, and rejects the TUPLE, LIST and CAPTURE types; the
     * initial values are not checked, so null values still count as complete.
     */
    public boolean isComplete() {
        return (name != null && type != null && type != DataType.TUPLE && type != DataType.LIST && type != DataType.CAPTURE);
    }
    
}
