/*
 * Builds a select that feeds the input stream into iterate operators walking a list expression.
 * The constructor injects the per-item variable into the expression context, binds the targets
 * there and keeps them as the iterate operator's output expressions and schema. An inner
 * SSQLSelectConsumer with a true where supplies the output schema and targets and sets the schema
 * of streams added through addWhereInto. modifyApp builds iterate operators only; the consumer's
 * own operators are never built here.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.IterateOpTypechecker;
import com.melnodor.sb.expr.CBoolLiteralValue;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.IterateOpTypecheckInfo;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * A select that iterates over a list expression, emitting output through one iterate operator
 * for its where and one more for each additional where.
 */
public class SSQLSelectForeach extends SSQLAbstractSelect implements SSQLWhereAddable {

    /**
     * Used to build where contexts and to place the true literals at the application's location.
     */
    private final App app;
    private final SSQLSelectConsumer consumer;
    private final CExpr listExpr;
    /**
     * Always the literal condition true in the public constructor; the copy constructor takes it
     * as given.
     */
    private final CExpr iterateCond;
    private final CExpr iterateWhere;
    private final String instanceVariableName;
    private final TupleHandle eachItemTupleHandle;
    
    /**
     * Not final because expandVirtual resets both on the copy after construction.
     */
    private Schema iterateOutSchema;
    private CExprList iterateOutExprs;

    /** Each additional where, with the stream its iterated rows go to. */
    private final List<CExpr> additionalWheres = new ArrayList<CExpr>();
    /**
     * Kept parallel to additionalWheres: index i of each list belongs to the same added clause.
     */
    private final List<Stream> additionalStreams = new ArrayList<Stream>();
    
    /**
     * @param where may be null.
     */
    public SSQLSelectForeach(App app, SSQLStream stream, ExprContext exprCtxt, TargetList target,
                                    CExpr listExpr, String instanceVariableName, CExpr where) throws SSQLException, TypecheckException {
        super(stream);
        this.app = app;
        
        // Called before the targets are bound against exprCtxt below, so binding sees whatever
        // this adds to the context; the returned handle is passed to every iterate operator.
        eachItemTupleHandle = IterateOpTypechecker.injectEachItemIntoExprContext("iterate", 
                                                                                 exprCtxt, 
                                                                                 listExpr,
                                                                                 listExpr.toString(),
                                                                                 instanceVariableName);
        
        assert listExpr != null;
        this.listExpr = listExpr;
        this.iterateCond = exprCtxt.parse("true");
        // A missing or empty where becomes the literal true, so the iterate operator always gets a
        // condition.
        this.iterateWhere = where == null || Util.isEmpty(where.getStringRep()) ? new CBoolLiteralValue(app.getLocation(), true) : where;
        this.instanceVariableName = instanceVariableName;
        
        // The same bound target list becomes the iterate output expressions and the consumer's
        // targets.
        List<TargetedExpr> temp = target.bindExprs(exprCtxt, null);
        this.iterateOutExprs = new CExprList(temp);
        this.iterateOutSchema = ExprUtil.schemaFor(iterateOutExprs, false);

        
        // The where clause is applied by the iterate operator, so the consumer's where is always true
        this.consumer = new SSQLSelectConsumer(temp, 
                                               new CBoolLiteralValue(app.getLocation(), true));
    }
    
    /**
     * Leaves iterateOutSchema and iterateOutExprs null; expandVirtual fills them in on the copy.
     */
    protected SSQLSelectForeach(App app, SSQLStream stream, SSQLSelectConsumer consumer, CExpr listExpr, 
                                              CExpr iterateCond, CExpr iterateWhere, String instanceVariableName, TupleHandle eachItemTupleHandle) {
        super(stream);
        this.app = app;
        this.consumer = consumer;
        assert listExpr != null;
        this.listExpr = listExpr;
        this.iterateCond = iterateCond;
        this.iterateWhere = iterateWhere;
        this.instanceVariableName = instanceVariableName;
        this.eachItemTupleHandle = eachItemTupleHandle;
    }
    
    @Override
    public void setLocation(Location loc) {
        super.setLocation(loc);
        consumer.setLocation(loc);
    }


    @Override
    public SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        SSQLSelectForeach copy = new SSQLSelectForeach(app, stream, consumer.expandVirtual(entries), listExpr, iterateCond, iterateWhere, instanceVariableName, eachItemTupleHandle);
        // Output expressions and schema are rebuilt from the expanded consumer, so the copy's
        // iterate also produces the added entries; additional wheres are not copied.
        copy.iterateOutExprs = new CExprList(copy.consumer.getTargets());
        copy.iterateOutSchema = copy.consumer.getOutputSchema();
        return copy;
    }
    
    @Override
    public List<TargetedExpr> getTargets() throws SSQLException {
        return consumer.getTargets();
    }
    
    @Override
    public void populateWithInputReferences(ExprContext ctxt) {
        ctxt.addFieldReferences(stream);
    }
    
    @Override
    public Schema getOutputSchema() {
        return consumer.getOutputSchema();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        IterateOpTypecheckInfo iti = new IterateOpTypecheckInfo(
                                                                iterateOutSchema, 
                                                                listExpr, 
                                                                iterateCond, false,
                                                                iterateWhere, 
                                                                eachItemTupleHandle, 
                                                                null, 
                                                                iterateOutExprs, 
                                                                instanceVariableName, 
                                                                app.getModuleStorageMethod(), 
                                                                StorageMethod.NONE);
        
        // Resolved once so the main iterate and each additional iterate read the same stream; for
        // example two additional wheres yield three iterate operators.
        Stream inputStream = stream.getStream(app);
        createOperator(app, "iterate", iti, inputStream, outputStream);
        // Each additional where gets an iterate of its own, applying that where in place of the
        // first one and writing to its own stream.
        for (int i = 0; i < additionalWheres.size(); i++) {
            createOperator(app, "iterate", new IterateOpTypecheckInfo(iterateOutSchema, listExpr, iterateCond, false,
                                                                      additionalWheres.get(i), eachItemTupleHandle, null,
                                                                      iterateOutExprs, instanceVariableName,
                                                                      app.getModuleStorageMethod(), StorageMethod.NONE),
                           inputStream, additionalStreams.get(i));
        }
    }

    @Override
    public void addWhereInto(Location location, CExpr where, Stream stream) throws SSQLException {
        // The consumer sets the destination's schema to the select's output schema and reports a
        // schema conflict as SSQLException; the clause and stream are then recorded at matching
        // positions for modifyApp.
        consumer.addInto(location, where, stream);
        additionalWheres.add(where);
        additionalStreams.add(stream);
    }

    @Override
    public ExprContext getWhereContext() {
        // The context is built from the app rather than from the constructor's context, and gets
        // the input stream's fields.
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(stream);
        return ctxt;
    }
}
