package com.melnodor.sb.codegen.activevoice;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Function;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.dataclass.activevoice.DataClassBase;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.exceptions.EvalException;

import java.io.Serializable;

/**
 * A compiled function value handed out of generated code, e.g. in a function field of a tuple:
 * the {@link FunctionBase} generated for it, with data classes of its argument schema and of its
 * one-field result, so that it can be called from outside generated code.
 */
public class CompiledFunctionImpl implements Function, Serializable {

    private static final long serialVersionUID = -3193925590391950117L;

    private final transient CaptureManager captureManager;
    private final FunctionBase function;
    private final CompleteDataType type;
    private final DataClassBase arguments;
    private final DataClassBase result;

    public CompiledFunctionImpl(CaptureManager captureManager, FunctionBase function, CompleteDataType type,
                                DataClassBase arguments, DataClassBase result) {
        this.captureManager = captureManager;
        this.function = function;
        this.type = type;
        this.arguments = arguments;
        this.result = result;
    }

    /** The generated code of the function; generated code calls it directly. */
    public FunctionBase getFunctionBase() {
        return function;
    }

    /** The function's type, e.g. {@code function (x int) -> int}. */
    public CompleteDataType getType() {
        return type;
    }

    public String getName() {
        return function.getName();
    }

    @Override
    public String getStringRep() {
        return function.getStringRep();
    }

    @Override
    public String getBody() {
        return function.getBodyText();
    }

    /**
     * Calls the function with the fields of a tuple of its argument schema as arguments.
     *
     * @return the result, as a Java object of the result type
     */
    public synchronized Object apply(Tuple args) throws EvalException {
        try {
            arguments.populateFromTuple(captureManager, args, function.getEnv());
            DataClassBase out = function.apply(arguments, result, arguments.getFieldCount());
            Tuple t = out.serializeToTuple(null, captureManager);
            return t.isNull(0) ? null : t.getField(0);
        } catch (TupleException e) {
            throw new EvalException(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompiledFunctionImpl && function.equals(((CompiledFunctionImpl) o).function);
    }

    @Override
    public int hashCode() {
        return function.hashCode();
    }

    @Override
    public String toString() {
        return function.toString();
    }
}
