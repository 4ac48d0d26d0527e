package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TupleItem;

/**
 * Defines row values in a generation context in two forms: physical fields via
 * definePhysicalValues and aliasable virtual fields via defineValues, each with its own type,
 * schema and tuple item.
 */
public interface VariableDefiner {
    CG.Type getArgumentType();

    CG.Type getPhysicalArgumentType();

    /**
     * Generate any necessary expressions to define the scoped field values
     * within the given statement block.
     * 
     * @param statementWorker 
     * @param rowInstance 
     */
    void definePhysicalValues(GenerationContext statementWorker, CG.Expr rowInstance);

    /**
     * Generate any necessary expressions to define the aliasable virtual
     * fields.
     * 
     * @param statementWorker 
     * @param rowInstance 
     */
    void defineValues(GenerationContext statementWorker, CG.Expr rowInstance);

    Schema getRowSchema();

    Schema getPhysicalRowSchema();
    
    TupleItem getArgsTupleItem();

    TupleItem getPhysicalArgsTupleItem();
}
