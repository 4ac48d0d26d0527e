/*
 * Runs LDAP search, single-entry lookup and attribute-compare requests that arrive as tuples on up
 * to three input ports, each switched on by a flag, and emits results on matching output ports
 * after a status port. typecheck assigns port indexes in the fixed order search, get-entry,
 * compare, validates each input schema, builds output schemas that embed the input schema, and
 * caches the attribute names taken from the optional attribute schema. processTuple routes each
 * tuple by port index to search, getEntry or compare, which read request parameters from optional
 * fields with defaults, call the connection pool, and report failures on the status port instead
 * of throwing. Search results stream through a per-request listener that emits one tuple per entry
 * or reference plus a final marker tuple, and fillSearchResultEntryTuple converts each entry's
 * attributes into a name/values list, a typed tuple, or both.
 */
package com.melnodor.sb.adapter.ldap.client;

import com.melnodor.sb.ByteArrayView;
import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.NullValueException;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Timestamp;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.unboundid.asn1.ASN1Exception;
import com.unboundid.asn1.ASN1GeneralizedTime;
import com.unboundid.asn1.ASN1OctetString;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.CompareRequest;
import com.unboundid.ldap.sdk.CompareResult;
import com.unboundid.ldap.sdk.Control;
import com.unboundid.ldap.sdk.DereferencePolicy;
import com.unboundid.ldap.sdk.LDAPConnectionPool;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.SearchRequest;
import com.unboundid.ldap.sdk.SearchResult;
import com.unboundid.ldap.sdk.SearchResultEntry;
import com.unboundid.ldap.sdk.SearchResultListener;
import com.unboundid.ldap.sdk.SearchResultReference;
import com.unboundid.ldap.sdk.SearchScope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The Input Adapter for LDAP Search allows StreamBase applications to connect
 * to LDAP and search for or get specific entries.
 */

public class LDAPRead extends LDAPConnectedBase {

	/**
	 * Names shown for the operator and passed to the display setters in the constructor.
	 */
	private static final String DISPLAY_NAME = "TIBCO Streambase Adapter for LDAP Read";
	private static final String SHORT_DISPLAY_NAME = "LDAP Read";

	/**
	 * Field names of the output tuples: the echoed request tuple goes in Entry, Search or Compare,
	 * and entry or reference details go in the nested SearchResult and SearchResultReference
	 * tuples.
	 */
	private static final String FIELD_ENTRY = "Entry";
	private static final String FIELD_DN = "DN";
	private static final String FIELD_SEARCH = "Search";
	private static final String FIELD_SEARCH_RESULT = "SearchResult";
	private static final String FIELD_SEARCH_RESULT_REFERENCE = "SearchResultReference";
	private static final String FIELD_REFERRAL_URLS = "ReferralURLs";

	/**
	 * Field names read from a search request tuple; all but BaseDN and Filter are declared
	 * optional in typecheck, and each getter below supplies a default when one is absent or null.
	 */
	private static final String FIELD_BASE_DN = "BaseDN";
	private static final String FIELD_SEARCH_SCOPE = "SearchScope";
	private static final String FIELD_DEREFERENCE_POLICY = "DereferencePolicy";
	private static final String FIELD_SIZE_LIMIT = "SizeLimit";
	private static final String FIELD_TIME_LIMIT = "TimeLimit";
	private static final String FIELD_TYPES_ONLY = "TypesOnly";
	private static final String FIELD_FILTER = "Filter";
	private static final String FIELD_ATTRIBUTES = "Attributes";
	private static final String FIELD_ATTRIBUTE_NAME_VALUES = "AttributeNameValues";

	/**
	 * Field names of a control tuple, used both to read request controls in getControlsFromTuple
	 * and to write response controls in fillSearchResultEntryTuple.
	 */
	private static final String FIELD_CONTROLS = "Controls";
	private static final String FIELD_CONTROLS_OID = "OID";
	private static final String FIELD_CONTROLS_CRITICAL = "Critical";
	private static final String FIELD_CONTROLS_VALUE = "Value";

	/**
	 * Field names of one element of the AttributeNameValues list: the base attribute name, its
	 * options and its values as strings.
	 */
	private static final String FIELD_NAME = "Name";
	private static final String FIELD_OPTIONS = "Options";
	private static final String FIELD_VALUES = "Values";

	/**
	 * Compare request fields, plus MessageId, which is written into both entry and reference
	 * result tuples.
	 */
	private static final String FIELD_MESSAGE_ID = "MessageId";
	private static final String FIELD_ATTRIBUTE_NAME = "AttributeName";
	private static final String FIELD_ASSERTION_VALUE = "AssertionValue";
	private static final String FIELD_COMPARE = "Compare";
	private static final String FIELD_COMPARE_MATCHED = "CompareMatched";

	/**
	 * Status event names, one per operation and one for each failure while emitting a search
	 * result or reference.
	 */
	private static final String STATUS_COMPARE_ERROR = "Compare Error";
	private static final String STATUS_GET_ENTRY_ERROR = "Get Entry Error";
	private static final String STATUS_SEARCH_ERROR = "Search Error";
	private static final String STATUS_SEND_SEARCH_RESULT_ERROR = "Send Search Result Error";
	private static final String STATUS_SEND_SEARCH_RESULT_REFERENCE_ERROR = "Send Search Result Reference Error";
	/**
	 * Keys for the name/value pairs passed with status events; the error paths fill them in the
	 * order error, tuple, result code, result name, diagnostic message, with empty strings when no
	 * LDAPException is available.
	 */
	private static final String STATUS_FIELD_ERROR = "Error";
	private static final String STATUS_FIELD_TUPLE = "Tuple";
	private static final String STATUS_FIELD_DIAGNOSTIC_MESSAGE = "DiagnosticMessage";
	private static final String STATUS_FIELD_RESULT_CODE = "ResultCode";
	private static final String STATUS_FIELD_RESULT_NAME = "ResultName";

