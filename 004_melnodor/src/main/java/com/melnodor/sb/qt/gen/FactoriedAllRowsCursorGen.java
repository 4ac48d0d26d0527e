/*
 * Describes a cursor that walks all rows of one table index in a fixed direction; it needs no
 * setup code, and its identity string combines direction, index and table.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class FactoriedAllRowsCursorGen extends FactoriedCursorGen {

    private final Direction direction;
    private String hash;

    public FactoriedAllRowsCursorGen(TableConsumerGen table, int index,
            Direction dir, QueryTypecheckInfo.QueryScope queryScope)
    {
        super(table, index, queryScope);
        direction = dir;
        hash = null;
    }

    @Override
    public CG.Expr newInstanceImpl(TableConsumerGen table, CG.StmtContainer block, int cursor, QueryTypecheckInfo.QueryScope queryScope) {
        return table.createAllRowsCursor(cursor, direction, queryScope);
    }

    @Override
    public void callSetupMethod(GenerationContext genCtxt, CG.Expr cursor) {
    }

    @Override
    public String uniqueString() {
        // The string is built once and cached; direction, index and table do not change after
        // construction, so the cache stays valid.
        if (hash == null) {
            hash = "DIRECTION: " + direction + ", INDEX: " + index + ", TABLE:" + table.toString();
        }
        return hash;
    }
}
