/*
 * Typechecks a join operator that takes two inputs and produces one output. It validates the
 * parameters, and in delta mode it replaces the expressions with generated mappings for each input
 * field. It then parses the output expressions, the optional timeout and the predicate in a
 * context that sees both inputs, and bundles everything into a JoinTypecheckInfo. Problems are
 * recorded in getErrors() rather than thrown, so each later step still runs when an earlier one
 * fails. The result carries an output schema built from the named expressions.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.ir.parameters.JoinParamsIr;
import com.melnodor.sb.ir.parameters.NamedValueMapIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.typecheck.JoinTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.text.MessageFormat;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("join")
public class JoinTypechecker extends OpTypechecker
{

    @Override
    public JoinTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {

        requireInputs(2);
        requireOutputs(1);

        final JoinParamsIr params = (JoinParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        // Delta handling runs only when the delta-mode value equals true, and it must come before
        // the expressions are read at the parse step below.
        if (Loc.equalsValue(Boolean.TRUE, params.getDeltaMode()))
        {
            // Delta mode and hand-written expressions exclude each other. The error points at the
            // delta-mode setting, but generation still goes ahead and overwrites the expressions.
            errorIfTrue(!params.getExprs().isEmpty(), params.getDeltaMode(),
                com.melnodor.sb.operators.Messages.getString("JoinGenerator.BothDeltaAndExpressionsException"));

            // This writes the generated map back into the parameter IR, so every later read of
            // getExprs() sees the generated expressions instead of the user's.
            params.setExprs(deltaExpressions(params));
        }

        // parse the expressions
        final ExprContext exprCtxt = ctxt.newExprContextWithAllInputs(new String[] {JoinTypecheckInfo.inputName(0),
                JoinTypecheckInfo.inputName(1)});

        // The same map drives both parsing here and output-schema naming at the end, so the
        // expression names and the parsed list stay in step.
        final ParamMap exprMap = params.getExprs().toParamMap();
        final CExprList exprList = makeExpressions(exprCtxt, new ParseDescriptor("expressions"), exprMap);

        // timeout parameter
        Interval timeout = null;
        // The timeout is optional: an empty value leaves timeout null, and a parse failure also
        // leaves it null after recording the error.
        if (!Util.isEmpty(params.getTimeout()))
        {
            try
            {
                timeout = Interval.parse(CType.TIMESTAMP, params.getTimeout(), new ParseDescriptor(
                        "timeout"));
            }
            catch (ExprException e)
            {
                getErrors().error(e);
            }
        }

        // predicate
        CExpr predicate = null;
        // A predicate that fails to parse leaves predicate null, and the info object is still
        // built so the remaining checks can report their own errors.
        try
        {
            predicate = exprCtxt.parse(params.getPredicate());
        }
        catch (ExprException e)
        {
            getErrors().error(e);
        }

        // Each array pairs with index 0 as the left input and index 1 as the right input, matching
        // the input names given to the expression context.
        final JoinTypecheckInfo info =
            new JoinTypecheckInfo(exprCtxt, params.getJoinBy(), new LocatedString[] {
                    params.getOrderOnFieldLeft(), params.getOrderOnFieldRight() },
                new LocatedString[] {params.getWindowSizeLeft(), params.getWindowSizeRight()},
                new ParseDescriptor[] {
                    new ParseDescriptor("windowsizetype"),
                    new ParseDescriptor("windowsizetype")},
                new TupleItem[] {ctxt.getInputTupleItem(0), ctxt.getInputTupleItem(1)},
                predicate, exprList, timeout, getErrors(), getStorageMethod());

        Schema outputSchema = makeOutputSchema(exprMap, exprList);
        info.setOutputSchema(outputSchema);
        return info;
    }

    /**
     * Unlike the simpler typecheckers, this overload records the owning app on the shared ctxt
     * before delegating, so the context-based check runs with that app set.
     */
    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        ctxt.setOwnerApp(app);
        return doTypecheck(ctxt, monitor);
    }

    /**
     * Builds the delta-mode expression map: for every field of every input, a key made from that
     * input's prefix and the field name maps to a 1-based reference such as "input2.price" for
     * field price of the input at index 1. Without distinct prefixes, a field name shared by two
     * inputs produces the same key and is reported as a duplicate.
     */
    private NamedValueMapIr deltaExpressions(final JoinParamsIr params)
    {
        HashSet<String> prefixes = new HashSet<>();
        NamedValueMapIr map = new NamedValueMapIr(params, "delta-input-prefix");

        // The prefix list can be shorter than the number of inputs. Only inputs whose index falls
        // inside the list take a prefix from it.
        List<LocatedString> prefixMap = params.getDeltaInputPrefix();

        for (int i = 0; i < ctxt.getInputCount(); ++i)
        {
            LocatedString prefix;
            if (i < prefixMap.size())
            {
                prefix = prefixMap.get(i);
            }
            else
            {
                // no prefix given for this input: use an empty one
                prefix = LocatedString.wrap("", params);
            }

            prefixes.add(prefix.getString());
            String tupleName = "input" + (i+1);
            Schema s = ctxt.getInputSchema(INPUT(i));
            for (int j = 0; j < s.getFieldCount(); ++j)
            {
                String name = s.getField(j).getName();
                String key = prefix + name;
                String value = tupleName + "." + name;
                // put returns the entry it replaced, so a non-null prev means the key was already
                // present. The later value wins, and an error is recorded.
                LocatedString prev = map.put(LocatedString.wrap(key, params), LocatedString.wrap(value, params));
                errorIfTrue(prev != null, map, MessageFormat.format(
                    "Duplicate field name \"{0}\"", key));
            }
        }

        return map;
    }
}
