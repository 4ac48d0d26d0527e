/*
 * Binds a select over a single input stream to an SSQLSelectConsumer that does the real work:
 * output schema, targets, operator building and added where clauses all go to the consumer, and
 * the input stream is resolved from the application only when modifyApp runs. Location and error
 * stream are set on both this select and its consumer.
 */
package com.melnodor.sb.streamsql;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.Location;

import java.util.List;

public class SSQLSelectExpr extends SSQLAbstractSelect implements SSQLWhereAddable {
    private final App app;
    private final SSQLSelectConsumer consumer;
    
    /**
     * @param where may be null.
     */
    public SSQLSelectExpr(App app, SSQLStream stream, ExprContext exprCtxt, TargetList target,
                                    CExpr where) throws SSQLException, TypecheckException {
        super(stream);
        this.app = app;
        this.consumer = new SSQLSelectConsumer(target.bindExprs(exprCtxt, 
                                                                null),
                                               where);
    }
    
    /**
     * Used by expandVirtual to pair the same app and input stream with an expanded consumer.
     */
    protected SSQLSelectExpr(App app, SSQLStream stream, SSQLSelectConsumer consumer) {
        super(stream);
        this.app = app;
        this.consumer = consumer;
    }
    
    @Override
    public void setLocation(Location loc) {
        super.setLocation(loc);
        consumer.setLocation(loc);
    }

    
    @Override
    public Schema getOutputSchema() {
        return consumer.getOutputSchema();
    }
    

    @Override
    public List<TargetedExpr> getTargets() {
        return consumer.getTargets();
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        // The parameter app, an SSQLApplication, hides the App field here; it resolves the input
        // stream and receives the operators.
        consumer.modifyApp(app, stream.getStream(app), outputStream, stream.getName());
    }

    @Override
    public ExprContext getWhereContext(){
        // Each call builds a fresh context holding the input stream's fields, while
        // populateWithInputReferences adds the same fields to a context the caller supplies.
        ExprContext ctxt = app.newExprContext();
        ctxt.addFieldReferences(stream);
        return ctxt;
    }
    
    @Override
    public void populateWithInputReferences(ExprContext ctxt) {
        ctxt.addFieldReferences(stream);
    }
    
    @Override
    public void addWhereInto(Location location, CExpr where, Stream stream) throws SSQLException {
        consumer.addInto(location, where, stream);
    }
    

    @Override
    public SSQLAbstractSelect expandVirtual(List<TargetedExpr> entries) throws SSQLException {
        return new SSQLSelectExpr(app, stream, consumer.expandVirtual(entries));
    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        consumer.setErrorStream(s, l);
    }
    
    
}
