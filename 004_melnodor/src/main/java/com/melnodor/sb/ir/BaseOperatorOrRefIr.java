/*
 * Adds input ports, output ports and an error port to a box node, and lists them as children so
 * that BaseIr's copy, compare, equality and toString code walks them after the box's own children.
 * The two port lists number each new port one-based from how many ports the list holds when the
 * port is created. The input container comes from an overridable factory called during
 * construction; the output container and error port are fixed.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ListDesc;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.LocatedItem;

import java.util.List;

abstract public class BaseOperatorOrRefIr extends BoxIr implements Parallelizeable {
    
    /**
     * Shared by every instance; each descriptor gives the element type of one port list and is
     * handed to the matching list constructor below.
     */
    private static final ListDesc<InputPortIr> INPUT = ListDesc.create(InputPortIr.class);
    private static final ListDesc<OutputPortIr> OUTPUT = ListDesc.create(OutputPortIr.class);
    
    private final InputPortsListIr inputPorts;
    private final OutputPortsListIr outputPorts;
    private final ObjPtrIr<ErrorPortIr> errorPort;
    
    public BaseOperatorOrRefIr(LocatedItem location) {
        super(location);
        
        // This virtual call runs before any subclass constructor body, so an override of
        // createInputPortsList must not read fields of its own class, which are still unset here.
        this.inputPorts = createInputPortsList(location);
        this.outputPorts = new OutputPortsListIr(location);
        // Create a blank ErrorPort so this is never NULL.
        this.errorPort = ObjPtrIr.create(location, ErrorPortIr.class);
    }
    
    /**
     * Create the container for the op or ref's InputPortIr(s). 
     * @param location the location assigned to the container.
     * @return the container for the input ports.
     */
    protected InputPortsListIr createInputPortsList(LocatedItem location) {
        return new InputPortsListIr(location);
    }
    
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptBaseOpOrRef(this);
    }

    public InputPortsListIr inputPorts() {
        return inputPorts;
    }
    
    public OutputPortsListIr outputPorts() {
        return outputPorts;
    }
    
    public ObjPtrIr<ErrorPortIr> errorPort() {
        return errorPort;
    }
    
    public ErrorPortIr getErrorPort() {
    	return errorPort.get();
    }
    
    @Override
    public List<? extends IrObj> getChildren() {
        // setImpl and compareTo pair children by index, so this order (superclass children, then
        // inputs, outputs and error port) must stay the same for every instance of a class.
        return childrenWithSuper(
                super.getChildren(),
                inputPorts, outputPorts, errorPort);
    }
    
    /**
     * Returns true only when there is at least one input and every input's disabled flag is set.
     * With two ports of which one is enabled, the loop returns false at that port. With no ports
     * the loop never runs and the final line returns false.
     */
    public boolean areAllInputsDisabled() {
        for (InputPortIr inputPort : inputPorts()) {
            if (!inputPort.disabled().get())
                return false;
        }
        return !inputPorts.isEmpty(); // an empty list would not be "disabled"
    }
    
    /**
     * Shared logic for both port lists: a new member gets its port number from size() + 1, taken
     * before it joins the list. With two ports present, the next one gets 3.
     */
    static private abstract class BasePortsListIr<T extends BasePortIr> extends ResizeableListIrObjs<T> {
        
        public BasePortsListIr(ListDesc<T> desc, LocatedItem location) {
            super(desc, location);
        }

        @Override
        public T newListMember() {
            T port = newPort();
            port.port1Based().set(size() + 1);
            return port;
        }
        
        protected abstract T newPort();
    }
    
    static public class InputPortsListIr extends BasePortsListIr<InputPortIr> {
        
        public InputPortsListIr(LocatedItem location) {
            super(INPUT, location);
        }
        
        @Override
        protected InputPortIr newPort() {
            // The new port takes the location of the list that creates it, not the location of any
            // other port.
            return new InputPortIr(getLocation());
        }
    }
    
    static public class OutputPortsListIr extends BasePortsListIr<OutputPortIr> {
        
        public OutputPortsListIr(LocatedItem location) {
            super(OUTPUT, location);
        }
        
        @Override
        protected OutputPortIr newPort() {
            return new OutputPortIr(getLocation());
        }
    }

	@Override
	public String toString() {
		// Prints the three port containers, then the BoxIr text, which in turn appends its
		// superclass's string.
		return "BaseOperatorOrRefIr [inputPorts="
				+ inputPorts + ", outputPorts=" + outputPorts
				+ ", errorPort=" + errorPort + "] ->" + super.toString();
	}
}
