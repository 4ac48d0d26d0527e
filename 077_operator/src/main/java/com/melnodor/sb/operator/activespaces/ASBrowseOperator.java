/*
 * Defines the browse operator's settings and schemas. Its command input has optional filter,
 * distributionScope and timeScope strings, and its results carry each browsed space tuple plus an
 * optional passthrough. The operator also holds the optional prefetch, query limit and browser
 * type properties. ASBrowseHelper, named by getHelperClassName, reads these properties when it
 * starts a browse, and it checks isPrefetchSet and isQueryLimitSet before calling the matching
 * getters. A null prefetch or queryLimit means the property was left empty.
 */
package com.melnodor.sb.operator.activespaces;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.adapter.IInputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;

import java.util.ArrayList;
import java.util.List;

public class ASBrowseOperator extends ASOperatorBase implements IInputAdapter
{
    private static final long serialVersionUID = 8484505777135424332L;

    /**
     *
     * Number of tuples to prefetch when browsing
     * 
     */
    Long       prefetch    = null;
    
    /**
     *
     * Maximum number of tuples returned when browsing
     * 
     */
    Long       queryLimit    = null;
    
    // Parameter -- OPERATOR_SHORT_NAME: Operator short name
    protected String OPERATOR_SHORT_NAME = "TIBCO ActiveSpaces 2 Browse";
    
    // Parameter -- OPERATOR_NAME: Operator long name
    protected String OPERATOR_NAME = "TIBCO StreamBase Operator for TIBCO ActiveSpaces 2 Browse Operations";  
        
    /**
     * Each browse mode pairs a display label, returned by toString, with the constant name that
     * ASBrowseHelper passes to Enum.valueOf on the ActiveSpaces BrowserType enum, so enumString
     * must match a constant there exactly; for example, OP_TAKE gives TAKE.
     */
    public enum SupportedBrowserTypes 
    {
        OP_GET("Get", "GET"),
        OP_TAKE("Take", "TAKE"),
        OP_LOCK("Lock", "LOCK");

        private final String op;
        private final String enumString;

        SupportedBrowserTypes(String opname, String enumStr) 
        {
            this.op = opname;
            this.enumString = enumStr;
        }

        @Override
        public String toString() 
        {
            return op;
        }
        public String getEnumName()
        {
            return enumString;
        }
        
    }
    
    /**
     *
     * Type of operation used for browsing
     * 
     */
    private SupportedBrowserTypes browserType = SupportedBrowserTypes.OP_GET; // default op_name

    public ASBrowseOperator()
    {
        setPortHints(1, 1);
        setShortDisplayName(OPERATOR_SHORT_NAME);
        setDisplayName(OPERATOR_NAME);
        setDisplayDescription("Browse, which lists some or all tuples in the Space");
    }

    /**
     * The suggested schema name is built from mainName, so Browse gives BrowseCommandInputSchema,
     * and all three command fields are strings.
     */
    public Schema[] getProposedInputSchemas(String mainName) 
    {
    	Schema sch = new Schema(mainName + "CommandInputSchema", new Schema.Field[] {
        								new Schema.Field("filter", CompleteDataType.forString()),
        								new Schema.Field("distributionScope", CompleteDataType.forString()),
        								new Schema.Field("timeScope", CompleteDataType.forString())
        							});

        return new Schema[] { sch }; 
    }  
    
    protected void validateCmdSchema(Schema cmdSchema, Schema nested) throws TypecheckException
    {
        // Basically everything is optional for a browse command
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "filter", false);
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "distributionScope", false);
        AdapterUtil.ensureFieldExists(cmdSchema, DataType.STRING, "timeScope", false);
    }	

    /**
     * The browsed space tuple goes in asTuple, typed by the configured space tuple schema.
     * Passthrough is added only when the command schema has one, so a result schema has one or two
     * fields.
     */
    protected Schema createResultsSchema() 
    {
        List<Schema.Field> fields = new ArrayList<Schema.Field>();
        Schema asSch = getActiveSpacesTupleSchema();
        fields.add(new Schema.Field("asTuple", CompleteDataType.forTuple(asSch)));

        Schema ptSch = getPassthroughField(cmdSchema);
        if (ptSch != null)
            fields.add(new Schema.Field("passthrough", CompleteDataType.forTuple(ptSch)));

        return new Schema(null, fields);
    }

    protected String getHelperClassName()
    {
        return "com.melnodor.sb.operator.activespaces.ASBrowseHelper";
    }

	public boolean isPrefetchSet() {
		return (prefetch != null);
	}
	
	/**
	 * Unboxes prefetch, so it throws if called while the property is unset; callers must check
	 * isPrefetchSet first.
	 */
	public long getPrefetch() {
		return (long)prefetch;
	}

	public void setPrefetch(long numTuples) {
		this.prefetch = numTuples;
	}

    public boolean isQueryLimitSet() {
        return (queryLimit != null);
    }
    
    /**
     * Same unboxing rule as getPrefetch. ASBrowseHelper applies the limit only when it is set and
     * greater than zero, so 0 leaves the ActiveSpaces default in place.
     */
    public long getQueryLimit() {
        return (long)queryLimit;
    }

    public void setQueryLimit(long numTuples) {
        this.queryLimit = numTuples;
    }

    public SupportedBrowserTypes getBrowserType() {
        return browserType;
    }

    public void setBrowserType(SupportedBrowserTypes bt) {
        this.browserType = bt;
    }
    
}
