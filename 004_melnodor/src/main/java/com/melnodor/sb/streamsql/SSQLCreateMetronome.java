/*
 * Creates a stream fed by a metronome operator, which has no input and writes tuples into that
 * stream. The tuples have a single field named fieldName, and the period is checked as a TIMESTAMP
 * interval. The dropDelayed setting comes from an optional "dropdelayed" parameter and defaults to
 * false.
 */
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

public class SSQLCreateMetronome extends SSQLStatement
{
    private final AST name;
    private final String fieldName;
    private final SBExpr period;
    private final Loc<Boolean> dropDelayed;

    public SSQLCreateMetronome(AST name, String fieldName, SBExpr period, SSQLParameterList paramList)
    {
        super();
        this.name = name;
        this.fieldName = fieldName;
        this.period = period;

        // The parameter is looked up with a key wrapped in the parameter list's location.
        LocatedString param = null;
        if (paramList!=null)
            param = paramList.getParametersAsMap().get(LocUtil.wrap("dropdelayed", paramList.getLocation()));

        // A missing parameter or one with a null value means false, located at the stream name.
        // Otherwise Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
        // or "1" yield false.
        if (param==null || param.getValue()==null)
            dropDelayed = Loc.wrap(false, LocUtil.fromAST(name));
        else
            dropDelayed = Loc.wrap(Boolean.parseBoolean(param.getValue()), param.getLocation());
    }

    @Override
    public void
    modifyApp(SSQLApplication app)
        throws StreamBaseException
    {
        super.modifyApp(app);

        Stream stream = app.addStream(LocUtil.wrap(name), (String) null);
        stream.setLocation(LocUtil.fromAST(name));

        // The period is built in a context without dynamic variables, so its typecheck-time value
        // can be computed here.
        ExprContext intervalCtxt = app.newExprContextWithNoDynamicVariables();
        IntervalExpr interval = new IntervalExpr(intervalCtxt, new LocatedString(period.getStringRep(), period),
                Optional.empty(), CType.TIMESTAMP);
        // The typecheck-time value is compared with a zero TIMESTAMP interval, and a negative
        // period such as -1 second raises a TypecheckException.
        if (interval.getIntervalEvaluatedForTypecheck().compareTo(Interval.zero(CType.TIMESTAMP)) < 0)
        {
            throw new TypecheckException(
                    Msg.format("Invalid metronome interval {0}. Interval must be a positive integer", period.getStringRep()));
         }

        Schema schema = MetronomeTypecheckInfo.makeSchema(LocatedString.wrap(fieldName));
        MetronomeTypecheckInfo ti = new MetronomeTypecheckInfo(
                schema,  // output schema
                interval, // interval
                app.getTypecheckEnv().getNowImpl(),
                dropDelayed, 
                -1,
                StorageMethod.HEAP
        );

        // A null input stream makes the metronome a pure source feeding the named stream.
        createOperator(app, "metronome", ti, null, stream);
    }
}
