/*
 * Typechecks a map operator with one input and one output, whose output is described by a target
 * list parsed against a goal schema. Older parameter sets that still use the pre-Longwood form are
 * first converted into a target list in place. The public static upgradeTargetList overloads let
 * that conversion run outside a typecheck: one collects errors into a caller's list, and the other
 * throws the first error.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.PreLongwoodLegacyMapTargetListBuilder;
import com.melnodor.sb.expr.PreLongwoodLegacyUtil;
import com.melnodor.sb.expr.TargetList;
import com.melnodor.sb.ir.parameters.MapParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.ParamMap;
import com.melnodor.sb.runtime.ParamMultiMap;
import com.melnodor.sb.typecheck.MapTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Util;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Typechecker for map operators.
 */
@TypeChecker("map")
public class MapTypechecker extends OpTypechecker
{
    @Override
    public MapTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        // Validation of required parameters runs before the input and output counts are checked.
        // All of these report into the same error list.
        final MapParamsIr params = (MapParamsIr) ctxt.getParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        requireInputs(1);
        requireOutputs(1);

        // Upgrade a legacy pre-Longwood target list
        if (params.doesTargetListNeedUpgrade(params.getTargetList()))
        {
            upgradeTargetList(params, ctxt);
        }

        // Expressions in the target list see the single input under the name "input".
        final ExprContext exprCtxt = ctxt.newExprContextForInput(INPUT(0), "input");

        // The goal schema is resolved through the context's schema provider before the target list
        // is parsed against it.
        final Schema goalSchema = params.getTargetList().goalSchema().getSchema(ctxt.getSchemaProvider());
        final MapTypecheckInfo myinfo = new MapTypecheckInfo(exprCtxt,
                                               TargetList.parse(params.getTargetList(), goalSchema, getErrors()),
                                               getErrors(),
                                               params.multiplicity().parallelRegionQueueStorageMethod().get());

        final SubMonitor progress = SubMonitor.convert(monitor, 100);

        progress.subTask(ctxt.getName().getString());

        // The schema computed for output 0 is also stored as the info's output schema.
        myinfo.setOutputSchema(myinfo.getOutputSchema(OUTPUT(0)));

        return myinfo;
    }

    @Override
    protected MapTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        return doTypecheck(ctxt, monitor);
    }

    /**
     * Uses input 0's schema as the source fields for the upgrade and reports into this
     * typechecker's error list.
     */
    private void upgradeTargetList(MapParamsIr params, TypecheckingContext ctxt)
    {
        Schema inputSchema = ctxt.getInputSchema(INPUT(0));
        upgradeTargetList(params, inputSchema, getErrors());
    }

    public static void upgradeTargetList(MapParamsIr params, Schema inputSchema) throws TypecheckException
    {
        // A fresh error list isolates this upgrade's problems. throwFirstError then surfaces them
        // as a single TypecheckException for callers that are not typechecking.
        TypecheckErrors errors = new TypecheckErrors();
        upgradeTargetList(params, inputSchema, errors);
        errors.throwFirstError();
    }

    /**
     * Copies the named legacy parameters into a runtime Params object, extracts the delta-mode,
     * expression and delta-action groups, and builds a target list from them. The legacy
     * parameters are cleared only after the whole build succeeds.
     */
    public static void upgradeTargetList(MapParamsIr params, Schema inputSchema, TypecheckErrors errors)
    {
        Map<String, LocatedString> params2 = params.getLegacyParams();

        final com.melnodor.sb.runtime.Params p =
            new com.melnodor.sb.runtime.Params(params.getLocation());

        for (Map.Entry<String, LocatedString> entry : params2.entrySet())
        {
            // Entries with an empty key are skipped rather than added as parameters.
            if (!Util.isEmpty(entry.getKey()))
            {
                p.addParam(entry.getKey(), entry.getValue());
            }
        }

        try
        {
            Loc<Boolean> deltaMode = p.extractBoolean("delta-mode", 1);
            ParamMap expr = p.extractMap("expression-name", "expression", 1, "expression");
            ParamMultiMap deltaActions = p.extractMultiMap("delta-action", new String[] { "delta-name" },
                                             new String[] { "delta-expression" }, 1);
    
            // assertEmpty is called after all three extracts, so it only sees parameters that none
            // of them took.
            p.assertEmpty();
            
            PreLongwoodLegacyMapTargetListBuilder<RuntimeException> builder =
                new PreLongwoodLegacyMapTargetListBuilder<>(inputSchema,
                                                     PreLongwoodLegacyUtil.locToLocString(deltaMode),
                                                     deltaActions, PreLongwoodLegacyUtil.paramMapToEntryList(expr));
            // Build the transform and append errors if any occur
    
            errors.addAll(params.getTargetList().buildTargetList(builder));
        }
        catch (TypecheckException te)
        {
            // Returning here skips the clear at the end, so the legacy parameters are kept
            // whenever the upgrade fails.
            errors.error(te);
            return;
        }
        
        // Persist the upgrade.
        params.getLegacyParams().clear();
    }
}
