package com.melnodor.sb.operator.hbase;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Each inbound tuple is a control command, carried out through HBaseAdminManager.
 */
public class HBaseAdminOperator extends HBaseCommonOperator {
	// output schema field names
	public static final String OUTPUT_SCHEMA_FIELD_RESULT = "result"; 
	public static final String OUTPUT_SCHEMA_FIELD_TABLE_NAMES = "tableNames"; 
	
	// control tuple field names
	public static final String COMMAND_FIELD_NAME = "command"; 
	public static final String TABLE_FIELD_NAME = "tableName"; 
	public static final String FAMILIES_FIELD_NAME = "families"; 
	public static final String FAMILY_NAME_FIELD_NAME = "familyName"; 
	public static final String MAX_VERSIONS_FIELD_NAME = "maxVersions"; 
	
	/**
	 * Appended to typecheck errors to describe the expected control tuple layout.
	 */
	public static final String TUPLE_MESSAGE = "contain the following fields " + 
			COMMAND_FIELD_NAME + "(string), " + 
			TABLE_FIELD_NAME + "(string), " + 
			FAMILIES_FIELD_NAME + "(tuple<" + 
					FAMILY_NAME_FIELD_NAME + "(string), " +
					MAX_VERSIONS_FIELD_NAME + "(int, optional)>)";
	
	private String displayName = "TIBCO StreamBase Adapter for Apache HBase";
	private String shortDisplayName = "HBase Admin";

	
	// main tab	
	private String controlTupleFieldName = "";
	
	protected boolean enablePassThroughFields = false;
	protected String passThroughFieldName = "passThroughFields";	
	