	/**
	 * Port indexes stay -1 until typecheck assigns them; a disabled operation keeps -1 for its
	 * input, so processTuple never routes a real non-negative port to it.
	 */
	private int searchInputPort = -1;
	private int getEntryInputPort = -1;
	private int compareInputPort = -1;
	private int searchResultOutputPort = -1;
	private int entryResultOutputPort = -1;
	private int compareResultOutputPort = -1;

	/**
	 * Optional user-set schema whose fields name the LDAP attributes to request and fix the
	 * StreamBase type each one is converted to.
	 */
	private Schema attributeSchema;
	/**
	 * Built from attributeSchema field names by createAttributeFieldDetails; the set is merged
	 * into per-tuple attribute lists, and the array is the default request list. Both are empty
	 * when attributeSchema is null.
	 */
	private Set<String> searchAttributes = null;
	private String[] searchAttributesArray = null;

	/**
	 * When true, the AttributeNameValues list is emitted even if attributeSchema defines typed
	 * fields.
	 */
	private boolean alwaysOutputNameValueList = false;
	/**
	 * Each enable flag adds one input and one output port; all default to true.
	 */
	private boolean enableSearch = true;
	private boolean enableGetEntry = true;
	private boolean enableCompare = true;

	public LDAPRead() {
		// The hints of three inputs and four outputs match the counts with all three operations
		// enabled.
		setPortHints(3, 4);
		setDisplayName(DISPLAY_NAME);
		setShortDisplayName(SHORT_DISPLAY_NAME);
		setDisplayDescription(
				"The Input Adapter for LDAP Search allows StreamBase applications to connect to LDAP and search for or get specific entries.");
	}

	/**
	 * Counts one input per enabled operation, so with only get-entry and compare enabled this
	 * returns 2.
	 */
	@Override
	public int getInputPortCounts() {
		int ports = 0;
		if (getEnableSearch())
			ports++;
		if (getEnableGetEntry())
			ports++;
		if (getEnableCompare())
			ports++;
		return ports;
	}

	/**
	 * Starts at 1 for the status port and adds one result port per enabled operation; with all
	 * three enabled this gives 4.
	 */
	@Override
	public int getOutputPortCounts() {
		int ports = 1;
		if (getEnableSearch())
			ports++;
		if (getEnableGetEntry())
			ports++;
		if (getEnableCompare())
			ports++;
		return ports;
	}

