/*
 * Names a schema as a parent, either by reference to a SchemaIr or by name. The name is stored as
 * a required identifier XML attribute. Cloning builds a fresh instance and deep-copies this one
 * into it.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.Desc;
import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

@ElementDescriptor(name="parent-schema")
public class ParentSchemaIr extends SchemaReferenceIr {

	/**
	 * The string is the message key reported when the name is missing.
	 */
	private static final Desc<String> NAME = new Desc<String>("name").xmlAttr().
        required("Name.Required.Error").identifier();

	public ParentSchemaIr(LocatedItem location) {
        super(NAME, location);
    }

	public ParentSchemaIr(LocatedItem location, SchemaIr schemaIr) {
        this(location);
        setSchemaIr(schemaIr);
    }

    public ParentSchemaIr(LocatedItem location, LocatedString name) {
        this(location);
        setRefName(name);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptParentSchema(this);
    }

    @Override
    public ParentSchemaIr clone(LocatedItem location) throws CloneNotSupportedException {
    	ParentSchemaIr ret = new ParentSchemaIr(location);
    	// Copies this reference into the new instance with DEEP set, at the given location.
    	ret.setImpl(this, location, DeepOrShallowCopy.DEEP);
        return ret;
    }
    
    /**
     * Because parent schemas are not private, any calls to set the private schema IR
     * should be asserted to make sure they are not private.
     */
    @Override
    public void setPrivate(SchemaIr schemaIr) {
    	// With assertions on, a null schema fails here; otherwise the call passes straight to the
    	// superclass.
    	assert schemaIr != null : "Parent Schema is not allowed to be private";
    	super.setPrivate(schemaIr);
    }
}
