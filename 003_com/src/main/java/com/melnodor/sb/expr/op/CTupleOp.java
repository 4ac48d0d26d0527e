/*
 * Implements the `tuple(...)` constructor: any argument list scores as a perfect match, and
 * instantiation builds a `CTupleExpr` over the arguments. Its schema comes from
 * `ExprUtil.createSchema`, named by the optional type name or unnamed. `getSchema` builds a schema
 * the same way locally, requiring every argument to carry a name, to have a field-capable type,
 * and to use a distinct field name.
 */
package com.melnodor.sb.expr.op;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.AggregateExpr;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CTupleExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TypedExpr;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CTupleOp
    extends COp
{
    protected String getFunctionName()
    {
        return "tuple";
    }

    public long score
        (TypedExpr[] args,
         boolean                         canCoerceAll)
    {
        // Any argument list, including an empty one, scores a perfect 0. Another op under the same
        // key that also scores 0 would make the table report ambiguity.
        return 0;
    }

    public CExpr instantiate
        (String                              typeName,
         Location                            loc,
         ExprContext                         ctxt,
         AggregateExpr[]                       args)
        throws ExprException
    {
        // The requested type name becomes the schema name.
        Schema s = ExprUtil.createSchema(typeName, loc, args);
        return new CTupleExpr(loc, s, Arrays.asList(args), true);
    }

    public CExpr instantiate
        (Location                        loc,
         ExprContext                     ctxt,
         AggregateExpr                     []args)
        throws ExprException
    {
        // No type name here, so the schema is unnamed.
        Schema s = ExprUtil.createSchema(null, loc, args);
        return new CTupleExpr(loc, s, Arrays.asList(args), true);
    }

    protected Schema getSchema
        (String                              schemaName,
         Location                            loc,
         AggregateExpr[]                       args)
        throws ExprException
    {
        // Field names already taken. With tuple(a AS x, b AS x), the second field is rejected.
        Set<String> usedNames = new HashSet<String>(args.length);
        List<Schema.Field> fields = new ArrayList<Schema.Field>(args.length);
        for (AggregateExpr expr : args) {
            LocatedString name = expr.getName();
            // An argument without an AS name cannot become a field.
            if (name == null) { throw new ExprException(expr.getLocation(), Msg.format("tuple sub-expression ''{0}'' requires a name.  Try naming it with an AS clause.", expr.getStringRep())); }
            Schema.Field f = expr.getType().createField(name);
            // A null field means the argument's type cannot be stored in a tuple.
            if (f == null) { throw new ExprException(loc, Msg.format("tuple sub-expression ''{0}'' has type ''{1}'' which is invalid for a field.  Try casting it with a type conversion function (such as int() or double()).", expr.getStringRep(), expr.getType().toStringExternal())); }
            if (usedNames.contains(f.getName())) { throw new ExprException(loc, Msg.format("tuple expression has multiple fields named ''{0}''", f.getName())); }
            fields.add(f);
            usedNames.add(f.getName());
        }

        // Fields keep argument order.
        Schema s = new Schema(schemaName, fields);
        return s;
    }
}
