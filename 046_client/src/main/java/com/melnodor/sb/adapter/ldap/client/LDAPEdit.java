/*
 * Turns tuples arriving on up to four input ports into LDAP add, modify, modify-DN and delete
 * requests, sends each through a connection pool looked up per tuple, and reports the outcome as a
 * status message. Typecheck assigns port indices to the enabled operations in a fixed order and
 * checks each input schema; until it runs, every port index field holds -1 and processTuple routes
 * nothing. Each operation reads the DN, builds its attributes, modifications or rename details and
 * controls from the tuple, and catches its own failures, sending them to the status port with the
 * tuple attached. The schema builders produce both the proposed input schemas and the reference
 * schemas typecheck compares against.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.unboundid.asn1.ASN1GeneralizedTime;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.AddRequest;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DeleteRequest;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.LDAPResult;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;
import com.unboundid.ldap.sdk.ModifyDNRequest;
import com.unboundid.ldap.sdk.ModifyRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The LDAPEdit adapter performs updates on LDAP entries: Add, Modify, ModifyDN (rename and/or move to a new
 *   parent) and Delete. To update an entry, the adapter needs the DN plus the new or updated attributes, or
 *   the new RDN for a rename, or only the DN for a delete. The LDAP connection is obtained from a connection
 *   adapter, which manages the connection pool.
 * <p/>
 * 
 * Each input schema may have an optional field named ConnectionAdapter which selects the connection adapter
 *   to be used for the LDAP connection.
 * <p/>
 * 
 * Each update type (Add, Modify, ModifyDN, Delete) has its own input port, which can be enabled or disabled
 *   through the corresponding enable property. Input ports are assigned in order to the enabled update types.
 * <p/>
 * 
 * The following are the proposed schemas.
 * 
 * The Attributes field may be a tuple of attribute values or a list of name/values tuples.
 * <p/>
 * 
 * Add
 * 		- ConnectionAdapter <-- The name of the adapter that is to be used for the LDAP connection
 * 		- dn
 * 		- attributes
 * 		- controls
 * 
 * Modify
 * 		- ConnectionAdapter <-- The name of the adapter that is to be used for the LDAP connection
 * 		- dn
 * 		- attributes
 * 		- controls
 * 
 * ModifyDN
 * 		- ConnectionAdapter <-- The name of the adapter that is to be used for the LDAP connection
 * 		- dn
 * 		- new rdn
 * 		- delete old rdn
 * 		- new superior dn
 * 		- controls
 * 
 * Delete
 * 		- ConnectionAdapter <-- The name of the adapter that is to be used for the LDAP connection
 * 		- dn
 * <p/>
 * 
 * For each processed input tuple the result is reported on the status output port.
 */
public class LDAPEdit extends LDAPConnectedBase
{
	private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for LDAP Edit";
	private static final String SHORT_DISPLAY_NAME = "LDAP Edit";
	
	/**
	 * Field names used in the input schemas.
	 */
	private static final String FIELD_DN						= "DN";
	/**
	 * Attributes may be a tuple whose own fields are the LDAP attributes, or a list of tuples; the
	 * three names below are the fields of those list elements, with ModificationType used only by
	 * Modify.
	 */
	private static final String FIELD_ATTRIBUTES				= "Attributes";
	private static final String FIELD_ATTRIBUTE_MODIFICATION_TYPE = "ModificationType";
	private static final String FIELD_ATTRIBUTE_NAME			= "Name";
	private static final String FIELD_ATTRIBUTE_VALUES			= "Values";
	
	/**
	 * Controls is a list of tuples with these three fields, and each element with an OID becomes
	 * one request control.
	 */
	private static final String FIELD_CONTROLS 						= "Controls";
	private static final String FIELD_CONTROLS_OID 					= "OID";
	private static final String FIELD_CONTROLS_CRITICAL 			= "Critical";
	private static final String FIELD_CONTROLS_VALUE 				= "Value";
	
	/**
	 * Read only on the ModifyDN port; NewRDN is required at run time, while the other two fall
	 * back to false and null when absent or null.
	 */
	private static final String FIELD_NEW_RDN 						= "NewRDN";
	private static final String FIELD_DELETE_OLD_RDN 				= "DeleteOldRDN";
	private static final String FIELD_NEW_SUPERIOR_DN 				= "NewSuperiorDN";
		
	/**
	 * Constants for the status output port returns.
	 */
	private static final String STATUS_DELETE_COMPLETE 		= "Delete Complete";
	/**
	 * Status names passed as the first argument of onStatus; each operation has a Complete form
	 * for a server result and an Error form for anything that stopped it.
	 */
	private static final String STATUS_DELETE_ERROR 		= "Delete Error";

	private static final String STATUS_MODIFY_DN_COMPLETE 	= "ModifyDN Complete";
	private static final String STATUS_MODIFY_DN_ERROR 		= "ModifyDN Error";

	private static final String STATUS_MODIFY_COMPLETE 		= "Modify Complete";
	private static final String STATUS_MODIFY_ERROR 		= "Modify Error";

	private static final String STATUS_ADD_COMPLETE 		= "Add Complete";
	private static final String STATUS_ADD_ERROR 			= "Add Error";

	/**
	 * Keys of the name/value pairs in the status string arrays; the Result fields are left blank
	 * when no LDAP result code is available.
	 */
	private static final String STATUS_FIELD_ERROR 				= "Error";
	private static final String STATUS_FIELD_MESSAGE_ID 		= "MessageId";
	private static final String STATUS_FIELD_DIAGNOSTIC_MESSAGE = "DiagnosticMessage";
	private static final String STATUS_FIELD_RESULT_NAME 		= "ResultName";
	private static final String STATUS_FIELD_RESULT_CODE 		= "ResultCode";
	private static final String STATUS_FIELD_TUPLE 				= "Tuple";
	
