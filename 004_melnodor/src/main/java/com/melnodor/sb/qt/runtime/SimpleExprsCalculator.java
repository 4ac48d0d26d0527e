/*
 * Base for generated calculators that turn one input row, plus an optional delta bitmap, into an
 * output tuple through the abstract doCalculate. Callers pass either a DataClassBase or a Tuple. A
 * tuple already backed by a data class is unwrapped directly; any other tuple is copied into an
 * input row that is created on first use and reused on later calls to the same instance. Calls
 * without a module use Module.DUMMY_MODULE and null dynamic variables and constants.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.codegen.activevoice.DataClassTupleBase;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.runtime.Module;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.runtime.exceptions.EvalException;

/**
 * A class which calculates output rows for a row from an upstream view.
 */
public abstract class SimpleExprsCalculator {

    /**
     * Field of the input tuple that holds the delta bitmap when the caller does not pass one.
     */
    public static final String BITMAP_FIELD_NAME = "_DeltaMask";
    /**
     * Created on first need and overwritten on every later tuple call, so one instance holds only
     * the last copied input.
     */
    private DataClassBase inputDCB;

    public abstract Tuple doCalculate(DataClassBase dataClass, ByteArrayView bitmap, 
                                        Module containingModule, DataClassBase dynvars, 
                                        DataClassBase consts) 
                                        throws EvalException, TupleException;

    public abstract String getProjection();

    public abstract DataClassBase createInputRowDCB();

    public abstract Tuple createOutputTuple();

    public final Tuple calculate(DataClassBase upstreamDB, ByteArrayView bitmap) 
                throws EvalException,  TupleException  {
        // Runs without a real module, dynamic variables or constants.
        return doCalculate(upstreamDB, bitmap, Module.DUMMY_MODULE, null, null);
    }

    public final Tuple calculateWithTuple(Tuple inputRow) throws EvalException, TupleException, CloneNotSupportedException {
        if (inputRow instanceof DataClassTupleBase) {
            // A null bitmap field gives a null bitmap rather than an empty one.
            return calculate(((DataClassTupleBase)inputRow).getDataClass(),
                    inputRow.isNull(BITMAP_FIELD_NAME) ? null : inputRow.getBlobBuffer(BITMAP_FIELD_NAME));
        }
        if (inputDCB == null) {
            inputDCB = createInputRowDCB();
        }
        // Copied with the default static environment, as this path has no module.
        inputDCB.populateFromTuple(null, inputRow, RuntimeEnv.DEFAULT_STATIC);
        inputDCB.changed();
        return calculate(inputDCB, 
                         inputRow.isNull(BITMAP_FIELD_NAME) ? null : inputRow.getBlobBuffer(BITMAP_FIELD_NAME));
    }

    public final Tuple calculateWithTuple(Tuple inputRow, 
                                          ByteArrayView bitmap) throws EvalException, TupleException, CloneNotSupportedException {
        // Unlike the one-argument form, the bitmap comes from the caller rather than the
        // _DeltaMask field.
        return calculateWithTuple(inputRow, bitmap, Module.DUMMY_MODULE, null, null);
    }

    public final Tuple calculateWithTuple(Tuple inputRow, 
                                          ByteArrayView bitmap, 
                                          Module containingModule, 
                                          DataClassBase dynvars,
                                          DataClassBase consts) 
                                    throws EvalException, TupleException, CloneNotSupportedException {
        if (inputRow instanceof DataClassTupleBase) {
            return doCalculate(((DataClassTupleBase)inputRow).getDataClass(), bitmap, containingModule, dynvars, consts);
        }
        if (inputDCB == null) {
            inputDCB = createInputRowDCB();
        }
        // Uses the module's environment for the copy, unlike the one-argument form.
        inputDCB.populateFromTuple(null, inputRow, containingModule.getEnv());
        inputDCB.changed();
        
        return doCalculate(inputDCB, bitmap, containingModule, dynvars, consts);
    }
    
    public RuntimeEnv getEnv() {
        // Always the default static environment, whatever module a call passed in.
        return RuntimeEnv.DEFAULT_STATIC;
    }

}