	public HBaseAdminOperator() {
		setDisplayName(displayName);
		setShortDisplayName(shortDisplayName);
		
		setDisplayDescription("The HBase Admin operator allows a StreamBase application to " +
								"handle data administration calls to a connected HBase database.");
	}
	
	
	@Override
	public URL getIconResource(Operator.IconKind iconType) {
		URL returnUrl = null;
		
        // Any other icon kind returns null.
        switch(iconType) {
	        case CANVAS_OVERLAY_ICON:
	        	returnUrl = this.getClass().getResource("Admin_48x48.png"); 
	            break;
	        case PALETTE_ICON_LARGE:
	        	returnUrl = this.getClass().getResource("Admin_32x32.png"); 
	            break;
	        case PALETTE_ICON_SMALL:
	        	returnUrl = this.getClass().getResource("Admin_16x16.png"); 
	            break;
        }
        
        return returnUrl;
    }	
	
	
	/**
	 * @return the new manager
	 */
	@Override
	public HBaseCommonManager createManager() {
		return new HBaseAdminManager();
	}
	
	
	/**
	 * 
	 * @param mainName the main name of the schema
	 * @return the family field schema
	 */
	public Schema createAdminFamilyFieldSchema(String mainName) {
		// With "HBase" the schema is named "HBaseAdminFamilySchema"; an empty name gives a schema
		// named "".
		return	new Schema(mainName + (Util.isEmpty(mainName) ? "" : "AdminFamilySchema"), new Schema.Field[]{
					new Schema.Field(FAMILY_NAME_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(MAX_VERSIONS_FIELD_NAME, CompleteDataType.forInt()),
				});
	}
	
	
	/**
	 * 
	 * @param mainName the main name of the schema
	 * @return the admin control schema
	 */
	public Schema createAdminControlSchema(String mainName) {
		// The nested families schema uses the same name, e.g. "HBaseAdminSchema" holding
		// "HBaseAdminFamilySchema".
		return new Schema(mainName + (Util.isEmpty(mainName) ? "" : "AdminSchema"), new Schema.Field[]{
					new Schema.Field(COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TABLE_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(FAMILIES_FIELD_NAME, CompleteDataType.forList(CompleteDataType.forTuple(createAdminFamilyFieldSchema(mainName)))),
				});
	}

	
	/**
	 * create the output schema for the Admin operator
	 */
	protected Schema createOutputSchema() {
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(OUTPUT_SCHEMA_FIELD_RESULT, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(OUTPUT_SCHEMA_FIELD_TABLE_NAMES, CompleteDataType.forStringList()));
		if (enablePassThroughFields) {
			// The pass-through field takes the type of input port 0, so a copy of the whole
			// inbound tuple fits in it.
			fields.add(new Schema.Field(passThroughFieldName, CompleteDataType.forTuple(getInputSchema(0))));
		}
		
		return new Schema("", fields);
	}
	
	
	@Override
	public Schema[] getProposedInputSchemas(String operatorName) {
		// A null or empty operator name falls back to "HBase".
		if (Util.isEmpty(operatorName)) {
			operatorName = "HBase";
		}
		return new Schema[] { 
				createAdminFamilyFieldSchema(operatorName), 
				createAdminControlSchema(operatorName) 
		};
	}
	
	
	@Override
	public void typecheck() throws TypecheckException {
		// The output schema is set before the base typecheck and the control schema checks, so it
		// exists even when those checks throw.
		Schema inputSchema = getInputSchema(0);
		
		// default the output schema
		setOutputSchema(0, createOutputSchema());
		
		// check the base typecheck
		super.typecheck();
		
		try {
			// validate the schemas are correct
			if (Util.isEmpty(controlTupleFieldName)) {
				// if no control field name entered then check for valid control schema
				checkControlSchema(inputSchema);
			}
			else {
				// if the control tuple name is entered then validate the input schema for that field
				if (!inputSchema.hasField(controlTupleFieldName) || inputSchema.getField(controlTupleFieldName).getDataType() != DataType.TUPLE) {
					// The field must be a tuple because its nested schema is validated in place of
					// the whole input.
					throw new PropertyTypecheckException(this, "controlTupleFieldName", "If specified, the Control Tuple Field Name field must exist in the inbound schema and be of type tuple and " + TUPLE_MESSAGE);
				}
				checkControlSchema(inputSchema.getField(controlTupleFieldName).getSchema());
			}
		}
		catch (TupleException e) {
			// this shouldn't happen because we've checked 
		}
	}
	
	
	/**
	 * validate input schema is setup correctly
	 * @param checkSchema
	 */
	private void checkControlSchema(Schema checkSchema) throws PropertyTypecheckException, TupleException {
		String errorMessage = "The inbound schema must " + TUPLE_MESSAGE;
		// command and tableName are only checked for presence, not type; families must be a list
		// of tuples.
		if (// do they have all the fields 
			!checkSchema.hasField(COMMAND_FIELD_NAME) || 
			!checkSchema.hasField(TABLE_FIELD_NAME) ||
			!checkSchema.hasField(FAMILIES_FIELD_NAME) ||
			// check the families field if correct type
			!(checkSchema.getField(FAMILIES_FIELD_NAME).getDataType() == DataType.LIST && checkSchema.getField(FAMILIES_FIELD_NAME).getElementType().getDataType() == DataType.TUPLE)
			) {
			// Every schema failure is reported against controlTupleFieldName, even when no control
			// field is configured.
			throw new PropertyTypecheckException(this, "controlTupleFieldName", errorMessage);
		}
		
		// check that the tuple embedded in the families (that is in the list) is correctly setup
		try {
			Schema familyFieldSchema = checkSchema.getField(FAMILIES_FIELD_NAME).getElementType().getSchema();
			// familyName must be a string. maxVersions may be absent, but if present it must be an
			// int.
			if (familyFieldSchema == null ||
				// check the family name field
				!familyFieldSchema.hasField(FAMILY_NAME_FIELD_NAME) || 
				!(familyFieldSchema.getField(FAMILY_NAME_FIELD_NAME).getDataType() == DataType.STRING)
				) {
				throw new PropertyTypecheckException(this, "controlTupleFieldName", errorMessage);
			}
			// if the max field is not specified then not a problem
			if (familyFieldSchema.hasField(MAX_VERSIONS_FIELD_NAME) && !(familyFieldSchema.getField(MAX_VERSIONS_FIELD_NAME).getDataType() == DataType.INT)) {
				throw new PropertyTypecheckException(this, "controlTupleFieldName", errorMessage);
			}
		}
		catch (TupleException e) {
			// don't need to worry about this at the moment
		}
	}
	
	
	/**
	 * Every input port goes to the manager; the cast holds because createManager returns an
	 * HBaseAdminManager.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		((HBaseAdminManager)manager).control(tuple);
	}
	
	
	public String getControlTupleFieldName() {
		return controlTupleFieldName;
	}


	public void setControlTupleFieldName(String controlTupleFieldName) {
		// Trimming turns a blank entry into an empty one, which selects the whole inbound tuple as
		// the control tuple.
		this.controlTupleFieldName = null == controlTupleFieldName ? null : controlTupleFieldName.trim();
	}


	public boolean getEnablePassThroughFields() {
		return enablePassThroughFields;
	}
	
	
	public void setEnablePassThroughFields(boolean enablePassThroughFields) {
		this.enablePassThroughFields = enablePassThroughFields;
	}
	
	
	public String getPassThroughFieldName() {
		return passThroughFieldName;
	}
	
	
	public void setPassThroughFieldName(String passThroughFieldName) {
		this.passThroughFieldName = passThroughFieldName;
	}	

	
	/**
	 * Returns the same flag as getEnablePassThroughFields.
	 */
	public boolean shouldEnablePassThroughFieldName() {
		return enablePassThroughFields;
	}

	
}//endclass
