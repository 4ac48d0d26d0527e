package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

/**
 * Abstract operator superclass for create, read, update, delete (CRUD)
 * operations. This class introduces the table name property.
 */
public abstract class HBaseCommonCRUDOperator extends HBaseCommonOperator {
    protected String tableName;

    /**
     * Subclasses configure tableName through setTableName; the constructor adds no state of its
     * own.
     */
    public HBaseCommonCRUDOperator() {
        super();
    }

    @Override
    public HBaseCommonManager createManager() {
        // Default manager for CRUD operators; a subclass that needs a different manager overrides
        // this.
        return new HBaseGetManager();
    }

    @Override
    public void typecheck() throws TypecheckException {
        super.typecheck();
        // Runs after the common checks, so configuration and port errors are reported before a
        // missing table name.
        typecheckTableName();
    }

    /**
     * Determine whether the Table Name property is properly configured
     * by the developer.
     * 
     * @throws PropertyTypecheckException if the <code>tableName</code> property
     * has no value
     */
    protected void typecheckTableName() throws PropertyTypecheckException {
        if (Util.isEmpty(this.tableName)) {
            throw new PropertyTypecheckException(this, "tableName",
                    "The Table Name must have a value");
        }
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(final String tableName) {
        // Surrounding whitespace is dropped, so " t " is stored as "t" and an all-blank value
        // becomes "". Null stays null.
        this.tableName = tableName == null ? null : tableName.trim();
    }
}
