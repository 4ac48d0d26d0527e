/*
 * IR node for a list's element type, serialized as an element-type element and dispatched to its
 * own visitor callback.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name = "element-type")
public class SchemaListElementTypeIr extends SchemaFieldTypeIr {
	public SchemaListElementTypeIr(LocatedItem location) {
		super(location);
	}

	public SchemaListElementTypeIr(LocatedItem location, SchemaFieldTypeIr fieldType) {
		// Fills this node from the given field type through the inherited set.
		super(location);
		set(fieldType);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSchemaListElementType(this);
	}
}
