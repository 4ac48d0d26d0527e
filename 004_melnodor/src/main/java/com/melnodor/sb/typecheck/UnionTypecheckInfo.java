package com.melnodor.sb.typecheck;

import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.convert.NoSQLRepException;
import com.melnodor.sb.convert.SQLRep;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.expr.mapper.FieldMapBuilder;
import com.melnodor.sb.expr.mapper.FieldMapStrategy;
import com.melnodor.sb.expr.mapper.FieldMapUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operators.UnionGenerator;
import com.melnodor.sb.runtime.Operator;
import com.melnodor.sb.util.LocatedItem;

import java.text.MessageFormat;
import java.util.EnumSet;
import java.util.Set;

/**
 * Union has multiple input streams, each requiring its own {@link FieldMapStrategy}
 * in order to get the right data on the right places. This class collects all
 * the specifics about operator Union that go beyond a single output schema.
 * Runtime Unions do not need this information, because the {@link Tuple}s already
 * know their schema, and the tuple mechanism knows how to copy them field by field
 * into a new tuple with a schema supplied at creation time.  Modeling unions however
 * need all this information to set up data flow correctly; the {@link Port}
 * functions that move data lose the mapping information when forwarding data.
 * 
 */
public class UnionTypecheckInfo extends TypecheckInfo 
{
    /** One {@link FieldMapStrategy} per input stream. */
    private final FieldMapStrategy[] mappers;
    
    private final StorageMethod dataStorageMethod;


    /**
     * Constructor deriving the output schema from the input schemas.
     * 
     * @param loc {@link LocatedItem} for the location where modeling port
     *        wiring will be reported,in case of errors.
     * @param inputSchemas One {@link Schema} per {@link InputPort} on the
     *        union.
     * @param allowSuperset Flag to signal whether StreamBase permits or
     *        prohibits union inputs to have fields which are not in the output
     *        schema.
     * @param dataStorageMethod
     * @param errors Output for report messages; does not throw exceptions.
     */
    public UnionTypecheckInfo(
        final LocatedItem loc,
        final Schema[] inputSchemas,
        final boolean allowSuperset,
        final StorageMethod dataStorageMethod,
        final TypecheckErrors errors)
    {
        // Construction never throws. Typecheck failures are reported to errors and leave an empty
        // mapper array, so getMapper then fails for every index.
        this.dataStorageMethod = dataStorageMethod;
        FieldMapBuilder builder = null;
        FieldMapStrategy[] mappers = new FieldMapStrategy[0];
        try {
            // allowSuperset picks the loose union; otherwise the strict union is used. Both take
            // their input schemas in input port order.
            builder = (allowSuperset ? FieldMapUtil.looseUnion(loc, inputSchemas) : FieldMapUtil.strictUnion(loc, inputSchemas));
            mappers = builder.build(inputSchemas);
        } catch (TypecheckException ex) {
        	errors.error(ex);
        }
        this.mappers = mappers;
        // builder stays null when the union itself could not be built; the error is already reported
        setOutputSchema(builder != null ? builder.getOutputSchema() : null);
    }
    
    /**
     * Constructor with an explicit output schema, choosing the coercion
     * options from the allowSuperset flag.
     */
    public UnionTypecheckInfo(
            final LocatedItem loc,
            final Schema[] inputSchemas,
            final Schema outputSchema,
            final boolean allowSuperset,
            final StorageMethod dataStorageMethod,
            final TypecheckErrors errors)
        {
	        // allowSuperset true passes both SUBSET and SUPERSET; false passes only SUBSET.
	        this(loc, inputSchemas, outputSchema, allowSuperset?
	        	EnumSet.of(SchemaUtil.CoercionOptions.SUBSET, SchemaUtil.CoercionOptions.SUPERSET) :
	        	EnumSet.of(SchemaUtil.CoercionOptions.SUBSET),
	        	dataStorageMethod, errors);
        }
    
    /**
     * Constructor used when Union's output is an explicit stream defined
     * in the fragment with schema declaration and  needs to know (a) whether
     * subset is being forbidden, and (b) where these results will be stored,
     * based on the presence or absence of a {@link Lock} that contains the
     * output schema.
     *
     * @param loc {@link LocatedItem} for the location where modeling port
     *        wiring will be reported,in case of errors.
     * @param inputSchemas One {@link Schema} per {@link InputPort} on the union.
     * @param outputSchema {@link Schema} of the union's output, as defined in
     *        the EventFlow for this application fragment.
     * @param options
     * @param dataStorageMethod
     * @param errors
     */
    public UnionTypecheckInfo (
        final LocatedItem loc,
        final Schema[] inputSchemas,
        final Schema outputSchema,
        final Set<SchemaUtil.CoercionOptions> options,
        final StorageMethod dataStorageMethod,
        final TypecheckErrors errors)
    {
	    this.dataStorageMethod = dataStorageMethod;
        FieldMapBuilder builder = null;
        FieldMapStrategy[] mappers = new FieldMapStrategy[0];
        try
        {
        	// With no explicit schema, no mappers are built and the single output port gets a null
        	// schema.
        	if ( outputSchema != null )
        	{
	            // The description is used in messages, for example: the schema "Quotes".
	            builder = new FieldMapBuilder(loc, outputSchema, MessageFormat.format("the schema \"{0}\"", outputSchema.getName()), options, null);
	            mappers = builder.build(inputSchemas);
        	}
        } catch (TypecheckException ex) {
        	errors.error(ex);
        }
        this.mappers = mappers;
        // The caller's schema is used as given, even when building the mappers failed.
        setOutputSchema(outputSchema);            
    }    
    
    /**
     * @param input Index of the {@link InputPort} in question.
     * @return the {@link FieldMapStrategy} for that input.
     */
    public FieldMapStrategy getMapper(final int input) { return mappers[input]; }


    /* ************************************************************************
     * implementation of TypecheckInfo
     * ************************************************************************
     */

	@Override
	public StorageMethod getDataStorageMethod() {
		return this.dataStorageMethod;
	}

    @Override
    public OpGenerator createGenerator()
    {
        // A new generator is created on every call.
        return new UnionGenerator();
    }    
    
    @Override
    protected void printStreamSQLImpl( final SQLRep rep, final Operator operator )
    throws NoSQLRepException
    {
        // Recomputes the loose union of the mapped inputs and warns when it differs from the
        // actual output. "SELECT *" cannot express an explicit output schema. A TypecheckException
        // during this check is dropped, so no warning is given in that case.
        try {
			final Schema[] inputs = new Schema[mappers.length];
			for(int i = 0; i < inputs.length; i++) inputs[i] = mappers[i].getInputSchema();
			final Schema looseSchema = FieldMapUtil.looseUnion(getLocation(), inputs).getOutputSchema();
			if(!looseSchema.equals(getOutputSchema(0)))
				rep.addLineWarning("Cannot convert explicit-schema union, schema may not match");
		} catch (final TypecheckException e) {}

        // Prints, for two inputs a and b: "SELECT * FROM a", "UNION SELECT * FROM b", then "INTO
        // out". The first SELECT has no UNION prefix.
        for ( int i=0; i < operator.getInputCount(); i++ ) {
            if ( i != 0 ) {
                rep.print( "UNION " );
            }
            rep.print( "SELECT * FROM " ).printStreamName(operator.getInput(i).getStream()).println();
        }
        rep.print( "INTO " ).printStreamName(operator.getOutput(0).getStream()).println();;
    }    
}
