package com.melnodor.sb.streamsql;

import antlr.collections.AST;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalExpr;
import com.melnodor.sb.expr.SBExpr;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.typecheck.MetronomeTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;

import java.util.Optional;

/**
 * Modifies an application so that a metronome operator is created.
 *
 */
public class SSQLCreateMetronome extends SSQLStatement {
    private final AST name;    // And location, because parse errors need this
    private final String fieldName;
    private final SBExpr period;
    private final Loc<Boolean> dropDelayed;

    /**
     * Creates an SSQLCreateMetronome.
     * @param name The ASTNode representing an IDENT token coming from the parser.
     * @param fieldName Timestamp Field Name
     * @param period Interval expression setting the metronome period.  This must not be
     * negative.
     * @param paramList Optional parameters; "dropdelayed" is read from it.
     */
    public SSQLCreateMetronome(AST name, String fieldName, SBExpr period,
                               SSQLParameterList paramList) {
        this.name = name;
        this.fieldName = fieldName;
        this.period = period;

        // The "dropdelayed" key is wrapped with the list's own location before lookup. With no
        // parameter list, no such entry, or an entry with no value, the setting defaults to false.
        LocatedString param = null ;
        if (paramList != null) {
            param = (LocatedString) paramList.getParametersAsMap()
                    .get(LocUtil.wrap("dropdelayed", paramList.getLocation()));
        }

        if (param == null || param.getValue() == null) {
            // The default is located at the metronome name, so any error about it still points
            // into the source.
            this.dropDelayed = Loc.wrap(false, LocUtil.fromAST(name));
        } else {
            // Boolean.parseBoolean is case-insensitive: "TRUE" gives true, and any other text,
            // such as "yes", gives false.
            this.dropDelayed = Loc.wrap(Boolean.parseBoolean(param.getValue()),
                    param.getLocation());
        }
    }

    /*
     * Overrides SSQLStatement.
     */
    @Override
    public void modifyApp(SSQLApplication app) throws StreamBaseException {
        super.modifyApp(app);
        Stream stream = app.addStream(LocUtil.wrap(name), (String)null);
        // This overrides whatever location addStream assigned, so parse errors report the
        // metronome's line.
        stream.setLocation(LocUtil.fromAST(name)); // just for line number in parse errors

        // Convert the period LocatedString into an IntervalExpression
        ExprContext intervalCtxt = app.newExprContextWithNoDynamicVariables();
        IntervalExpr interval = new IntervalExpr(intervalCtxt,
                new LocatedString(period.getStringRep(), period),
                Optional.empty(), CType.TIMESTAMP);

        // Reject a negative metronome interval
        if (interval.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP)) < 0) {
            throw new TypecheckException(Msg.format(
                    "Invalid metronome interval {0}. Interval must be a positive integer", period.getStringRep()));
        }
        Schema schema = MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName));
        MetronomeTypecheckInfo ti = new MetronomeTypecheckInfo(schema, interval, app.getTypecheckEnv().getNowImpl(),
                dropDelayed, -1, StorageMethod.HEAP);

        // The null input stream is deliberate: a metronome has no upstream and only feeds the
        // stream created above.
        createOperator(app, "metronome", ti, null, stream);
    }
}
