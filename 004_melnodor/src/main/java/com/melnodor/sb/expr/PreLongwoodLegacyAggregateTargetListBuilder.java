/*
 * Builds a target list from aggregate settings: each named expression in the map is included, and
 * in delta mode one more entry binds the delta prefix with star to the delta function applied to
 * star. Problems are collected as type-check errors and returned rather than thrown, so several
 * can be reported together, while exceptions of type T from the proxy still propagate.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocUtil;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PreLongwoodLegacyAggregateTargetListBuilder<T extends Exception> extends TargetListBuilder<T>
{
    private final NamedValueMapIr exprs;
    private final Loc<Boolean> deltaMode;
    private final LocatedString deltaFunction;
    private final LocatedString deltaOutputPrefix;

    public PreLongwoodLegacyAggregateTargetListBuilder(NamedValueMapIr exprs,
                                          Loc<Boolean> deltaMode, 
                                          LocatedString deltaFunc, 
                                          LocatedString deltaOutputPrefix)
    {
        this.exprs = exprs;
        this.deltaMode = deltaMode;
        this.deltaFunction = deltaFunc;
        this.deltaOutputPrefix = deltaOutputPrefix;
    }

    @Override
    public List<TypecheckException> buildTargetList(TargetListBuilder.Proxy<T> result) throws T
    {
        // Entries are included in the map's iteration order, before the delta entry.
        for (Map.Entry<LocatedString, LocatedString> entry : exprs.entrySet()) {
            result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, entry.getKey(), entry.getValue());
        }
        List<TypecheckException> errors = new ArrayList<>();
        
        // The prefix is checked whether or not delta mode is on.
        if (!Util.isValidIdentifier(deltaOutputPrefix, true))
            errors.add(new TypecheckException(deltaOutputPrefix, "The delta-output-prefix specified " +
                    "\"" + deltaOutputPrefix + "\" is not a legal StreamBase identifier"));
            
        // In delta mode, bind prefix* to the delta aggregate function applied to *
        if (deltaMode.getValue()) {
            String aggF = LocUtil.unwrap(deltaFunction);
            // A missing function is reported with a location spanning the function and mode
            // settings; otherwise, with prefix d_ and function sum, d_* is bound to sum(*).
            if (Util.isEmpty(aggF)) {
                errors.add(new TypecheckException(Location.superSet(deltaFunction, deltaMode),
                                "The required parameter \"delta-aggregate-function\" is missing"));
            } else 
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, 
                        LocatedString.concat(deltaOutputPrefix, "*"), 
                        LocatedString.concat(deltaFunction, "(*)"));
        }
        return errors;
    }
}
