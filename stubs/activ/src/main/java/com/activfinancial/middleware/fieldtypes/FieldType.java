// Stand-in for the ACTIV middleware's field value base type: each value knows its field type.
package com.activfinancial.middleware.fieldtypes;

public abstract class FieldType {
    public abstract FieldTypeEnum getType();
}
