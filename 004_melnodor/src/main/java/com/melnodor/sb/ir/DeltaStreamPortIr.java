/*
 * A stream port kind written as the delta element; it adds nothing to BaseStreamPortIr except
 * sending visitors to acceptDeltaStreamPort.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

@ElementDescriptor(name = "delta")
public class DeltaStreamPortIr extends BaseStreamPortIr {

	public DeltaStreamPortIr(LocatedItem location) {
		super(location);
	}

	@Override
	public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
		visitor.acceptDeltaStreamPort(this);
	}

}
