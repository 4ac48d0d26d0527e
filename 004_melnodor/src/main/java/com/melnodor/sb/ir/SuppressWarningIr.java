/*
 * Annotation IR node naming a warning kind to suppress, such as NAME_SHADOWING. The kind is kept
 * as its key string in the inherited name attribute, written by setWarningKind and parsed back by
 * getWarningKind.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Warning;

@ElementDescriptor(name = "suppress-warning")
public class SuppressWarningIr extends AnnotationIr {
	public SuppressWarningIr(LocatedItem location) {
		super(location);
	}

	public SuppressWarningIr(Warning.WarningKind warning) {
		// Starts with no location, then stores the warning's key as the name.
		this(Location.NOWHERE);
		setWarningKind(warning);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptSuppressWarning(this);
	}

	public Warning.WarningKind getWarningKind() {
		return Util.extractEnum(Warning.WarningKind.class, name().get());
	}

	public void setWarningKind(Warning.WarningKind kind) {
		name().set(kind.getKey());
	}
}
