package com.melnodor.sb.typecheck;

import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaValidationException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.expr.ExprUtil;
import com.melnodor.sb.expr.TargetedExpr;
import com.melnodor.sb.expr.TupleFieldRef;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.runtime.OperatorDynamicVariable;
import com.melnodor.sb.runtime.WarningCollector;
import com.melnodor.sb.util.LocatedItem;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Metadata about an operator. Each {@link Operator} in a flow must have an associated
 * TypecheckInfo.
 * 
 */
@SuppressWarnings("deprecation")
public abstract class TypecheckInfo implements LocatedItem
{

	/**
	 * Holds what one StreamSQL generation step needs. Run it through printStreamSQLHonorKeywords
	 * so identifiers that are keywords are handled.
	 */
	public abstract static class GenerateSSQL<TTypeCheckInfo extends TypecheckInfo>
	{
		protected SQLRep rep;
		protected Operator operator;
		protected TTypeCheckInfo typecheckInfo;

		public GenerateSSQL(SQLRep rep, Operator operator, TTypeCheckInfo typecheckInfo)
		{
			this.rep = rep;
			this.operator = operator;
			this.typecheckInfo = typecheckInfo;
		}

		public SQLRep getRep()
		{
			return rep;
		}

		public abstract void generate() throws NoSQLRepException;
	}

	private final OutputSchemaContainer outputSchemas;

	/**
	 * Only setHasErrors changes this; nothing in this class sets it itself.
	 */
	private boolean hasErrors = false;

	/**
	 * No output schemas exist until a subclass calls one of the setOutputSchema methods.
	 */
	protected TypecheckInfo()
	{
		outputSchemas = new OutputSchemaContainer();
	}

	protected TypecheckInfo(Schema outputSchema)
	{
		outputSchemas = new OutputSchemaContainer();
		setOutputSchema(outputSchema);
	}

	protected TypecheckInfo(Schema[] outputSchemas)
	{
		this.outputSchemas = new OutputSchemaContainer();
		setOutputSchemas(outputSchemas);
	}

	public void setHasErrors(boolean hasErrors)
	{
		this.hasErrors = hasErrors;
	}

	public boolean getHasErrors()
	{
		return this.hasErrors;
	}

