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
 * All operators perform two roles.  The first is to control an operator
 * instance's runtime behavior and state.  Modeling infrastructure also needs
 * operators to expose certain kinds of metadata so that the tools can
 * properly model applications that operators participate in.  For the purpose
 * of enabling both the Modeling and Runtime views of an operator to share
 * common code, we have halved the Operator class hierarchy.  One branch of
 * this hierarchy focuses on exposing an operator's metadata, just enough
 * information to be able to create each of the two types of operator
 * instances (Runtime and Modeling) as well as any helpers they require to
 * get their jobs done.  The other branch of this hierarchy is instantiated
 * as the body of all Runtime operators.  Runtime operators can be thought of
 * as wrappers to the bits of functionality needed to actually run the
 * operator.
 * <p>
 * Instances of TypecheckInfo consist largely of the processed expressions
 * that reference are used by the operator at runtime.  Each TypecheckInfo
 * must also know its output schemas as well as how to stream SQL.
 *
 * For example, the TypecheckInfo for a filter will be able to return the
 * boolean predicate used to filter input tuples so that a Runtime version of
 * a filter can be instantiated to evaluate that predicate.  The
 * TypecheckInfo can also inform callers that the Filter operator has one
 * input port and one output port, each corresponding to the same schema.  When
 * a Modeling operator is instantiated, it needs only concern itself with
 * setting up the proper number of ports and fields on those ports.  Modeling
 * operators have no need to evaluate selection predicates or aggregation
 * expressions, therefore the predicate and aggregation expressions need not
 * be encapsulated in the TypecheckInfo object, only the port API.  Lastly,
 * proper SQL streaming involves being able to get to the same bits as
 * Modeling code needs as well as some bits that are significant only at
 * runtime.
 * 
 */
public abstract class TypecheckInfo implements LocatedItem
{
    /**
     * Holds one schema per output port, in port order; every setter replaces the whole set.
     */
    private final OutputSchemaContainer outputSchemas = new OutputSchemaContainer();
    /**
     * Starts false and changes only through setHasErrors; nothing in this class sets it.
     */
    private boolean hasErrors = false;
	
    
    /**
     * Empty constructor -- be sure to use setOutputSchema later!
     */
    protected TypecheckInfo() { }

    /**
     * Construct based on a single output schema.
     * 
     * @param outputSchema Output schema
     */
    protected TypecheckInfo( Schema outputSchema )
    {
        // A single schema becomes a one-element list, so this instance reports exactly one output
        // port.
        setOutputSchema( outputSchema );
    }

    /**
     * Construct based on multiple output schemas.
     * 
     * @param outputSchemas Output schemas in output port order
     */
    protected TypecheckInfo( Schema[] outputSchemas )
    {
        // Arrays.asList throws on a null array, so this constructor needs a non-null array;
        // elements may be null.
        setOutputSchemas( outputSchemas );
    }
    
    /**
     * Only records the flag. Callers decide when an operator counts as having errors.
     */
    public void setHasErrors(boolean hasErrors) {
    	this.hasErrors = hasErrors;
    }

    /**
     * Returns true if there are errors in the underlying operator.
     * 
     * @return the value last set through {@link #setHasErrors}
     */
	public boolean getHasErrors()
	{
		return hasErrors;
	}

	/**
	 * If applicable, generate a warning if the StorageMethod or metadata of any lockSets/states used in this Tuple-at-a-time operator are not configured to be concurrent.
	 * 
	 * @param mdd the ModuleDispatchDescriptor; may be null.
	 * @param wc where to send the warning if one is generated.
	 */
    public void checkForWarningsFromConcurrencySettings(ModuleDispatchDescriptor mdd, WarningCollector wc)
    { }
    
    /**
     * Allow the operator to override adding itself and to possibly replace itself with another TypeCheckInfo instance
     * that this TypeCheckInfo creates when expanding.  This allows an operator to remove itself from {@link App}
     * under certain conditions or replace itself with another {@link Operator} that has {@link TypecheckInfo} that
     * can be used in place of this {@link TypecheckInfo}.
     * 
     * The App that is passed in is put back into a consistent state after each {@link TypecheckInfo} appends itself
     * and it is expected that the expanded instances have their operatorName properly set.
     * 
     * @param operator
     *            {@link Operator} instance that this {@link TypecheckInfo} belongs to.
     * @param app
     *            {@link App} object parent of the operator that makes it's way into the type checking pipeline.
     * @return the list of {@link Item}s that this {@link TypecheckInfo} adds itself to {@link App} if it's
     *         applicable. If the operator does not keep itself in the flow of execution, then this method returns
     *         <code>null</code>.
     * @throws TypecheckException
     */
    public List<Item> expand(Operator operator, App app) throws TypecheckException
    {
        // Default does no expansion. Callers must handle null, which is distinct from an empty
        // list.
        return null;
    }

