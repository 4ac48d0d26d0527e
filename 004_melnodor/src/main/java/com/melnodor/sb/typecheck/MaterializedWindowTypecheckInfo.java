/*
 * Holds the typechecked settings of a materialized window: the query table, window kind, numeric
 * size, value field, partition expressions and an optional first-time field. It declares an empty
 * output schema array. makePartitionExpressions parses the partition strings into named
 * expressions before construction. getPartitionByExpr later packs them into one tuple expression.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.operators.MaterializedWindowGenerator;
import com.melnodor.sb.qt.gen.CounterGen;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MaterializedWindowTypecheckInfo extends TypecheckInfo {
    /**
     * QTMetadata attributes.
     */
    public static final String QT_METADATA_FIRST_TIME_FIELD = "firstTime"; //$NON-NLS-1$

    private final MaterializedWindowTypes type;
    private final AppQueryTable appQt;
    private final double windowSize;
    private final Schema.Field valueField;
    private final CFieldDecl firstTimeField;
    
    private final List<TargetedSimpleExpr> partitionByExprs;
    /**
     * Set through setRowNumber after construction instead of being passed to the constructor.
     */
    private CounterGen rowNumber;

    public MaterializedWindowTypecheckInfo(AppQueryTable appQt,
                                         MaterializedWindowTypes type, double size, 
                                         Schema.Field valueField, 
                                         List<TargetedSimpleExpr> partitionBy,
                                         CFieldDecl firstTimeField) {
        super(new Schema[0]); // No output schema
        this.appQt = appQt;
        this.type = type;
        this.windowSize = size;
        this.valueField = valueField;
        this.partitionByExprs = partitionBy;
        this.firstTimeField = firstTimeField;
    }

    public AppQueryTable getQueryTable() {
        return appQt;
    }
    
    public MaterializedWindowTypes getType() {
        return type;
    }

    public double getWindowSize() {
        return windowSize;
    }

    public Schema.Field getValueField() {
        return valueField;
    }

    @Override
    protected void printStreamSQLImpl(SQLRep rep, Operator orig) throws NoSQLRepException {
        super.printStreamSQLImpl(rep, orig);
    }
    
    /**
     * Builds a new tuple expression over the partition expressions on every call, using a schema
     * found from them. A null or empty list yields null. A schema failure is rethrown as an
     * unchecked RuntimeException.
     */
    public CExpr getPartitionByExpr() {
        if (Util.isEmpty(partitionByExprs)) {
            return null;
        }
        List<CExpr> partitionExprs = new ArrayList<CExpr>();
        for (int i = 0; i < partitionByExprs.size(); ++i) {
            partitionExprs.add(partitionByExprs.get(i));
        }
        try {
            return new CTupleExpr(this.getLocation(), ExprUtil.findSchema(partitionByExprs), partitionExprs);
        } catch (ApplicationValidationException e) {
            throw new RuntimeException(e);
        }
    }
    
    public CFieldDecl getFirstTimeField() {
        return firstTimeField;
    }

    public void setRowNumber(CounterGen rowNumber) {
        this.rowNumber = rowNumber;
    }

	@Override
	public OpGenerator createGenerator() {
		return new MaterializedWindowGenerator();
	}
	
    /**
     * Returns null, not an empty list, when partitionByStrings is null or empty. Parse errors
     * propagate as ExprException.
     */
    public static List<TargetedSimpleExpr> makePartitionExpressions(
            List<LocatedString> partitionByStrings,
            ExprContext e) throws ExprException {
        List<TargetedSimpleExpr> partitionByCExprs = null;
        if (!Util.isEmpty(partitionByStrings)) {
            int i = 0;
            partitionByCExprs = new ArrayList<TargetedSimpleExpr>();
            for (LocatedString pExpr : partitionByStrings) {
                CExpr unnamed = e.parse(pExpr);
                // The i++ argument is evaluated on every element, so the fallback number is the
                // element's position. For example, an unnamed second expression becomes partition1
                // even when the first expression had its own name.
                String exprName = Util.coalesce(unnamed.getNameString(), "partition" + i++); //$NON-NLS-1$
                partitionByCExprs.add(unnamed.createNamedSimpleExpr(exprName));
            }
        }
        return partitionByCExprs;
    }

	@Override
	public StorageMethod getDataStorageMethod() {
		// Data storage is always HEAP.
		return StorageMethod.HEAP;
	}
	
    
}
