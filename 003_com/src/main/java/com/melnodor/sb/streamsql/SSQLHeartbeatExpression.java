/*
 * Builds a heartbeat operator that sits after a source expression and is keyed on one of its
 * timestamp fields. The constructor does all validation up front. The field must exist and be a
 * timestamp, the period must be greater than zero, and the slack, which defaults to zero, must not
 * be negative. When modifyApp runs, the source expression is written into a new anonymous stream,
 * and a heartbeat operator is wired from that stream to the caller's output stream. The output
 * schema is computed once from the source schema and the field's index.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.runtime.exceptions.EvalException;
import com.melnodor.sb.typecheck.HeartbeatTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

/**
 * Creates an item in the grammar for the heartbeat expression
 *
 */
public class SSQLHeartbeatExpression extends SSQLExpression {

    /**
     * The source expression whose tuples feed the heartbeat operator.
     */
    private final SSQLExpression expr;
    private final String field;
    private final Schema outputSchema;
    private final IntervalExpr period;
    /**
     * Not final, because it is set on one of two branches: the parsed slack or the shared zero
     * interval.
     */
    private IntervalExpr slack;

    /**
     * Shared zero interval used both for comparing period and slack and as the default slack.
     */
    private static final Interval ZERO = Interval.zero(CType.TIMESTAMP);
    private static final IntervalExpr ZERO_EXPR = new IntervalExpr(ZERO);

    public SSQLHeartbeatExpression(SSQLApplication app, SSQLExpression streamExpr, AST fieldAST,
                                   SBExpr periodExpr, SBExpr slackExpr) throws SSQLException {
        expr = streamExpr;
        field = fieldAST.getText();

        // A negative index means the source schema has no such field.
        int index = expr.getOutputSchema().getFieldIndex(field);
        if (index < 0) {
            throw new SSQLException(Msg.format("Field {0} does not appear in the source expression", field),
                    fieldAST);
        }
        if (expr.getOutputSchema().getField(index).getDataType() != DataType.TIMESTAMP) {
            throw new SSQLException(Msg.format("Field \"{0}\" is not of type timestamp.",
                    field),fieldAST);
        }

        outputSchema = HeartbeatTypecheckInfo.createOutputSchema(expr.getOutputSchema(), index);

        // One context parses both period and slack.
        ExprContext intervalExprCtxt = app.newExprContextWithNoDynamicVariables();
        try {
            period = new IntervalExpr(
                    intervalExprCtxt,
                    new LocatedString(periodExpr.getStringRep(), periodExpr),
                    Optional.empty(), CType.TIMESTAMP);
        } catch (ExprException e) {
            throw new SSQLException(e, periodExpr);
        }
        catch (EvalException e){
            throw new SSQLException(e,periodExpr);
        }
        // Rejects zero as well as negative periods, for example a period of zero seconds, whereas
        // slack below accepts zero.
        if (period.getIntervalEvaluatedForTypecheck().compareTo(ZERO) <= 0) {
            throw new SSQLException(Msg.format("Heartbeat period must be greater than zero."),
                    periodExpr);
        }
        try {
            if (slackExpr != null) {
                slack = new IntervalExpr(
                    intervalExprCtxt,
                    new LocatedString(slackExpr.getStringRep(), slackExpr),
                    Optional.empty(), CType.TIMESTAMP);
            } else {
                slack = ZERO_EXPR;
            }
        } catch (ExprException e) {
            // The exceptions can only come from the branch where slackExpr is non-null, so it is a
            // valid location here.
            throw new SSQLException(e, slackExpr);
        }
        catch (EvalException e) {
            throw new SSQLException(e,slackExpr);
        }
        if (slack.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0) {
            throw new SSQLException(Msg.format("Heartbeat slack must be greater than or equal to zero."), slackExpr);
        }
    }

    /*
     * Implements SSQLExpression.  Returns the output schema of the heartbeat operator
     */
    @Override
    public Schema getOutputSchema() { return outputSchema; }

    /*
     * Overrides SSQLExpression
     */
    @Override
    public void modifyApp(SSQLApplication app, Stream output)
    throws StreamBaseException {
        // Intermediate stream between the source expression and the heartbeat operator.
        Stream inter = app.createAnonymousStream("heartbeat", this);

        // The source must write into the intermediate stream before the operator that reads it is
        // created below.
        expr.modifyApp(app, inter);

        HeartbeatTypecheckInfo ti = new HeartbeatTypecheckInfo(
                outputSchema,
                LocatedString.wrap(field),
                period,
                slack, StorageMethod.HEAP);


        // Wires the heartbeat operator with the intermediate stream as input and the caller's
        // stream as output.
        createOperator(app, "heartbeat", ti, inter, output);
    }

    /*
     * Overrides SSQLExpression
     */
    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s,l);
        // Propagates the error stream to the wrapped source as well, so its operators report to
        // the same place.
        expr.setErrorStream(s,l);
    }
}