    /**
     * Used during typecheck to expand Submodule operators that contain {@code FunctionRef}s.  The current implicit
     * contract with {@code FlattenerTransform} and {@code TypecheckInfoVisitor} is that {@code FunctionRefs} will
     * persist into {@code FLATTENING} phase and be expanded in {@code PRODUCTION} phase.  As
     * {@code getFlattenedOperators(App)} may be used during the {@code FLATTENING} phase, it cannot expand
     * {@code Submodule} operators or we will fail {@code FlattenerTransform}'s internal contract that once an app is
     * in {@code FLATTENING} that it must be fully in said phase and cannot contain {@code FunctionRefs}.  Long story
     * short, we refuse to expand {@code Submodule} operators that contain {@code FunctionRef}s until {@code PRODUCTION}
     * phase of {@code TypecheckInfoVisitor}.
     * 
     * @return Returns true if this {@link Operator} needs expansion in {@code PRODUCTION} phase of
     *         {@code TypecheckInfoVisitor}. The default returns false.
     */
    public boolean expandInSubmodule()
    {
        // Default lets expansion happen in any phase. Override to return true only for Submodule
        // operators holding FunctionRefs.
        return false;
    }
    
    /**
     * If applicable, generate an error if the schema contains a field that reserved by the DataStreams capture feature.
     * @return true if a conflict was found; the default returns false.
     */
    public boolean checkForCaptureFieldConflict()
    {
        // Default reports no conflict and emits no error.
        return false;
    }

    /**
     * Generate StreamSQL for this operator, complete with terminating
     * semicolon.  By default, this method prints the dynamic variables, calls
     * {@link #printStreamSQLImpl} to do most of the work, then adds the
     * error clause and the trailing semicolon.
     * 
     * @param rep SQLRep object in which the StreamSQL will be written.
     * @param operator Operator for which StreamSQL is being generated (needed
     * to both associate properly with the output stream(s) and access the
     * operator's name).
     * @throws NoSQLRepException if encountering an operator for which conversion to StreamSQL is not supported.
     */
    public void printStreamSQL( final SQLRep rep, final Operator operator ) throws NoSQLRepException
    {
        // Order matters: the DECLARE statements must come before the operator statement that uses
        // the variables. The error clause must come last because it prints the terminating
        // semicolon, so printStreamSQLImpl must not print one itself.
        printDynamicVariablesSQL( rep, operator );
        printStreamSQLImpl( rep, operator );
        printStreamSQLErrorClause( rep, operator );
    }

    /**
     * Print the ERROR INTO clause and finish the line.
     */
    protected void printStreamSQLErrorClause( final SQLRep rep, final Operator operator )
    {
        // The ERROR INTO clause is added only for operators with an error port. The semicolon
        // below is printed either way.
        if ( operator.hasErrorPort() ) {
            rep.print( " ERROR INTO " ).printStreamName(operator.getErrorStream());
        }
        rep.println(";");
    }

    /**
     * Print the dynamic variables used by this operator.  Each variable is
     * printed as its own DECLARE statement, terminated by ");" and a new line.
     */
    protected void printDynamicVariablesSQL( final SQLRep rep, final Operator operator )
    throws NoSQLRepException
    {
        // No dynamic variables means nothing is printed here.
        for (final OperatorDynamicVariable dynVar : operator.getDynamicVariables()) {
            // Detects a setter expression that reads the variable's own field. It only adds a
            // warning; the DECLARE is still printed.
            if (dynVar.getSetterExpr().subExprsOfType(TupleFieldRef.class).contains(dynVar.getTupleFieldRef())) {
                rep.addLineWarning(Msg.format("Varible {0} has a self-referential update expression, " +
                		"which is not supported in this version of StreamSQL", dynVar.getName()));
            }
            // Produces, for example, "DECLARE v int DEFAULT 0 UPDATE FROM (SELECT v + 1 AS v FROM
            // s);", one statement per variable, each ending with a new line.
            rep.print( "DECLARE " ).print( dynVar.getName() ).print( " " );
            rep.printFieldType( dynVar.getType().createCompleteDataType() );
            rep.print( " DEFAULT ").print( dynVar.getInitialExpr() );
            rep.print( " UPDATE FROM (SELECT " ).print( dynVar.getSetterExpression());
            rep.print( " AS " ).print( dynVar.getName() );
            rep.print( " FROM " );
            rep.printStreamName( dynVar.getSetterStream() );
            rep.println( ");" );
        }
        
    }
    
