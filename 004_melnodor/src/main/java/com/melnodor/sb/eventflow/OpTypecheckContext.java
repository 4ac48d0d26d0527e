/*
 * Supplies an operator's typechecker with its input schemas, output stream schemas, named shared
 * data and expression contexts, all taken from the App, streams and maps passed to the
 * constructor. The constructor builds one private tuple item per input port, each holding that
 * port's schema and a tuple handle of its own, so expressions parsed against an input refer to
 * that handle. Expression contexts come from the App on each call, with the operator's dynamic
 * variables added and then the module variables.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.TypecheckEnv;
import com.melnodor.sb.ir.OperatorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Data;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.List;
import java.util.Map;

/**
 * TypecheckContext for a simple have operators with assumed semantics.
 */
public class OpTypecheckContext extends TypecheckingContext {

    /**
     * Source of expression contexts, the typecheck environment and module variables, and exposed
     * through getApp for the storage-method fallback in OpTypechecker.
     */
    private final App app;
    /**
     * One entry per input port, index equal to port number, built once in the constructor;
     * getInputTupleItems hands out this array itself, not a copy.
     */
    private final TupleItem[] inputItems;
    /**
     * Entries may be null, which getOutputSchema reports as a null schema.
     */
    private final Stream[] outputStreams;
    /**
     * Keyed by the name of a shared data construct; read by hasData and getRequiredData.
     */
    private final Map<String, Data> dataRefs;
    private final List<OperatorDynamicVariable> opDynVars;

    public OpTypecheckContext(App app, LocatedString name, Stream[] inputStreams, Stream[] outputStreams, OperatorIr op,
            Map<String, Data> dataRefs, List<OperatorDynamicVariable> opDynVars) {
        super(name, op, app);
        this.app = app;
        this.outputStreams = outputStreams;
        this.dataRefs = dataRefs;
        this.opDynVars = opDynVars;

        // Sized from the inputStreams array passed in, so its length sets how many items exist.
        inputItems = new TupleItem[inputStreams.length];
        for (int i = 0; i < inputItems.length; i++) {

            Schema schema = null;
            // A null stream leaves schema null here, and it then goes through Util.coalesce
            // together with Schema.EMPTY_SCHEMA.
            if (inputStreams[i] != null) {
                schema = inputStreams[i].getSchema();
            }
            schema = Util.coalesce(schema, Schema.EMPTY_SCHEMA);
            // The debug name is "InputPort", the port index, "_" and getName(), so port 1 gives
            // "InputPort1_" followed by that name.
            inputItems[i] = new InputTupleItem(schema, "InputPort" + i + "_" + getName());
        }
    }

    /**
     * TupleItem for operator inputs.
     */
    private static class InputTupleItem implements TupleItem {

        private final Schema schema;
        /**
         * Created once per item, so the same handle object is returned on every call;
         * PatternTypechecker relies on this when it uses handles as map keys.
         */
        private final TupleHandle handle;

        public InputTupleItem(Schema schema, String tupleHandleDebugName) {
            this.schema = schema;
            this.handle = new TupleHandle(tupleHandleDebugName);
        }

        // @see com.melnodor.sb.expr.TupleItem#getSchema()
        @Override
        public Schema getSchema() {
            return schema;
        }

        // @see com.melnodor.sb.expr.TupleItem#getTupleHandle()
        @Override
        public TupleHandle getTupleHandle() {
            return handle;
        }

    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getInputSchema(int)
    @Override
    public Schema getInputSchema(int i) {
        // An index outside the inputItems array throws ArrayIndexOutOfBoundsException rather than
        // returning null.
        return inputItems[i].getSchema();
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getInputTupleItem(int)
    @Override
    public TupleItem getInputTupleItem(int i) {
        return inputItems[i];
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getInputTupleItems()
    @Override
    public TupleItem[] getInputTupleItems() {
        return inputItems;
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getInputSchemas()
    @Override
    public Schema[] getInputSchemas() {
        // The length comes from getInputCount(), and each entry is read through getInputSchema in
        // port order.
        Schema[] ret = new Schema[getInputCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getInputSchema(i);
        }
        return ret;
    }

    @Override
    public Schema getOutputSchema(int port) {
        // A port at or above the output count, or one whose stream is null, yields null instead of
        // an exception.
        if (port >= getOutputCount() || outputStreams[port] == null) {
            return null;
        }

        return outputStreams[port].getSchema();
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#hasData(java.lang.String)
    @Override
    public boolean hasData(String name) {
        return dataRefs.containsKey(name);
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getRequiredData(java.lang.String)
    @Override
    public Data getRequiredData(String name) throws TypecheckException {
        Data ret = dataRefs.get(name);
        // A missing name becomes a TypecheckException located at the operator params, so callers
        // never receive null.
        if (ret == null) {
            throw new TypecheckException(getParams(),
                    Msg.format("Cannot find the required shared data construct \"{0}\"", name));
        }
        return ret;
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#newExprContext()
    @Override
    public final ExprContext newExprContext() {
        // Dynamic variables are added before module variables on every call, so each returned
        // context carries both sets.
        ExprContext newCtxt = app.newExprContext();
        /*
         * adding operator dynamic variables and module variables in the context.
         */
        addOperatorDynamicVariables(newCtxt);
        addModuleVariables(newCtxt);
        return newCtxt;
    }

    @Override
    public final ExprContext newExprContextWithNoDynamicVariables() {
        // Same starting point as newExprContext, but with neither the dynamic variables nor the
        // module variables added.
        return app.newExprContext();
    }

    private void addModuleVariables(ExprContext exprCtxt) {
        app.defineModuleVariables(exprCtxt);
    }

    private void addOperatorDynamicVariables(ExprContext exprCtxt) {
        for (OperatorDynamicVariable dynvar : opDynVars) {
            CExpr ref = dynvar.getTupleFieldRef();
            // The CExpr taken from the variable is changed in place each time this runs, so it
            // renders as the variable's name.
            ref.setStringRep(dynvar.getName());
            exprCtxt.addDynamicVariable(dynvar.getName(), ref);
        }
    }

    public App getApp() {
        return app;
    }

    // @see com.melnodor.sb.eventflow.TypecheckingContext#getTypecheckEnv()
    @Override
    public TypecheckEnv getTypecheckEnv() {
        return app.getTypecheckEnv();
    }

    public TupleHandle[] getInputHandles() {
        // Handles come back in port order and are the same objects held by inputItems.
        TupleHandle[] ret = new TupleHandle[this.getInputCount()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = getInputTupleItem(i).getTupleHandle();
        }

        return ret;
    }

    // @see com.melnodor.sb.util.LocatedItem#getLocation()
    @Override
    public Location getLocation() {
        // Errors that use this context as their location point at the operator's params.
        return getParams().getLocation();
    }
}
