/*
 * Builds a heartbeat operator from a StreamSQL source expression, with all validation done in the
 * constructor. The named field must exist in the source's output schema and be a timestamp. The
 * period must evaluate to more than zero, and the slack to zero or more; a missing slack becomes a
 * zero interval. The output schema is derived once from the source schema and the field's index.
 * modifyApp then routes the source into an anonymous intermediate stream and creates the heartbeat
 * operator from that stream to the given output.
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

/** This class allows a heartbeat operator to be created from streamsql */
public class SSQLHeartbeatExpression extends SSQLExpression {

    private final SSQLExpression expr;
    private final String field;
    private final Schema outputSchema;
    private final IntervalExpr period;
    /**
     * Not final, but it is assigned only in the constructor: either a parsed interval or the
     * shared ZERO_EXPR.
     */
    private IntervalExpr slack;

    /**
     * Timestamp zero interval, used as the lower bound for the period and slack checks. ZERO_EXPR
     * wraps it as the default slack.
     */
    private static final Interval ZERO = Interval.zero(CType.TIMESTAMP);
    private static final IntervalExpr ZERO_EXPR = new IntervalExpr(ZERO);

    public SSQLHeartbeatExpression(SSQLApplication app, SSQLExpression streamExpr, AST fieldAST,
            SBExpr periodExpr, SBExpr slackExpr) throws SSQLException {
        this.expr = streamExpr;
        this.field = fieldAST.getText();

        // A negative index means the field is absent from the source schema.
        int index = expr.getOutputSchema().getFieldIndex(field);
        if (index < 0) {
            throw new SSQLException(Msg.format("Field {0} does not appear in the source expression",
                    field), fieldAST);
        }
        if (expr.getOutputSchema().getField(index).getDataType() != DataType.TIMESTAMP) {
            throw new SSQLException(Msg.format("Field \"{0}\" is not of type timestamp.", field),
                    fieldAST);
        }
        outputSchema = HeartbeatTypecheckInfo.createOutputSchema(expr.getOutputSchema(), index);

        // The interval expressions are built here to validate the period and slack values.
        ExprContext intervalExprCtxt = app.newExprContextWithNoDynamicVariables();
        try {
            period = new IntervalExpr(intervalExprCtxt, new LocatedString(
                    periodExpr.getStringRep(), periodExpr), Optional.empty(),
                    CType.TIMESTAMP);
        } catch (ExprException e) {
            throw new SSQLException(e, periodExpr);
        } catch (EvalException e) {
            throw new SSQLException(e, periodExpr);
        }
        // Strictly positive. A period that evaluates to zero is rejected here, while a zero slack
        // passes the check below.
        if (period.getIntervalEvaluatedForTypecheck().compareTo(ZERO) <= 0) {
            throw new SSQLException(Msg.format("Heartbeat period must be greater than zero."),
                    periodExpr);
        }
        try {
            // Without a slack clause the slack is ZERO_EXPR, so the non-negative check below
            // always passes for it.
            if (slackExpr != null) {
                slack = new IntervalExpr(intervalExprCtxt, new LocatedString(
                        slackExpr.getStringRep(), slackExpr), Optional.empty(),
                        CType.TIMESTAMP);
            } else {
                slack = ZERO_EXPR;
            }
        } catch (ExprException e) {
            throw new SSQLException(e, slackExpr);
        } catch (EvalException e) {
            throw new SSQLException(e, slackExpr);
        }
        if (slack.getIntervalEvaluatedForTypecheck().compareTo(ZERO) < 0) {
            throw new SSQLException(Msg.format("Heartbeat slack must be greater than or equal to zero."),
                    slackExpr);
        }
    }

    @Override
    public Schema getOutputSchema() {
        return outputSchema;
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream output) throws StreamBaseException {
        // The child expression writes into this intermediate stream, which then becomes the
        // heartbeat operator's input.
        Stream inter = app.createAnonymousStream("heartbeat", this);
        expr.modifyApp(app, inter);

        HeartbeatTypecheckInfo ti = new HeartbeatTypecheckInfo(outputSchema,
                LocatedString.wrap(field), period, slack, StorageMethod.HEAP);
        createOperator(app, "heartbeat", ti, inter, output);

    }

    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        expr.setErrorStream(s, l);
    }
}
