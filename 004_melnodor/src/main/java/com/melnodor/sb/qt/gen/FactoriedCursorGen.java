/*
 * Base for cursor generators that hold a table, an index number and a query scope. newInstance is
 * final and passes these fixed fields to newInstanceImpl, so subclasses only choose which table
 * factory call creates the cursor. The return type is always the table's row data class type.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public abstract class FactoriedCursorGen implements TableCursorGen {

    protected final TableConsumerGen table;
    protected final int index;
    private final QueryTypecheckInfo.QueryScope queryScope;

    public FactoriedCursorGen(TableConsumerGen table, int index, QueryTypecheckInfo.QueryScope queryScope) {
        this.table = table;
        this.index = index;
        this.queryScope = queryScope;
    }

    @Override
    public final CG.Type getReturnType() {
        return table.getRowDataClass().getType();
    }

    @Override
    public final CG.Expr newInstance(CG.StmtContainer block) {
        return newInstanceImpl(table, block, index, queryScope);
    }

    protected abstract CG.Expr newInstanceImpl(TableConsumerGen table, CG.StmtContainer block,
            int index, QueryTypecheckInfo.QueryScope queryScope);

    /**
     * The default emits nothing; subclasses that need keys override this.
     */
    @Override
    public void callSetupMethod(GenerationContext genCtxt, CG.Expr cursor) {
    }
}
