/*
 * Generates a range cursor on one index in a fixed direction. The setup code fills a lower and an
 * upper key row from two RowPopulators and passes them to the cursor's setup method together with
 * their lengths, which are compile-time constants.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.qt.runtime.Direction;
import com.melnodor.sb.typecheck.QueryTypecheckInfo;

public class FactoriedRangeCursorGen extends FactoriedCursorGen {

    /**
     * Each populator fills one bound key; its paired length is passed through unchanged as a
     * literal.
     */
    private final RowPopulator lower, upper;
    private final int lowerLength, upperLength;
    private final Direction dir;
    private String hash;

    public FactoriedRangeCursorGen(TableConsumerGen table, int indexNumber,
            RowPopulator lower,
            int lowerLength,
            RowPopulator upper,
            int upperLength,
            Direction direction,
            QueryTypecheckInfo.QueryScope queryScope)
    {
        super(table, indexNumber, queryScope);

        this.lower = lower;
        this.lowerLength = lowerLength;
        this.upper = upper;
        this.upperLength = upperLength;
        this.dir = direction;
        this.hash = null;
    }

    @Override
    public CG.Expr newInstanceImpl(TableConsumerGen table, CG.StmtContainer block, int indexNum, QueryTypecheckInfo.QueryScope queryScope) {
        return table.createRangeCursor(indexNum, dir, queryScope);
    }

    @Override
    public void callSetupMethod(GenerationContext genCtxt, CG.Expr cursor) {
        // Each bound gets its own fresh row of the table's row type, populated before the setup
        // call that follows.
        CG.VarDecl lowerKey = getReturnType().VarDecl(CG.unique("lowerKey"), getReturnType().New());
        genCtxt.add(lowerKey);
        lower.populate(genCtxt, lowerKey);

        CG.VarDecl upperKey = getReturnType().VarDecl(CG.unique("upperKey"), getReturnType().New());
        genCtxt.add(upperKey);
        upper.populate(genCtxt, upperKey);

        // The setup arguments are ordered lower key, lower length, upper key, upper length.
        genCtxt.add(cursor.call("setup", lowerKey, CG.literal(lowerLength), upperKey, CG.literal(upperLength)));
    }

    @Override
    public String uniqueString() {
        // Every field is part of the string, so cursors that differ in either bound, either
        // length, direction, index or table get distinct strings; the string is cached after the
        // first call.
        if (hash == null) {
            hash = "LOWER: " + lower.stringHash() +
                     ", LOWERLENGTH: " + lowerLength +
                     ", UPPER: " + upper.stringHash() +
                     ", UPPERLENGTH: " + upperLength +
                     ", DIRECTION: " + dir +
                     ", INDEX: " + index +
                     ", TABLE: " + table.toString();
        }
        return hash;
    }
}
