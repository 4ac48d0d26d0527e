package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

/**
 * A wrapper around an output stream exposed as a port.  This is used inside a
 * module definition to identify streams exported on the module's external port.
 * The name of this object is the name that the module exposes on the outside 
 * world.
 * 
 * @see InputPortIr
 */
@ElementDescriptor(name="output")
public class OutputPortIr extends BasePortIr {

	/**
	 * Adds no attributes. All state, including the exposed name, comes from BasePortIr.
	 */
	public OutputPortIr(LocatedItem location) {
        super(location);
	}
	
    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        // Visitors reach output ports through acceptOutputPort.
        visitor.acceptOutputPort(this);
    }
}
