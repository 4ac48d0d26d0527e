// Stand-in for com.tibco.ftl.MessageFieldRef of the FTL Java client: a reference to a field by name.
package com.tibco.ftl;

public class MessageFieldRef {
    private final String fieldName;

    MessageFieldRef(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldName() {
        return fieldName;
    }
}
