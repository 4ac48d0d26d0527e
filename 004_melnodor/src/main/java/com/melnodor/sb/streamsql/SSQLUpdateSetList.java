/*
 * Validates and orders the SET entries of a StreamSQL table update. checkSetList walks the entries
 * one at a time and throws at the entry's location if the named field is missing from the table
 * schema, cannot take the expression's type, or belongs to the table's key schema.
 * getUpdateExpressions later walks the table schema in field order and picks the matching entry
 * for each field, so the resulting binding follows schema order rather than the order the SET list
 * was written in.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.NamedSimpleExprBinding;
import com.melnodor.sb.expr.NamedSimpleExprBindings;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

public class SSQLUpdateSetList {
    /**
     * Checks run in a fixed order per entry and the first failure is thrown, so a missing field is
     * reported before any type mismatch or key conflict on that same entry.
     */
    public static void checkSetList(SSQLTable table, List<TargetedSimpleExpr> entries) throws SSQLException {
        for (TargetedSimpleExpr e : entries) {
            int fieldIndex = table.getSchema().getFieldIndex(e.getName());
            if (fieldIndex < 0) {
                throw new SSQLException(Msg.format("Field {0} does not exist in table {1}", e.getName(), table.getName()),
                                        e.getLocation());
            }
            Schema.Field field = table.getSchema().getField(fieldIndex);
            if (!CUtil.toCType(field).canAssignFrom(e.getType())) {
                throw new SSQLException(Msg.format("Table field {0} cannot be set by an expression of type {1}",
                                                   e.getName(), e.getType()), e.getLocation());
            }
            // primary key fields cannot be updated
            if (table.getTable().getKeySchema().getFieldIndex(e.getName()) >= 0) {
                throw new SSQLException(Msg.format("Field {0} cannot be updated as it is the primary key",
                                                   new Object[] { e.getName() }), e.getLocation());
            }
        }
    }

    /**
     * Matches by exact string equality and returns the first hit, so if a name appears twice only
     * the earlier entry is used; returns null when nothing matches.
     */
    private static TargetedSimpleExpr find(String name, List<TargetedSimpleExpr> exprs) {
        for (TargetedSimpleExpr expr : exprs) {
            if (expr.getNameString().equals(name)) {
                return expr;
            }
        }
        return null;
    }

    /**
     * Schema fields with no entry get no expression, and entries naming no schema field are left
     * out; for example schema (a, b, c) with entries written as c then a yields bindings [a, c].
     */
    public static NamedSimpleExprBindings getUpdateExpressions(AppQueryTable table, List<TargetedSimpleExpr> entries) {
        Schema schema = table.getSchema();

        List<TargetedSimpleExpr> exprs = new ArrayList<TargetedSimpleExpr>();
        for (int i = 0; i < schema.getFieldCount(); ++i) {
            Schema.Field f = schema.getField(i);
            TargetedSimpleExpr entry = find(f.getName(), entries);
            if (entry != null) {
                Msg.debug2("Expression from SSQL: {0}", new Object[] { entry });
                exprs.add(entry);
            }
        }

        return new NamedSimpleExprBindings(new NamedSimpleExprBinding(table, exprs));
    }
}
