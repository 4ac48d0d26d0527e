/*
 * Typechecks a pattern operator: it checks port counts and required parameters, parses the
 * template against the input ports, picks an interval from the window type, parses the predicate
 * and output expressions with the template's aliases in scope, and validates the window size.
 * Problems are recorded in the typechecker's error list instead of being thrown, so checking goes
 * on and later steps must cope with a null template, predicate, interval or output. A map from
 * tuple handle to stream name starts with the default names "input1", "input2" and so on, and
 * gains the template's aliases. It is then handed to the predicate and the output list, and all
 * results go into one PatternTypecheckInfo.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.expr.CExpr;
import com.melnodor.sb.expr.CExprList;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.IntervalFormatException;
import com.melnodor.sb.expr.ParseDescriptor;
import com.melnodor.sb.expr.TupleHandle;
import com.melnodor.sb.expr.TupleItem;
import com.melnodor.sb.expr.type.CType;
import com.melnodor.sb.expr.type.CUtil;
import com.melnodor.sb.ir.parameters.PatternParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.pattern.InputStreamRef;
import com.melnodor.sb.pattern.ParsedPredicate;
import com.melnodor.sb.pattern.PatternTargetList;
import com.melnodor.sb.pattern.Template;
import com.melnodor.sb.pattern.TemplateParseContext;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.WindowTypes;
import com.melnodor.sb.streamsql.SSQLApplication;
import com.melnodor.sb.streamsql.SSQLException;
import com.melnodor.sb.typecheck.PatternTypecheckInfo;
import com.melnodor.sb.util.Loc;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("pattern")
public class PatternTypechecker extends OpTypechecker {

    /**
     * Used as the interval for TIME windows; the value is fixed.
     */
    private static final Interval DEFAULT_POLLING_INTERVAL = new Interval.TimestampInterval(Location.NOWHERE, 0.1);

    @Override
    public PatternTypecheckInfo doTypecheck(TypecheckingContext ctxt, IProgressMonitor monitor) {
        // Reports the problem but does not stop; with no inputs the loops below simply run zero
        // times.
        errorIfTrue(ctxt.getInputCount() < 1, getLocation(),
                Msg.format("Pattern operator {0} must have at least one input port", ctxt.getName()));
        requireOutputs(1);

        // The cast assumes the operator's params are PatternParamsIr; any other type throws
        // ClassCastException.
        final PatternParamsIr params = (PatternParamsIr) ctxt.getOperatorIr().getOpParams();

        // errors for invalid and missing parameters will go into getErrors()
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        Template template = null;
        try {
            TemplateParseContext templateParseCtxt = new TemplateParseContext() {
                @Override
                public InputStreamRef getStream(String name) throws TypecheckException {
                    if (name.startsWith("input")) {
                        try {
                            // "input2" parses to 2 and maps to port 1; "input0" gives -1 and fails
                            // the range check; "inputX" throws NumberFormatException; each of
                            // these reaches the throw below.
                            int port = Integer.parseInt(name.substring("input".length())) - 1;
                            if (port >= 0 && port < ctxt.getInputCount()) {
                                return new InputStreamRef(ctxt.getInputTupleItem(port));
                            }
                        }
                        catch (NumberFormatException e) {
                            // go to exception below
                        }
                    }
                    throw new TypecheckException(PatternTypechecker.this.getLocation(),
                            Msg.format("Reference to undefined stream {0}", name));
                }

                @Override
                public Location getOuterLocation() {
                    // expect template to be non-null (since there was an exception)
                    return params.getTemplate().getLocation();
                }
            };
            // The template is parsed only when non-empty; otherwise it stays null.
            if (!Util.isEmpty(params.getTemplate())) {
                // If the template is empty/null, leave it null; the missing parameter is
                // reported by the validation above.
                template = SSQLApplication.parsePatternTemplate(templateParseCtxt, params.getTemplate().getString());
            }
            Msg.debug("Pattern template: {0}", template);
        }
        catch (SSQLException e) {
            // Each of the three parse failures is wrapped in a TypecheckException located at the
            // template parameter and recorded, leaving template null.
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        }
        catch (ExprException e) {
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        }
        catch (TypecheckException e) {
            getErrors().error(new TypecheckException(params.getTemplate(), e));
        }

        Interval interval = null;
        switch (Loc.unwrap(params.getWindowType())) {
            case TIME:
                interval = DEFAULT_POLLING_INTERVAL;
                assert params.getOrderValue() == null : "unused ordervalue parameter";
                break;
            case VALUE:
                if (params.getOrderValue() != null) {
                    // check that the order field of each input stream has same type
                    CType orderType = null;

                    try {
                        // The first input's order field type becomes the reference and each later
                        // input is compared to it, so for inputs typed long, long, double the
                        // mismatch is reported while checking the third.
                        for (int i = 0; i < ctxt.getInputCount(); ++i) {
                            if (orderType != null) {
                                errorIfTrue(
                                        !orderType.equals(CUtil.toCType(ctxt.getInputSchema(i).getField(
                                                params.getOrderValue().getString()))), params.getOrderValue(),
                                        "Order field types in schemas do not match.");
                            }
                            else {
                                orderType = CUtil.toCType(ctxt.getInputSchema(i).getField(
                                        params.getOrderValue().getString()));
                            }
                        }
                    }
                    catch (TupleException e) {
                        // The schema likely does not contain the order field
                        getErrors().error(params.getOrderValue(), "Schema does not contain order field", e);
                    }

                    // if still have no order type (i.e. if any exception was thrown), can't
                    // generate an interval
                    if (orderType != null) {
                        // Only numeric or timestamp order types are accepted, yet the interval is
                        // still built after this error is recorded.
                        errorIfTrue(!CType.isNumericType(orderType) && !orderType.equals(CType.TIMESTAMP),
                                params.getOrderValue(), Msg.format(
                                        "Patterns do not support {0} as an order type", orderType.toStringExternal()));
                        try {
                            // Builds a zero interval of the order field's type.
                            interval = Interval.parse(orderType, LocatedString.wrap("0"));
                        }
                        catch (IntervalFormatException e) {
                            getErrors().error(e);
                        }
                    }
                }
                else {
                    // No order field means no interval can be built, so interval stays null.
                    getErrors().error(params.getLocation(), "Order Field must not be empty for Value window-type");
                }
                break;
            default:
                // Any other window type gets no interval and an error; the later check against
                // TIME and VALUE reports it again.
                interval = null;
                getErrors().error(params.getWindowType(), Msg.format("Unsupported window type {0}", params.getWindowType()));
                break;
        }

        List<String> inputNames = new ArrayList<String>();
        Map<TupleHandle, String> tupleHandleToStreamName = new HashMap<TupleHandle, String>();
        for (int i = 0; i < ctxt.getInputCount(); i++) {
            String streamName = defaultInputName(i);
            inputNames.add(streamName);
            // Maps each input's handle to its default name, "input1" for port 0.
            tupleHandleToStreamName.put(ctxt.getInputTupleItem(i).getTupleHandle(), streamName);
        }

        // This context includes the operator's dynamic variables and module variables.
        ExprContext exprCtxt = ctxt.newExprContext();

        try {
            if (template != null) {
                Map<String, TupleItem> aliases = template.getAliases();

                for (Map.Entry<String, TupleItem> entry : aliases.entrySet()) {
                    String alias = entry.getKey();
                    TupleItem tupleItem = entry.getValue();

                    exprCtxt.addFieldReferences(alias, tupleItem);
                    // An alias whose tuple item shares an input's handle replaces that input's
                    // default name in the map.
                    tupleHandleToStreamName.put(tupleItem.getTupleHandle(), alias);
                }
            }
        }
        catch (TypecheckException e) {
            // When adding an alias fails, the aliases after it are not added.
            getErrors().error(e);
        }

        ParsedPredicate predicate = null;
        // The predicate is optional; when absent or unparsable, predicate stays null.
        if (!Util.isEmpty(params.getPredicate())) {
            try {
                CExpr pred = exprCtxt.parse(params.getPredicate());
                predicate = new ParsedPredicate(pred, tupleHandleToStreamName);
            }
            catch (ExprException e) {
                getErrors().error(params.getPredicate(), e);
            }
        }

        PatternTargetList output;
        // In delta mode no output expressions are parsed and output is null.
        if (Loc.unwrap(params.getDeltaMode())) {
            output = null;
        }
        else {
            // makeExpressions leaves null for any expression that fails to parse, and
            // makeOutputSchema skips those, so the schema can have fewer fields than there are
            // expressions.
            CExprList exprs = makeExpressions(exprCtxt, new ParseDescriptor("expression"), params.getOutput().toParamMap());
            Schema schema = makeOutputSchema(params.getOutput().toParamMap(), exprs);
            output = new PatternTargetList(schema, exprs, tupleHandleToStreamName);
        }

        // the predicate must be boolean-valued
        if (predicate != null) {
            // Checked only when the predicate parsed, since predicate is null otherwise.
            errorIfTrue(!predicate.getOriginalExpr().getType().equals(CType.BOOL), predicate.getOriginalExpr(),
                    "Predicate must be a boolean-valued expression.");
        }

        String strWindowSize = params.getWindowSize() != null ? params.getWindowSize().getString() : "";
        try {
            // "5" passes, "0" or "-1" records the positive-size error, and non-numeric text goes
            // to the catch below.
            double winSize = Double.parseDouble(strWindowSize);
            errorIfTrue(winSize <= 0, params.getWindowSize(), "Pattern window size must be positive.");
        }
        catch (NumberFormatException e) {
            getErrors().error(params.getWindowSize(), "Window size must be a number (in seconds)");
        }

        // Only TIME and VALUE window types are supported.
        WindowTypes winType = Loc.unwrap(params.getWindowType());
        errorIfTrue(winType != WindowTypes.TIME && winType != WindowTypes.VALUE, params.getWindowType(),
                Msg.format("Unsupported window type: {0}", params.getWindowType()));

        // getStorageMethod uses the params' storage method and falls back to the App's module
        // storage method when it is NONE, which needs the context to be an OpTypecheckContext.
        return new PatternTypecheckInfo(ctxt.getInputSchemas(), params.getWindowType(), template, inputNames, predicate,
                params.getWindowSize(), getStorageMethod(), interval, output, params.getOrderValue());
    }

    // @see com.melnodor.sb.eventflow.OpTypechecker#doTypecheck(com.melnodor.sb.runtime.App,
    // org.eclipse.core.runtime.IProgressMonitor)
    @Override
    public PatternTypecheckInfo doTypecheck(App app, IProgressMonitor monitor) {
        // The App argument is not used; the context assigned by createTypechecker is used instead.
        return doTypecheck(this.ctxt, monitor);
    }
}