    /**
     * Implement in subclass to generate StreamSQL for the operator, minus the
     * trailing semicolon and minus the dynamic variables.  By default, we
     * assume the operator cannot be converted to StreamSQL, and therefore we
     * throw an exception.
     * 
     * @param rep SQLRep object in which the StreamSQL will be written.
     * @param operator Operator for which StreamSQL is being generated (needed
     * to both associate properly with the output stream(s) and access the
     * operator's name).
     * @throws NoSQLRepException unless overriden, this method always throws an
     * exception when called for a specific operator.
     */
    protected void printStreamSQLImpl( final SQLRep rep, final Operator operator )
    throws NoSQLRepException
    {
        // By default, we assume that an operator does not have a StreamSQL representation...
        throw new NoSQLRepException(operator);
    }

    /**
     * Bundles the arguments needed to print StreamSQL so that generate() can be run under
     * printStreamSQLHonorKeywords. The type parameter lets subclasses reach their own
     * TypecheckInfo subtype without casting.
     */
    public static abstract class GenerateSSQL<TTypeCheckInfo extends TypecheckInfo> {
    	
    	protected SQLRep rep;
    	protected Operator operator;
    	protected TTypeCheckInfo typecheckInfo;
    	
    	public GenerateSSQL(SQLRep rep, Operator operator, TTypeCheckInfo typecheckInfo) {
    		this.rep = rep;
    		this.operator = operator;
    		this.typecheckInfo = typecheckInfo;
    	}
    	
        public SQLRep getRep()
        {
            return rep;
        }
    	
    	/**
    	 * Must print all of its StreamSQL inside this call, because the keyword handling is
    	 * switched on only while it runs.
    	 */
    	public abstract void generate() throws NoSQLRepException;
    }
    
    /**
     * Print StreamSQL having filtered out keywords.  Do not call other
     * printStreamSQL methods within this code, or else they will print the
     * wrong things.
     * <p>
     * This method calls the generator's {@code generate()} method after
     * setting the static keyword filter on, and turns it off again afterwards.
     *
     * @param something - something that can print StreamSQL.  This will
     * probably be the SQL form for a submodule.
     */
    protected final <T extends TypecheckInfo> void printStreamSQLHonorKeywords(GenerateSSQL<T> something)
    throws NoSQLRepException
    {
        // The flag is set through a static call, so it affects every expression printed until it
        // is reset. The finally block resets it even when generate() throws. A nested call would
        // turn it off as soon as the inner call returns, which is why other printStreamSQL methods
        // must not be called inside generate().
        try {
            ExprUtil.setIsHandleExoticIdentifiers(true);
            something.generate();
        } finally {
            ExprUtil.setIsHandleExoticIdentifiers(false);
        }
    }

    /**
     * Return true if the operator has any declared outputs that should be
     * declared in StreamSQL; override to return false otherwise.
     */
    public boolean declareOutputsInSQL()
    {
        // Default declares outputs; operators whose outputs must not appear as declarations return
        // false.
        return true;
    }

    /**
     * How many outputs are there?
     * @see #getOutputSchemas
     */
    public int getOutputSchemaCount()
    {
        return outputSchemas.getOutputCount();
    }

    /**
     * Get the schema at the specified output port.
     *
     * @param port Port number (zero-based).
     * @return The corresponding schema, or null if there is no such port.
     */
    public Schema getOutputSchema(final int port)
    {
        // Any port at or past the count returns null instead of throwing. Ports below zero are not
        // checked here.
        if (port < outputSchemas.getOutputCount()) {
            return outputSchemas.getOutputSchema(port);
        } else {
            return null;
        }
    }

    /**
     * Get output schemas for this operator.
     * 
     * @return Array of output schemas, one per output port in the operator
     *         instance.
     */
    public Schema[] getOutputSchemas()
    {
        // Gives one entry per output port, in port order.
        return outputSchemas.getOutputSchemas();
    }

