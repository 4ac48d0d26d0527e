/*
 * Builds a gather expression that combines tuples from several streams on a shared key field into
 * one output stream. The constructor binds the target list to get the output schema. It also
 * checks that every input stream has the key field, and the timeout field if one is given, with
 * matching types. modifyApp resolves the input streams and, when there is a timeout, parses each
 * stream's timeout field as an ordering expression and the timeout as an interval. It then creates
 * a gather operator. setErrorStream also passes the error stream to each input stream.
 */
package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.expr.TargetListUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.GatherParamsIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.GatherTypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Code to gather columns from several streams into a new stream.
 * 
 */
public class SSQLGatherExpression extends SSQLExpression {
    private final TargetList targetList;
    private final List<TargetedExpr> target;
    private final Schema schema;
    private final ArrayList<SSQLStream> streams;
    /**
     * The key field name, taken from the AST text.
     */
    private final String keyField;
    private final String timeoutField;
    /**
     * The key type shared by every input stream, as accumulated by checkKeyType.
     */
    private final CType keyType;
    /**
     * The raw timeout text, or null when there is none; setting it enables the order-by
     * expressions and switches the replacement policy.
     */
    private final String timeout;

    /**
     * Construct an expression for a gather statement.
     * 
     * @param exprCtxt
     * @param targetList
     * @param streams
     * @param field
     * @throws SSQLException
     * @throws TypecheckException
     */
    public SSQLGatherExpression(final ExprContext exprCtxt, final TargetList targetList,
                                final ArrayList<SSQLStream> streams, final AST field,
                                final AST timeout, final AST timeoutField) throws SSQLException,
            TypecheckException {
        this.targetList = targetList;
        target = targetList.bindExprs(exprCtxt, null);
        schema = TargetListUtil.toSchemaForSSQL(target);

        this.streams = streams;
        keyField = field.getText();
        this.timeoutField = (timeoutField == null) ? null : timeoutField.getText();
        this.timeout = (timeout == null) ? null : timeout.getText();
        CType keyType = null;
        CType timeoutType = null;
        // keyType accumulates across the streams: the first stream sets it and each later stream
        // must agree with it.
        for (final SSQLStream s : streams) {
            keyType = checkKeyType("Key field", keyField, s, keyType, field);
            if (timeoutField != null) {
                timeoutType = checkKeyType("Timeout field", this.timeoutField, s,
                                           timeoutType, field);
            }
        }
        this.keyType = keyType;
    }

    /**
     * Returns the combined type. If both types are string types, they widen through superset; any
     * other pair must be equal, or it throws at the key field. For example, an INT key followed by
     * another INT key gives INT. A missing field throws at that stream's location.
     */
    private CType checkKeyType(final String what, final String keyField, final SSQLStream s,
                               CType keyType, final AST field) throws SSQLException {
        final int index = s.getSchema().getFieldIndex(keyField);
        if (index >= 0) {
            final CType type = CUtil.toCType(s.getSchema().getField(index));
            if (keyType == null) {
                keyType = type;
            } else {
                if (CType.isStringType(keyType) && CType.isStringType(type)) {
                    keyType = keyType.superset(type);
                } else if (!type.equals(keyType))
                    throw new SSQLException(Msg.format("Types of {0} don''t match in streams",
                                                       keyField), field);
            }
        } else {
            throw new SSQLException(Msg.format("{0} {1} is missing from stream", what, keyField),
                    s.getLocation());
        }
        return keyType;
    }

    @Override
    public Schema getOutputSchema() {
        return schema;
    }

    @Override
    public void modifyApp(final SSQLApplication app, final Stream output)
            throws StreamBaseException {
        final int inputCount = streams.size();
        final Stream[] inputs = new Stream[inputCount];
        // orderBy exists only when there is a timeout, with one slot per input stream.
        CExpr[] orderBy = (timeout == null) ? null : new CExpr[inputs.length];
        for (int i = 0; i < inputCount; i++) {
            final SSQLStream s = streams.get(i);
            inputs[i] = s.getStream(app);
            if (timeout != null) {
                final ExprContext ctxt = app.newExprContext();
                ctxt.addFieldReferences(inputs[i]);
                orderBy[i] = ctxt.parse(timeoutField, "timeout");
                // Each stream's timeout expression must have the same type as the first stream's;
                // for the first stream this compares it with itself.
                if (!orderBy[i].getType().equals(orderBy[0].getType())) {
                    throw new SSQLException("Not all timeout fields have the same type");
                }
            }
        }
        // The timeout interval is parsed against the type of the timeout field.
        final Interval timeoutInterval = (timeout != null) ? Interval
                .parse(orderBy[0].getType(), timeout, new ParseDescriptor("gather timeout"))
                : null;
        final GatherTypecheckInfo ti = new GatherTypecheckInfo(
                schema, target, keyType,
                LocatedString.wrap(keyField),
                (timeout != null) ? GatherParamsIr.ReplacementType.KEEP_FIRST
                        : GatherParamsIr.ReplacementType.KEEP_LAST,
                orderBy, timeoutInterval, true, null, null, false, null, StorageMethod.NONE);
        // The inputs are passed in the same order as the streams list, matching the orderBy slots.
        createOperator(app, "gather", ti, inputs, toStreamArray(output));
    }

    @Override
    public void setErrorStream(final Stream s, final Location l) throws SSQLException {
        super.setErrorStream(s, l);
        // Every input stream gets the same error stream and location.
        for (final SSQLStream stream : streams) {
            stream.setErrorStream(s, l);
        }
    }
}
