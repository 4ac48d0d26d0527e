/*
 * A stream port kind written as the error element; it adds nothing to BaseStreamPortIr beyond
 * sending visitors to acceptErrorPort.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name = "error")
public class ErrorPortIr extends BaseStreamPortIr {

	public ErrorPortIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptErrorPort(this);
	}
}
