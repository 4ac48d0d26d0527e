/*
 * Wraps a field inherited from a parent schema. It copies the parent field's contents while
 * remembering the original field, the parent schema and the schema that contains the copy.
 * Visiting and cloning both work from the remembered parent field.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Util;

/**
 * Represents a field from a parent schema.
 */
public class ParentSchemaFieldIr extends SchemaFieldIr {
	
	private final SchemaFieldIr fieldInParent;
    private final SchemaIr parentSchemaIr;
    private final SchemaIr containingSchema;

	public ParentSchemaFieldIr(SchemaFieldIr fieldInParent, SchemaIr parentSchemaIr, SchemaIr containingSchema) {
		super(fieldInParent);
        set(fieldInParent);
        this.fieldInParent = fieldInParent;
        this.parentSchemaIr = parentSchemaIr;
        this.containingSchema = containingSchema;
	}
	
	/**
	 * Creates an empty field with no parent.
	 * @param location - object location
	 */
	public ParentSchemaFieldIr(LocatedItem location) {
		super(location);
		this.fieldInParent = null;
		this.parentSchemaIr = null;
        this.containingSchema = null;
	}

	@Override
	public ParentSchemaFieldIr clone(LocatedItem location) throws CloneNotSupportedException {
		// Only the parent field is cloned; the parent and containing schemas are shared with this
		// instance.
		return new ParentSchemaFieldIr((SchemaFieldIr) Util.clone(fieldInParent), parentSchemaIr, containingSchema);
	}
    
	@Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Visitors see the parent field itself, so this needs a non-null field; the location-only
        // constructor leaves it null.
        getFieldInParent().visit(visitor);
    }
    
    public SchemaFieldIr getFieldInParent() { return fieldInParent; }

	public SchemaIr getParentSchema() { return parentSchemaIr; }
	
	public SchemaIr getContainingSchema() { return containingSchema; }
}