	/**
	 * Port index typecheck assigned to each operation, or -1 when the operation is disabled or
	 * typecheck has not run; processTuple compares the incoming port against these.
	 */
	public int addInputPort = -1;
	public int modifyInputPort = -1;
	public int modifyDNInputPort = -1;
	public int deleteInputPort = -1;
	
	/*
	 * The following properties enable or disable the edit input ports.
	 */
	public boolean enableAdd = true;
	/**
	 * Disabling any of these flags shifts the port index of every later operation in the Add,
	 * Modify, ModifyDN, Delete order at the next typecheck.
	 */
	public boolean enableModify = true;
	public boolean enableModifyDN = true;
	public boolean enableDelete = true;
	
	/**
	 * Sets up the initial properties for the adapter to use on the tile.
	 */
	public LDAPEdit()
	{
		super();
		// Port hints: four input ports and one output port
		this.setPortHints(4, 1);
		// The display name is shown on the Tile in the canvas
		this.setDisplayName(DISPLAY_NAME);
		this.setShortDisplayName(SHORT_DISPLAY_NAME);
		this.setDisplayDescription("The Input Adapter for LDAP Add Modify Delete allows StreamBase applications " +
				"to connect to LDAP and add, modify, and delete entries.");
	}
	
	/**
	 * Counts only the enabled operations, so the tile exposes between zero and four inputs; the
	 * count equals the number of indices typecheck hands out, even though the flags are tested in
	 * a different order here.
	 */
	@Override
	public int getInputPortCounts()
	{
		int portCount = 0;

		if (getEnableAdd()) portCount++;
		if (getEnableDelete()) portCount++;
		if (getEnableModify()) portCount++;
		if (getEnableModifyDN()) portCount++;

		return portCount;
	}
	
	@Override
	public int getOutputPortCounts()
	{
		return 1;
	}
	
	protected String[] getModificationTypeValidValuesList()
	{
		// One entry per constant of the SDK enum, joined into the description of the
		// ModificationType field.
		return Arrays.stream(ModificationType.values()).map(e -> e.toString()).toArray(String[]::new);
	}
	
