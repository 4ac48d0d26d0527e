package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

public class TableSchemaReferenceIr extends ReferenceIr<TableSchemaIr, TableSchemaIrProvider> {

    public TableSchemaReferenceIr(Desc<String> desc, LocatedItem parent) {
        super(desc, parent, TableSchemaIr.class);
    }

    @Override
    public TableSchemaReferenceIr clone(LocatedItem parent) throws CloneNotSupportedException {
        // Builds a new reference with the same descriptor and then asks setImpl for a deep copy of
        // this one's state.
        TableSchemaReferenceIr copy = new TableSchemaReferenceIr(getDesc(), parent);
        copy.setImpl(this, parent, DeepOrShallowCopy.DEEP);
        return copy;
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptTableSchemaRef(this);
    }
    
    /**
     * Return the TableSchemaIr that this is a reference to.
     * 
     * @return The TableSchemaIr or null
     */
    public TableSchemaIr getTableSchemaIr(TableSchemaIrProvider provider) {
        return getReferenced(provider);
    }

    /**
     * @return The named TableSchemaIr related to this reference, or null
     *         otherwise.
     */
    @Override
    protected TableSchemaIr lookupByName(TableSchemaIrProvider nameMapper, String refName) {
        // The reference name is a String and the provider accepts any CharSequence.
        return nameMapper.getTableSchema(refName);
    }

    /**
     * Sets this reference's named TableSchemaIr.
     * 
     * @param tableSchemaIr
     *            new referent
     */
    public void setTableSchemaIr(TableSchemaIr tableSchemaIr) {
        setReferenced(tableSchemaIr);
    }

    /**
     * Returns whether this is a reference to a named TableSchemaIr
     * @return true if this is a named table schema ref.
     */
    public boolean isNamedTableSchema() {
        return isNamed();
    }
    
    /**
     * Returns whether the private table schema refers to a named SchemaIr
     * @return true if this is a named schema ref.
     */
    public boolean isNamedSchema() {
        // This is false when there is no private table schema, even if this reference itself is
        // named.
        TableSchemaIr ir = getPrivate();
        if (ir == null) {
            return false;
        }
        if (ir.schemaRef() == null) {
            return false;
        }        
        // The schema counts as named when the private table schema's schema reference has a
        // non-empty name.
        return !ir.schemaRef().getRefName().isEmpty();
    }
}
