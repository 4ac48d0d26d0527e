/*
 * One application annotation as an IR node: its key is held in the inherited name attribute, and
 * visiting calls the visitor's annotation callback.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * An application annotation, named by its key (e.g. hygienic).
 */
@ElementDescriptor(name = "annotation")
public class AnnotationIr extends NamedIrObj {
	public AnnotationIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptAnnotation(this);
	}
}
