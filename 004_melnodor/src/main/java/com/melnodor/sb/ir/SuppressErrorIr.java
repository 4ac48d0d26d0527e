/*
 * Annotation IR node naming an error kind to suppress. The kind is stored as its key string in the
 * inherited name attribute and parsed back into the ErrorKind enum on read.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.ErrorKind;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

@ElementDescriptor(name = "suppress-error")
public class SuppressErrorIr extends AnnotationIr {
	public SuppressErrorIr(LocatedItem location) {
		super(location);
	}

	public SuppressErrorIr(ErrorKind error) {
		this(Location.NOWHERE);
		setErrorKind(error);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSuppressError(this);
	}

	public ErrorKind getErrorKind() {
		// Parses the stored name back through Util.extractEnum.
		return Util.extractEnum(ErrorKind.class, name().get());
	}

	public void setErrorKind(ErrorKind kind) {
		name().set(kind.getKey());
	}
}
