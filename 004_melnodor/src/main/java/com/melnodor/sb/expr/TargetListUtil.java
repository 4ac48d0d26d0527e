package com.melnodor.sb.expr;

import com.melnodor.sb.ApplicationValidationException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.streamsql.SSQLException;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for bound target lists.
 */
public class TargetListUtil {

    private TargetListUtil() {
    }

    /** The output schema of bound target expressions, for StreamSQL statements. */
    public static Schema toSchemaForSSQL(List<TargetedExpr> targets) throws SSQLException {
        try {
            return ExprUtil.schemaFor(targets, false);
        } catch (ApplicationValidationException e) {
            throw new SSQLException(e.getMessage(), e, e.getLocation());
        }
    }

    /** Every distinct field reference within exprs, in order. */
    public static <T extends AggregateExpr> List<TupleFieldRef> getAllFieldReferences(List<T> exprs) {
        Set<TupleFieldRef> ret = new LinkedHashSet<TupleFieldRef>();
        for (T e : exprs) {
            ret.addAll(e.subExprsOfType(TupleFieldRef.class));
        }
        return new ArrayList<TupleFieldRef>(ret);
    }
}