	/**
	 * Builds the element schema for the list form of Attributes: Name, then ModificationType when
	 * includeModificationType is true, then Values as a list of strings. Add uses the form without
	 * the type, Modify the form with it.
	 */
	protected Schema createAttributeNameValuePair(String mainName, boolean includeModificationType)
	{
		// A null or empty mainName falls back to "LDAP" so every proposed schema name still gets a
		// prefix; the same fallback repeats in each builder below.
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(new Schema.Field(FIELD_ATTRIBUTE_NAME, CompleteDataType.forString()));
		if (includeModificationType)
		{
			// The description spells out the accepted values, which getModificationTypeFromTuple
			// matches without regard to case.
			fields.add(new Schema.Field(FIELD_ATTRIBUTE_MODIFICATION_TYPE, "Valid values are: " + String.join(",", getModificationTypeValidValuesList()), CompleteDataType.forString()));
		}
		fields.add(new Schema.Field(FIELD_ATTRIBUTE_VALUES, CompleteDataType.forStringList()));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "AttributeSchema"), fields.toArray(new Schema.Field[0]));
	}
	
	/**
	 * Element schema for the Controls list: OID string, Critical flag and Value string, which
	 * getControlsFromTuple turns into SDK Control objects.
	 */
	protected Schema createControlsSchema(String mainName)
	{
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(new Schema.Field(FIELD_CONTROLS_OID, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_CONTROLS_CRITICAL, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(FIELD_CONTROLS_VALUE, CompleteDataType.forString()));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "ControlsSchema"), fields.toArray(new Schema.Field[0]));
	}
	
	/**
	 * Reference schema for the Add port. Typecheck passes includeAtributes false because the
	 * Attributes field is checked separately by typecheckAttributeFieldSchema; the proposed schema
	 * passes true so users see the list form.
	 */
	protected Schema createAddSchema(String mainName, boolean includeAtributes)
	{
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		if (includeAtributes)
		{
			// The nested element schema is named from mainName + "Add", the same name
			// getProposedInputSchemas gives its standalone copy, so both produce one schema name.
			fields.add(new Schema.Field(FIELD_ATTRIBUTES, CompleteDataType.forList(CompleteDataType.forTuple(createAttributeNameValuePair(mainName + "Add", false)))));
		}
		fields.add(new Schema.Field(FIELD_CONTROLS, CompleteDataType.forList(CompleteDataType.forTuple(createControlsSchema(mainName)))));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "AddSchema"), fields.toArray(new Schema.Field[0]));
	}
	
	/**
	 * Same shape as the Add schema, but the attribute elements carry ModificationType because each
	 * listed attribute can use its own kind of modification.
	 */
	protected Schema createModifySchema(String mainName, boolean includeAtributes)
	{
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		if (includeAtributes)
		{
			fields.add(new Schema.Field(FIELD_ATTRIBUTES, CompleteDataType.forList(CompleteDataType.forTuple(createAttributeNameValuePair(mainName + "Modify", true)))));
		}
		fields.add(new Schema.Field(FIELD_CONTROLS, CompleteDataType.forList(CompleteDataType.forTuple(createControlsSchema(mainName)))));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "ModifySchema"), fields.toArray(new Schema.Field[0]));
	}
	
	/**
	 * ModifyDN has no Attributes field; DeleteOldRDN is a boolean and NewSuperiorDN an optional
	 * new parent DN.
	 */
	protected Schema createModifyDNSchema(String mainName)
	{
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();

		
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_NEW_RDN, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DELETE_OLD_RDN, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(FIELD_NEW_SUPERIOR_DN, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_CONTROLS, CompleteDataType.forList(CompleteDataType.forTuple(createControlsSchema(mainName)))));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "ModifyDNSchema"), fields.toArray(new Schema.Field[0]));
	}
	
	/**
	 * Delete defines only the connection adapter name and DN; there is no Controls field, and
	 * delete builds its request from the DN alone.
	 */
	protected Schema createDeleteSchema(String mainName)
	{
		if (Util.isEmpty(mainName)) mainName = "LDAP";
		
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "DeleteSchema"), fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Returns seven schemas, with the nested element schemas listed before the Add and Modify
	 * schemas that contain them.
	 */
	public Schema[] getProposedInputSchemas(String mainName)
	{
		
		return new Schema[]
		{
			createModifyDNSchema(mainName),
			createControlsSchema(mainName),
			createAttributeNameValuePair(mainName + "Add", false),
			createAttributeNameValuePair(mainName + "Modify", true),
			
			createAddSchema(mainName, true),
			createModifySchema(mainName, true),
			createDeleteSchema(mainName),
		};
	}
	
	/**
	 * Runs the base class checks, then assigns port indices and validates each enabled port's
	 * schema. Example: with Modify disabled, Add gets port 0, ModifyDN port 1 and Delete port 2,
	 * and modifyInputPort stays -1.
	 */
	@Override
	public void typecheck() throws TypecheckException
	{
		super.typecheck();
		
		// Input ports are assigned in order to the enabled edit types
		
		int inportPort = 0;
		// Reset on every typecheck so an operation disabled since the last run no longer claims a
		// port index that now belongs to another operation.
		addInputPort = -1;
		modifyInputPort = -1;
		modifyDNInputPort = -1;
		deleteInputPort = -1;
		
		if (getEnableAdd())
		{
			// This section validates the schema (its fields) columns and its Types
			addInputPort = inportPort++;
			{
				// Fields that may be omitted from the input schema
				Set<String> optionalAddFields =  new HashSet<String>(Arrays.asList(new String[] {"ConnectionAdapter", FIELD_CONTROLS}));
				
				// Delegate the schema validation to the AdapterUtil
				AdapterUtil.validateSchema(this, "Add", createAddSchema("", false),
						removeAttributeFieldFromSchema(getInputSchema(addInputPort)), true,
						addInputPort, "Add",
						optionalAddFields, false, null);
				
				// After the rest of the schema passes, the Attributes field is checked on its own
				// in Add form, with no modification type required.
				typecheckAttributeFieldSchema(getInputSchema(addInputPort), false);
			}
		}
		
		// ModificationType is listed as optional for the general check below; whether it must
		// exist depends on the shape of Attributes and is enforced by
		// typecheckAttributeFieldSchema.
		if (getEnableModify())
		{
			// This section validates the schema (its fields) columns and its Types
			modifyInputPort = inportPort++;
			{
				// Fields that may be omitted from the input schema
				Set<String> optionalModifyFields =  new HashSet<String>(Arrays.asList(new String[] {"ConnectionAdapter", FIELD_ATTRIBUTE_MODIFICATION_TYPE, FIELD_CONTROLS}));
	
				// Delegate the schema validation to the AdapterUtil
				AdapterUtil.validateSchema(this, "Modify", createModifySchema("", false),
						removeAttributeFieldFromSchema(getInputSchema(modifyInputPort)), true,
						modifyInputPort, "Modify",
						optionalModifyFields, false, null);
				
				// Modify form: the list elements, or the top level of the input when Attributes is
				// a tuple, must carry a ModificationType string.
				typecheckAttributeFieldSchema(getInputSchema(modifyInputPort), true);

			}
		}
		
		// ModifyDN and Delete inputs have no Attributes field, so their input schemas go to
		// validateSchema whole.
		if (getEnableModifyDN())
		{
			// This section validates the schema (its fields) columns and its Types
			modifyDNInputPort = inportPort++;
			{
				// Fields that may be omitted from the input schema
				Set<String> optionalModifyDNFields =  new HashSet<String>(Arrays.asList(new String[] {"ConnectionAdapter", FIELD_DELETE_OLD_RDN, FIELD_NEW_SUPERIOR_DN, FIELD_CONTROLS}));
	
				// Delegate the schema validation to the AdapterUtil
				AdapterUtil.validateSchema(this, "ModifyDN", createModifyDNSchema(""), getInputSchema(modifyDNInputPort),
						true, modifyDNInputPort, "ModifyDN",
						optionalModifyDNFields, false, null);
			}
		}
		
		if (getEnableDelete())
		{
			// This section validates the schema (its fields) columns and its Types
			deleteInputPort = inportPort++;
			{
				// Fields that may be omitted from the input schema
				Set<String> optionalDeleteFields =  new HashSet<String>(Arrays.asList(new String[] {"ConnectionAdapter"}));
				
				// Delegate the schema validation to the AdapterUtil
				AdapterUtil.validateSchema(this, "Delete", createDeleteSchema(""), getInputSchema(deleteInputPort),
						true, deleteInputPort, "Delete",
						optionalDeleteFields, false, null);
			}
		}
	}
	
	/*
	 * Returns a copy of the schema without the Attributes field, which is typechecked separately.
	 */
	private Schema removeAttributeFieldFromSchema(Schema schema)
	{
		// Copies every field except Attributes, matched ignoring case, so validateSchema sees the
		// rest of the input without the one field whose type may vary.
		List<Schema.Field> fields = new ArrayList<Schema.Field>();
		for (Schema.Field field : schema.getFields())
		{
			if (! field.getName().equalsIgnoreCase(FIELD_ATTRIBUTES))
			{
				fields.add(field);
			}
		}
		// The copy is unnamed because it exists only for comparison during typecheck.
		return new Schema("", fields);
	}
	
	/**
	 * Accepts a missing Attributes field, any tuple as Attributes, or a list of tuples with the
	 * required element fields; for Modify with the tuple form it also needs a top-level
	 * ModificationType string. Every other shape throws.
	 */
	private void typecheckAttributeFieldSchema(Schema schema, boolean checkModifyType) throws TypecheckException
	{
		try
		{
			// Built once so each failing branch throws the same text; for Modify it reads
			// "list<tuple<Name string, ModificationType string, Values list<string>>>", for Add
			// the middle part is omitted.
			TypecheckException attributeException = new TypecheckException(
					String.format("The %s field must be a tuple or list<tuple<%s string, %s%s list<string>>>", 
							FIELD_ATTRIBUTES, 
							FIELD_ATTRIBUTE_NAME, 
							checkModifyType ? String.format("%s string, ", FIELD_ATTRIBUTE_MODIFICATION_TYPE): "", 
							FIELD_ATTRIBUTE_VALUES));
							
			// A missing Attributes field passes; add then sends an entry with no attributes and
			// modify reports that no modifications were given.
			if (schema.hasField(FIELD_ATTRIBUTES))
			{
				// If it does exist and is tuple or list, make sure the tuple has the right schema
				if (schema.getField(FIELD_ATTRIBUTES).getDataType() == DataType.TUPLE ||
					schema.getField(FIELD_ATTRIBUTES).getDataType() == DataType.LIST)
				{
					if (schema.getField(FIELD_ATTRIBUTES).getDataType() == DataType.LIST)
					{
						// A list whose elements are not tuples fails at once.
						if (schema.getField(FIELD_ATTRIBUTES).getElementType().getDataType() != DataType.TUPLE)
						{
							throw attributeException;							
						}
						else
						{
							// Element fields must have exactly these complete types; extra element
							// fields are allowed and ignored later.
							Schema elementSchema = schema.getField(FIELD_ATTRIBUTES).getElementType().getSchema();
							if (! (elementSchema.hasField(FIELD_ATTRIBUTE_NAME) &&
									elementSchema.getField(FIELD_ATTRIBUTE_NAME).getCompleteDataType().equals(CompleteDataType.forString())))
							{
								throw attributeException;
							}
							
							if (! ( elementSchema.hasField(FIELD_ATTRIBUTE_VALUES) &&
									elementSchema.getField(FIELD_ATTRIBUTE_VALUES).getCompleteDataType().equals(CompleteDataType.forStringList())))
							{
								throw attributeException;
							}
							
							// ModificationType is checked only for Modify; an Add element may
							// still contain one, and getAttributeListFromTuple never reads it.
							if (checkModifyType && (! ( elementSchema.hasField(FIELD_ATTRIBUTE_MODIFICATION_TYPE) &&
									elementSchema.getField(FIELD_ATTRIBUTE_MODIFICATION_TYPE).getCompleteDataType().equals(CompleteDataType.forString()))))
							{
								throw attributeException;
							}
						}
					}
					// When Attributes is a tuple, Modify needs the modification type as a field at the tuple level.
					if (checkModifyType && schema.getField(FIELD_ATTRIBUTES).getDataType() == DataType.TUPLE)
					{
						// The tuple form has no per-attribute type, so this single top-level
						// ModificationType applies to every field of the Attributes tuple.
						if (! ((schema.hasField(FIELD_ATTRIBUTE_MODIFICATION_TYPE) &&
								schema.getField(FIELD_ATTRIBUTE_MODIFICATION_TYPE).getDataType() == DataType.STRING)))
						{
							throw new TypecheckException(String.format("The %s field must exist and must be a string", FIELD_ATTRIBUTE_MODIFICATION_TYPE));
						}
					}

				}
				else
				{
					// Any other type, such as a plain string or an int, is rejected.
					throw attributeException;
				}
			}
		}
		catch (TupleException e)
		{
			// Schema lookups may raise TupleException; it is wrapped so callers only see
			// TypecheckException.
			throw new TypecheckException(e);
		}
	}
	

	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException
	{
		// A null tuple produces an "Invalid Operation" status with no fields and no LDAP call.
		if (tuple == null)
		{
			getStatusPort().onStatus("Invalid Operation", new String[0]);
			return;
		}
		// Disabled operations hold -1, which no real port equals, so an incoming port matches at
		// most one branch.
		if (inputPort == addInputPort)
		{
			this.add(tuple);
		}
		else if (inputPort == modifyInputPort)
		{
			this.modify(tuple);
		}
		else if (inputPort == modifyDNInputPort)
		{
			this.modifyDN(tuple);
		}
		else if (inputPort == deleteInputPort)
		{
			this.delete(tuple);
		}
	}
	
	/**
	 * Builds request controls from the optional Controls list. A missing or null OID becomes an
	 * empty string and that element is skipped; a null Value gives a control without a value; a
	 * null Critical means false. Example: {OID "1.2.3", Critical null, Value "x"} yields one
	 * non-critical control whose value is "x".
	 */
	private Control[] getControlsFromTuple(Tuple tuple) throws NullValueException, TupleException
	{
		// hasField covers schemas that omit this optional field; isNull covers a present but null
		// list.
		if (tuple.getSchema().hasField(FIELD_CONTROLS) &&
			(! tuple.isNull(FIELD_CONTROLS)))
		{
			List<?> controlsTuples = tuple.getList(FIELD_CONTROLS);
	
			List<Control> controls = new ArrayList<Control>();
			for (Object object : controlsTuples)
			{
				Tuple controlTuple = (Tuple)object;
				String oid = (controlTuple.getSchema().hasField(FIELD_CONTROLS_OID) &&
							(! controlTuple.isNull(FIELD_CONTROLS_OID))) ? controlTuple.getString(FIELD_CONTROLS_OID) : "";
				String value = (controlTuple.getSchema().hasField(FIELD_CONTROLS_VALUE) &&
						(! controlTuple.isNull(FIELD_CONTROLS_VALUE))) ? controlTuple.getString(FIELD_CONTROLS_VALUE) : null;
				boolean critical = (controlTuple.getSchema().hasField(FIELD_CONTROLS_CRITICAL) &&
						(! controlTuple.isNull(FIELD_CONTROLS_CRITICAL))) ? controlTuple.getBoolean(FIELD_CONTROLS_CRITICAL) : false;
						
				if (! Util.isEmpty(oid))
				{
					// The value string is wrapped as an ASN.1 octet string, the form the SDK's
					// Control constructor takes for a value.
					controls.add(new Control(oid, critical, (value == null) ? null : new ASN1OctetString(value)));
				}
			}
			// The array can be shorter than the input list, since elements without an OID are
			// dropped.
			return controls.toArray(new Control[controls.size()]);
		}
		
		// An absent or null Controls field yields an empty array, so request constructors always
		// receive an array.
		return new Control[0];
	}
	
	/**
	 * Converts the timestamp to a java.util.Date and encodes it as an LDAP generalized-time
	 * string.
	 */
	private String encodeTimestamp(Timestamp timestamp)
	{
		//  Formatted timestamp used by the LDAP server
		return ASN1GeneralizedTime.encodeTimestamp(timestamp.toDate(), true);
	}

	/**
	 * Boolean, Integer and Long values are encoded with toString, so 42 becomes "42".
	 */
	private String encodeBoolean(Boolean value)
	{
		return value.toString();
	}
	
	private String encodeInt(Integer value)
	{
		return value.toString();
	}

	private String encodeLong(Long value)
	{
		return value.toString();
	}
	
	/**
	 * Converts Attributes into SDK Attribute objects for add. In tuple form each non-null field
	 * becomes an attribute named after the field; in list form each element supplies the name and
	 * values. Tuple fields of unhandled types, such as double, are skipped without error.
	 */
	private List<Attribute> getAttributeListFromTuple(Tuple tuple) throws TupleException
	{
		List<Attribute> attributes = new ArrayList<Attribute>();
		
		// No Attributes field yields an empty list.
		Schema.Field attributeField = tuple.getSchema().hasField(FIELD_ATTRIBUTES) ? tuple.getSchema().getField(FIELD_ATTRIBUTES) : null;
		if (attributeField != null)
		{
			// The declared type alone picks the form; anything that is not a tuple is read as a
			// list of name/values tuples, the only other shape typecheck allows.
			if ((attributeField.getDataType() == DataType.TUPLE))
			{
				Tuple attributeTuple = tuple.getTuple(FIELD_ATTRIBUTES);
				for (Schema.Field field: attributeTuple.getSchema().getFields())
				{
					// Null fields are skipped, so a tuple with only some attributes set adds only
					// those.
					if (! attributeTuple.isNull(field))
					{
						// Example: an int field uidNumber holding 1000 becomes attribute uidNumber
						// with the single value "1000".
						if (field.getDataType().equals(DataType.BOOL))
						{
							attributes.add(new Attribute(field.getName(), encodeBoolean(attributeTuple.getBoolean(field))));
						}
						else if (field.getDataType().equals(DataType.INT))
						{
							attributes.add(new Attribute(field.getName(), encodeInt(attributeTuple.getInt(field))));
						}
						else if (field.getDataType().equals(DataType.LONG))
						{
							attributes.add(new Attribute(field.getName(), encodeLong(attributeTuple.getLong(field))));
						}
						// Timestamps are sent in LDAP generalized time format
						else if (field.getDataType().equals(DataType.TIMESTAMP))
						{
							attributes.add(new Attribute(field.getName(), encodeTimestamp(attributeTuple.getTimestamp(field))));
						}
						else if (field.getDataType().equals(DataType.STRING))
						{
							attributes.add(new Attribute(field.getName(), attributeTuple.getString(field)));
						}
						else if (field.getDataType().equals(DataType.LIST) && field.getElementType().getDataType().equals(DataType.STRING))
						{
							// A list<string> field becomes one attribute whose values are the list
							// elements.
							attributes.add(new Attribute(field.getName(), attributeTuple.getList(field)));
						}
						else if (field.getDataType().equals(DataType.LIST) &&
								(field.getElementType().getDataType().equals(DataType.TIMESTAMP) ||
								 field.getElementType().getDataType().equals(DataType.INT) ||
								 field.getElementType().getDataType().equals(DataType.LONG) ||
								 field.getElementType().getDataType().equals(DataType.BOOL)))
								 
						{
							// Other scalar lists are encoded element by element and null elements
							// dropped, so an int list [1, null, 3] gives "1" and "3"; an empty
							// result still adds the attribute with no values.
							List<String> values = new ArrayList<String>();
							for (Object value : attributeTuple.getList(field))
							{
								if (value != null)
								{
									if (field.getElementType().getDataType().equals(DataType.TIMESTAMP))
									{
										values.add(encodeTimestamp((Timestamp)value));
									}
									else if (field.getElementType().getDataType().equals(DataType.INT))
									{
										values.add(encodeInt((Integer)value));
									}
									else if (field.getElementType().getDataType().equals(DataType.LONG))
									{
										values.add(encodeLong((Long)value));
									}
									else if (field.getElementType().getDataType().equals(DataType.BOOL))
									{
										values.add(encodeBoolean((Boolean)value));
									}
								}
							}
							attributes.add(new Attribute(field.getName(), values));
						}
					}
				}
			}
			else
			{
				// List form: a null Attributes value means no attributes at all.
				List<Tuple> attributeTuples = tuple.isNull(FIELD_ATTRIBUTES) ? null: tuple.getList(FIELD_ATTRIBUTES);
				if (attributeTuples != null)
				{
					for (Tuple attributeTuple : attributeTuples)
					{
						// A null or empty Name, or null Values, drops the element silently, while
						// an empty Values list is kept. Example: {Name "mail", Values ["x"]} gives
						// attribute mail with one value.
						String name = attributeTuple.isNull(FIELD_ATTRIBUTE_NAME) ? "" : attributeTuple.getString(FIELD_ATTRIBUTE_NAME);
	
						List<String> values = attributeTuple.isNull(FIELD_ATTRIBUTE_VALUES) ? null : attributeTuple.getList(FIELD_ATTRIBUTE_VALUES);
		
						if (! Util.isEmpty(name) && values != null)
						{
							attributes.add(new Attribute(name, values));
						}
					}
				}
			}
		}
		return attributes;
	}

	/**
	 * Adds one entry in this order: read the DN, resolve the pool, build attributes and controls,
	 * send, report. Each early failure reports Add Error and returns before any request is sent.
	 */
	private void add(Tuple tuple)
	{
		try
		{
			// A missing field, a null value and an empty string all end up as an empty DN and get
			// the same error.
			String dn = (tuple.getSchema().hasField(FIELD_DN) &&
						(! tuple.isNull(FIELD_DN))) ? tuple.getString(FIELD_DN) : "";
			
			if (Util.isEmpty(dn))
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_ADD_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, String.format("The '%s' field must have a value", FIELD_DN),
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}
			
			// The connection adapter is chosen per tuple from its optional ConnectionAdapter
			// field; a null pool is reported as Not Connected.
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple)).getConnectionPool();
			if (connectionPool == null)
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_ADD_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, "Not Connected",
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}

			List<Attribute> attributes = getAttributeListFromTuple(tuple);
			
			// An empty attribute list is still sent; whether the entry is acceptable is left to
			// the server.
			AddRequest addRequest = new AddRequest(dn, attributes, getControlsFromTuple(tuple));
			if (getStatusPort().getLogger().isDebugEnabled())
			{
				getStatusPort().getLogger().debug("Add Request: " + addRequest.toString());
			}

	        // The returned server result is reported by outputResultStatus as Add Complete.
	        LDAPResult result = connectionPool.add(addRequest);
	        
	        outputResultStatus(STATUS_ADD_COMPLETE, result, tuple);
		}
		catch (LDAPException e)
		{
	        // LDAPException is caught first so its result code, result name and diagnostic message
	        // reach the status; the general catch below reports other failures, including tuple
	        // access errors, with those fields blank.
	        getStatusPort().onStatus(
	        		Operator.LogLevel.ERROR,
					e,
					STATUS_ADD_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "" +  e.getResultCode().intValue(),
						STATUS_FIELD_RESULT_NAME, "" + e.getResultCode().getName(),
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, e.getDiagnosticMessage()
					});
		}
		catch (Exception e)
		{
			getStatusPort().onStatus(
					Operator.LogLevel.ERROR,
					e,
					STATUS_ADD_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "",
						STATUS_FIELD_RESULT_NAME, "",
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
					});
		}
	}

	/**
	 * Compares the ModificationType string with each SDK constant's name ignoring case, so the
	 * case of the input does not matter. Returns null for a missing, null or unrecognized value,
	 * which callers treat as nothing to modify.
	 */
	private ModificationType getModificationTypeFromTuple(Tuple tuple) throws NullValueException, TupleException
	{
		if (tuple.getSchema().hasField(FIELD_ATTRIBUTE_MODIFICATION_TYPE) &&
			(! tuple.isNull(FIELD_ATTRIBUTE_MODIFICATION_TYPE)))
		{
			for (ModificationType modificationType : ModificationType.values())
			{
				if (modificationType.getName().equalsIgnoreCase(tuple.getString(FIELD_ATTRIBUTE_MODIFICATION_TYPE)))
				{
					return modificationType;
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the Modification list for modify. In tuple form one top-level ModificationType
	 * applies to every non-null Attributes field; in list form each element carries its own type.
	 * Encoding follows getAttributeListFromTuple, but here empty value lists in tuple form add no
	 * modification.
	 */
	private List<Modification> getModificationsListFromTuple(Tuple tuple) throws TupleException
	{
		List<Modification> modifications = new ArrayList<Modification>();
		
		Schema.Field attributeField = tuple.getSchema().hasField(FIELD_ATTRIBUTES) ? tuple.getSchema().getField(FIELD_ATTRIBUTES) : null;
		if (attributeField != null)
		{
			if ((attributeField.getDataType() == DataType.TUPLE))
			{
				// If the top-level type is missing or unrecognized, the whole Attributes tuple is
				// ignored and the list stays empty, which modify reports as no modifications.
				ModificationType modificationType = getModificationTypeFromTuple(tuple);
				if (modificationType != null)
				{
					// The Attributes tuple is read only after a usable modification type was
					// found.
					Tuple attributeTuple = tuple.getTuple(FIELD_ATTRIBUTES);
					for (Schema.Field field: attributeTuple.getSchema().getFields())
					{
						if (! attributeTuple.isNull(field))
						{
							if (field.getDataType().equals(DataType.BOOL))
							{
								modifications.add(new Modification(modificationType, field.getName(), encodeBoolean(attributeTuple.getBoolean(field))));
							}
							else if (field.getDataType().equals(DataType.INT))
							{
								modifications.add(new Modification(modificationType, field.getName(), encodeInt(attributeTuple.getInt(field))));
							}
							else if (field.getDataType().equals(DataType.LONG))
							{
								modifications.add(new Modification(modificationType, field.getName(), encodeLong(attributeTuple.getLong(field))));
							}
							// Timestamps are sent in LDAP generalized time format
							else if (field.getDataType().equals(DataType.TIMESTAMP))
							{
								modifications.add(new Modification(modificationType, field.getName(), encodeTimestamp(attributeTuple.getTimestamp(field)).toString()));
							}
							else if (field.getDataType().equals(DataType.STRING))
							{
								modifications.add(new Modification(modificationType, field.getName(), attributeTuple.getString(field)));
							}
							else if (field.getDataType().equals(DataType.LIST) && field.getElementType().getDataType().equals(DataType.STRING))
							{
								List<String> values = attributeTuple.getList(field);
								// An empty string list adds no modification in tuple form.
								if (values != null && values.size() > 0)
								{
									modifications.add(new Modification(modificationType, field.getName(), values.toArray(new String[values.size()])));
								}
							}
							else if (field.getDataType().equals(DataType.LIST) &&
									(field.getElementType().getDataType().equals(DataType.TIMESTAMP) ||
									 field.getElementType().getDataType().equals(DataType.INT) ||
									 field.getElementType().getDataType().equals(DataType.LONG) ||
									 field.getElementType().getDataType().equals(DataType.BOOL)))
									 
							{
								List<String> values = new ArrayList<String>();
								for (Object value : attributeTuple.getList(field))
								{
									if (value != null)
									{
										if (field.getElementType().getDataType().equals(DataType.TIMESTAMP))
										{
											values.add(encodeTimestamp((Timestamp)value));
										}
										else if (field.getElementType().getDataType().equals(DataType.INT))
										{
											values.add(encodeInt((Integer)value));
										}
										else if (field.getElementType().getDataType().equals(DataType.LONG))
										{
											values.add(encodeLong((Long)value));
										}
										else if (field.getElementType().getDataType().equals(DataType.BOOL))
										{
											values.add(encodeBoolean((Boolean)value));
										}
									}
								}
								// Adds the modification only when at least one element survived
								// encoding, so [null, null] gives nothing.
								if (values.size() > 0)
								{
									modifications.add(new Modification(modificationType, field.getName(), values.toArray(new String[values.size()])));
								}
							}
						}
					}
				}
			}
			else
			{
				// List form: a null Attributes value gives an empty list.
				List<Tuple> attributeTuples = tuple.isNull(FIELD_ATTRIBUTES) ? null: tuple.getList(FIELD_ATTRIBUTES);
				if (attributeTuples != null)
				{
					for (Tuple attributeTuple : attributeTuples)
					{
						String name = attributeTuple.isNull(FIELD_ATTRIBUTE_NAME) ? "" : attributeTuple.getString(FIELD_ATTRIBUTE_NAME);
						// Each element's own type is used; elements with an unknown type, an empty
						// name or null Values are skipped, while an empty Values list is still
						// sent.
						ModificationType modificationType = getModificationTypeFromTuple(attributeTuple);
						
						if (modificationType != null)
						{
							List<String> values = attributeTuple.isNull(FIELD_ATTRIBUTE_VALUES) ? null : attributeTuple.getList(FIELD_ATTRIBUTE_VALUES);
							
							if (! Util.isEmpty(name) && values != null)
							{
								modifications.add(new Modification(modificationType, name, values.toArray(new String[values.size()])));
							}
						}
					}
				}
			}
		}
		return modifications;
	}

	/**
	 * Modifies one entry, with the same DN and connection checks as add, then sends a
	 * ModifyRequest only when at least one modification was built.
	 */
	private void modify(Tuple tuple)
	{
		try
		{
			String dn = (tuple.getSchema().hasField(FIELD_DN) &&
						(! tuple.isNull(FIELD_DN))) ? tuple.getString(FIELD_DN) : "";
			
			if (Util.isEmpty(dn))
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_MODIFY_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, String.format("The '%s' field must have a value", FIELD_DN),
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}
			
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple)).getConnectionPool();
			if (connectionPool == null)
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_MODIFY_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, "Not Connected",
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}

			List<Modification> modifications = getModificationsListFromTuple(tuple);
	        if (modifications != null && modifications.size() > 0)
	        {
				ModifyRequest modifyRequest = new ModifyRequest(dn, modifications, getControlsFromTuple(tuple));
				if (getStatusPort().getLogger().isDebugEnabled())
				{
					getStatusPort().getLogger().debug("Modify Request: " + modifyRequest.toString());
				}
				
				LDAPResult result = connectionPool.modify(modifyRequest);
		        
		        outputResultStatus(STATUS_MODIFY_COMPLETE, result, tuple);
	        }
	        else
	        {
				// No modifications is reported at WARN with only the Error and Tuple pairs, and no
				// request is sent.
				getStatusPort().onStatus(
						Operator.LogLevel.WARN,
						STATUS_MODIFY_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, "No modifications given in the input tuple",
									STATUS_FIELD_TUPLE, tuple.toString()
								});
	        }
		}
		catch (LDAPException e)
		{
	        getStatusPort().onStatus(
	        		Operator.LogLevel.ERROR,
					e,
					STATUS_MODIFY_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "" +  e.getResultCode().intValue(),
						STATUS_FIELD_RESULT_NAME, "" + e.getResultCode().getName(),
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, e.getDiagnosticMessage()
					});
		}
		catch (Exception e)
		{
			getStatusPort().onStatus(
					Operator.LogLevel.ERROR,
					e,
					STATUS_MODIFY_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "",
						STATUS_FIELD_RESULT_NAME, "",
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
					});
		}
	}

	/**
	 * Renames or moves one entry. DN and NewRDN are both required; DeleteOldRDN defaults to false,
	 * leaving the old RDN value in the entry, and a null NewSuperiorDN keeps the entry under its
	 * current parent.
	 */
	private void modifyDN(Tuple tuple)
	{
		try
		{
			String dn = (tuple.getSchema().hasField(FIELD_DN) &&
						(! tuple.isNull(FIELD_DN))) ? tuple.getString(FIELD_DN) : "";
			
			if (Util.isEmpty(dn))
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_MODIFY_DN_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, String.format("The '%s' field must have a value", FIELD_DN),
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}
			
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple)).getConnectionPool();
			if (connectionPool == null)
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_MODIFY_DN_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, "Not Connected",
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}

			// NewRDN is checked after the connection lookup, so an unconnected adapter is reported
			// before a missing NewRDN.
			String newRDN = (tuple.getSchema().hasField(FIELD_NEW_RDN) &&
					(! tuple.isNull(FIELD_NEW_RDN))) ? tuple.getString(FIELD_NEW_RDN) : "";
			if (Util.isEmpty(newRDN))
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_MODIFY_DN_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, String.format("The '%s' field must have a value", FIELD_NEW_RDN),
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}
			
			boolean deleteOldRDN = (tuple.getSchema().hasField(FIELD_DELETE_OLD_RDN) &&
					(! tuple.isNull(FIELD_DELETE_OLD_RDN))) ? tuple.getBoolean(FIELD_DELETE_OLD_RDN) : false;

			String newSuperiorDN = (tuple.getSchema().hasField(FIELD_NEW_SUPERIOR_DN) &&
					(! tuple.isNull(FIELD_NEW_SUPERIOR_DN))) ? tuple.getString(FIELD_NEW_SUPERIOR_DN) : null;

			// Example: DN "cn=a,ou=x,dc=example", NewRDN "cn=b" and NewSuperiorDN
			// "ou=y,dc=example" move the entry to "cn=b,ou=y,dc=example".
			ModifyDNRequest modifyDNRequest = new ModifyDNRequest(dn, newRDN, deleteOldRDN, newSuperiorDN, getControlsFromTuple(tuple));
			if (getStatusPort().getLogger().isDebugEnabled())
			{
				getStatusPort().getLogger().debug("ModifyDN Request: " + modifyDNRequest.toString());
			}

	        LDAPResult result = connectionPool.modifyDN(modifyDNRequest);
	        
	        outputResultStatus(STATUS_MODIFY_DN_COMPLETE, result, tuple);
		}
		catch (LDAPException e)
		{
	        getStatusPort().onStatus(
	        		Operator.LogLevel.ERROR,
					e,
					STATUS_MODIFY_DN_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "" +  e.getResultCode().intValue(),
						STATUS_FIELD_RESULT_NAME, "" + e.getResultCode().getName(),
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, e.getDiagnosticMessage()
					});
		}
		catch (Exception e)
		{
			getStatusPort().onStatus(
					Operator.LogLevel.ERROR,
					e,
					STATUS_MODIFY_DN_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "",
						STATUS_FIELD_RESULT_NAME, "",
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
					});
		}
	}

	/**
	 * Deletes one entry by DN; unlike the other operations it reads no controls, matching the
	 * Delete schema.
	 */
	private void delete(Tuple tuple)
	{
		try
		{
			String dn = (tuple.getSchema().hasField(FIELD_DN) &&
						(! tuple.isNull(FIELD_DN))) ? tuple.getString(FIELD_DN) : "";
			
			if (Util.isEmpty(dn))
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_DELETE_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, String.format("The '%s' field must have a value", FIELD_DN),
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}
			
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple)).getConnectionPool();
			if (connectionPool == null)
			{
				getStatusPort().onStatus(
						Operator.LogLevel.ERROR,
						STATUS_DELETE_ERROR,
						new String[]
								{
									STATUS_FIELD_ERROR, "Not Connected",
									STATUS_FIELD_TUPLE, tuple.toString(),
									STATUS_FIELD_RESULT_CODE, "",
									STATUS_FIELD_RESULT_NAME, "",
									STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
								});
				return;
			}

			DeleteRequest deleteRequest = new DeleteRequest(dn);
			if (getStatusPort().getLogger().isDebugEnabled())
			{
				getStatusPort().getLogger().debug("Delete Request: " + deleteRequest.toString());
			}

	        LDAPResult result = connectionPool.delete(deleteRequest);
	        
	        outputResultStatus(STATUS_DELETE_COMPLETE, result, tuple);
		}
		catch (LDAPException e)
		{
	        getStatusPort().onStatus(
	        		Operator.LogLevel.ERROR,
					e,
					STATUS_DELETE_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "" +  e.getResultCode().intValue(),
						STATUS_FIELD_RESULT_NAME, "" + e.getResultCode().getName(),
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, e.getDiagnosticMessage()
					});
		}
		catch (Exception e)
		{
			getStatusPort().onStatus(
					Operator.LogLevel.ERROR,
					e,
					STATUS_DELETE_ERROR,
					new String[]
					{
						STATUS_FIELD_ERROR,e.getMessage(),
						STATUS_FIELD_TUPLE, tuple.toString(),
						STATUS_FIELD_RESULT_CODE, "",
						STATUS_FIELD_RESULT_NAME, "",
						STATUS_FIELD_DIAGNOSTIC_MESSAGE, ""
					});
		}
	}

	/**
	 * Reports a server result as a status whose pairs alternate name and value. The result code is
	 * given both as a number and by name, along with the message ID and the server's diagnostic
	 * message.
	 */
	private void outputResultStatus(String status, LDAPResult result, Tuple tuple)
	{
        // Concatenating with "" turns the numeric code, the name and the message ID into strings.
        getStatusPort().onStatus(status,
				new String[] {
					STATUS_FIELD_RESULT_CODE, result.getResultCode().intValue() + "",
					STATUS_FIELD_RESULT_NAME, result.getResultCode().getName() + "",
					STATUS_FIELD_MESSAGE_ID, result.getMessageID() + "",
					STATUS_FIELD_DIAGNOSTIC_MESSAGE, result.getDiagnosticMessage(),
					STATUS_FIELD_TUPLE, tuple.toString()
				});
        // The full result text goes to the debug log only after the status has been sent.
        if (getStatusPort().getLogger().isDebugEnabled())
        {
        	getStatusPort().getLogger().debug(status + " Result: " + result.toString());
        }
	}

	/*
	 * Accessors for the properties that enable or disable each edit input port.
	 */
	public boolean getEnableAdd()
	{
		// Read by getInputPortCounts and typecheck; a changed flag affects port assignment only
		// from the next typecheck.
		return this.enableAdd;
	}
	
	public void setEnableAdd(boolean enable)
	{
		this.enableAdd = enable;
	}

	public boolean getEnableModify()
	{
		return this.enableModify;
	}
	
	public void setEnableModify(boolean enable)
	{
		this.enableModify = enable;
	}

	public boolean getEnableModifyDN()
	{
		return this.enableModifyDN;
	}
	
	public void setEnableModifyDN(boolean enable)
	{
		this.enableModifyDN = enable;
	}

	public boolean getEnableDelete()
	{
		return this.enableDelete;
	}
	
	public void setEnableDelete(boolean enable)
	{
		this.enableDelete = enable;
	}
}
