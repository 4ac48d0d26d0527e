/*
 * A box for the error-input-stream element with no attributes of its own; it sends visitors to
 * acceptErrorInputStream and sorts among input boxes through SortPriority.INPUT.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name = "error-input-stream")
public class ErrorInputStreamIr extends BoxIr {

	public ErrorInputStreamIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptErrorInputStream(this);
	}

	@Override
	public SortPriority getSortPriority() {
		return SortPriority.INPUT;
	}
}
