/*
 * A box for the error-output-stream element with no attributes of its own; it sends visitors to
 * acceptErrorOutputStream and sorts among output boxes through SortPriority.OUTPUT.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name = "error-output-stream")
public class ErrorOutputStreamIr extends BoxIr {

	public ErrorOutputStreamIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptErrorOutputStream(this);
	}

	@Override
	public SortPriority getSortPriority() {
		return SortPriority.OUTPUT;
	}
}
