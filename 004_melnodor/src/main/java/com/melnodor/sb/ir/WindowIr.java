/*
 * Represents a window as a data construct with one input port, typed materializedwindow when it is
 * built. For typechecking, the window can be turned into an equivalent operator that reuses its
 * parameters and input port and has ":operator" appended to its name and type.
 */
package com.melnodor.sb.ir;

import com.melnodor.sb.ir.metadata.ElementDescriptor;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.visitor.IrVisitor;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

import java.util.List;

/**
 * IR representation of a window.
 */
@ElementDescriptor(name = "window")
public class WindowIr extends DataConstructIr {
    private final InputPortIr inputPort;

    public WindowIr(LocatedItem parent) {
        super(parent);
        inputPort = new InputPortIr(parent);
        type().set("materializedwindow");
    }

    @Override
    public List<? extends IrObj> getChildren() {
        return childrenWithSuper(super.getChildren(), inputPort);
    }

    @Override
    public <T extends Exception> void visit(IrVisitor<T> visitor) throws T {
        visitor.acceptWindow(this);
    }

    /**
     * Builds an operator equivalent of this window, named after the window,
     * for use during typecheck.
     */
    public OperatorIr createOpForTypecheck() {
        OperatorIr windowOp = new OperatorIr(getLocation());
        windowOp.opParams().set(params());
        // A window named w yields an operator named w:operator, located where the window's name
        // is.
        LocatedString opName = LocatedString.wrap(getName() + ":operator",
                name().getLocated());
        windowOp.name().set((Loc) opName);
        LocatedString type = LocatedString.wrap("materializedwindow:operator");
        windowOp.type().set((Loc) type);
        // The window's own InputPortIr instance is added, so the window and the operator share one
        // port object.
        windowOp.inputPorts().add(inputPort);
        return windowOp;
    }

    public WindowsParamsIr params() {
        // Casts the stored data parameters, which throws ClassCastException if they hold another
        // parameter type.
        return (WindowsParamsIr) super.dataParams().get();
    }

    public InputPortIr inputPort() {
        return inputPort;
    }
}