	/**
	 * Element schema of the AttributeNameValues list; its empty name makes it an anonymous nested
	 * schema.
	 */
	protected Schema createAttributeNameValuePairSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_NAME, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_OPTIONS, CompleteDataType.forStringList()));
		fields.add(new Schema.Field(FIELD_VALUES, CompleteDataType.forStringList()));
		return new Schema("", fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Proposed get-entry input: the DN to fetch and an optional list of attribute names. A null or
	 * empty mainName falls back to "LDAP" as the prefix of the proposed schema name.
	 */
	protected Schema createEntrySchema(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "LDAP";

		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_ATTRIBUTES, CompleteDataType.forStringList()));

		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "GetEntrySchema"),
				fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Returns the toString form of every SearchScope constant for the field description;
	 * getSearchScopeFromTuple matches input against getName without regard to case.
	 */
	protected String[] getSearchScopeValidValuesList() {
		return Arrays.stream(SearchScope.values()).map(e -> e.toString()).toArray(String[]::new);
	}

	protected String[] getDereferencePolicyValidValuesList() {
		return Arrays.stream(DereferencePolicy.values()).map(e -> e.toString()).toArray(String[]::new);
	}

	/**
	 * Schema of one request or response control; its OID, criticality flag and value map directly
	 * onto the UnboundID Control.
	 */
	protected Schema createControlsSchema(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "LDAP";
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_CONTROLS_OID, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_CONTROLS_CRITICAL, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(FIELD_CONTROLS_VALUE, CompleteDataType.forString()));
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "SearchControlsSchema"),
				fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Proposed search input; typecheck validates the actual input schema against this one with
	 * only BaseDN and Filter required.
	 */
	protected Schema createSearchSchema(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "LDAP";
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_BASE_DN, CompleteDataType.forString()));
		// The description lists the accepted scope names so users see them in the schema.
		fields.add(new Schema.Field(FIELD_SEARCH_SCOPE,
				"Valid values are: " + String.join(",", getSearchScopeValidValuesList()),
				CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DEREFERENCE_POLICY,
				"Valid values are: " + String.join(",", getDereferencePolicyValidValuesList()),
				CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_SIZE_LIMIT, CompleteDataType.forInt()));
		fields.add(new Schema.Field(FIELD_TIME_LIMIT, CompleteDataType.forInt()));
		fields.add(new Schema.Field(FIELD_TYPES_ONLY, CompleteDataType.forBoolean()));
		fields.add(new Schema.Field(FIELD_FILTER, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_ATTRIBUTES, CompleteDataType.forStringList()));
		// Controls is a list of nested control tuples rather than flat fields, so a request can
		// carry any number of controls.
		fields.add(new Schema.Field(FIELD_CONTROLS,
				CompleteDataType.forList(CompleteDataType.forTuple(createControlsSchema(mainName)))));
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "SearchSchema"),
				fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Proposed compare input; only ConnectionAdapter is optional in typecheck, and compare also
	 * rejects an empty DN or AttributeName and a null AssertionValue at run time.
	 */
	protected Schema createCompareSchema(String mainName) {
		if (Util.isEmpty(mainName))
			mainName = "LDAP";
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field("ConnectionAdapter", CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_ATTRIBUTE_NAME, CompleteDataType.forString()));
		fields.add(new Schema.Field(FIELD_ASSERTION_VALUE, CompleteDataType.forString()));
		return new Schema(AdapterUtil.createProposedSchemaName(mainName, "CompareSchema"),
				fields.toArray(new Schema.Field[0]));
	}

	/**
	 * Returns the four proposed schemas, including the nested controls schema, for the tooling to
	 * offer; mainName only affects their names.
	 */
	public Schema[] getProposedInputSchemas(String mainName) {
		return new Schema[] { createCompareSchema(mainName), createControlsSchema(mainName),
				createEntrySchema(mainName), createSearchSchema(mainName) };
	}

	/**
	 * Builds the nested SearchResult schema from current settings. AttributeNameValues is present
	 * when isAttributeNameValueListEnabled, and the typed Attributes tuple only when
	 * attributeSchema has fields, so at least one attribute form always appears. For example, a
	 * schema with fields cn and mail and the flag false yields MessageId, DN, Attributes and
	 * Controls.
	 */
	protected Schema createSearchResultSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_MESSAGE_ID, CompleteDataType.forInt()));
		fields.add(new Schema.Field(FIELD_DN, CompleteDataType.forString()));
		if (isAttributeNameValueListEnabled()) {
			fields.add(new Schema.Field(FIELD_ATTRIBUTE_NAME_VALUES,
					CompleteDataType.forList(CompleteDataType.forTuple(createAttributeNameValuePairSchema()))));
		}
		if (attributeSchema != null && attributeSchema.getFieldCount() > 0) {
			fields.add(new Schema.Field(FIELD_ATTRIBUTES, CompleteDataType.forTuple(attributeSchema)));
		}
		// Response controls reuse the control schema with an empty name, and
		// fillSearchResultEntryTuple finds it again through the Controls element type.
		fields.add(new Schema.Field(FIELD_CONTROLS,
				CompleteDataType.forList(CompleteDataType.forTuple(createControlsSchema("")))));

		return new Schema("", fields);
	}

	/**
	 * Nested schema for a search continuation reference: its message ID and the referral URLs.
	 */
	protected Schema createSearchResultReferenceSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_MESSAGE_ID, CompleteDataType.forInt()));
		fields.add(new Schema.Field(FIELD_REFERRAL_URLS, CompleteDataType.forStringList()));

		return new Schema("", fields);
	}

	/**
	 * Embeds the actual get-entry input schema, so it needs getEntryInputPort set first; typecheck
	 * calls it only after assigning that index.
	 */
	protected Schema createGetEntryOutputSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_ENTRY, CompleteDataType.forTuple(getInputSchema(getEntryInputPort))));
		fields.add(new Schema.Field(FIELD_SEARCH_RESULT, CompleteDataType.forTuple(createSearchResultSchema())));

		return new Schema("", fields);
	}

	/**
	 * Each search output tuple carries the request plus a SearchResult or a SearchResultReference;
	 * the listener fills at most one of them per tuple, and the end marker fills neither.
	 */
	protected Schema createSearchOutputSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_SEARCH, CompleteDataType.forTuple(getInputSchema(searchInputPort))));
		fields.add(new Schema.Field(FIELD_SEARCH_RESULT, CompleteDataType.forTuple(createSearchResultSchema())));
		fields.add(new Schema.Field(FIELD_SEARCH_RESULT_REFERENCE,
				CompleteDataType.forTuple(createSearchResultReferenceSchema())));

		return new Schema("", fields);
	}

	/**
	 * Compare output echoes the request tuple and adds whether the server reported a match.
	 */
	protected Schema createCompareOutputSchema() {
		ArrayList<Schema.Field> fields = new ArrayList<Schema.Field>();
		fields.add(new Schema.Field(FIELD_COMPARE, CompleteDataType.forTuple(getInputSchema(compareInputPort))));
		fields.add(new Schema.Field(FIELD_COMPARE_MATCHED, CompleteDataType.forBoolean()));

		return new Schema("", fields);
	}

	class AttributeFieldDetails {
		public int index;
		public Schema.Field field;
	}

	/**
	 * Fills searchAttributes and searchAttributesArray from attributeSchema field names only while
	 * searchAttributes is null, so later calls reuse the first result. With no attributeSchema
	 * both end up empty.
	 */
	private void createAttributeFieldDetails() throws StreamBaseException {
		if (searchAttributes == null) {
			searchAttributes = new HashSet<>();
			if (attributeSchema != null) {
				for (Schema.Field field : attributeSchema.getFields()) {
					searchAttributes.add(field.getName());
				}
			}
			searchAttributesArray = searchAttributes.toArray(new String[searchAttributes.size()]);
		}
	}

	/**
	 * True when the flag is set or no typed attribute schema with fields exists; the same test
	 * picks the output schema in createSearchResultSchema and the filling path in
	 * fillSearchResultEntryTuple, keeping the two in step.
	 */
	private boolean isAttributeNameValueListEnabled() {
		return getAlwaysOutputNameValueList() || attributeSchema == null || attributeSchema.getFieldCount() == 0;
	}

	/**
	 * Validates the base configuration first, then for each enabled operation in the fixed order
	 * search, get-entry, compare assigns the next input and output index, validates the input
	 * schema and sets the output schema. Afterwards it caches attribute names and checks
	 * attributeSchema field types.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// Inputs count from 0 and result outputs start right after the status port. For example,
		// with search disabled, get-entry gets input 0 and the first result output, and compare
		// gets input 1 and the next one.
		int inportPort = 0;
		int outputPort = STATUS_OUTPUT_PORT + 1;
		// Reset so that a port disabled since an earlier typecheck no longer matches in
		// processTuple.
		searchInputPort = -1;
		getEntryInputPort = -1;
		compareInputPort = -1;

		if (getEnableSearch()) {
			searchInputPort = inportPort++;
			searchResultOutputPort = outputPort++;
			// Fields the search input may omit; BaseDN and Filter are thus required, and the
			// getters below supply defaults for the rest.
			Set<String> optionalSearchFields = new HashSet<>(Arrays.asList("ConnectionAdapter", FIELD_SEARCH_SCOPE,
					FIELD_DEREFERENCE_POLICY, FIELD_SIZE_LIMIT, FIELD_TIME_LIMIT, FIELD_TYPES_ONLY, FIELD_ATTRIBUTES,
					FIELD_CONTROLS));

			AdapterUtil.validateSchema(this, "Search", createSearchSchema(""), getInputSchema(searchInputPort), true,
					searchInputPort, FIELD_SEARCH, optionalSearchFields, false, null);

			// Must follow the index assignment because createSearchOutputSchema embeds the schema
			// found at searchInputPort.
			setOutputSchema(searchResultOutputPort, createSearchOutputSchema());
		}
		if (getEnableGetEntry()) {
			getEntryInputPort = inportPort++;
			entryResultOutputPort = outputPort++;
			Set<String> optionalEntryFields = new HashSet<>(Arrays.asList("ConnectionAdapter", FIELD_ATTRIBUTES));

			AdapterUtil.validateSchema(this, "GetEntry", createEntrySchema(""), getInputSchema(getEntryInputPort), true,
					getEntryInputPort, "GetEntry", optionalEntryFields, false, null);

			setOutputSchema(entryResultOutputPort, createGetEntryOutputSchema());
		}
		if (getEnableCompare()) {
			compareInputPort = inportPort++;
			compareResultOutputPort = outputPort++;
			Set<String> optionalCompareFields = new HashSet<>(Arrays.asList("ConnectionAdapter"));

			AdapterUtil.validateSchema(this, "Compare", createCompareSchema(""), getInputSchema(compareInputPort), true,
					compareInputPort, FIELD_COMPARE, optionalCompareFields, false, null);

			setOutputSchema(compareResultOutputPort, createCompareOutputSchema());
		}

		// A failure here is reported against the attributeSchema property.
		try {
			createAttributeFieldDetails();
		} catch (StreamBaseException e) {
			throw new PropertyTypecheckException(this, "attributeSchema", e.getMessage(), e);
		}

		// Only typed attribute fields need checking; scalar fields may be BLOB, STRING, TIMESTAMP,
		// INT, LONG or BOOL, and LIST fields must have one of those as element type, matching the
		// cases fillSearchResultEntryTuple converts.
		if (attributeSchema != null && attributeSchema.getFieldCount() > 0) {
			Set<DataType> valueDataSubTypes = new HashSet<>();
			valueDataSubTypes.add(DataType.BLOB);
			valueDataSubTypes.add(DataType.STRING);
			valueDataSubTypes.add(DataType.TIMESTAMP);
			valueDataSubTypes.add(DataType.INT);
			valueDataSubTypes.add(DataType.LONG);
			valueDataSubTypes.add(DataType.BOOL);

			Set<DataType> valueDataTypes = new HashSet<>(valueDataSubTypes);
			valueDataTypes.add(DataType.LIST);

			for (Schema.Field field : attributeSchema.getFields()) {
				if (!valueDataTypes.contains(field.getDataType())) {

					throw new PropertyTypecheckException(this, "attributeSchema",
							String.format("Field %s must have a valid datatype, one of: %s", field.getName(),
									String.join(",",
											Arrays.stream(valueDataTypes.toArray(new DataType[valueDataTypes.size()]))
													.map(e -> e.toString()).toArray(String[]::new))));
				}
				// Nested lists are rejected because valueDataSubTypes excludes LIST.
				if (field.getDataType() == DataType.LIST) {
					if (!valueDataSubTypes.contains(field.getElementType().getDataType())) {
						throw new PropertyTypecheckException(this, "attributeSchema",
								String.format("Field %s which is a List must have a valid element datatype, one of: %s",
										field.getName(),
										String.join(",",
												Arrays.stream(valueDataSubTypes
														.toArray(new DataType[valueDataSubTypes.size()]))
														.map(e -> e.toString()).toArray(String[]::new))));
					}
				}
			}
		}
	}

	/**
	 * Dispatches by port index; a port matching none of the assigned indexes is ignored.
	 */
	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// A null tuple produces a status event with no details and no LDAP call.
		if (tuple == null) {
			getStatusPort().onStatus("Invalid Operation", new String[] {});
			return;
		}
		if (inputPort == searchInputPort) {
			search(tuple);
		} else if (inputPort == getEntryInputPort) {
			getEntry(tuple);
		} else if (inputPort == compareInputPort) {
			compare(tuple);
		}

	}

	/**
	 * Sends one search and relies on the listener to emit results as they arrive, then emits an
	 * end-marker tuple from the finally block whether the search succeeded, failed or found no
	 * connection pool. Downstream therefore gets one tuple with neither SearchResult nor
	 * SearchResultReference set after each request's results.
	 */
	private void search(Tuple tuple) {
		// The listener keeps the request tuple so every result tuple can echo it in the Search
		// field.
		LDAPSearchSearchResultListener searchResultListener = new LDAPSearchSearchResultListener(tuple);
		SearchResult result = null;
		try {
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple))
					.getConnectionPool();
			// A missing pool means no usable connection; the status event carries empty result
			// fields.
			if (connectionPool == null) {
				getStatusPort().onStatus(LogLevel.ERROR, STATUS_SEARCH_ERROR,
						new String[] { STATUS_FIELD_ERROR, "Not Connected",
								STATUS_FIELD_TUPLE, tuple.toString(), STATUS_FIELD_RESULT_CODE, "",
								STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE, "" });
				// Returning here still runs the finally block, so the end marker is sent after the
				// error.
				return;
			}

			// Null BaseDN and Filter are passed on as empty strings rather than rejected.
			String baseDN = tuple.isNull(FIELD_BASE_DN) ? "" : tuple.getString(FIELD_BASE_DN);
			String filter = tuple.isNull(FIELD_FILTER) ? "" : tuple.getString(FIELD_FILTER);

			// Built with the listener so entries and references reach it as the search proceeds;
			// when fields are absent, scope defaults to BASE, dereferencing to NEVER, both limits
			// to 0 and types-only to false.
			SearchRequest searchRequest = new SearchRequest(searchResultListener, getControlsFromTuple(tuple), baseDN,
					getSearchScopeFromTuple(tuple), getDereferencePolicyFromTuple(tuple), getSizeLimitFromTuple(tuple),
					getTimeLimitFromTuple(tuple), getTypesOnlyFromTuple(tuple), filter, getAttributesFromTuple(tuple));
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Search Request: " + searchRequest.toString());
			// The returned SearchResult is kept only for the debug log; entries have already gone
			// out through the listener.
			result = connectionPool.search(searchRequest);
		} catch (LDAPException e) {
			// An LDAPException supplies the result code number and name and the server's
			// diagnostic message for the status event; any other exception reports empty values
			// for those keys.
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_SEARCH_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "" + e.getResultCode().intValue(), STATUS_FIELD_RESULT_NAME,
							"" + e.getResultCode().getName(), STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							e.getDiagnosticMessage() });
		} catch (Exception e) {
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_SEARCH_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "", STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							"" });
		} finally {
			// an empty result tuple marks the end of the search
			searchResultListener.searchEntryReturned(null);
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Search Results: " + (result == null ? "null" : result.toString()));
		}
	}

	/**
	 * Fetches one entry by DN and emits one output tuple when the lookup returns, with
	 * SearchResult filled only when the entry exists, so a missing entry shows as an Entry echo
	 * without a result. Failures go to the status port and produce no output tuple.
	 */
	private void getEntry(Tuple tuple) {
		try {
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple))
					.getConnectionPool();
			if (connectionPool == null) {
				getStatusPort().onStatus(LogLevel.ERROR, STATUS_GET_ENTRY_ERROR,
						new String[] { STATUS_FIELD_ERROR, "Not Connected",
								STATUS_FIELD_TUPLE, tuple.toString(), STATUS_FIELD_RESULT_CODE, "",
								STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE, "" });
				return;
			}
			String dn = tuple.isNull(FIELD_DN) ? "" : tuple.getString(FIELD_DN);
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Entry Request: " + dn);
			// The requested attributes are the tuple's list merged with the attribute schema
			// names, as in search.
			SearchResultEntry entry = connectionPool.getEntry(dn, getAttributesFromTuple(tuple));
			Tuple resultTuple = getOutputSchema(entryResultOutputPort).createTuple();
			resultTuple.setTuple(FIELD_ENTRY, tuple);
			// A null entry leaves SearchResult null, which downstream can read as not found.
			if (entry != null) {
				fillSearchResultEntryTuple(entry, resultTuple.getAllocatedTuple(FIELD_SEARCH_RESULT));
			}
			sendOutput(entryResultOutputPort, resultTuple);
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Entry Results: " + (entry == null ? "null" : entry.toString()));
		} catch (LDAPException e) {
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_GET_ENTRY_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "" + e.getResultCode().intValue(), STATUS_FIELD_RESULT_NAME,
							"" + e.getResultCode().getName(), STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							e.getDiagnosticMessage() });
		} catch (Exception e) {
			// Also catches runtime failures from converting attribute values in
			// fillSearchResultEntryTuple, such as a number that does not parse, so such an entry
			// yields a status event instead of output.
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_GET_ENTRY_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "", STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							"" });
		}
	}

	/**
	 * Sends an LDAP compare for one DN, attribute and assertion value, and emits an output tuple
	 * only when the returned result code is COMPARE_TRUE or COMPARE_FALSE; any other returned
	 * result shows only in the debug log.
	 */
	private void compare(Tuple tuple) {
		try {
			LDAPConnectionPool connectionPool = getLDAPConnection(getConnectionAdapterFromTuple(tuple))
					.getConnectionPool();
			if (connectionPool == null) {
				getStatusPort().onStatus(LogLevel.ERROR, STATUS_COMPARE_ERROR,
						new String[] { STATUS_FIELD_ERROR, "Not Connected",
								STATUS_FIELD_TUPLE, tuple.toString(), STATUS_FIELD_RESULT_CODE, "",
								STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE, "" });
				return;
			}

			String dn = tuple.isNull(FIELD_DN) ? "" : tuple.getString(FIELD_DN);
			String attributeName = tuple.isNull(FIELD_ATTRIBUTE_NAME) ? "" : tuple.getString(FIELD_ATTRIBUTE_NAME);
			// AssertionValue keeps null distinct from empty, so an empty string is a valid
			// assertion while a null field is rejected.
			String assertionValue = tuple.isNull(FIELD_ASSERTION_VALUE) ? null
					: tuple.getString(FIELD_ASSERTION_VALUE);

			// DN and AttributeName must be non-empty and AssertionValue non-null; otherwise a
			// status event names the three fields and no request is sent.
			if (Util.isEmpty(dn) || Util.isEmpty(attributeName) || assertionValue == null) {
				getStatusPort().onStatus(LogLevel.ERROR, STATUS_COMPARE_ERROR,
						new String[] { STATUS_FIELD_ERROR, String.format("Fields %s must have a value",
								String.join(",", FIELD_DN, FIELD_ATTRIBUTE_NAME, FIELD_ASSERTION_VALUE)),
								STATUS_FIELD_TUPLE, tuple.toString(), });
				return;
			}

			CompareRequest compareRequest = new CompareRequest(dn, attributeName, assertionValue);
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Compare Request: " + compareRequest.toString());

			CompareResult result = connectionPool.compare(compareRequest);
			if (result != null && (result.getResultCode() == ResultCode.COMPARE_FALSE
					|| result.getResultCode() == ResultCode.COMPARE_TRUE)) {
				// compareMatched is true only for COMPARE_TRUE.
				Tuple resultTuple = getRuntimeOutputSchema(compareResultOutputPort).createTuple();
				resultTuple.setTuple(FIELD_COMPARE, tuple);
				resultTuple.setBoolean(FIELD_COMPARE_MATCHED, result.compareMatched());
				sendOutput(compareResultOutputPort, resultTuple);
			}
			if (getStatusPort().getLogger().isDebugEnabled())
				getStatusPort().getLogger().debug("Compare Result: " + (result == null ? "null" : result.toString()));
		} catch (LDAPException e) {
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_COMPARE_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "" + e.getResultCode().intValue(), STATUS_FIELD_RESULT_NAME,
							"" + e.getResultCode().getName(), STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							e.getDiagnosticMessage() });
		} catch (Exception e) {
			getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_COMPARE_ERROR,
					new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, tuple.toString(),
							STATUS_FIELD_RESULT_CODE, "", STATUS_FIELD_RESULT_NAME, "", STATUS_FIELD_DIAGNOSTIC_MESSAGE,
							"" });
		}
	}

	/**
	 * Returns the attribute names to request: when the tuple has a non-empty Attributes list, its
	 * names merged with those from attributeSchema, otherwise the cached array. For example, tuple
	 * list [mail] with schema fields cn and mail gives the set {cn, mail} in no fixed order, with
	 * the duplicate collapsed.
	 */
	@SuppressWarnings("unchecked")
	private String[] getAttributesFromTuple(Tuple tuple) throws NullValueException, TupleException {
		if (tuple.getSchema().hasField(FIELD_ATTRIBUTES) && !tuple.isNull(FIELD_ATTRIBUTES)
				&& tuple.getList(FIELD_ATTRIBUTES).size() > 0) {
			Set<String> searchNames = new HashSet<>(tuple.<String>getList(FIELD_ATTRIBUTES));
			// Adding the schema names keeps every typed field requested even when the tuple lists
			// other attributes.
			searchNames.addAll(searchAttributes);
			return searchNames.toArray(new String[searchNames.size()]);
		}
		// With no attributeSchema this is an empty array, and an empty attribute list in an LDAP
		// search asks for all user attributes.
		return searchAttributesArray;
	}

	/**
	 * Copies a continuation reference into the nested SearchResultReference tuple; ReferralURLs
	 * stays unset when the reference has none.
	 */
	public void fillSearchResultReferenceTuple(SearchResultReference reference, Tuple tuple)
			throws NullValueException, TupleException {
		if (reference.getReferralURLs() != null) {
			List<String> referralURLs = new ArrayList<String>();
			for (String url : reference.getReferralURLs())
				referralURLs.add(url);
			tuple.setList(FIELD_REFERRAL_URLS, referralURLs);
		}
		tuple.setInt(FIELD_MESSAGE_ID, reference.getMessageID());
	}

	/**
	 * Matches the field against each policy's name ignoring case; a missing, null or unknown value
	 * falls back to NEVER.
	 */
	private DereferencePolicy getDereferencePolicyFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_DEREFERENCE_POLICY)
				&& !searchTuple.isNull(FIELD_DEREFERENCE_POLICY)) {
			for (DereferencePolicy dereferencePolicy : DereferencePolicy.values()) {
				if (dereferencePolicy.getName().equalsIgnoreCase(searchTuple.getString(FIELD_DEREFERENCE_POLICY))) {
					return dereferencePolicy;
				}
			}
		}
		return DereferencePolicy.NEVER;
	}

	/**
	 * Matches the field against each scope's name ignoring case, so any letter case selects the
	 * constant of that name; a missing, null or unknown value falls back to BASE, which searches
	 * only the base entry itself.
	 */
	private SearchScope getSearchScopeFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_SEARCH_SCOPE) && !searchTuple.isNull(FIELD_SEARCH_SCOPE)) {
			for (SearchScope searchScope : SearchScope.values()) {
				if (searchScope.getName().equalsIgnoreCase(searchTuple.getString(FIELD_SEARCH_SCOPE))) {
					return searchScope;
				}
			}
		}
		return SearchScope.BASE;
	}

	/**
	 * Missing or null SizeLimit yields 0, which LDAP treats as no client-requested entry limit.
	 */
	private int getSizeLimitFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_SIZE_LIMIT) && !searchTuple.isNull(FIELD_SIZE_LIMIT)) {
			return searchTuple.getInt(FIELD_SIZE_LIMIT);
		}
		return 0;
	}

	/**
	 * Missing or null TimeLimit yields 0, which LDAP likewise treats as no client-requested time
	 * limit.
	 */
	private int getTimeLimitFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_TIME_LIMIT) && !searchTuple.isNull(FIELD_TIME_LIMIT)) {
			return searchTuple.getInt(FIELD_TIME_LIMIT);
		}
		return 0;
	}

	/**
	 * Types-only is off by default, so values are returned along with attribute names.
	 */
	private boolean getTypesOnlyFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_TYPES_ONLY) && !searchTuple.isNull(FIELD_TYPES_ONLY)) {
			return searchTuple.getBoolean(FIELD_TYPES_ONLY);
		}
		return false;
	}

	/**
	 * Builds request controls from the Controls list; each control field may be missing or null,
	 * with OID and value then taken as empty and criticality as false. For example, an element
	 * with an OID but null Critical and Value becomes a non-critical control whose value is an
	 * empty octet string.
	 */
	private Control[] getControlsFromTuple(Tuple searchTuple) throws NullValueException, TupleException {
		if (searchTuple.getSchema().hasField(FIELD_CONTROLS) && !searchTuple.isNull(FIELD_CONTROLS)) {
			List<?> controlsTuples = searchTuple.getList(FIELD_CONTROLS);
			List<Control> controls = new ArrayList<Control>();

			for (Object object : controlsTuples) {
				Tuple controlTuple = (Tuple) object;
				String oid = controlTuple.getSchema().hasField(FIELD_CONTROLS_OID)
						&& !controlTuple.isNull(FIELD_CONTROLS_OID) ? controlTuple.getString(FIELD_CONTROLS_OID)
								: "";
				String value = controlTuple.getSchema().hasField(FIELD_CONTROLS_VALUE)
						&& !controlTuple.isNull(FIELD_CONTROLS_VALUE)
								? controlTuple.getString(FIELD_CONTROLS_VALUE)
								: "";
				boolean critical = controlTuple.getSchema().hasField(FIELD_CONTROLS_CRITICAL)
						&& !controlTuple.isNull(FIELD_CONTROLS_CRITICAL)
								? controlTuple.getBoolean(FIELD_CONTROLS_CRITICAL)
								: false;
				// Elements without an OID are skipped, so a list of only such elements yields an
				// empty control array.
				if (!Util.isEmpty(oid))
					controls.add(new Control(oid, critical, new ASN1OctetString(value)));
			}
			return controls.toArray(new Control[controls.size()]);
		}
		// No Controls field or a null list sends the request without controls.
		return new Control[0];
	}

	/**
	 * Writes one entry into a SearchResult tuple: response controls, then the attribute name/value
	 * list and the typed attribute tuple as enabled, then DN and message ID. The tuple must follow
	 * createSearchResultSchema, since the Controls and AttributeNameValues element schemas are
	 * read from its fields.
	 */
	public void fillSearchResultEntryTuple(SearchResultEntry entry, Tuple tuple)
			throws NullValueException, TupleException, ASN1Exception {
		if (entry.getControls() != null) {
			Schema controlsSchema = tuple.getSchema().getField(FIELD_CONTROLS).getElementType().getSchema();
			List<Tuple> controlsTuples = new ArrayList<Tuple>();
			for (Control control : entry.getControls()) {
				Tuple controlTuple = controlsSchema.createTuple();
				controlTuple.setString(FIELD_CONTROLS_OID, control.getOID());
				controlTuple.setBoolean(FIELD_CONTROLS_CRITICAL, control.isCritical());
				if (control.getValue() != null)
					controlTuple.setString(FIELD_CONTROLS_VALUE, control.getValue().stringValue());
				controlsTuples.add(controlTuple);
			}
			tuple.setList(FIELD_CONTROLS, controlsTuples);
		}
		// Uses the same test as createSearchResultSchema, so the AttributeNameValues field exists
		// whenever this lookup runs.
		Schema attributeNameValueTupleSchema = isAttributeNameValueListEnabled()
				? tuple.getSchema().getField(FIELD_ATTRIBUTE_NAME_VALUES).getElementType().getSchema()
				: null;
		List<Tuple> attributeTuples = attributeNameValueTupleSchema == null ? null : new ArrayList<Tuple>();

		// A fresh typed tuple only when attributeSchema has fields; attributes without a matching
		// field are not placed in it.
		Tuple attributeTuple = attributeSchema != null && attributeSchema.getFieldCount() > 0
				? attributeSchema.createTuple()
				: null;

		for (Attribute attribute : entry.getAttributes()) {
			// The base name drops attribute options, so "cn;lang-en" is matched and reported as
			// "cn", with its options listed separately in the name/value form.
			String attributeName = attribute.getBaseName();

			if (attributeNameValueTupleSchema != null) {
				Tuple attributeNameValueTuple = attributeNameValueTupleSchema.createTuple();

				attributeNameValueTuple.setString(FIELD_NAME, attributeName);
				attributeNameValueTuple.setList(FIELD_OPTIONS,
						attribute.getOptions() == null ? null : new ArrayList<String>(attribute.getOptions()));
				// Values are copied as strings here, whatever type attributeSchema gives the
				// attribute.
				attributeNameValueTuple.setList(FIELD_VALUES, new ArrayList<String>(Arrays.asList(attribute.getValues())));

				attributeTuples.add(attributeNameValueTuple);
			}

			// Typed conversion happens only for attributes that carry at least one value and whose
			// base name is a field of attributeSchema.
			if (attributeTuple != null && attribute.hasValue() && attributeSchema.hasField(attributeName)) {
				Schema.Field field = attributeSchema.getField(attributeName);
				if (field.getDataType().equals(DataType.LIST)) {
					// BLOB lists take each raw byte value as its own ByteArrayView.
					if (field.getElementType().getDataType() == DataType.BLOB) {
						List<ByteArrayView> data = new ArrayList<ByteArrayView>();
						if (attribute.getValueByteArrays() != null) {
					for (byte[] bytes : attribute.getValueByteArrays()) {
						data.add(ByteArrayView.makeCopiedView(bytes));
					}
					attributeTuple.setList(attributeName, data);
				}
			} else if (field.getElementType().getDataType() == DataType.STRING) {
				if (attribute.getValues() != null)
					attributeTuple.setList(attributeName, Arrays.asList(attribute.getValues()));
			} else if (field.getElementType().getDataType() == DataType.TIMESTAMP
					|| field.getElementType().getDataType() == DataType.INT
					|| field.getElementType().getDataType() == DataType.LONG
					|| field.getElementType().getDataType() == DataType.BOOL) {
				// Each string value is parsed to the element type: TIMESTAMP as LDAP generalized
				// time, INT and LONG as decimal numbers, BOOL by Boolean.parseBoolean, which gives
				// true only for "true" in any letter case, so the LDAP value "TRUE" maps to true
				// and anything else to false.
				List<Object> data = new ArrayList<Object>();
				if (attribute.getValues() != null) {
					for (String value : attribute.getValues()) {
						if (value != null) {
					if (field.getElementType().getDataType() == DataType.TIMESTAMP) {
						data.add(new Timestamp((new ASN1GeneralizedTime(value)).getDate()));
					} else if (field.getElementType().getDataType() == DataType.INT) {
						data.add(Integer.parseInt(value));
					} else if (field.getElementType().getDataType() == DataType.LONG) {
						data.add(Long.parseLong(value));
					} else if (field.getElementType().getDataType() == DataType.BOOL) {
						data.add(Boolean.parseBoolean(value));
					}
				}
			}
					attributeTuple.setList(attributeName, data);
				}
			}
		} else if (field.getDataType() == DataType.BLOB) {
			// Scalar fields take a single value converted by the UnboundID getters; BLOB uses the
			// raw bytes, and a null byte array sets the field to null.
			attributeTuple.setBlobBuffer(attributeName,
					attribute.getValueByteArray() == null ? null
							: ByteArrayView.makeCopiedView(attribute.getValueByteArray()));
		} else if (field.getDataType() == DataType.STRING) {
			attributeTuple.setField(attributeName, attribute.getValue());
		} else if (field.getDataType() == DataType.TIMESTAMP) {
			attributeTuple.setTimestamp(attributeName, new Timestamp(attribute.getValueAsDate()));
		} else if (field.getDataType() == DataType.INT) {
			attributeTuple.setInt(attributeName, attribute.getValueAsInteger());
		} else if (field.getDataType() == DataType.LONG) {
			attributeTuple.setLong(attributeName, attribute.getValueAsLong());
		} else if (field.getDataType() == DataType.BOOL) {
			attributeTuple.setBoolean(attributeName, attribute.getValueAsBoolean());
					}
				}
		}

		// The list is set even when empty, so an entry with no attributes still shows an empty
		// AttributeNameValues list when the list form is enabled.
		if (attributeNameValueTupleSchema != null) {
			tuple.setList(FIELD_ATTRIBUTE_NAME_VALUES, attributeTuples);
		}

		if (attributeTuple != null)
			tuple.setTuple(FIELD_ATTRIBUTES, attributeTuple);

		// DN and message ID are set last and for every entry, whichever attribute forms are
		// present.
		tuple.setString(FIELD_DN, entry.getDN());
		tuple.setInt(FIELD_MESSAGE_ID, entry.getMessageID());
}

	/**
	 * Per-request SearchResultListener that the SDK calls for each entry and reference; every call
	 * builds and sends one search output tuple echoing the request, and a StreamBaseException or
	 * ASN1Exception while filling or sending goes to the status port and the callback returns
	 * normally.
	 */
	class LDAPSearchSearchResultListener implements SearchResultListener {
		private Tuple searchTuple;

		public LDAPSearchSearchResultListener(Tuple searchTuple) {
			this.searchTuple = searchTuple;
		}

		@Override
		public void searchReferenceReturned(SearchResultReference reference) {
			Tuple tuple = getOutputSchema(searchResultOutputPort).createTuple();
			try {
				tuple.setTuple(FIELD_SEARCH, searchTuple);
				if (reference != null) {
					fillSearchResultReferenceTuple(reference, tuple.getAllocatedTuple(FIELD_SEARCH_RESULT_REFERENCE));
				}
				sendOutput(searchResultOutputPort, tuple);
			} catch (StreamBaseException e) {
				getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_SEND_SEARCH_RESULT_REFERENCE_ERROR,
						new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, searchTuple.toString() });
			}
		}

		@Override
		public void searchEntryReturned(SearchResultEntry entry) {
			// search calls this with null after the request ends, producing a tuple with only the
			// Search field set as the end marker.
			Tuple tuple = getOutputSchema(searchResultOutputPort).createTuple();
			try {
				tuple.setTuple(FIELD_SEARCH, searchTuple);
				if (entry != null) {
					fillSearchResultEntryTuple(entry, tuple.getAllocatedTuple(FIELD_SEARCH_RESULT));
				}
				sendOutput(searchResultOutputPort, tuple);

			} catch (StreamBaseException | ASN1Exception e) {
				getStatusPort().onStatus(LogLevel.ERROR, e, STATUS_SEND_SEARCH_RESULT_ERROR,
						new String[] { STATUS_FIELD_ERROR, e.getMessage(), STATUS_FIELD_TUPLE, searchTuple.toString() });
			}

		}
	}

	/**
	 * The enable flags and attributeSchema shape ports and schemas only when typecheck next runs.
	 */
	public Schema getAttributeSchema() {
		return attributeSchema;
	}

	public void setAttributeSchema(Schema attributeSchema) {
		this.attributeSchema = attributeSchema;
	}

	public boolean getAlwaysOutputNameValueList() {
		return alwaysOutputNameValueList;
	}

	public void setAlwaysOutputNameValueList(boolean alwaysOutputNameValueList) {
		this.alwaysOutputNameValueList = alwaysOutputNameValueList;
	}

	public boolean getEnableSearch() {
		return enableSearch;
	}

	public void setEnableSearch(boolean enableSearchInputPort) {
		this.enableSearch = enableSearchInputPort;
	}

	public boolean getEnableGetEntry() {
		return enableGetEntry;
	}

	public void setEnableGetEntry(boolean enableGetEntryInputPort) {
		this.enableGetEntry = enableGetEntryInputPort;
	}

	public boolean getEnableCompare() {
		return enableCompare;
	}

	public void setEnableCompare(boolean enableCompareInputPort) {
		this.enableCompare = enableCompareInputPort;
	}
}
