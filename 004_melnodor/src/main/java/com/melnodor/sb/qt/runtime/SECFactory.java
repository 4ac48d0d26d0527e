/*
 * Builds SimpleExprsCalculator instances by delegating to
 * SimpleExprsCalculatorGen.createCalculatorWithCaching through four static overloads. The
 * projections come either as a list of SBExpr or as one string, and each form has a short overload
 * that passes a null populator and alwaysRefresh false. The list form passes null for the string
 * argument and the string form passes null for the list, so exactly one of the two is set. Every
 * checked exception from code generation, reflection or I/O is rewrapped as an unchecked
 * StreamBaseRuntimeException.
 */
package com.melnodor.sb.qt.runtime;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.qt.gen.SimpleExprsCalculatorGen;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

/**
 * Factory class to get a SimpleExprsCalculator.
 */
public final class SECFactory {

    /**
     * Same as the full list overload with no context populator and alwaysRefresh false.
     */
    public static SimpleExprsCalculator createCacheCalculator(List<SBExpr> projections, 
                                                              Schema inputSchema,
                                                              int nTableFields,
                                                              String blacklistedFunctions) {
         return createCacheCalculator(projections, inputSchema, nTableFields, null, false, blacklistedFunctions);
     }

    public static SimpleExprsCalculator createCacheCalculator(List<SBExpr> projections, 
                                                              Schema inputSchema,
                                                              int nTableFields,
                                                              SimpleExprsCalculatorGen.ContextPopulator populator,
                                                              boolean alwaysRefresh,
                                                              String blacklistedFunctions) {
        try {
            // The leading null is the projection string; only the expression list is supplied
            // here.
            return SimpleExprsCalculatorGen.createCalculatorWithCaching(null, projections,
                                                                        inputSchema, nTableFields,
                                                                        populator, alwaysRefresh,
                                                                        blacklistedFunctions);
        } catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException
                | ClassNotFoundException | StreamBaseException | IOException e) {
            // The original exception is kept as the cause, so callers see why generation failed
            // without declaring the checked types.
            throw new StreamBaseRuntimeException("Error creating calculator", e);
        }
    }

    /**
     * Same as the full string overload with no context populator and alwaysRefresh false.
     */
    public static SimpleExprsCalculator createCacheCalculator(String projection,
                                                              Schema inputSchema,
                                                              int nTableFields,
                                                              String blacklistedFunctions) {
        return createCacheCalculator(projection, inputSchema, nTableFields, null, false, blacklistedFunctions);
    }
    
    public static SimpleExprsCalculator createCacheCalculator(String projection,
                                                              Schema inputSchema,
                                                              int nTableFields,
                                                              SimpleExprsCalculatorGen.ContextPopulator populator,
                                                              boolean alwaysRefresh,
                                                              String blacklistedFunctions) {
        try {
            // The null after the projection string is the expression list; only the text is
            // supplied here.
            return SimpleExprsCalculatorGen.createCalculatorWithCaching(projection, null,
                                                                        inputSchema, nTableFields,
                                                                        populator, alwaysRefresh,
                                                                        blacklistedFunctions);
        }
        catch (InstantiationException | IllegalAccessException | IllegalArgumentException
                | InvocationTargetException | NoSuchMethodException | SecurityException
                | ClassNotFoundException | StreamBaseException | IOException e) {
            throw new StreamBaseRuntimeException("Error creating calculator", e);
        }
    }


} // SECFactory
