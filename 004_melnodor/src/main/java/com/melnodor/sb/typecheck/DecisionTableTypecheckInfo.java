/*
 * Builds the typecheck information for a composite decision-table operator. The operator is
 * expanded into a reference to a separately loaded module rather than generated as code. Callers
 * configure it through chained setters, each storing one module parameter as "NAME=value" text
 * located at the operator, and then call finish(). finish() checks the required inputs, loads the
 * module once to read its rule schema, and derives the output schema and the action-schema
 * parameter. expand() works only after finish() has found every required field set: it adds a
 * disabled schemas stream, wires the operator's streams to the module's Input, Schemas and Output
 * streams, and creates the module app with the collected parameters and schema overrides.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.SchemaUtil;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
import com.melnodor.sb.runtime.AppParseContext;
import com.melnodor.sb.runtime.ClassLoaderModuleResolver;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.FileModuleLocator;
import com.melnodor.sb.runtime.Item;
import com.melnodor.sb.runtime.ModuleDispatchDescriptor;
import com.melnodor.sb.runtime.ModuleParseContext;
import com.melnodor.sb.runtime.ModuleReference;
import com.melnodor.sb.runtime.ModuleResolver;
import com.melnodor.sb.runtime.Params;
import com.melnodor.sb.runtime.Port;
import com.melnodor.sb.runtime.RunnableText;
import com.melnodor.sb.runtime.Stream;
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * State builds up across calls: finish() fills outputSchema and actionSchemaDef, and expand()
 * fills dataIn, dataOut, app and outputStream, which the private prepare methods then read.
 */
public class DecisionTableTypecheckInfo extends TypecheckInfo {

	/**
	 * Names of the tuple fields in the output schema that finish() builds: the input tuple, the
	 * action tuple and, unless excluded, the rule tuple.
	 */
	private static final String INPUT_SCHEMA_FIELD = "in";
	private static final String ACTION_SCHEMA_FIELD = "action";
	private static final String RULE_FIELD = "rule";
	private static final String DT_MODULE_PREFIX = "";
	private static final String DT_MODULE_SUFFIX = "";
	/**
	 * Stream names inside the decision-table module; Input and Schemas receive the dispatched
	 * input streams, and Output is dispatched to the operator's output stream.
	 */
	private static final LocatedString DT_MODULE_DATAOUT_STREAM_NAME = new LocatedString("Output", Location.NOWHERE);
	private static final LocatedString DT_MODULE_DATAIN_STREAM_NAME = new LocatedString("Input", Location.NOWHERE);
	private static final LocatedString DT_MODULE_SCHEMAS_STREAM_NAME = new LocatedString("Schemas", Location.NOWHERE);
	/**
	 * Joined after the module name with a colon to name the schemas stream that expand() creates.
	 */
	private static final String DT_OP_SCHEMAS_STREAM_NAME = "DTSchemas";
	/**
	 * Both the data input and the data output use port 0 of the operator.
	 */
	private static final int DATAIN_PORT_NUMBER = 0;
	private static final int DATAOUT_PORT_NUMBER = 0;
	/**
	 * Parameter names used as the left side of each "NAME=value" module parameter.
	 */
	private static final String LOAD_FROM_AMS_PARAM_NAME = "LOAD_FROM_AMS";
	private static final String USE_ADS_PARAM_NAME = "USE_ADS";
	private static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
	private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
	private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "AMS_SERVER_SECURE_CHANNEL";
	private static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
	private static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
	private static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
	private static final String AMS_DECISION_TABLE_PATH_PARAM_NAME = "AMS_DECISION_TABLE_PATH";
	private static final String AMS_DECISION_TABLE_VERSION_PARAM_NAME = "AMS_DECISION_TABLE_VERSION";
	private static final String DECISION_TABLE_FILE_PARAM_NAME = "DECISION_TABLE_FILE";
	private static final String DOMAIN_MODEL_FILE_PARAM_NAME = "DOMAIN_MODEL_FILE";
	private static final String EMIT_NON_MATCHING_TUPLES_PARAM_NAME = "EMIT_NON_MATCHING_TUPLES";
	private static final String EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME = "EXCLUDE_RULE_FROM_OUTPUT_TUPLE";
	private static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";
	private static final String ACTION_SCHEMA_PARAM_NAME = "ACTION_SCHEMA";
	private final TypecheckErrors errors;
	private final TypecheckingContext ctx;
	private Schema predicateSchema;
	private Schema actionSchema;
	private ExprContext exprContext;
	private IProgressMonitor monitor;
	private LocatedString logLevel;
	/**
	 * Set only by finish(); expand() throws unless it is true.
	 */
	private boolean validated = false;
	/**
	 * Each parameter field stays null until its setter runs, and prepareModuleParameters skips
	 * null fields, so the module receives only the parameters that were set.
	 */
	private LocatedString loadFromAMS;
	private LocatedString useADS;
	private LocatedString decisionTableFile;
	private LocatedString domainModelFile;
	private LocatedString amsServerHostName;
	private LocatedString amsServerPortNumber;
	private LocatedString amsServerSecureChannel;
	private LocatedString amsServerUsername;
	private LocatedString amsServerPassword;
	private LocatedString amsProjectName;
	private LocatedString amsDecisionTablePath;
	private LocatedString amsDecisionTableVersion;
	private LocatedString emitNonMatchingTuples;
	private LocatedString excludeRuleFromOutputTuple;
	/**
	 * Built by finish(); also used as the schema of the schemas stream and as the schema override
	 * for the module's Schemas input.
	 */
	private Schema outputSchema;
	/**
	 * Holds "ACTION_SCHEMA=<null-value expression>"; built by finish() and always added to the
	 * module parameters.
	 */
	private LocatedString actionSchemaDef;
	/**
	 * Taken from port 0 of the operator in expand() before the dispatch and parse context are
	 * prepared, since both read these fields.
	 */
	private Port dataIn;
	private Port dataOut;
	private App app;
	private Stream outputStream;

