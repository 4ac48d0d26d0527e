/*
 * Gives an operator typechecker access to its place in an app: the operator's IR, its port counts,
 * the input and output schemas, and factories for expression contexts. Subclasses supply the
 * schemas, the tuple items for input ports, the base expression context and named data. The
 * concrete methods here build on those by registering each input port's fields under its default
 * input name and an optional alternate qualifier. The owning App is set separately after
 * construction and stays null until setOwnerApp is called.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.expr.AggregateContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.ir.parameters.OpParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.LocatedString;

/**
 * Provides access to the bits of an operator that are related to the operator's
 * position in an app, and knows how to create {@link ExprContext}.
 */
public abstract class TypecheckingContext implements LocatedItem, ExprContextFactory {

    private final LocatedString name;
    private final OperatorIr opIr;
    private final SchemaUtil.SchemaProvider schemaProvider;
    /**
     * Mutable and not set by the constructor; the App-based sequence typecheck asserts it is
     * present.
     */
    private App ownerApp;

    protected TypecheckingContext(LocatedString name,
                                  OperatorIr opIr,
                                  SchemaUtil.SchemaProvider schemaProvider) {
        this.name = name;
        this.opIr = opIr;
        this.schemaProvider = schemaProvider;
    }
    
    public LocatedString getName() {
        return name;
    }
    
    public SchemaUtil.SchemaProvider getSchemaProvider() {
        return schemaProvider;
    }

    public OperatorIr getOperatorIr() {
        return opIr;
    }

    /**
     * Creates a new {@link ExprContext} with all input schema fields added.
     * Schemas are added to the localEnv with 
     * {@link OpTypechecker#defaultInputName(int)} or the altQualifiers[i].
     * 
     * @param altQualifiers may be {@code  null}.
     */
    public ExprContext newExprContextWithAllInputs(String[] altQualifiers) {
        // A null array stands for no alternate qualifiers: it becomes an array of nulls sized to
        // the input count, so every port is passed a null qualifier.
        if (altQualifiers == null)
            altQualifiers = new String[getInputCount()];
        // Any other array must have one entry per input port; entry i qualifies port i.
        assert altQualifiers.length == getInputCount() 
            : altQualifiers.length + ":" + getInputCount();

        ExprContext exprCtxt = newExprContext();
        for (int i=0; i < getInputCount(); ++i) {
            addFieldReferences(exprCtxt, i, altQualifiers[i]);
        }
        return exprCtxt;
    }
    
    /**
     * Registers port p's fields under defaultInputName(p) and altQualifier, taking their shape
     * from the subclass's tuple item for that port.
     */
    public void addFieldReferences(ExprContext exprCtxt, 
                                   int port,
                                   String altQualifier) {
        // Input is defined by its tuple item.
        exprCtxt.addFieldReferences(OpTypechecker.defaultInputName(port),
                                    altQualifier,
                                    getInputTupleItem(port));
    }
    
    public ExprContext newExprContextForInput(int port) {
        return newExprContextForInput(port, null);
    }

    public ExprContext newExprContextForInput(int port, String altQualifier) {
        ExprContext ctxt = newExprContext();
        addFieldReferences(ctxt, port, altQualifier);
        return ctxt;
    }
    
    public AggregateContext newAggrExprContext() {
        return new AggregateContext(newExprContext());
    }

    public AggregateContext newAggrExprContextForInput(int port, String altQualifier) {
        // Wraps a fresh base context from newExprContext, then adds the one port's fields to the
        // wrapper.
        AggregateContext ctxt = newAggrExprContext();
        addFieldReferences(ctxt, port, altQualifier);
        return ctxt;
    }
    
    public int getInputCount() {
        // Port counts are the sizes of the operator IR's port lists, so port indexes in the array
        // helpers below run from 0 to count - 1.
        return opIr.inputPorts().size();
    }
    
    public int getOutputCount() {
        return opIr.outputPorts().size();
    }
    
    protected abstract TupleItem getInputTupleItem(int port);
    
    public OpParamsIr getParams() {
        return getOperatorIr().getOpParams();
    }

    public TupleItem[] getInputTupleItems() {
        // Built fresh on each call, with one slot per input port, by delegating to the per-port
        // abstract method.
        TupleItem[] ret = new TupleItem[getInputCount()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = getInputTupleItem(i);
        return ret;
    }

    public Schema[] getInputSchemas() {
        Schema[] ret = new Schema[getInputCount()];
        for (int i = 0; i < ret.length; i++)
            ret[i] = getInputSchema(i);
        return ret;
    }

    public abstract Schema getInputSchema(int port);
    
    public abstract Schema getOutputSchema(int port);

    @Override
    public abstract ExprContext newExprContext();

    public abstract ExprContext newExprContextWithNoDynamicVariables();

    public abstract TypecheckEnv getTypecheckEnv();
    
    public abstract Data getRequiredData(String name)
            throws TypecheckException;
    
    public abstract boolean hasData(String name);
    
    public App getOwnerApp() {
        return ownerApp;
    }
    
    public void setOwnerApp(App ownerApp) {
        this.ownerApp = ownerApp;
    }

}
