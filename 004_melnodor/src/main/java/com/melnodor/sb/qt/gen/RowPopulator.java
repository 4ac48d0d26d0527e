/*
 * Maps each named expression onto a field position of the table's hidden schema and writes the
 * computed values into a row object through its data class. The constructor fills the parallel
 * indexes and exprs arrays, visible expressions first and metadata ones after. Any expression
 * whose type differs from its field's type is coerced. populate and populateWithPreComputedKey
 * then evaluate the expressions in that order and assign each result at its field position.
 */
package com.melnodor.sb.qt.gen;

import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.dataclass.DataClassGen;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.Coercer;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.MetaDataEntry;
import com.melnodor.sb.util.Msg;

import java.util.Arrays;
import java.util.List;

/**
 * A RowPopulator sets the fields of a row in a table from a list of expressions.
 */
public class RowPopulator {
    private final Schema schema;
    private final DataClassGen rowDataClass;
    /**
     * indexes[i] is the hidden-schema position that exprs[i] writes; both arrays have the same
     * length and order.
     */
    private final int[] indexes;
    private final TargetedSimpleExpr[] exprs;
    /**
     * Cached result of stringHash, built on the first call.
     */
    private String hash;

    public RowPopulator(TableConsumerGen tc,
                        List<TargetedSimpleExpr> visibleExprs,
                        List<TargetedSimpleExpr> metadataExprs) {
        int length = visibleExprs.size() + metadataExprs.size();
        this.rowDataClass = tc.getRowDataClass();
        this.exprs = new TargetedSimpleExpr[length];
        this.indexes = new int[length];
        schema = tc.getPlannableTable().getHiddenSchema();
        int index = 0;
        index = doProcessExprs(visibleExprs, index, false);
        index = doProcessExprs(metadataExprs, index, true);
    }

    private final int doProcessExprs(List<TargetedSimpleExpr> exprs, int index, boolean needAlias) {
        for (TargetedSimpleExpr expr : exprs) {
            String name = expr.getNameString();
            // Metadata expressions are named by alias, so the alias is turned into the hidden
            // field name before the lookup. A negative position means no such field.
            indexes[index] = schema.getFieldIndex(needAlias ? MetaDataEntry.getFieldNameForAlias(expr.getNameString()) : name);
            if (indexes[index] < 0) {
                throw new IllegalArgumentException(Msg.format("No field named {0}", name));
            }

            Schema.Field field = schema.getField(indexes[index]);
            CType fieldType = CUtil.toCType(field);
            // A coerced expression is renamed to the schema field's name.
            this.exprs[index] = expr.getType().equals(fieldType)
                    ? expr
                    : Coercer.coerce(expr, fieldType).createNamedSimpleExpr(field.getName());
            ++index;
        }
        return index;
    }

    /**
     * Textual key combining the schema, the data class key, the field positions and the
     * expressions; the positions appear only as their array hash.
     */
    public String stringHash() {
        if (this.hash == null) {
            this.hash = "SCHEMA: " + schema.toHumanString() +
                ", DCB: " + rowDataClass.getKey() +
                ", INDICES: " + Arrays.hashCode(indexes) +
                ", EXPRS: " + ExprUtil.toString(exprs);
        }
        return hash;
    }

    public DataClassGen getRowDataClass() {
        return this.rowDataClass;
    }

    /**
     * Populate object with the exprs in this RowPopulator by evaluating the values of the exprs.
     *
     * @return the complete data values in this row (including exprs and non-exprs)
     */
    public CValue[] populate(GenerationContext genCtxt, CG.Expr object) {
        // Sized to the full schema, so fields that no expression covers stay null in the result.
        CValue[] ret = new CValue[schema.getFieldCount()];

        for (int i = 0; i < exprs.length; ++i)      {
            int index = indexes[i];
            CValue value = exprs[i].calculate(genCtxt);
            ret[index] = value;
            rowDataClass.assignValue(genCtxt, index, object, value);
        }

        return ret;
    }

    public CValue[] populateWithPreComputedKey(GenerationContext genCtxt,
                                               CG.Expr object,
                                               CValue[] keyFields) {
        CValue[] ret = new CValue[schema.getFieldCount()];

        for (int i = 0; i < exprs.length; ++i)      {
            int index = indexes[i];
            //Check if a precalculated value exists
            CValue value = keyFields[index] == null ? exprs[i].calculate(genCtxt) : keyFields[index];
            ret[index] = value;
            rowDataClass.assignValue(genCtxt, index, object, value);
        }

        return ret;
    }
}
