/*
 * Generates an equality cursor on one index: the setup code fills one key row from a RowPopulator
 * and passes it to the cursor's setup method.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class FactoriedEqualsCursorGen extends FactoriedCursorGen {

    private RowPopulator keyPop;
    private String hash;

    public FactoriedEqualsCursorGen(TableConsumerGen table, int index, RowPopulator keyPop, QueryTypecheckInfo.QueryScope queryScope) {
        super(table, index, queryScope);
        this.keyPop = keyPop;
        this.hash = null;
    }

    @Override
    public CG.Expr newInstanceImpl(TableConsumerGen table, CG.StmtContainer block, int indexNum, QueryTypecheckInfo.QueryScope queryScope) {
    	return table.createEqualityCursor(indexNum, queryScope);
    }

    @Override
    public void callSetupMethod(GenerationContext genCtxt, CG.Expr cursor) {
        // The key is a fresh row of the table's row type; it must be declared and populated before
        // setup receives it.
        CG.VarDecl key = getReturnType().VarDecl(CG.unique("key"), getReturnType().New());
        genCtxt.add(key);
        keyPop.populate(genCtxt, key);
        genCtxt.add(cursor.call("setup", key));
    }

    @Override
    public String uniqueString() {
        // The string is built once and cached from the key populator's hash, the index and the
        // table.
        if (hash == null) {
            hash = "KEYPOPULATOR: " + keyPop.stringHash() + ", INDEX: " + index + ", TABLE: " + table.toString();
        }
        return hash;
    }
}
