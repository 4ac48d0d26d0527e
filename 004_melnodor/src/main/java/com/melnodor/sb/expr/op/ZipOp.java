package com.melnodor.sb.expr.op;

import com.melnodor.sb.CompleteDataType;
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
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ZIP implementation.
 */
public class ZipOp extends COp {
    
    /**
     * Name of this function.
     */
    public static final String NAME = "zip";

    @Override
    protected String getFunctionName() {
        return NAME;
    }

    /**
     * ZIP function implementation.
     */
    private final class ZipFunction extends CopBasedCExpr {
        
        /**
         * Schema of the input tuple type.
         */
        private final Schema inputTupleSchema;
        
        /**
         * Type of the input tuple.
         */
        private final CTupleType inputTupleType;
        
        /**
         * Type of the output list.
         */
        private final CListType resListType;
        
        /**
         * Type of the output list's element.
         */
        private final CTupleType resElementType;
        
        /**
         * Schema of the output list's element.
         */
        private final Schema resElementSchema;
        
        /**
         * Creates a new ZipFunction.
         * 
         * @param loc Location of the function.
         * @param ctxt ExprContext of this function.
         * @param type Return type of this function.
         * @param children Array of AggregateExpr arguments.
         */
        private ZipFunction(Location loc, ExprContext ctxt, CType type, AggregateExpr[] children) {
            super(loc, ctxt, type, children);
            // These casts rely on score accepting only a single tuple whose fields are all lists.
            this.inputTupleType = (CTupleType) getOnlyChild().getType();
            this.inputTupleSchema = inputTupleType.getSchema();
            this.resListType = (CListType) getType();
            this.resElementType = (CTupleType) resListType.getElementType();
            this.resElementSchema = resElementType.getSchema();
        }
        
        @Override
        public boolean isPurelyFunctional() {
            return true;
        }