	/**
	 * Override this method if you want to take into account concurrency settings when deciding what warnings should be produced related mainly to serializing
	 * parts of your own execution. The only way to <strong>not</strong> get warnings about serialization is to set the concurrency to "parallel".
	 * 
	 * @param mdd
	 *            contains what parameters are set for the current dispatch model for the operator
	 * @param wc
	 *            contains warnings that need to be reported if appropriate to your operator, given the current specified concurrency.
	 */
	public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor mdd, WarningCollector wc)
	{
		// By default no warnings are produced, whatever the concurrency setting.
		return;
	}

	/**
	 * Override this method if your operator needs to be expanded into sub-operators before runtime.
	 * 
	 * @param op
	 *            the top-level {@link Operator} this {@link TypecheckInfo} is associated with
	 * @param app
	 *            the application model of which <code>op</code> is a part
	 */
	public List<Item> expand(Operator op, App app) throws TypecheckException
	{
		// Returning null means the operator is used as is and not expanded.
		return null;
	}

	/**
	 * Should this operator be expanded as a submodule?
	 */
	public boolean expandInSubmodule()
	{
		return false;
	}
	
	/**
	 * Allow the operator to specify whether the compiler should check for field name conflicts
	 * between capture fields and the operators input schema fields.
	 * 
	 * In rare situations, you may have designed your applications to rely on capture fields
	 * overwriting same named fields in the input tuple (for example, when taking table fields from a query table).
	 * 
	 * Be aware, if at runtime those conflicts occur, the result is undefined and most likely 
	 * unpredictable.  Unit testing in such situations is recommended.
	 * 
	 * @return true if to enforce the check, false otherwise.
	 * The default behavior is to return false.
	 */
	public boolean checkForCaptureFieldConflict()
	{
		return false;
	}

	/**
	 * Displays the implementation of this operator as StreamSQL. Clients should not produce StreamSQL directly, but instead should call this to produce a
	 * StreamSQL implementation of their operator. <br>
	 * 
	 * @throws NoSQLRepException
	 *             if there is no appropriate SQL representation.
	 */
	public void printStreamSQL(SQLRep rep, Operator operator) throws NoSQLRepException
	{
		// The order matters. Dynamic variable declarations come before the operator statement, and
		// printStreamSQLErrorClause writes the closing ";". printStreamSQLImpl must therefore
		// leave its statement open.
		printDynamicVariablesSQL(rep, operator);
		printStreamSQLImpl(rep, operator);
		printStreamSQLErrorClause(rep, operator);
	}

	protected void printStreamSQLErrorClause(SQLRep rep, Operator operator)
	{
		if (operator.hasErrorPort())
			rep.print(" ERROR INTO ").printStreamName(operator.getErrorStream());
		rep.println(";");
	}

	protected void printDynamicVariablesSQL(SQLRep rep, Operator operator) throws NoSQLRepException
	{
		for (OperatorDynamicVariable dynVar : operator.getDynamicVariables())
		{
			// The warning does not stop output; the declaration is still printed below.
			if (dynVar.getSetterExpr().subExprsOfType(TupleFieldRef.class).contains(dynVar.getTupleFieldRef()))
			{
				rep.addLineWarning(Msg.format("Varible {0} has a self-referential update expression, which is not supported in this version of StreamSQL",
						dynVar.getName()));
			}
			rep.print("DECLARE ").print(dynVar.getName()).print(" ");
			rep.printFieldType(dynVar.getType().createCompleteDataType());
			rep.print(" DEFAULT ").print(dynVar.getInitialExpr());
			rep.print(" UPDATE FROM (SELECT ").print(dynVar.getSetterExpression());
			rep.print(" AS ").print(dynVar.getName());
			rep.print(" FROM ");
			rep.printStreamName(dynVar.getSetterStream());
			rep.println(");");
		}
	}

	protected void printStreamSQLImpl(SQLRep rep, Operator operator) throws NoSQLRepException
	{
		// Operators with no StreamSQL form inherit this, so printStreamSQL fails for them after
		// the dynamic variables are printed.
		throw new NoSQLRepException(operator);
	}

	/**
	 * Execute the given depiction generator in the context of honoring identifier SBKeywords space like: "STREAM", "DESC", etc..
	 * 
	 */
	protected final <T extends TypecheckInfo> void printStreamSQLHonorKeywords(GenerateSSQL<T> generator) throws NoSQLRepException
	{
		// The flag is reset in finally so a failing generator cannot leave keyword handling on for
		// later output. Calls must not be nested: an inner call resets the flag to false while the
		// outer generator is still running.
		try
		{
			ExprUtil.setIsHandleExoticIdentifiers(true);
			generator.generate();
		}
		finally
		{
			ExprUtil.setIsHandleExoticIdentifiers(false);
		}
	}

	/**
	 * Return whether output streams created by this operator should be declared in the StreamSQL. This method can be used by operators which use
	 * {@link #printStreamSQL(SQLRep, Operator)} to disable creation of their output streams.
	 */
	public boolean declareOutputsInSQL()
	{
		return true;
	}

	/**
	 * Return whether this operator should be considered to operate concurrently for the purpose of deadlock analysis.
	 * 
	 * If it is never logically possible for the operator to receive more than one tuple on its input at the same time (for example, an aggregate with a
	 * cutoff), then this method should return false. If it is logically possible for more than one tuple to arrive on an input of the operator (for example,
	 * an aggregate with a timeout), then this method must return true.
	 * 
	 */
	public boolean isConcurrentByDefault()
	{
		return false;
	}

	/**
	 * @return the number of output schemas produced by this operator
	 */
	public int getOutputSchemaCount()
	{
		return outputSchemas.getOutputCount();
	}

	/**
	 * Return the output schema that corresponds to the tuple which would be output by the operator at output port index <code>n</code>.
	 * 
	 * @return the nth output schema, or null if this operator does not produce that many schemas
	 */
	public Schema getOutputSchema(int port)
	{
		// A port at or past the count gives null instead of an exception. Callers must handle null
		// for ports the operator does not produce.
		if (port < outputSchemas.getOutputCount())
			return outputSchemas.getOutputSchema(port);
		else
			return null;
	}

	public Schema[] getOutputSchemas()
	{
		return outputSchemas.getOutputSchemas();
	}

	public void setOutputSchema(Schema.Field[] outputFields)
	{
		setOutputSchema(new Schema(null, outputFields));
	}

	public void setOutputSchema(Schema outputSchema)
	{
		setOutputSchemas(new Schema[] { outputSchema });
	}

	public void setOutputSchemas(Schema[] outputSchemas)
	{
		setOutputSchemas(Arrays.asList(outputSchemas));
	}

	public void setOutputSchemas(List<Schema> newOutputSchemas)
	{
		outputSchemas.setOutputSchemas(newOutputSchemas);
	}

	/**
	 * Subclasses that do not override this report every error at Location.NOWHERE.
	 */
	@Override
	public Location getLocation()
	{
		return Location.NOWHERE;
	}

	/**
     * Create a new schema from the given output list.
     * 
     * @param defaultLoc currently ignored.
     * @param outputs the fields we need to create the SB schema from.
     * @param allowEmpty currently ignored.
     * @return the newly created schema.
     */
    public static Schema createValidatedSchema(LocatedItem defaultLoc, List<TargetedExpr> outputs, boolean allowEmpty) throws TypecheckException
    {
        try
        {
			// The validator is built only for the checks it makes and is then discarded. A
			// validation failure becomes a TypecheckException.
			new Schema.ValidateFieldList<TargetedExpr>(outputs, true)
			{
				@Override
				public String getFieldName(TargetedExpr field)
				{
					assert field.getNameString() != null;
					return field.getNameString();
				}

				@Override
				public Location getFieldLocation(TargetedExpr field)
				{
					return field.getLocation();
				}

				@Override
				public DataType getFieldType(TargetedExpr field)
				{
					return field.getType().getDataType();
				}
			};
        }
        catch (SchemaValidationException e)
        {
            throw new TypecheckException(e);
        }
        List<Schema.Field> outputFields = new ArrayList<Schema.Field>(outputs.size());
        for (TargetedExpr expr : outputs)
        {
            Schema.Field field = expr.getType().createField(expr.getNameString());
            // A null field from createField is reported at the expression's location, naming the
            // type and the field.
            if (field == null)
                throw new TypecheckException(expr.getLocation(), Msg.format("Null value of type {0} for field {1} is not allowed", expr.getType(), expr.getNameString()));
            outputFields.add(field);
        }
        return new Schema(null, outputFields);
        
    }

	/**
	 * @return the storage method that the typecheck info would like to use.
	 */
	public abstract StorageMethod getDataStorageMethod();

	/**
	 * @return the OpGenerator that actually implements this operator
	 */
	public abstract OpGenerator createGenerator();

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("TypecheckInfo [outputSchemas=").append(outputSchemas).append(", hasErrors=").append(hasErrors).append("]");
		return builder.toString();
	}
}
