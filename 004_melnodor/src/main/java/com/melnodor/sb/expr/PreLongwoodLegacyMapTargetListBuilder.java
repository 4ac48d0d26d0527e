/*
 * Converts the settings of a legacy map or delta-map operator into calls on a target-list proxy,
 * returning typecheck errors as a list instead of throwing them. When the mode string is true,
 * every input schema field starts as a copy of input1. Delta actions then run in two passes, all
 * removes first and then adds and replaces. The result is one "input" qualifier with remove and
 * replace modifiers, plus include expressions for added fields. Otherwise the output expressions
 * pass straight through as include expressions.
 */
package com.melnodor.sb.expr;

import com.melnodor.sb.Schema;
import com.melnodor.sb.ir.util.EventFlowXmlConstants;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.Messages;
import com.melnodor.sb.runtime.ParamMultiMap;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This builder is used to convert the old Map and Delta
 * Map operators' Mode features into the equivalent Data Flow.
 *
 * @param <T> Any checked exception that {@link #buildTargetList(Proxy)} might throw.
 */
public class PreLongwoodLegacyMapTargetListBuilder<T extends Exception> extends TargetListBuilder<T> {
    private LocatedString deltaMode;
    private Schema inputSchema;
    private ParamMultiMap deltaActions;
    /**
     * Ordered name-to-expression pairs, read only outside delta mode and emitted as given.
     */
    private List<Map.Entry<LocatedString, LocatedString>> outputExpressions;

    /**
     * Configures an instance to build the indicated target map.
     * @param inputSchema The schema of the input stream, or null if unknown.
     * @param deltaMode The "map mode" used in Map and DeltaMap operators before Longwood.
     * @param deltaActions The user-provided delta actions in DeltaMap.
     * @param outputExpressions The user-provided map modifications in Map.
     */
    public PreLongwoodLegacyMapTargetListBuilder(Schema inputSchema, LocatedString deltaMode,
            ParamMultiMap deltaActions, List<Map.Entry<LocatedString, LocatedString>> outputExpressions) {
        this.deltaMode = deltaMode;
        this.inputSchema = inputSchema;
        this.deltaActions = deltaActions;
        this.outputExpressions = outputExpressions;
    }

    @Override
    public List<TypecheckException> buildTargetList(Proxy<T> result) throws T {
        // The located mode string picks the branch; in delta mode its location is also reused for
        // the generated input qualifier.
        final boolean isDeltaMode = Util.isTrueString(deltaMode);

        List<TypecheckException> errors = new ArrayList<TypecheckException>();
        List<QualifierModifier> qualifierModifiers = new ArrayList<QualifierModifier>();

        if (isDeltaMode) {
            // exprMap tracks the names the output would hold after each accepted action, in schema
            // order; extraExprs keeps only added fields, which become separate include
            // expressions.
            LinkedHashMap<LocatedString, LocatedString> exprMap = new LinkedHashMap<LocatedString, LocatedString>();
            LinkedHashMap<LocatedString, LocatedString> extraExprs = new LinkedHashMap<LocatedString, LocatedString>();

            // With no schema exprMap starts empty, so every remove or replace is reported as a
            // missing field and only adds can succeed.
            if (inputSchema != null) {
                for (int i = 0; i < inputSchema.getFieldCount(); i++) {
                    LocatedString name = LocatedString.wrap(inputSchema.getField(i).getName());
                    exprMap.put(name, LocatedString.wrap("input1." + name));
                }
            }

            // Removes run first so that a remove and an add of the same name, in either order,
            // leave the add accepted rather than flagged as a duplicate.
            for (int i = 0; i < deltaActions.size(); i++) {
                LocatedString name = deltaActions.getValue(i, "delta-name");
                if (deltaActions.getKey(i).equalsIgnoreCase("remove")) {
                    if (!exprMap.containsKey(name)) {
                        errors.add(new TypecheckException(name, 
                                Msg.format(Messages.getString("MapGenerator.RemovingNonExistentFieldException"), name)));
                    } else {
                        exprMap.remove(name);
                        qualifierModifiers.add(new QualifierModifier(EventFlowXmlConstants.TargetListParams.Action.REMOVE, name));
                    }
                }
            }

            for (int i = 0; i < deltaActions.size(); i++) {
                LocatedString name = deltaActions.getValue(i, "delta-name");
                LocatedString action = deltaActions.getKey(i);
                if (action.equalsIgnoreCase("remove")) {
                    continue;
                } else if (action.equalsIgnoreCase("add") || action.equalsIgnoreCase("replace")) {
                    if (deltaActions.hasTag(i, "delta-expression")) {
                        LocatedString exprString = deltaActions.getValue(i, "delta-expression");
                        if (action.equalsIgnoreCase("add")) {
                            // exprMap also holds fields added earlier in this loop, so a second
                            // add of the same name is rejected here.
                            if (exprMap.containsKey(name)) {
                                errors.add(new TypecheckException(action, 
                                        Msg.format(Messages.getString("MapGenerator.AddingDuplicateFieldException"), name)));
                                continue;
                            }
                            extraExprs.put(name, exprString);
                        } else if (action.equalsIgnoreCase("replace")) {
                            if (!exprMap.containsKey(name)) {
                                errors.add(new TypecheckException(action, 
                                        Msg.format(Messages.getString("MapGenerator.ReplacingNonExistentFieldException"), name)));
                                continue;
                            }
                            qualifierModifiers.add(new QualifierModifier(EventFlowXmlConstants.TargetListParams.Action.REPLACE, name, exprString));
                        }

                        // Recording the new expression lets later actions in this loop see the
                        // field, for duplicate adds and for replaces of an added name.
                        exprMap.put(name, exprString);
                    } else {
                        errors.add(new TypecheckException(action, 
                                Msg.format(Messages.getString("MapGenerator.MissingDeltaExpressionException"), action)));
                    }
                } else {
                    errors.add(new TypecheckException(action, 
                            Msg.format(Messages.getString("MapGenerator.InvalidDeltaActionException"), action)));
                }
            }

            // All input fields are selected with empty prefix and suffix; the modifiers list every
            // accepted remove before any replace.
            result.addQualifier(LocatedString.wrap("input", deltaMode.getLocation()), LocatedString.wrap(""),
                    LocatedString.wrap(""), EventFlowXmlConstants.TargetListParams.Selection.ALL, qualifierModifiers);

            // LinkedHashMap order keeps added fields in the order of their add actions.
            for (LocatedString key: extraExprs.keySet()) {
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, key, extraExprs.get(key));
            }
        } else {
            // Delta actions without delta mode are reported but ignored, and the output
            // expressions are still emitted.
            if (!deltaActions.isEmpty()) {
                errors.add(new TypecheckException(deltaActions, 
                        Messages.getString("MapGenerator.DeltaActionsWithoutDeltaModeException")));
            }
            for (int i = 0; i < outputExpressions.size(); i++) {
                Map.Entry<LocatedString, LocatedString> e = outputExpressions.get(i);
                result.addExtraExpression(EventFlowXmlConstants.TargetListParams.Action.INCLUDE, e.getKey(), e.getValue());
            }
        }
        // Errors are collected rather than thrown, so one call reports every bad action; an empty
        // list means the conversion succeeded.
        return errors;
    }
}
