/*
 * Builds a select that reads a table for each input tuple through a single query operator,
 * optionally as an outer join, with where, group by, order by and limit. The constructor derives
 * the output schema from the targets and rejects a literal limit below one. modifyApp decides from
 * the targets whether the query is an aggregate and picks the typecheck info accordingly.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.CIntValue;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.qt.runtime.OrderDefinition;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.SSQLQueryTypecheckInfo;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SSQLSelectWithTable extends SSQLAbstractSelect {
    private final SSQLTable table;
    private final boolean outer;
    private final List<TargetedExpr> target;
    private final Schema schema;
    private final CExpr where;
    private OrderDefinition orderBy;
    private CExpr limit;
    private ArrayList<CExpr> groupBy;

    private App app;

    /**
     * 
     * @param outer true for an outer join with the table, false for an inner join
     * @param limit must be greater than zero if it is an integer literal
     * @throws SSQLException
     */
    public SSQLSelectWithTable(App app, SSQLStream stream, SSQLTable table, boolean outer, List<TargetedExpr> target,
                               CExpr where, ArrayList<CExpr> groupBy, OrderDefinition orderBy, CExpr limit) throws SSQLException {
        super(stream);
        this.app = app;
        this.table = table;
        this.outer = outer;
        this.target = target;
        this.where = where;
        this.groupBy = groupBy;
        this.orderBy = orderBy;
        this.limit = limit;
        schema = TargetListUtil.toSchemaForSSQL(target);
        // Only an integer literal is checked here; a null limit or any other expression passes, so
        // limit 0 throws while a computed limit is not checked.
        if(limit instanceof CIntValue) {
            int value = ((CIntValue)limit).getValue();
            if(value <= 0)
                throw new SSQLException("Limit must be greater than zero", limit.getLocation());
        }
    }
    

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        // Any single target that is not a simple expression makes the whole query an aggregate;
        // for example three targets with one non-simple entry give isAgg true.
        boolean isAgg = false; 
        for(TargetedExpr te : target) 
            if(!te.isSimpleExpr())
                isAgg = true;
        SSQLQueryTypecheckInfo ti;
        if(isAgg){
            // A null groupBy stays null rather than becoming an empty list.
            CExprList groupByList = groupBy == null ? null : new CExprList(this.groupBy);
            ti = new SSQLQueryTypecheckInfo(schema, "read", table, target, where, groupByList,
                                            orderBy);
        } else {
            // The non-aggregate form takes the targets as an expression list and no group by, so
            // groupBy is ignored on this path.
            ti = new SSQLQueryTypecheckInfo(schema, "read", table, new CExprList(target), where,
                                            orderBy);
        }
        ti.setLimit(limit);
        ti.setOuterJoin(outer);
        createOperator(app, "query", ti, stream.getStream(app), outputStream);
    }
    
    @Override
    public void populateWithInputReferences(ExprContext ctxt){  
        ctxt.addFieldReferences(stream);
    }

    @Override
    public List<TargetedExpr> getTargets() throws SSQLException {
        return target;
    }

    @Override
    public SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        // Going through the constructor recomputes the schema for the longer target list and
        // checks the limit again; the location is copied over.
        SSQLAbstractSelect ret = new SSQLSelectWithTable(app, stream, table, outer, Util.concat(target, entries), 
                                                         where, groupBy, orderBy, limit);
        ret.setLocation(getLocation());
        return ret;
    }

    
}
