package com.melnodor.sb.expr.util;

import com.melnodor.sb.AbstractFunction;
import com.melnodor.sb.Function;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.codegen.activevoice.CompiledFunctionImpl;
import com.melnodor.sb.dataclass.activevoice.DataClassFactories;
import com.melnodor.sb.dataclass.activevoice.FieldTransformer;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.functions.FunctionGen;
import com.melnodor.sb.functions.activevoice.FunctionBase;
import com.melnodor.sb.runtime.CaptureManager;
import com.melnodor.sb.runtime.RuntimeEnv;
import com.melnodor.sb.util.Location;

import java.util.Set;

/**
 * Converter between actively voiced functions and compiled functions.
 */
public class FunctionUtil {
    /**
     * Null sorts first. The same reference, including two nulls, returns 0 without calling
     * compareTo.
     */
    public static int compareTo(FunctionBase lhs, FunctionBase rhs) {
        if (lhs == rhs) {
            return 0;
        }
        if (lhs == null) {
            return -1;
        }
        if (rhs == null) {
            return 1;
        }
        return lhs.compareTo(rhs);
    }

    public static int hashCode(FunctionBase val) {
        if (val == null) {
            return 0xDEADBEEF;
        }
        return val.hashCode();
    }

    /**
     * 
     * @param fun        input model data class
     * @param loader     optional classloader. null implies use the default classloader
     * @param captureManager optional capture manager; passed directly to the compiler
     * @param runtimeEnv optional runtime environment semantics; passed directly to the compiler
     * @param options     specifies compilation options such as optimize and debug modes
     * @return an actively-voiced function data class
     * @throws ExprException if the function has no definition or cannot be compiled
     */
    public static FunctionBase compile(Function fun,
            ClassLoader loader,
            CaptureManager captureManager,
            RuntimeEnv runtimeEnv,
            Set<FunctionGen.CompileOptions> options) throws ExprException
    {
        // An already compiled function is returned as is. Loader, environment and options are not
        // used.
        if (fun instanceof CompiledFunctionImpl) {
            return ((CompiledFunctionImpl)fun).getFunctionBase();
        }
        // A non-null string rep takes precedence over the body. isWhole is passed to the compiler
        // so it knows which of the two texts it received.
        boolean isWhole = (fun.getStringRep() != null);
        if (fun.getBody() == null && !isWhole) {
            throw new ExprException(Location.NOWHERE, "Missing function definition");
        }
        String exprStr;
        if (isWhole) {
            exprStr = fun.getStringRep();
        } else {
            exprStr = fun.getBody();
        }
        // The cast requires every function that is not a CompiledFunctionImpl to be an
        // AbstractFunction. Otherwise it throws ClassCastException.
        AbstractFunction absFunc = (AbstractFunction) fun;
        // A coerced function is compiled against its inner argument schema and return type. It is
        // then wrapped with input and output transformers parsed from the JSON coercion specs.
        if (absFunc.isCoerced()) {
            try {
                FunctionBase inner = FunctionGen.compile(
                        absFunc.getName(),
                        exprStr,
                        absFunc.getInnerType().getArgumentSchema(),
                        absFunc.getInnerType().getReturnType(),
                        absFunc.getEnvironmentBindings(),
                        loader,
                        captureManager,
                        runtimeEnv,
                        options,
                        isWhole);
                FieldTransformer in = DataClassFactories.fieldTransformerFromJSON(absFunc.getInputCoercion());
                FieldTransformer out = DataClassFactories.fieldTransformerFromJSON(absFunc.getOutputCoercion());
                return inner.coerce(in, out, null, absFunc.getInnerType());
            } catch (StreamBaseException ex) {
                // A StreamBaseException from compiling or coercing is rethrown as an ExprException
                // with no location.
                throw new ExprException(Location.NOWHERE, ex);
            }
        }
        return FunctionGen.compile(absFunc.getName(),
                exprStr,
                absFunc.getArgumentSchema(),
                absFunc.getReturnType(),
                absFunc.getEnvironmentBindings(),
                loader,
                captureManager,
                runtimeEnv,
                options,
                isWhole);
    }
}
