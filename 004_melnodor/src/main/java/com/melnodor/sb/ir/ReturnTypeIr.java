/*
 * Holds the field type a function field returns, as a "return" element; the second constructor
 * sets it from an existing field type, and visitors reach it through acceptReturnType.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * Field type for the return type of a function field.
 */
@ElementDescriptor(name = "return")
public class ReturnTypeIr extends SchemaFieldTypeIr {
	public ReturnTypeIr(LocatedItem location) {
		super(location);
	}

	public ReturnTypeIr(LocatedItem location, SchemaFieldTypeIr fieldType) {
		super(location);
		set(fieldType);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptReturnType(this);
	}
}
