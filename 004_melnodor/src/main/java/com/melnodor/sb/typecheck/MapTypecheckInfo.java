/*
 * Typechecks a Map/Select operator: it turns a target list, or an already built expression list,
 * into compiled expressions and an output schema. The first constructor binds the targets in the
 * given context and derives the schema from the bound expressions. The second accepts both
 * ready-made and leaves targets null. The SQL printer branches on that null: it reuses the
 * original target list when one exists and otherwise pairs each expression with its output field
 * name. The queue storage method comes from the caller, while data storage is always HEAP.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operators.MapGenerator;
import com.melnodor.sb.runtime.Operator;

import java.util.List;

/**
 * The typechecked form of a Map/Select operator
 */
public class MapTypecheckInfo extends TypecheckInfo implements OperatorWithQueue {

    private final TargetList targets;

    /** The compiled expression list */
    private final CExprList exprs;
    
    private final StorageMethod queueStorageMethod;

    /** 
     * Binds the target list against the context and derives the output schema from it.
     */
    public MapTypecheckInfo(ExprContext ctxt, TargetList tl, TypecheckErrors errors, StorageMethod queueStorageMethod) {

        targets = tl;
        this.queueStorageMethod = queueStorageMethod;
        // A null result from binding leaves exprs empty and the output schema unset; any errors
        // are reported through errors.
        List<TargetedSimpleExpr> outputExprs = tl.bindSimpleExprs(ctxt, null, errors);
        if (outputExprs != null) {
            exprs = new CExprList(outputExprs);
            try {
                // A schema derivation failure is reported rather than thrown, so the info still
                // exists with its expressions but without an output schema.
                setOutputSchema( ExprUtil.schemaFor(outputExprs, false) );
            } catch (ApplicationValidationException e) {
                errors.error(e);
            }
        } else {
            exprs = new CExprList();
        }
    }

    /**
     * Creates the info from an already known output schema and expression list.
     */
    public MapTypecheckInfo(Schema outputSchema, CExprList exprs, StorageMethod queueStorageMethod) {
        super(outputSchema);
        this.exprs = exprs;
        this.queueStorageMethod = queueStorageMethod;
        // A null targets value makes the SQL printer take the expression-list branch.
        this.targets = null;
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator orig) throws NoSQLRepException {
        printStreamSQLHonorKeywords(new MapGenerateSSQL(rep, orig, this));
    }


    @Override
    public StorageMethod getQueueStorageMethod() {
	return queueStorageMethod;
    }

    
    private class MapGenerateSSQL extends TypecheckInfo.GenerateSSQL<MapTypecheckInfo> {

        public MapGenerateSSQL(SQLRep rep, Operator op, MapTypecheckInfo typecheckInfo) {
            super(rep, op, typecheckInfo);
        }

        @Override
        public void generate() throws NoSQLRepException {
            rep.println("SELECT"); //$NON-NLS-1$

            if (typecheckInfo.getTargets() == null) {
                // Not parsed from SQL - generate from expr list.
                // Protects against field name collisions with keywords;
                // otherwise, we could just use printTargetList even in this case.
                rep.increaseIndent();
                CExprList exprs = typecheckInfo.getExprs();
                // Expression i is printed with output field i's name, so the output schema needs
                // at least as many fields as there are expressions. With two expressions it prints
                // e0 AS f0, then e1 AS f1, with a comma after every item but the last.
                for (int i = 0; i < exprs.size(); i++) {
                    rep.print( exprs.get(i), operator );
                    rep.print(" AS "); //$NON-NLS-1$
                    rep.print(operator.getOutput(0).getStream().getSchema().getField(i).getName());
                    
                    if (i != exprs.size()-1) rep.print(","); //$NON-NLS-1$
                }
                rep.decreaseIndent();
            } else {
                rep.printTargetList(typecheckInfo.getTargets(), operator);
            }
            rep.println();

            // The FROM and INTO keywords are padded to the width of SELECT, which lines up the
            // stream names.
            rep.print("FROM   ").printStreamName(operator.getInput(0).getStream()).println(); //$NON-NLS-1$
            rep.print("INTO   ").printStreamName(operator.getOutput(0).getStream()).println(); //$NON-NLS-1$
        }
    }

    /** Will be null if not parsed from SQL */
    public TargetList getTargets() { return targets; }
    
    public CExprList getExprs() { return exprs; }




    @Override
    public OpGenerator createGenerator() {
        return new MapGenerator();
    }

	@Override
	public StorageMethod getDataStorageMethod() {
		return StorageMethod.HEAP;
	}
	
}
