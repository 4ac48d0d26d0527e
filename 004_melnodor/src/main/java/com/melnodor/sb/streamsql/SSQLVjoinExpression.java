package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Compiles a join by values between a left and a right stream. The left field is given twice, once
 * on each side of the range, and both must name the same field.
 */
public class SSQLVjoinExpression extends SSQLExpression {

    private final SSQLStream streaml;
    private final SSQLStream streamr;
    private final String left_field;
    private final String right_field;    
    private final AST low_mark;
    private final AST high_mark;
    private final Interval timeout;
    private CExpr predicate;
    private List<TargetedExpr> exprs;
    private final Schema schema;
    private TupleHandle rightStandin;

    /** Build a join by values expression.
     * @param ctxt expression context used to parse and bind expressions.
     * @param streaml left stream in join.
     * @param streamr right stream in join.
     * @param right_field AST for right side join field.
     * @param left_field1 AST for left side join field.
     * @param left_field2 AST for left side join field.
     * @param low_mark AST for the low end of the vjoin range.
     * @param high_mark AST for the high end of the vjoin range.
     * @param predicate optional predicate to use on result
     * @param timeoutAST AST with timeout description.
     * @param targetList target list describing join output.
     * @param rightStandin a tupleHandle to use as a place holder, in place of aquiring a real tuple handle from the app.
     * @throws SSQLException */
    public SSQLVjoinExpression(ExprContext ctxt, SSQLStream streaml,
                               SSQLStream streamr,
                               AST right_field, AST left_field1, AST left_field2,
                               AST low_mark, AST high_mark,
                               CExpr predicate, AST timeoutAST,
                               TargetList targetList, TupleHandle rightStandin)
            throws SSQLException, TypecheckException {
        super();
        this.streaml = streaml;
        this.streamr = streamr;
        this.rightStandin = rightStandin;

        // Both ASTs must carry the same field name. A mismatch is reported at the first one, so
        // the error points at the source text.
        if (!left_field1.getText().equals(left_field2.getText())) {
            throw new SSQLException(Msg.format("Between fields do not match: {0} != {1}",
                                               left_field1.getText(), left_field2.getText()),
                                    left_field1);
        }

        this.left_field = left_field1.getText();

        this.right_field = right_field.getText();

        // getField throws TupleException for an unknown name. It is rethrown as SSQLException tied
        // to the AST, so the user sees where the bad name is.
        try {
            streaml.getSchema().getField(left_field);
        } catch (TupleException e) {
            throw new SSQLException(Msg.format("Field {0} does not exist in stream {1}",
                                               left_field, streaml.getName()), left_field1);
        }

        try {
            streamr.getSchema().getField(this.right_field);
        } catch (TupleException e) {
            throw new SSQLException(Msg.format("Field {0} does not exist in stream {1}",
                                               this.right_field, streamr.getName()), right_field);
        }

        this.low_mark = low_mark;
        this.high_mark = high_mark;

        // A missing timeout stays null and is passed as null to JoinTypecheckInfo.
        if (timeoutAST == null) {
            timeout = null;
        } else {
            // The timeout is parsed from the text of the AST
            timeout = Interval.parse(CType.TIMESTAMP,
                                     timeoutAST.getText(),
                                     new ASTParseDescriptor("timeout", timeoutAST));
        }

        // Without a predicate, the parsed constant "true" is used, so the join always has a
        // predicate expression.
        if (predicate == null) {
            this.predicate = ctxt.parse("true");
        } else {
            this.predicate = predicate;
        }

        // The output schema is built once from the bound target expressions, and getOutputSchema
        // returns it unchanged.
        this.exprs = targetList.bindExprs(ctxt, null);
        this.schema = TargetListUtil.toSchemaForSSQL(exprs);
    }

    @Override
    public void modifyApp(SSQLApplication app, Stream outputStream) throws StreamBaseException {
        Stream realRightStream = streamr.getStream(app);
        Stream originalRightStream = realRightStream;
        if (rightStandin != null) {
            // copy the right stream through a map so it carries the stand-in tuple handle
            ArrayList<CExpr> bufferExprs = new ArrayList<CExpr>();
            // One field reference per right-side field, in schema order, so the map copies every
            // field unchanged.
            for (Schema.Field f : originalRightStream.getSchema().getFields()) {
                bufferExprs.add(new TupleFieldRef(CUtil.toCType(f),
                        originalRightStream.getTupleHandle(), f.getName()));
            }
            CExprList exprList = new CExprList(bufferExprs);
            realRightStream = app.createAnonymousStream("rightVjoinInput", getLocation());
            realRightStream.setTupleHandle(rightStandin);
            MapTypecheckInfo map = new MapTypecheckInfo(
                    originalRightStream.getSchema(), 
                    exprList, app.getModuleStorageMethod());
            createOperator(app, "map", map, originalRightStream, realRightStream);
        }
        TypecheckErrors errors = new TypecheckErrors();
        // Each pair of arrays is in a fixed order: fields left then right, ranges high then low,
        // inputs left then right. The range marks and their parse descriptors must stay in the
        // same order, or an error would name the wrong range.
        JoinTypecheckInfo mti = new JoinTypecheckInfo (
                app.newExprContext(),
                Loc.wrap(JoinTypecheckInfo.JoinByType.VALUES, getLocation()),
                new LocatedString[] {LocatedString.wrap(left_field), 
                        LocatedString.wrap(right_field)},
                new LocatedString[] {LocUtil.wrap(high_mark), 
                        LocUtil.wrap(low_mark)},
                new ParseDescriptor[] {
                        new ASTParseDescriptor("high-range", high_mark),
                        new ASTParseDescriptor("low-range", low_mark) },
                new TupleItem[] { streaml, realRightStream }, 
                predicate,
                new CExprList(exprs), timeout, errors);
        // Errors gathered while building the join info are thrown here, before any join operator
        // is added to the app.
        errors.throwFirstError();
        mti.setOutputSchema(getOutputSchema());
        // Input order is left then right, matching the TupleItem order given to JoinTypecheckInfo.
        createOperator(app, "join", mti, toStreamArray(streaml.getStream(app), realRightStream),
                       toStreamArray(outputStream));
    }


    @Override
    public Schema getOutputSchema() {
        return schema;
    }
    /**
     * The error stream is passed on to both input streams as well as this expression.
     */
    @Override
    public void setErrorStream(Stream s, Location l) throws SSQLException {
        super.setErrorStream(s, l);
        streaml.setErrorStream(s, l);
        streamr.setErrorStream(s, l);
    }
}