	@Override
	public OpGenerator createGenerator() {
		// Always throws: code for this operator comes from the module that expand() wires in.
		throw new RuntimeException("DecisionTable is composite operator, it cannot be generated directly.");
	}

	/**
	 * Callers use the static factory below, which is the only public way to create an instance.
	 */
	protected DecisionTableTypecheckInfo(TypecheckingContext ctx, TypecheckErrors errors) {
		this.errors = errors;
		this.ctx = ctx;
	}

	public static DecisionTableTypecheckInfo createDecisionTableTypecheckInfo(TypecheckingContext ctx,
			TypecheckErrors errors) {
		return new DecisionTableTypecheckInfo(ctx, errors);
	}

	public DecisionTableTypecheckInfo setPredicateSchema(Schema predicateSchema) {
		this.predicateSchema = predicateSchema;
		return this;
	}

	public DecisionTableTypecheckInfo setActionSchema(Schema actionSchema) {
		// A null schema becomes a schema with no fields, so finish() still passes its null check
		// and the output tuple still gets an empty action field.
		if (actionSchema == null) {
			this.actionSchema = new Schema(null, new Schema.Field[0]);
		} else {
			this.actionSchema = actionSchema;
		}
		return this;
	}

	public DecisionTableTypecheckInfo setLoadFromAMS(boolean loadFromAMS) {
		// For example, setLoadFromAMS(true) stores the text "LOAD_FROM_AMS=true", located at this
		// operator.
		this.loadFromAMS = new LocatedString(Msg.format("{0}={1}", LOAD_FROM_AMS_PARAM_NAME, loadFromAMS),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setUseADS(boolean useADS) {
		this.useADS = new LocatedString(Msg.format("{0}={1}", USE_ADS_PARAM_NAME, useADS), getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setDecisionTableFile(String decisionTableFile) {
		// A null name is written as an empty value after '=' rather than the text null, so the
		// parameter is still passed to the module.
		this.decisionTableFile = new LocatedString(
				Msg.format("{0}={1}", DECISION_TABLE_FILE_PARAM_NAME, decisionTableFile == null ? "" : decisionTableFile), getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setDomainModelFile(String domainModelFile) {
		this.domainModelFile = new LocatedString(
				Msg.format("{0}={1}", DOMAIN_MODEL_FILE_PARAM_NAME, domainModelFile == null ? "" : domainModelFile), getLocation());
		return this;
	}
	

	/**
	 * Each AMS string setter below follows the same pattern: a null argument gives an empty value,
	 * and the parameter is still stored.
	 */
	public DecisionTableTypecheckInfo setAMSServerHostName(String amsServerHostName) {
		this.amsServerHostName = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_SERVER_HOST_NAME_PARAM_NAME, amsServerHostName == null ? "" : amsServerHostName),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setAMSServerPortNumber(String amsServerPortNumber) {
		this.amsServerPortNumber = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_SERVER_PORT_NUMBER_PARAM_NAME, amsServerPortNumber == null ? "" : amsServerPortNumber),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setAMSServerSecure(boolean amsServerSecureChannel) {
		this.amsServerSecureChannel = new LocatedString(
				Msg.format("{0}={1}", AMS_SERVER_SECURE_CHANNEL_PARAM_NAME, amsServerSecureChannel),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setAMSServerUsername(String amsServerUsername) {
		this.amsServerUsername = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_SERVER_USERNAME_PARAM_NAME, amsServerUsername == null ? "" : amsServerUsername),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setAMSServerPassword(String amsServerPassword) {
		this.amsServerPassword = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_SERVER_PASSWORD_PARAM_NAME, amsServerPassword == null ? "" : amsServerPassword),
				getLocation());
		return this;
	}
	
	public DecisionTableTypecheckInfo setAMSProjectName(String amsProjectName) {
		this.amsProjectName = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_PROJECT_NAME_PARAM_NAME, amsProjectName == null ? "" : amsProjectName),
				getLocation());
		return this;
	}
	
	
	public DecisionTableTypecheckInfo setAMSDecisionTablePath(String amsDecisionTablePath) {
		this.amsDecisionTablePath = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_DECISION_TABLE_PATH_PARAM_NAME, amsDecisionTablePath == null ? "" : amsDecisionTablePath),
				getLocation());
		return this;
	}
	
	public DecisionTableTypecheckInfo setAMSDecisionTableVersion(String amsDecisionTableVersion) {
		this.amsDecisionTableVersion = new LocatedString(
				Msg.format("{0}={1}", DecisionTableTypecheckInfo.AMS_DECISION_TABLE_VERSION_PARAM_NAME, amsDecisionTableVersion == null ? "" : amsDecisionTableVersion),
				getLocation());
		return this;
	}
	

	public DecisionTableTypecheckInfo setEmitNonMatchingTuples(boolean emitNonMatchingTuples) {
		this.emitNonMatchingTuples = new LocatedString(
				Msg.format("{0}={1}", EMIT_NON_MATCHING_TUPLES_PARAM_NAME, emitNonMatchingTuples), getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setExcludeRuleFromOutputTuple(boolean excludeRuleFromOutputTuple) {
		this.excludeRuleFromOutputTuple = new LocatedString(
				Msg.format("{0}={1}", EXCLUDE_RULE_FROM_OUTPUT_TUPLE_PARAM_NAME, excludeRuleFromOutputTuple),
				getLocation());
		return this;
	}

	public DecisionTableTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
		// A null level leaves the field unchanged, so LOG_LEVEL is passed only if a non-null level
		// was set at some point.
		if (null != logLevel) {
			this.logLevel = new LocatedString(Msg.format("{0}={1}", LOG_LEVEL_PARAM_NAME, logLevel.toString()),
					getLocation());
		}
		return this;
	}

	/**
	 * Used by preparePortDispatch for both input stream dispatches.
	 */
	public DecisionTableTypecheckInfo setExprContext(ExprContext ctxt) {
		this.exprContext = ctxt;
		return this;
	}

	/**
	 * Passed to App.create both when finish() reads the rule schema and when expand() creates the
	 * module app.
	 */
	public DecisionTableTypecheckInfo setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	public DecisionTableTypecheckInfo finish() {

		// The predicate schema, action schema, expression context and monitor are required; the
		// string and boolean parameters are optional.
		validated = (predicateSchema != null) && (actionSchema != null) && (exprContext != null) && (monitor != null);

		if (!validated) {
			// The error is reported and the object is still returned; a later expand() then throws
			// because validated is false.
			errors.error(getLocation(),
					"Cannot finish contructing the object. Please check all necessary fields are set");
		} else {
			try {
				// Loads the module here, so the schema and monitor setters must run before
				// finish().
				Schema ruleSchema = extractRuleSchema();
				// The flag is read back from its "NAME=value" text, e.g.
				// "EXCLUDE_RULE_FROM_OUTPUT_TUPLE=true". If setExcludeRuleFromOutputTuple was
				// not called, the rule field is kept.
				if (excludeRuleFromOutputTuple != null && excludeRuleFromOutputTuple.getValue().endsWith("true")) {
					// With exclusion the output tuple is (in, action); otherwise it is (in,
					// action, rule), with rule taken from the module's RuleSchema.
					outputSchema = new Schema(null, new Schema.Field[] {
							Schema.createTupleField(INPUT_SCHEMA_FIELD, predicateSchema),
							Schema.createTupleField(ACTION_SCHEMA_FIELD, actionSchema) });
				} else {
					outputSchema = new Schema(null, new Schema.Field[] {
							Schema.createTupleField(INPUT_SCHEMA_FIELD, predicateSchema),
							Schema.createTupleField(ACTION_SCHEMA_FIELD, actionSchema),
							Schema.createTupleField(RULE_FIELD, ruleSchema) });
				}
				setOutputSchema(outputSchema);
				// The null-value expression of the action tuple is what the module receives as its
				// ACTION_SCHEMA value.
				String tupleDef = prepareActionSchemaDef();
				actionSchemaDef = new LocatedString(Msg.format("{0}={1}", ACTION_SCHEMA_PARAM_NAME, tupleDef),
						getLocation());

			} catch (StreamBaseException e) {
				// The error is reported without clearing validated, so outputSchema or
				// actionSchemaDef may remain unset.
				errors.error(e);
			}
		}

		return this;
	}

	/**
	 * Resolves the module, creates it with empty top-level and module parameters and no outer app,
	 * and returns its named schema "RuleSchema".
	 */
	private Schema extractRuleSchema() throws StreamBaseException {
		RunnableText dtModSbapp = resolveModule();
		// Load the module on its own just to read its rule schema
		ModuleParseContext moduleContext = new ModuleParseContext(new Params(), // top-level params
				new Params(), // module parameters
				ModuleParseContext.InterfaceMode.NORMAL, 0);

		// No outer app exists yet at this point, so only the typecheck environment from the
		// context is supplied.
		AppParseContext appParseCtx = new AppParseContext(null, ctx.getTypecheckEnv());

		App dtApp = App.create(dtModSbapp, appParseCtx, moduleContext, monitor);
		return dtApp.getNamedSchema("RuleSchema");
	}

	@Override
	public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {

		// Guards against expansion before finish() has checked that every required field is set.
		if (!validated) {
			throw new TypecheckException(getLocation(), DecisionTableTypecheckInfo.class.getSimpleName()
					+ " is not contructed correctly. Please finish the contructiong by calling finish()");
		}

		try {
			// The builder collects every item it creates, and that list is what expand() returns.
			AppBuilder builder = new AppBuilder(app);
			// Create the disabled stream that feeds the schemas into the module
			outputStream = builder.makeStream(String.format("%s:%s", createDTModuleName(op.getName()), DT_OP_SCHEMAS_STREAM_NAME), outputSchema);
			// The stream is excluded as an application input and disabled; it exists only so the
			// module's Schemas input has a source stream carrying outputSchema.
			outputStream.setExcludeAsInputStream(true);
			outputStream.setDisabled();
			// These three assignments must come before preparePortDispatch and
			// prepareModuleParseContext, which read them.
			dataIn = op.getInput(DATAIN_PORT_NUMBER);
			dataOut = op.getOutput(DATAOUT_PORT_NUMBER);
			this.app = app;
			// Create port dispatch list based on the operator ports
			ModuleDispatchDescriptor parallel = preparePortDispatch();
			// The descriptor decides parallelism: 2 if it reports parallel dispatch, otherwise 0.
			ModuleParseContext moduleContext = prepareModuleParseContext(parallel);
			// Resolve the decision table module (jar or plain files)
			RunnableText dtModSbapp = resolveModule();
			// AddModule Reference
			App dtApp = App.create(dtModSbapp, app.getAppParseContext(), moduleContext, monitor);
			// The same createDTModuleName result also prefixes the schemas stream name, so both
			// are named after the operator.
			ModuleReference module = builder.addModuleReference(dtApp, createDTModuleName(op.getName()),
					"decision-table", parallel);

			// The module must expose exactly two inputs (Input and Schemas) and one output
			// (Output) to match the dispatch prepared above.
			assert (module.getInputCount() == 2) : "expecting input of 2 but got " + module.getInputCount();
			assert (module.getOutputCount() == 1) : "expecting output of 1 but got " + module.getOutputCount();
			return builder.getItems();
		} catch (TypecheckException e) {
			throw e;
		} catch (StreamBaseException e) {
			throw new TypecheckException(e);
		}
	}

	/**
	 * Produces an expression giving a null tuple of the action schema's type, used as the
	 * ACTION_SCHEMA value.
	 */
	private String prepareActionSchemaDef() {
		return SchemaUtil.getNullValueExpr(CompleteDataType.forTuple(actionSchema));
	}

	/**
	 * If the file-location property is empty, the module is loaded through this class's class
	 * loader from the jar location; otherwise it is found on the file system. Both finish() and
	 * expand() call this, so the info message is logged each time.
	 */
	private RunnableText resolveModule() throws StreamBaseException {
		StringBuilder modulePath = new StringBuilder();
		CompilerProperties compilerProperties = CompilerProperties.getInstance();
		String source = null;
		String path = null;
		ModuleResolver modResolver;
		if (Util.isEmpty(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION)) {
			source = "jar";
			path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION;
			modResolver = new ClassLoaderModuleResolver(getClass().getClassLoader(), null);
			modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_JAR_LOCATION);
		} else {
			source = "file system";
			path = compilerProperties.DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION;
			modResolver = new FileModuleLocator(new ArrayList<>());
			modulePath.append(CompilerProperties.getInstance().DECISION_TABLE.DECISION_TABLE_APP_FILE_LOCATION);
		}
		
		// find the .sbapp
		IPath sbapp = new Path(path).append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);
		// The lookup key is the chosen location with the DECISION_TABLE_APP name appended as a
		// path segment.
		RunnableText dtModSbapp = modResolver.findModule(sbapp.toString());
		// modulePath is used only in the log message below.
		modulePath.append("/").append(compilerProperties.DECISION_TABLE.DECISION_TABLE_APP);
		Msg.info("Loading {0} from {1}", modulePath, source);
		return dtModSbapp;
	}

	/**
	 * Adds ACTION_SCHEMA first, then each optional parameter that is non-null, in a fixed order.
	 */
	private Params prepareModuleParameters() throws StreamBaseException {
		Params params = new Params();

		params.addParam(actionSchemaDef);
		if (loadFromAMS != null) {
			params.addParam(loadFromAMS);
		}
		if (useADS != null) {
			params.addParam(useADS);
		}
		if (decisionTableFile != null) {
			params.addParam(decisionTableFile);
		}
		if (domainModelFile != null) {
			params.addParam(domainModelFile);
		}
		if (amsServerHostName != null) {
			params.addParam(amsServerHostName);
		}
		if (amsServerPortNumber != null) {
			params.addParam(amsServerPortNumber);
		}
		if (amsServerSecureChannel != null) {
			params.addParam(amsServerSecureChannel);
		}
		if (amsServerUsername != null) {
			params.addParam(amsServerUsername);
		}
		if (amsServerPassword != null) {
			params.addParam(amsServerPassword);
		}
		if (amsProjectName != null) {
			params.addParam(amsProjectName);
		}
		if (amsDecisionTablePath != null) {
			params.addParam(amsDecisionTablePath);
		}
		if (amsDecisionTableVersion != null) {
			params.addParam(amsDecisionTableVersion);
		}
		if (emitNonMatchingTuples != null) {
			params.addParam(emitNonMatchingTuples);
		}
		if (excludeRuleFromOutputTuple != null) {
			params.addParam(excludeRuleFromOutputTuple);
		}
		if (logLevel != null) {
			params.addParam(logLevel);
		}
		return params;
	}

	/**
	 * Overrides the module's input schemas: Input takes the schema of the stream on the operator's
	 * data input, and Schemas takes outputSchema.
	 */
	private Map<LocatedString, Schema> prepareSchemaOverrides() {
		Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();
		inputStreamSchemas.put(DT_MODULE_DATAIN_STREAM_NAME, dataIn.getStream().getSchema());
		inputStreamSchemas.put(DT_MODULE_SCHEMAS_STREAM_NAME, outputSchema);
		return inputStreamSchemas;
	}

	/**
	 * Routes the operator's input stream to Input and the schemas stream to Schemas, neither with
	 * partition-key expressions, and routes Output to the operator's output stream.
	 */
	private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
		ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(getLocation());
		parallel.addInputStreamDispatch(dataIn.getStream().getLocatedName(), DT_MODULE_DATAIN_STREAM_NAME, exprContext,
				null); // No PK dispatch expressions.
		parallel.addInputStreamDispatch(outputStream.getLocatedName(),
				DT_MODULE_SCHEMAS_STREAM_NAME, exprContext,
				null); // No PK dispatch expressions.
		parallel.addOutputStreamDispatch(dataOut.getStream().getLocatedName(), DT_MODULE_DATAOUT_STREAM_NAME);
		return parallel;
	}

	/**
	 * Combines the outer app, an empty top-level parameter set, the module parameters and the
	 * input schema overrides; the other override maps are empty.
	 */
	private ModuleParseContext prepareModuleParseContext(ModuleDispatchDescriptor parallel)
			throws StreamBaseException {

		Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();
		Params moduleParameterValues = prepareModuleParameters();

		return new ModuleParseContext(app, // outer app
				new Params(),
				moduleParameterValues, // module parameters
				inputStreamSchemas, // input stream schemas
				Collections.emptyMap(),
				Collections.emptyMap(),
				ModuleParseContext.InterfaceMode.NORMAL, // interface mode
				parallel.isParallel() ? 2 : 0, // parallelism
				null
		);
	}

	/**
	 * The result names both the module reference and the schemas stream, so the two always use the
	 * same name.
	 */
	private String createDTModuleName(String name) {
		return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX;
	}
	
	@Override
	public StorageMethod getDataStorageMethod() {
		// Data for this operator is stored on the heap.
		return StorageMethod.HEAP;
	}
}
