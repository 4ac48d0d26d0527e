/*
 * Implements unzip, which takes one list of tuples and produces a tuple whose fields are lists.
 * score accepts only a list whose element type is a tuple. instantiate derives the result schema
 * from the element schema. UnzipFunction generates the code: a null input list gives null.
 * Otherwise it allocates one list per field, as long as the input, and for each index n copies
 * field i of tuple n into list i at position n.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CLValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CListType;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * UNZIP implementation, the reverse of {@link ZipOp}: a list of tuples becomes a tuple of lists,
 * one list per field, element n of each list coming from tuple n. A null tuple in the list gives
 * null elements.
 */
public class UnzipOp extends COp {

    /**
     * Name of this function.
     */
    public static final String NAME = "unzip";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    private final class UnzipFunction extends CopBasedCExpr {

        private UnzipFunction(Location loc, ExprContext ctxt, CTupleType type, AggregateExpr[] children) {
            super(loc, ctxt, type, children);
        }

        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            CValue inputList = getChild(0).calculate(genCtxt);
            CListType inputType = (CListType) getChild(0).getType();
            CTupleType elementType = (CTupleType) inputType.getElementType();
            CTupleType resType = (CTupleType) getType();
            Schema resSchema = resType.getSchema();

            CVarDecl res = new CVarDecl(getLocation(), resType, genCtxt);
            genCtxt = ExprUtil.genHandleNullCase(genCtxt, inputList.nullExpr(), res);
            // The result tuple is marked non-null before its lists are created and filled.
            resType.setNotNull(genCtxt, res);
            // The input length is computed once and used both to size the new lists and as the
            // loop bound.
            CG.VarDecl len = inputType.createLengthInElementsDecl(inputList, genCtxt);

            // one new list per field, as long as the input list
            List<CLValue> resLists = new ArrayList<CLValue>();
            for (Schema.Field f : resSchema.getFields()) {
                CLValue resList = resType.createSubDecl(genCtxt, res, f);
                ((CListType) resList.getType()).generateNewArrays(resList, len, genCtxt);
                resLists.add(resList);
            }

            CG.VarDecl index = new CG.VarDecl(int.class).addTo(genCtxt);
            CG.For loop = CListType.createElementLoop(index, len, genCtxt);
            CValue element = inputType.getElementValue(inputList, index);
            // resLists follows the result schema's field order, which instantiate took from the
            // element schema, so index i names the same field on both sides.
            for (int i = 0; i < resSchema.getFieldCount(); ++i) {
                CLValue resList = resLists.get(i);
                CLValue resElement = ((CListType) resList.getType()).getElementLValue(resList, index);
                CG.If ifNull = new CG.If().addTo(loop);
                // A null input tuple sets position index of every list to null; otherwise each
                // list gets that tuple's field value.
                resElement.setNull(ifNull.addCondition(element.nullExpr()));
                resElement.assignFrom(ifNull.elseBlock, elementType.createSubValue(element, elementType.getSchema().getField(i)));
            }
            return res;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args) throws ExprException {
        CTupleType elementType = (CTupleType) ((CListType) args[0].getType()).getElementType();
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        for (Schema.Field f : elementType.getSchema().getFields()) {
            // Each field keeps its name and becomes a list of its member type; for example,
            // elements (a int, b string) give the result (a list of int, b list of string).
            fields.add(new Schema.Field(f.getName(), CListType.forType(elementType.getMemberType(f.getName())).createCompleteDataType()));
        }
        // The casts above depend on score having admitted only lists of tuples.
        return new UnzipFunction(loc, ctxt, CTupleType.forSchema(new Schema(null, fields)), args);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1 || args[0].getType().getDataType() != DataType.LIST) {
            return Long.MAX_VALUE;
        }
        // A list of anything other than tuples is rejected with Long.MAX_VALUE.
        return ((CListType) args[0].getType()).getElementType() instanceof CTupleType ? 0 : Long.MAX_VALUE;
    }
}