        @SuppressWarnings("synthetic-access")
        @Override
        protected CValue calculateImpl(GenerationContext genCtxt) {
            /*
             * Turns a tuple of lists into a list of tuples: element n of the
             * result holds element n of every input list. The result is as
             * long as the longest input list; shorter or null lists yield null
             * fields. The loops over the fields run at code generation time,
             * producing one block of generated code per field.
             */

            /* get input tuple */
            CValue inputTuple = getChild(0).calculate(genCtxt);
            
            /* the ultimate output value! */
            CVarDecl resList = new CVarDecl(getLocation(), getType(), genCtxt);
            // A null input tuple is handled here. The code below is generated into the context for
            // a non-null tuple.
            genCtxt = ExprUtil.genHandleNullCase(genCtxt, inputTuple.nullExpr(), resList);

            /* the length of the longest non-null input list */
            CG.VarDecl maxLen = new CG.VarDecl(int.class, null, CG.literal(0)).addTo(genCtxt);

            for (Schema.Field f : inputTupleSchema.getFields()) {
                // the input list for this field
                CValue fieldDecl = inputTupleType.createSubValue(inputTuple, f);
                CListType fieldType = (CListType) fieldDecl.getType();

                // Null lists leave maxLen as it is. For lists of lengths 2, null and 5, maxLen
                // ends at 5.
                CG.Expr newMax = CG.Op.TERNARY(fieldDecl.nullExpr(),
                    maxLen,
                    CG.Op.MATHMAX(maxLen, fieldType.getLength(fieldDecl)));

                genCtxt.add(maxLen.assign(newMax));
            }

            /* component 0 of the result is a boolean array of maxLen, filled with false */
            genCtxt.add(resList.assign(0, new CG.NewArray(CG.Type.BOOLEAN, maxLen)));
            // Every result element starts as not null. Fields that are too short are nulled
            // individually in the element loop.
            genCtxt.add(new CG.StaticMethodCall(Arrays.class, "fill",
                resList.componentRef(0), CG.BOOL_FALSE));

            /*
             * For every field: if its input list is non-null and has maxLen
             * elements, its arrays become the result's components directly;
             * otherwise new arrays of maxLen are allocated and the field is
             * marked for element-wise copying.
             */

            CG.VarDecl allMax = new CG.VarDecl(boolean.class, null, CG.BOOL_TRUE).addTo(genCtxt);
            // One generated flag per field, held in a generation-time array so the element loop
            // can test the right one.
            CG.VarDecl[] doCopy = new CG.VarDecl[inputTupleSchema.getFieldCount()];
            for (int i = 0; i < inputTupleSchema.getFieldCount(); ++i) {
                Schema.Field field = inputTupleSchema.getField(i);
                // The input tuple's component offset is also used to index the result list's
                // components, so the two layouts must line up field by field.
                int componentOffset = inputTupleType.getComponentOffsetForField(field);
                CValue el = inputTupleType.createSubValue(inputTuple, field);
                CListType elType = (CListType) el.getType();
                // Cache the length of el; we'll need it more than once
                CG.Expr elLength = elType.getLength(el);
                doCopy[i] = new CG.VarDecl(boolean.class, null, CG.literal(false)).addTo(genCtxt);
                CG.If ifRight = new CG.If().addTo(genCtxt);
                CG.Expr rightLength = CG.Op.AND(
                    CG.Op.NOT(el.nullExpr()),
                    CG.Op.EQ(maxLen, elLength));
                CG.Block rightBlock = ifRight.addCondition(rightLength);
                CG.Block wrongBlock = ifRight.elseBlock;
                CType memberType = elType.getElementType();
                for (int c = 0; c < memberType.getClassCount(); ++c) {
                    int resComponent = componentOffset + c;
                    CG.Type ct = memberType.getComponentType(c);
                    CG.Type rlt = resListType.getComponentType(resComponent);
                    // Each input component, as an array, must equal the result's component type at
                    // the same index.
                    assert ct.array().equals(rlt);
                    CG.Expr inputComponent = inputTuple.componentRef(resComponent);
                    // A full-length list is shared: the result takes the input's arrays, and no
                    // elements are copied for that field.
                    rightBlock.add(resList.assign(resComponent, inputComponent));
                    wrongBlock.add(resList.assign(resComponent, new CG.NewArray(ct, maxLen)));
                }
                wrongBlock.add(allMax.assign(CG.BOOL_FALSE));
                wrongBlock.add(doCopy[i].assign(CG.BOOL_TRUE));
            }

            CG.VarDecl index = new CG.VarDecl(int.class).addTo(genCtxt);
            CG.For loop = CListType.createElementLoop(index, maxLen, genCtxt);
            CLValue resElement = resListType.getElementLValue(resList, index);
            boolean checked = false;
            for (int i = 0; i < inputTupleSchema.getFieldCount(); ++i) {
                Schema.Field resElementField = resElementSchema.getField(i);
                Schema.Field inputField = inputTupleSchema.getField(i);
                CLValue resElementFieldVal;
                // Only the first field's sub-declaration is given the loop; later fields pass
                // null.
                if (!checked) {
                    resElementFieldVal = resElementType.createSubDecl(loop, resElement, resElementField);
                    checked = true;
                } else {
                    resElementFieldVal = resElementType.createSubDecl(null, resElement, resElementField);
                }

                CValue inputFieldVal = inputTupleType.createSubValue(inputTuple, inputField);
                CListType inputFieldType = (CListType) inputFieldVal.getType();
                CG.Expr inputFieldLen = inputFieldType.getLength(inputFieldVal);

                /*
                 * For fields marked for copying, the element is null when the
                 * input list is null or too short...
                 */
                CG.If copyCheck = new CG.If().addTo(loop);
                // Fields not marked for copying need no per-element code, because their arrays
                // were shared above.
                CG.If lenCheck = new CG.If().addTo(copyCheck.addCondition(doCopy[i]));
                // With maxLen 5 and a list of length 2, indices 2 to 4 get a null field.
                CG.Block tooShort = lenCheck.addCondition(CG.Op.OR(inputFieldVal.nullExpr(),
                    CG.Op.GTE(index, inputFieldLen)));
                resElementFieldVal.setNull(tooShort);

                /*
                 * ...otherwise the element is copied from the input list.
                 */
                CG.Block copy = lenCheck.addCondition(new CG.Op.NotEqual(maxLen, inputFieldLen));
                // Reached only for a non-null list shorter than maxLen with index inside its
                // length, so the element read is in range.
                CValue inputFieldElementVal = inputFieldType.getElementValue(inputFieldVal, index);
                resElementFieldVal.assignFrom(copy, inputFieldElementVal);

                /* the else case where all is good is covered in the above code */
            }

            return resList;
        }
    }

    @Override
    public AggregateExpr instantiate(Location loc, ExprContext ctxt, AggregateExpr[] args)
        throws ExprException {
        CListType resListType = createReturnType((CTupleType) args[0].getType());
        return new ZipFunction(loc, ctxt, resListType, args);
    }
    
    private CListType createReturnType(CTupleType inputTupleType) {
        Schema inputTupleSchema = inputTupleType.getSchema();
        
        // Each field keeps its name and takes the element type of its list
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        // Field order and names are kept, so calculateImpl can pair input and result fields by
        // index.
        for (Schema.Field f : inputTupleSchema.getFields()) {
            CompleteDataType cdt = f.getCompleteDataType().getElementType();
            fields.add(new Schema.Field(f.getName(), cdt));
        }
        
        // A tuple with no fields is accepted by score; maxLen then stays 0 and the result is an
        // empty list.
        Schema resElementSchema = new Schema(null, fields);
        CTupleType resElementType = CTupleType.forSchema(resElementSchema);
        return CListType.forType(resElementType);
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        if (args.length != 1) {
            return Long.MAX_VALUE;
        }
        if (!(args[0].getType() instanceof CTupleType)) {
            return Long.MAX_VALUE;
        }
        Schema s = ((CTupleType) args[0].getType()).getSchema();
        for (Schema.Field f : s.getFields()) {
            // Every field must be a list; one non-list field rejects the call.
            if (! (f.getDataType() == DataType.LIST)) {
                return Long.MAX_VALUE;
            }
        }
        return 0;
    }
}
