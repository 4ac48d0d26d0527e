package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.ir.ModuleDynamicVariableIr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

/**
 * This is the <i>dynamic variable</i> setup record, as declared in the operator
 * declaration.
 *
 */
public class OperatorDynamicVariable extends DynamicVariable {
    /**
     * This is the tuple handle under which we can find the variable value in a
     * tuple.
     */
    private final TupleHandle tupleHandle;

    /**
     * @throws StreamBaseException
     */
    public OperatorDynamicVariable(App inApp, ModuleDynamicVariableIr var) throws StreamBaseException {
        super(inApp, var.name().getLocated(), var.initialExpr().getLocated(), var.storageMethod().get());

        Location loc = var.getLocation();
        // The handle name includes both the variable name and its location. Two variables with the
        // same name declared in different places therefore get different handles.
        tupleHandle = new TupleHandle("OpDynVar_" + getName() + ":" + loc);
        setLocation(loc);

        String setterStreamName = var.setterStream().get();
        LocatedString setterExpression = var.setterExpr().getLocated();
        // Exactly one setter is registered. getSetterStream and getSetterExpr assert this.
        addSetter(setterStreamName, setterExpression);
    }

    /**
     * @param inApp
     * @param name
     * @param initialExpression
     * @param th
     * @param setterStream
     * @param setterExpr
     * @param storageMethod
     * @throws StreamBaseException
     */
    public OperatorDynamicVariable(App inApp, LocatedString name, CExpr initialExpression, TupleHandle th, String setterStream, LocatedString setterExpr, StorageMethod storageMethod) throws StreamBaseException {
        super(inApp, name, initialExpression, storageMethod);

        // The given handle is kept as is, so a copy made for a sub-module resolves the same field
        // as the original.
        tupleHandle = th;
        addSetter(setterStream, setterExpr);
    }

    @Override
    public TupleFieldRef getTupleFieldRef() {
        // A new reference is built on each call, using the current location and type.
        return new TupleFieldRef(getLocation(), getType(), tupleHandle, getName());
    }

    public Stream getSetterStream() {
        /*
         * Exactly one setter stream is expected.
         */
        assert (getSetterStreams().size() == 1) : getSetterStreams().size();
        return getSetterStreams().get(0);
    }

    public CExpr getSetterExpr() {
        /*
         * Exactly one setter expression is expected.
         */
        assert (getSetterExprs().size() == 1) : getSetterExprs().size();
        return getSetterExprs().get(0);
    }

    public LocatedString getSetterExpression() {
        /*
         * Wrapping with the setter expression keeps its location.
         */
        return LocatedString.wrap(getSetterExpr().getStringRep(), getSetterExpr());
    }

    @Override
    public <E extends Exception, O> void visit(AppItemVisitor<E, O> visitor, O visitContext) throws E {
        visitor.visitOperatorDynamicVariable(this, visitContext);
    }

    @Override
    public String describeType() {
        return "dynamic variable";
    }
}
