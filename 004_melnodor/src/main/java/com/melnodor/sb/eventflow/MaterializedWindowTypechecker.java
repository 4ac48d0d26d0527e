/*
 * Typechecks a materialized window operator: one input and no outputs. It fetches the query table
 * from required data and, for disk storage, checks that the license permits it. It then parses the
 * window size according to the window type: an integer for tuples, and a double for time and
 * value. For value windows it also resolves a value field that must have an interval type.
 * Partition-by keys are accepted only for tuple windows and are parsed against the input. The
 * firstTimeField set through setFirstTimeField before this check is passed through unchanged.
 */
package com.melnodor.sb.eventflow;

import com.melnodor.sb.Schema;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.expr.CFieldDecl;
import com.melnodor.sb.expr.ExprException;
import com.melnodor.sb.expr.Interval;
import com.melnodor.sb.expr.TargetedSimpleExpr;
import com.melnodor.sb.ir.parameters.WindowsParamsIr;
import com.melnodor.sb.ir.visitor.ValidateRequiredVisitorIr;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppQueryTable;
import com.melnodor.sb.runtime.MaterializedWindowTypes;
import com.melnodor.sb.typecheck.MaterializedWindowTypecheckInfo;
import com.melnodor.sb.typecheck.TypecheckInfo;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.license.LicenseHolder;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

@TypeChecker("materializedwindow:operator")
public class MaterializedWindowTypechecker extends OpTypechecker
{
    /**
     * Stays null unless setFirstTimeField was called before doTypecheck.
     */
    private CFieldDecl firstTimeField;

    @Override
    public MaterializedWindowTypecheckInfo doTypecheck(TypecheckingContext ctxt,
            IProgressMonitor monitor)
    {
        requireInputs(1);
        requireOutputs(0);

        WindowsParamsIr params = (WindowsParamsIr) ctxt.getOperatorIr().getOpParams();
        ValidateRequiredVisitorIr.validate(getErrors(), params);

        AppQueryTable appQt = null;

        try
        {
            appQt = (AppQueryTable)ctxt.getRequiredData("querytable");

            // The license check runs only when the query table was found, because a missing one
            // has already jumped to the catch.
            if (appQt.getStorageMethod() == StorageMethod.DISK)
            {
                errorIfTrue(!LicenseHolder.allowFeature("disk query tables"),
                        getLocation(), "Can't use Disk Materialized Windows with this license");
            }
        }
        catch (TypecheckException e)
        {
            getErrors().error(e);
        }

        // validate type
        MaterializedWindowTypes type = null;
        // -1 remains the window size whenever parsing fails or the type matches none of the
        // branches. In that unmatched case, type also stays null.
        double windowSize = -1;
        Schema.Field valueField = null;
        if (params.getType().getValue().equals(MaterializedWindowTypes.TUPLES))
        {
            try {
                // Parsed as an int and widened to double, so "10" gives 10.0, while "10.5" throws
                // NumberFormatException and type is left null.
                windowSize = Integer.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0, params.getWindowSize(),
                        Msg.format("tuple window-size must be > 0, not {0}", windowSize));
                type = MaterializedWindowTypes.TUPLES;
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid integer window-size parameter for by-tuple: {0}", params.getWindowSize()));
            }
        }
        else if (params.getType().getValue().equals(MaterializedWindowTypes.TIME))
        {
            try {
                // Any decimal is accepted for time windows. For example, "0.5" gives 0.5, while
                // "0" parses but fails the > 0 check.
                windowSize = Double.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0.0, params.getWindowSize(),
                        Msg.format("time window-size must be > 0.0, not {0}", windowSize));
                type = MaterializedWindowTypes.TIME;
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid double window-size parameter for by-time: {0}", params.getWindowSize()));
            }
        }
        else if (params.getType().getValue().equals(MaterializedWindowTypes.VALUE))
        {
            Schema inputSchema = ctxt.getInputSchema(0);

            // The value is trimmed before the check, so a value-expression made only of spaces
            // counts as missing.
            errorIfTrue(params.getValueExpression() == null || params.getValueExpression().getString().trim().equals(""), getLocation(),
            		"Missing value-expression");
            try {
                // The value expression is treated as a plain input field name, not a general
                // expression. An unknown name raises TupleException, which is reported here.
                valueField = params.getValueExpression() == null ? null
                        : inputSchema.getField(params.getValueExpression().getString());
            } catch (TupleException e)
            {
            	getErrors().error(params.getValueExpression(),
                        Msg.format("field {0} referenced in value-expression does not exist in input schema", params.getValueExpression()));
            }

            // The interval-type check applies only when a field was found, so a missing field
            // produces just one error.
            errorIfTrue(valueField != null && !Interval.isIntervalType(valueField), params.getValueExpression(),
            		Msg.format("field {0} referenced in value-expression is not of a valid interval type",
            		        valueField != null ? valueField.getName() : params.getValueExpression()));

            try {
                windowSize = Double.valueOf(params.getWindowSize().getString());
                errorIfTrue(windowSize <= 0.0, params.getWindowSize(),
                        Msg.format("value window-size must be > 0.0, not {0}", windowSize));
            } catch (NumberFormatException e) {
                getErrors().error(params.getWindowSize(),
                        Msg.format("Invalid double window-size parameter for by-value: {0}", params.getWindowSize()));
            }
            // Unlike the tuple and time branches, the VALUE type is set even when the window size
            // fails to parse.
            type = MaterializedWindowTypes.VALUE;
        }

        List<TargetedSimpleExpr> partitionByCExprs = null;
        if (params.primaryKeyPartition() != null && !params.primaryKeyPartition().isEmpty())
        {
        	// The partition-by restriction also fires when type is null because tuple window-size
        	// parsing failed.
        	errorIfTrue(type != MaterializedWindowTypes.TUPLES,
                    params.primaryKeyPartition(), "partition-by not supported for materialized windows " +
                    "that are not of type tuple");

        	List<LocatedString> partitionBy = params.primaryKeyPartition().getKey();
            try
            {
                // Partition keys are parsed as expressions over input 0. A parse failure leaves
                // partitionByCExprs null.
                partitionByCExprs = MaterializedWindowTypecheckInfo
                    .makePartitionExpressions(partitionBy, ctxt.newExprContextForInput(INPUT(0)));
            }
            catch (ExprException e)
            {
            	getErrors().error(e);
            }
        }

        return new MaterializedWindowTypecheckInfo(appQt, type, windowSize, valueField, partitionByCExprs, firstTimeField);
    }

    @Override
    protected TypecheckInfo doTypecheck(App app, IProgressMonitor monitor)
    {
        return doTypecheck(ctxt, monitor);
    }

    public void setFirstTimeField(CFieldDecl firstTimeField)
    {
        this.firstTimeField = firstTimeField;
    }
}