    /**
     * Set output schema, building a schema from the given fields.
     * 
     * @param outputFields Fields for the output schema
     */
    public void setOutputSchema(final Schema.Field[] outputFields)
    {
        // The built schema has a null name; only the field list is given.
        setOutputSchema(new Schema(null, outputFields));
    }

    /**
     * Set a single output schema.
     * 
     * @param outputSchema Output schema
     */
    public void setOutputSchema(final Schema outputSchema)
    {
        // Replaces all existing output schemas with this one, leaving exactly one port.
        setOutputSchemas(new Schema[] { outputSchema });
    }

    /**
     * Set output schemas.
     * 
     * @param outputSchemas Array of output schemas, one per output port in the
     *            operator instance.
     */
    public void setOutputSchemas(final Schema[] outputSchemas)
    {
        // The list is a fixed-size view of the caller's array, passed straight to the container.
        setOutputSchemas(Arrays.asList(outputSchemas));
    }

    /**
     * Set output schemas.
     * 
     * @param newOutputSchemas List of output schemas, one per output port in the
     *            operator instance.
     */
    public void setOutputSchemas(final List<Schema> newOutputSchemas)
    {
        // Replaces the previous schemas as a whole; ports are never merged.
        outputSchemas.setOutputSchemas(newOutputSchemas);
    }

    /**
     * Implementation of {@link LocatedItem}.
     * 
     */
    @Override
	public Location getLocation()
    {
        // Default has no source location. Operators with a real location override this.
        return Location.NOWHERE;
    }

    /**
     * Only a few operators are concurrent by default.
     * 
     * @return true if this is concurrent by default
     */
    public boolean isConcurrentByDefault(){ return false; }
    
    /** Helper method for constructors of inheriting classes. Used to validate the
     * fields of the schema and raises an exception if there are any errors.
     *
     * @param defaultLoc location to use in case a given expr does not have a
     * location attached.
     * @param outputs the expressions that make up the fields of the schema
     * @param allowEmpty whether empty output lists are allowed; empty lists
     * are currently always accepted.
     * @return the validated schema
     * @throws TypecheckException
     */
    public static Schema createValidatedSchema(
        final LocatedItem defaultLoc,
        final List<TargetedExpr> outputs,
        final boolean allowEmpty)
    throws TypecheckException {
        
        // first validate the expressions' names and types
        try {
            // The validator is built and then discarded, so the checks run during construction.
            // Failures arrive as SchemaValidationException. Empty lists are always passed as
            // allowed, whatever allowEmpty says.
            new Schema.ValidateFieldList<TargetedExpr>(outputs, true /* Allow empty */) {
                @Override
                public String getFieldName(final TargetedExpr field) {
                    // Assertions run only with assertions enabled, so a null name is not stopped
                    // here otherwise.
                    assert(field.getNameString() != null);
                    return field.getNameString();
                }
                @Override
                public Location getFieldLocation(final TargetedExpr field) {
                    return field.getLocation();
                }
				@Override
				public DataType getFieldType(final TargetedExpr field) {
					return field.getType().getDataType();
				}
            };
        }
        catch (SchemaValidationException ex) {
            // Converted so callers only have to handle TypecheckException.
            throw new TypecheckException(ex);
        }

        // now actually build the new schema
        final List<Schema.Field> outputFields = new ArrayList<Schema.Field>(outputs.size());
        for (final TargetedExpr expr : outputs) {
            final Schema.Field field = expr.getType().createField(expr.getNameString());
            // createField returned null for this expression's type. The error is reported at the
            // expression's own location, not at defaultLoc.
            if (field == null) {
                throw new TypecheckException(expr.getLocation(), Msg.format(
                    "Null value of type {0} for field {1} is not allowed",
                    expr.getType(), expr.getNameString()));
            }
            outputFields.add(field);
        }
        // The result is an unnamed schema.
        return new Schema(null, outputFields);
    }

    /**
     * Every concrete operator must state where its data is stored.
     */
    public abstract StorageMethod getDataStorageMethod();

    public abstract OpGenerator createGenerator();

	@Override
    public String toString()
    {
        // Used for diagnostics only; the output uses the container's toString.
        return "TypecheckInfo [outputSchemas=" + outputSchemas + ", hasErrors=" + hasErrors + "]";
    }
}
