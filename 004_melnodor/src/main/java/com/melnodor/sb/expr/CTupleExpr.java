package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.op.AbstractAggregateExprs;
import com.melnodor.sb.expr.type.CTupleType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A tuple built from one expression per field of its schema, such as the value of tuple(1 AS a)
 * or the input tuple of an operator, whose fields are field references.
 */
public class CTupleExpr extends CExpr {

    private final LocatedString name;
    private final Schema schema;
    private final boolean eagerlyEval;

    public CTupleExpr(Location loc, Schema schema, List<? extends AggregateExpr> fieldExprs) {
        this(loc, null, schema, fieldExprs, false);
    }

    /**
     * @param eagerlyEval compute every field where the tuple is computed, rather than each field
     *        where it is first used
     */
    public CTupleExpr(Location loc, Schema schema, List<? extends AggregateExpr> fieldExprs, boolean eagerlyEval) {
        this(loc, null, schema, fieldExprs, eagerlyEval);
    }

    public CTupleExpr(Location loc, LocatedString name, Schema schema, List<? extends AggregateExpr> fieldExprs) {
        this(loc, name, schema, fieldExprs, false);
    }

    private CTupleExpr(Location loc, LocatedString name, Schema schema, List<? extends AggregateExpr> fieldExprs,
            boolean eagerlyEval) {
        super(loc, CTupleType.forSchema(schema), coerce(schema, fieldExprs));
        this.name = name;
        this.schema = schema;
        this.eagerlyEval = eagerlyEval;
    }

    /** Each field expression coerced to its field's type. */
    private static AggregateExpr[] coerce(Schema schema, List<? extends AggregateExpr> fieldExprs) {
        assert schema.getFieldCount() == fieldExprs.size() : schema + " " + fieldExprs;
        AggregateExpr[] ret = new AggregateExpr[fieldExprs.size()];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = Coercer.coerce(fieldExprs.get(i), CUtil.toCType(schema.getField(i)));
        }
        return ret;
    }

    /** A tuple of schema whose fields are all null. */
    public static CValue tupleOfNulls(Location loc, Schema schema, GenerationContext genCtxt) {
        CValue[] values = new CValue[schema.getFieldCount()];
        for (int i = 0; i < values.length; i++) {
            values[i] = CUtil.toCType(schema.getField(i)).createNullValue();
        }
        return new CTupleValue(loc, CTupleType.forSchema(schema), values);
    }

    @Override
    public LocatedString getName() {
        return name;
    }

    /** The field expressions, in field order. */
    public List<AggregateExpr> getSubExprs() {
        return Arrays.asList(getChildrenArray());
    }

    public boolean hasVariable(String fieldName) {
        return schema.hasField(fieldName);
    }

    @Override
    protected CValue calculateImpl(GenerationContext genCtxt) {
        return new CTupleValue(getLocation(), this, genCtxt, eagerlyEval);
    }

    @Override
    public AggregateExpr createSubTupleExpr(Schema.Field field) {
        return getChild(field.getIndex());
    }

    @Override
    protected String getStringRepImpl() {
        List<AggregateExpr> named = new ArrayList<AggregateExpr>();
        for (int i = 0; i < getChildCount(); i++) {
            String fieldName = schema.getField(i).getName();
            AggregateExpr child = getChild(i);
            named.add(fieldName.equals(child.getNameString()) ? child : child.createNamedExpr(fieldName));
        }
        return AbstractAggregateExprs.createFunctionStringRep("tuple", named.toArray(new AggregateExpr[0]));
    }

    @Override
    public AggregateExpr copyWithDifferentChildren(List<AggregateExpr> children) throws ExprException {
        return new CTupleExpr(getLocation(), name, schema, children, eagerlyEval);
    }
}
