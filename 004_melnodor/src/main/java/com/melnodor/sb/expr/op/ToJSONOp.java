/*
 * Generates code for tojson, turning one value into JSON text at run time. calculateImpl computes
 * the argument and leaves the result null when the argument is null. Otherwise a tuple goes to
 * tupleToJSON. A value of any other type is wrapped as the single field "value" of a one-field
 * tuple and passed to fieldToJSON. The helper call sits inside a generated try block, where
 * StreamBaseException is turned into EvalException.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleJSONUtil;
import com.melnodor.sb.codegen.CG;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CTupleValue;
import com.melnodor.sb.expr.CValue;
import com.melnodor.sb.expr.CVarDecl;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.GenerationContext;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.util.Location;

import java.util.EnumSet;

/**
 * tojson(value): the JSON text of a value of any type that a field can have; a tuple becomes a
 * JSON object keyed by field name. A null value gives null.
 */
public class ToJSONOp extends COp {

    public static final ToJSONOp TO_JSON_OP = new ToJSONOp();

    private ToJSONOp() {
    }

    @Override
    protected String getFunctionName() {
        return "tojson";
    }

    @Override
    public long score(TypedExpr[] args, boolean canCoerceAll) {
        // A single argument is an exact match when its type yields a complete data type, that is,
        // a type a tuple field can hold.
        return args.length == 1 && args[0].getType().createCompleteDataType() != null ? 0 : Long.MAX_VALUE;
    }

    @Override
    public AggregateExpr instantiate(final Location loc, ExprContext ctxt, AggregateExpr[] args) {
        return new CopBasedCExpr(loc, ctxt, CType.STRING, args) {
            @Override
            protected CValue calculateImpl(GenerationContext genCtxt) {
                CValue value = getChild(0).calculate(genCtxt);
                CVarDecl ret = new CVarDecl(CType.STRING);
                ret.addTo(genCtxt);
                // From here genCtxt holds only the non-null path; on the null path ret stays null.
                genCtxt = ExprUtil.genHandleNullCase(genCtxt, value.nullExpr(), ret);

                // the value goes to the helper as the only field of a tuple, unless it is one
                boolean isTuple = value.getType() instanceof CTupleType;
                // For example, tojson(5) builds a tuple type with one int field named value, and a
                // tuple holding 5.
                CTupleType holderType = isTuple ? (CTupleType) value.getType()
                        : CTupleType.forSchema(new Schema(null, value.getType().createField("value")));
                CValue holder = isTuple ? value : new CTupleValue(loc, holderType, new CValue[] { value });

                CG.Try tryStmt = new CG.Try();
                genCtxt.add(tryStmt);
                GenerationContext inner = genCtxt.push(tryStmt.block);
                // Converts the holder into a Tuple for the static helper, with conversion failures
                // reported as EvalException.
                CG.Expr tuple = holderType.toExternalExpression(holder, inner, EvalException.class);
                CG.Expr json = new CG.StaticMethodCall(ToJSONOp.class, isTuple ? "tupleToJSON" : "fieldToJSON", tuple);
                ret.assignFrom(inner, CType.STRING.fromExternalExpression(inner, json));
                // Turns a StreamBaseException thrown by the helpers inside the try into
                // EvalException.
                tryStmt.promoteException(StreamBaseException.class, EvalException.class);
                return ret;
            }

            @Override
            public boolean isPurelyFunctional() {
                return true;
            }
        };
    }

    /** Called from generated code. */
    public static String tupleToJSON(Tuple tuple) throws StreamBaseException {
        return TupleJSONUtil.toJSONString(tuple, EnumSet.noneOf(TupleJSONUtil.Options.class));
    }

    /** Called from generated code: the JSON of the only field of holder. */
    public static String fieldToJSON(Tuple holder) throws StreamBaseException {
        // Depends on the holder built by calculateImpl having exactly one field, at position 0.
        Schema.Field f = holder.getSchema().getFields()[0];
        return TupleJSONUtil.fieldObjectToJsonString(f, holder.getField(f), EnumSet.noneOf(TupleJSONUtil.Options.class));
    }
}
