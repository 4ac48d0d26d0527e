/*
 * Turns a select's bound target list and optional where clause into stream operators. When a where
 * is present, one filter operator splits the input into one anonymous stream per where clause, and
 * a map operator per stream computes the targets into the matching destination. Extra where
 * clauses arrive through addInto before modifyApp runs, each with its own destination stream,
 * whose schema is set at once to the consumer's output schema. Every map shares one typecheck
 * info, so every destination receives the same schema.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.FilterTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SSQLSelectConsumer extends SSQLElement implements SSQLStreamConsumer {
    
    /**
     * Everything needed to represent an additional where clause
     *
     */
    private class AdditionalWhere {
        final Location location;
        final CExpr where;
        /**
         * Destination of the map that follows this clause's filter output.
         */
        final Stream stream;
        public AdditionalWhere(Location location, CExpr where, Stream stream){
            this.location = location;
            this.where = where;
            this.stream = stream;
        }
    }
    
    /**
     * Spans every target expression; used for the first filter output stream and for every map
     * operator.
     */
    private final Location loc;
    private final Schema schema;
    private final List<TargetedExpr> target;
    private final CExpr where;

    /**
     * Order matters: entry i feeds filter output i + 1 and the map writing to its stream.
     */
    private final List<AdditionalWhere> additionalWheres = new ArrayList<AdditionalWhere>();
    
    /**
     * @param where may be null.
     */
    public SSQLSelectConsumer(ExprContext exprCtxt, TargetList target,
                                    CExpr where) throws SSQLException, TypecheckException {
        this(target.bindExprs(exprCtxt, 
                              null),
             where);
    }
    
    /**
     * Derives the output schema and location from the bound targets; a null where means no filter
     * operator is built.
     */
    public SSQLSelectConsumer(List<TargetedExpr> target, CExpr where) throws SSQLException {
        this.target = target;
        this.where = where;
        schema = TargetListUtil.toSchemaForSSQL(target);
        loc = Location.superSet(target);
    }
    

    @Override
    public Schema getOutputSchema() {
        return schema;
    }
    

    public List<TargetedExpr> getTargets() {
        return target;
    }

    public CExpr getWhere() {
        return where;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream inputStream, Stream outputStream, final String sourceName)
            throws StreamBaseException {
        // One slot for the main where plus one per additional where; for example two additional
        // wheres give three slots, named where0 to where2.
        Stream[] intermediateStreams = new Stream[additionalWheres.size() + 1];
        if(where == null){  //Without a where clause the input feeds the map directly
            // The assertion expects that no additional where was added when the main where is
            // absent.
            assert intermediateStreams.length == 1;
            intermediateStreams[0] = inputStream;
        } else {
            List<CExpr> whereExprs = new ArrayList<CExpr>();
            whereExprs.add(where);  //Here is our first where clause up
            Stream filterOutput = app.createAnonymousStream("where0", loc);
            // Filter outputs copy the input's schema and tuple handle, because the map that
            // follows still reads input fields.
            filterOutput.setSchema(inputStream.getSchema());
            filterOutput.setTupleHandle(inputStream.getTupleHandle());
            intermediateStreams[0] = filterOutput; //Set our first intermediate stream
            
            //Get the remaining where clauses into the list
            for(int i = 0; i < additionalWheres.size(); i++){
                AdditionalWhere aw = additionalWheres.get(i);
                whereExprs.add(aw.where);
                intermediateStreams[i + 1] =  app.createAnonymousStream("where" + (i + 1), 
                                                                        aw.location); //make our next intermediate stream with schema
                intermediateStreams[i + 1].setSchema(inputStream.getSchema());
                intermediateStreams[i + 1].setTupleHandle(inputStream.getTupleHandle()); //and type the handle
            }
            
            
            // The list order matches intermediateStreams, main where first, so each where lines up
            // with one filter output by position.
            CExprList whereList = new CExprList(whereExprs);
            
            FilterTypecheckInfo fti = new FilterTypecheckInfo(inputStream.getSchema(),
                                                              whereList,
                                                              StorageMethod.NONE,
                                                              StorageMethod.NONE);
            createOperator(app, "filter", fti, toStreamArray(inputStream), intermediateStreams);
        }
        
        // One map typecheck info serves every branch, so each destination gets the consumer's
        // schema, matching what addInto set on it.
        MapTypecheckInfo mti = new MapTypecheckInfo(schema, new CExprList(target),
                app.getModuleStorageMethod());
        createOperator(app, "map", mti, intermediateStreams[0], outputStream).setLocation(loc);
        // Branch i reads filter output i and writes to the stream recorded for additional where i
        // - 1.
        for(int i = 1; i < intermediateStreams.length; i++){
            AdditionalWhere aw = additionalWheres.get(i-1);
            createOperator(app, "map", mti, intermediateStreams[i], aw.stream).setLocation(loc);
        }
    }
    
    public void addInto(Location location, CExpr where, Stream stream) throws SSQLException {
        assert where != null;
        
        additionalWheres.add(new AdditionalWhere(location, where, stream));
        try {
            // Setting the destination's schema now lets later typechecking see it before modifyApp
            // builds the map; a TypecheckException is rethrown as SSQLException at this clause's
            // location.
            stream.setSchema(location, schema);
        } catch (TypecheckException e) {
            throw new SSQLException(e, location);
        }
    }

    /**
     * Sets its location from the given AST node
     * @param ast
     * @return this consumer
     */
    public SSQLStreamConsumer setLocationFrom(AST ast){
        setLocation(LocUtil.fromAST(ast));
        return this;
    }

    /**
     * Returns a copy whose targets are <code>target</code> followed by <code>entries</code>
     * @param entries
     * @return the new consumer
     * @throws SSQLException 
     */
    public SSQLSelectConsumer expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        // The copy keeps the same where but starts with no additional wheres, and its schema is
        // recomputed from the longer target list.
        SSQLSelectConsumer ret = new SSQLSelectConsumer(Util.concat(target, entries), where);
        ret.setLocation(getLocation());
        return ret; 
    }

}
