/*
 * Builds the typecheck metadata for a composite operator that never generates code itself and
 * instead expands into a reference to a separately loaded module application. Callers get an
 * instance from the factory, chain setters that store each setting as a located name/value string,
 * and then call finish(). finish() checks that an expression context and a progress monitor were
 * given and registers the two output schemas. expand() then records the operator's ports and app,
 * maps those ports onto the module's named streams, and passes the collected settings as module
 * parameters. It loads the module from a jar or a directory taken from compiler properties and
 * returns the builder's items.
 */
package com.melnodor.sb.typecheck;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.appgen.OpGenerator;
import com.melnodor.sb.client.internal.StorageMethod;
import com.melnodor.sb.eventflow.TypecheckErrors;
import com.melnodor.sb.eventflow.TypecheckingContext;
import com.melnodor.sb.expr.ExprContext;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.runtime.App;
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
import com.melnodor.sb.util.LocatedString;
import com.melnodor.sb.util.Location;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

public class TibcoAMSTypecheckInfo extends TypecheckInfo {

	/*
	 * schema spec
	 */
	private static final String PROJECT_NAME_FIELD_NAME = "projectName";
	private static final String ARTIFACT_PATH_FIELD_NAME = "artifactPath";
	private static final String ARTIFACT_VERSION_FIELD_NAME = "artifactVersion";
	private static final String ARTIFACT_CONTENTS_FIELD_NAME = "artifactContents";
	private static final String ARTIFACT_METADATA_FIELD_NAME = "artifactMetadata";
	private static final String COMMAND_FIELD_NAME = "command";
	private static final String TAG_FIELD_NAME = "tag";
	private static final String STATUS_FIELD_NAME = "status";
	private static final String MESSAGE_FIELD_NAME = "message";

    private static final String DT_MODULE_PREFIX = "";
    private static final String DT_MODULE_SUFFIX = "";

	/**
	 * Stream names inside the loaded module. preparePortDispatch binds the operator's own streams
	 * to these names, and prepareSchemaOverrides keys the input schema override by the first one.
	 */
	private static final LocatedString TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME = new LocatedString(
			"ControlStatus", Location.NOWHERE);

	private static final LocatedString TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME = new LocatedString(
			"Status", Location.NOWHERE);

	private static final LocatedString TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME = new LocatedString(
			"Artifacts", Location.NOWHERE);

	/**
	 * Port indexes on the expanded operator: input 0 feeds ControlStatus, output 0 carries
	 * Artifacts and output 1 carries Status. The output indexes must match the order of the schema
	 * array registered in finish().
	 */
	private static final int CONTROL_IN_PORT_NUMBER = 0;
	private static final int ARTIFACTS_OUT_PORT_NUMBER = 0;
	private static final int STATUS_OUT_PORT_NUMBER = 1;
	
	/*
	 * parameter spec
	 */
	private static final String LOAD_AT_STARTUP_PARAM_NAME = "LOAD_AT_STARTUP";
	private static final String AMS_SERVER_HOST_NAME_PARAM_NAME = "AMS_SERVER_HOST_NAME";
	private static final String AMS_SERVER_PORT_NUMBER_PARAM_NAME = "AMS_SERVER_PORT_NUMBER";
	private static final String AMS_SERVER_SECURE_CHANNEL_PARAM_NAME = "AMS_SERVER_SECURE_CHANNEL";
	private static final String AMS_SERVER_USERNAME_PARAM_NAME = "AMS_SERVER_USERNAME";
	private static final String AMS_SERVER_PASSWORD_PARAM_NAME = "AMS_SERVER_PASSWORD";
	private static final String AMS_PROJECT_NAME_PARAM_NAME = "AMS_PROJECT_NAME";
	private static final String AMS_ARTIFACT_PATH_PARAM_NAME = "AMS_ARTIFACT_PATH";
	private static final String AMS_ARTIFACT_VERSION_PARAM_NAME = "AMS_ARTIFACT_VERSION";
	private static final String REPORT_DOWNSTREAM_STATUS_PARAM_NAME = "REPORT_DOWNSTREAM_STATUS";
	private static final String LOG_LEVEL_PARAM_NAME = "LOG_LEVEL";

	private final TypecheckErrors errors;
	private final TypecheckingContext ctx;
	private ExprContext exprContext;
	private IProgressMonitor monitor;
	private LocatedString logLevel; 

	/**
	 * Set only by finish(). While it is false, expand() throws instead of building anything.
	 */
	private boolean validated = false;
	
	/*
	 * These are the spec items for AMS function 
	 */
	private LocatedString loadAtStartup;
	private LocatedString amsServerHostName;
	private LocatedString amsServerPortNumber;
	private LocatedString amsServerSecureChannel;
	private LocatedString amsServerUsername;
	private LocatedString amsServerPassword;

	private LocatedString amsProjectName;
	private LocatedString amsArtifactPath;
	private LocatedString amsArtifactVersion;

	private LocatedString reportDownstreamStatus;

	/**
	 * Built in finish() and handed to setOutputSchemas; the fields keep references to the same
	 * objects.
	 */
	private Schema artifactsOutputSchema;
	private Schema statusOutputSchema;
	
	/**
	 * Assigned at the start of expand() and read by the private helpers, so those helpers are only
	 * valid after that assignment.
	 */
	private Port controlIn;
	private Port artifactsOut;
	private Port statusOut;
	private App app;

	@Override
	public OpGenerator createGenerator() {
		// Code generation does not apply here; the operator is realised by expand() instead.
		throw new RuntimeException(
				"TibcoAMS is composite operator, it cannot be generated directly.");
	}
	
	// use factory method to create object
	protected TibcoAMSTypecheckInfo(TypecheckingContext ctx,
			TypecheckErrors errors) {
		this.errors = errors;
		this.ctx = ctx;
	}
	
	/**
	 * Callers use this factory rather than the protected constructor; the instance is unusable
	 * until finish() succeeds.
	 */
	public static TibcoAMSTypecheckInfo createTibcoAMSTypecheckInfo(
			TypecheckingContext ctx, TypecheckErrors errors) {
		return new TibcoAMSTypecheckInfo(ctx, errors);
	}

	public TibcoAMSTypecheckInfo setLoadAtStartup(boolean loadAtStartup) {
		// The value is formatted into the string with the parameter name, for example
		// LOAD_AT_STARTUP with true. The location comes from getLocation(), which the base class
		// returns as Location.NOWHERE.
		this.loadAtStartup = new LocatedString(Msg.format("{0}={1}",
				LOAD_AT_STARTUP_PARAM_NAME, loadAtStartup), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerHostName(String amsServerHostName) {
		// A null host is turned into an empty value. The parameter is still recorded and passed,
		// just with nothing after the equals sign.
		this.amsServerHostName = new LocatedString(Msg.format("{0}={1}",
				AMS_SERVER_HOST_NAME_PARAM_NAME, amsServerHostName == null ? ""
						: amsServerHostName), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerPortNumber(
			String amsServerPortNumber) {
		this.amsServerPortNumber = new LocatedString(Msg
				.format("{0}={1}", AMS_SERVER_PORT_NUMBER_PARAM_NAME,
						amsServerPortNumber == null ? ""
								: amsServerPortNumber), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerSecure(
			boolean amsServerSecureChannel) {
		this.amsServerSecureChannel = new LocatedString(Msg.format("{0}={1}",
				AMS_SERVER_SECURE_CHANNEL_PARAM_NAME,
				amsServerSecureChannel), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerUsername(
			String amsServerUsername) {
		this.amsServerUsername = new LocatedString(Msg
				.format("{0}={1}", AMS_SERVER_USERNAME_PARAM_NAME,
						amsServerUsername == null ? ""
								: amsServerUsername), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSServerPassword(
			String amsServerPassword) {
		// The password goes into the same plain name/value parameter list as every other setting.
		this.amsServerPassword = new LocatedString(Msg
				.format("{0}={1}", AMS_SERVER_PASSWORD_PARAM_NAME,
						amsServerPassword == null ? ""
								: amsServerPassword), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSProjectName(
			String amsProjectName) {
		this.amsProjectName = new LocatedString(Msg.format("{0}={1}",
				AMS_PROJECT_NAME_PARAM_NAME, amsProjectName == null ? ""
						: amsProjectName), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSArtifactPath(
			String amsArtifactPath) {
		this.amsArtifactPath = new LocatedString(Msg.format("{0}={1}",
				AMS_ARTIFACT_PATH_PARAM_NAME, amsArtifactPath == null ? ""
						: amsArtifactPath), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setAMSArtifactVersion(
			String amsArtifactVersion) {
		this.amsArtifactVersion = new LocatedString(Msg.format("{0}={1}",
				AMS_ARTIFACT_VERSION_PARAM_NAME, amsArtifactVersion == null ? ""
						: amsArtifactVersion), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setReportDownstreamStatus(
			boolean reportDownstreamStatus) {
		this.reportDownstreamStatus = new LocatedString(Msg.format("{0}={1}",
				REPORT_DOWNSTREAM_STATUS_PARAM_NAME,
				reportDownstreamStatus), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setLogLevel(Operator.LogLevel logLevel) {
		// Unlike the string setters, a null log level leaves any earlier value untouched instead
		// of storing an empty one.
		if (logLevel != null)
			this.logLevel = new LocatedString(Msg.format("{0}={1}",
					LOG_LEVEL_PARAM_NAME, logLevel.toString()), getLocation());
		return this;
	}

	public TibcoAMSTypecheckInfo setExprContext(ExprContext ctxt) {
		this.exprContext = ctxt;
		return this;
	}
	
	public TibcoAMSTypecheckInfo setMonitor(IProgressMonitor monitor) {
		this.monitor = monitor;
		return this;
	}

	public TibcoAMSTypecheckInfo finish() {
		// Only the expression context and the monitor are required; every AMS setting is optional.
		// On failure an error is recorded but the instance is still returned, and the unset flag
		// makes a later expand() throw.
		validated = (exprContext != null && monitor != null);
		if (!validated) {
			errors
					.error(
							getLocation(),
							"Cannot finish contructing the object. Please check all necessary fields are set");
		} else {
			// Artifact output has seven fields in this order: command, tag, projectName and
			// artifactPath as strings, artifactVersion as int, artifactContents as blob and
			// artifactMetadata as string.
			artifactsOutputSchema = new Schema(null,
					new Schema.Field(COMMAND_FIELD_NAME,
							CompleteDataType.forString()), new Schema.Field(
							TAG_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(PROJECT_NAME_FIELD_NAME,
							CompleteDataType.forString()), new Schema.Field(
							ARTIFACT_PATH_FIELD_NAME,
							CompleteDataType.forString()), new Schema.Field(
							ARTIFACT_VERSION_FIELD_NAME,
							CompleteDataType.forInt()), new Schema.Field(
							ARTIFACT_CONTENTS_FIELD_NAME,
							CompleteDataType.forBlob()), new Schema.Field(
							ARTIFACT_METADATA_FIELD_NAME,
							CompleteDataType.forString()));
	
			// Status output has four fields: command and tag as strings, a boolean status and a
			// string message.
			statusOutputSchema = new Schema(null, new Schema.Field(
					COMMAND_FIELD_NAME, CompleteDataType.forString()),
					new Schema.Field(TAG_FIELD_NAME, CompleteDataType
							.forString()), new Schema.Field(STATUS_FIELD_NAME,
							CompleteDataType.forBoolean()), new Schema.Field(
							MESSAGE_FIELD_NAME, CompleteDataType.forString()));
	
			// Array position is the output port, 0 for artifacts and 1 for status, matching the
			// port constants.
			setOutputSchemas(new Schema[] { artifactsOutputSchema,
					statusOutputSchema });
	
		}
		
		return this;
	}

	@Override
	public List<Item> expand(com.melnodor.sb.runtime.Operator op, App app) throws TypecheckException {
		if (!validated) 
			throw new TypecheckException(getLocation(), TibcoAMSTypecheckInfo.class
					.getSimpleName()
					+ " is not contructed correctly. Please finish the contructiong by calling finish()");
		
		try {
			AppBuilder builder = new AppBuilder(app);

			// These fields must be filled before preparePortDispatch and prepareSchemaOverrides
			// run, because both read the ports' streams.
			controlIn = op.getInput(CONTROL_IN_PORT_NUMBER);
			artifactsOut = op.getOutput(ARTIFACTS_OUT_PORT_NUMBER);
			statusOut = op.getOutput(STATUS_OUT_PORT_NUMBER);

			// prepareModuleParseContext reads this field, so it must be stored before that call.
			this.app = app;
			// The dispatch descriptor is built first because its isParallel() result decides the
			// count argument of the parse context.
			ModuleDispatchDescriptor parallel = preparePortDispatch();

			ModuleParseContext moduleContext = prepareModuleParseContext(parallel);
			
			RunnableText dtModSbapp = resolveModule();

			// Parses the loaded module text under the caller's parse context and the module
			// context that carries the parameter values and schema overrides.
			App dtApp = App.create(dtModSbapp,
					app.getAppParseContext(), moduleContext, monitor);

			// The module reference is named from the operator's name through createDTModuleName
			// and added to the builder, whose items are returned below.
			ModuleReference module = builder.addModuleReference(dtApp,
					createDTModuleName(op.getName()), "tibco-ams", parallel);

			// These checks run only when JVM assertions are enabled. They confirm that the module
			// exposes exactly the one input and two outputs that were dispatched.
			assert module.getInputCount() == 1 : "expecting input of 1 but got "
					+ module.getInputCount();
			assert module.getOutputCount() == 2 : "expecting output of 2 but got "
					+ module.getOutputCount();

			return builder.getItems();
		} catch (TypecheckException e) {
			throw e;
		} catch (StreamBaseException e) {
			throw new TypecheckException(e);
		}
	}

	private RunnableText resolveModule() throws StreamBaseException {
		StringBuilder modulePath = new StringBuilder();
		
		CompilerProperties compilerProperties = CompilerProperties.getInstance();
        ModuleResolver modResolver;
        String source = null;

        // An empty file location selects the class loader, searched under the jar location.
        // Otherwise the module is looked up in the configured directory. modulePath and source are
        // built only for the log message.
        if (Util.isEmpty(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION)) {
            source = "jar";
            ClassLoader cl = getClass().getClassLoader();
            modResolver = new ClassLoaderModuleResolver(cl,
            		compilerProperties.TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);
            modulePath.append(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_JAR_LOCATION);
        }
        else {
            source = "file system";
            modResolver = new FileModuleLocator(new File(
            		compilerProperties.TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION));
            modulePath.append(CompilerProperties.getInstance().TIBCO_AMS.TIBCO_AMS_APP_FILE_LOCATION);
        }
 
        // The configured module name is resolved against whichever resolver was chosen, and then
        // appended to the path for logging.
        RunnableText dtModSbapp = modResolver.findModule(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
        modulePath.append("/").append(compilerProperties.TIBCO_AMS.TIBCO_AMS_APP);
        Msg.info("Loading {0} from {1}", modulePath, source);
        
		return dtModSbapp;
	}

	/**
	 * Adds the non-null settings in a fixed order: startup, server connection details, project,
	 * artifact path and version, status reporting, then log level.
	 */
	private Params prepareModuleParameters() throws StreamBaseException {
		Params params = new Params();
		
		if (loadAtStartup != null )
				params.addParam(loadAtStartup);

		if (amsServerHostName != null)
			params.addParam(amsServerHostName);

		if (amsServerPortNumber != null)
			params.addParam(amsServerPortNumber);

		if (amsServerSecureChannel != null)
			params.addParam(amsServerSecureChannel);

		if (amsServerUsername != null)
			params.addParam(amsServerUsername);

		if (amsServerPassword != null) {
			params.addParam(amsServerPassword);
		}
		
		if (amsProjectName != null)
			params.addParam(amsProjectName);

		if (amsArtifactPath != null)
			params.addParam(amsArtifactPath);

		if (amsArtifactVersion != null)
			params.addParam(amsArtifactVersion);

		if (reportDownstreamStatus != null)
			params.addParam(reportDownstreamStatus);

		if (logLevel != null)
			params.addParam(logLevel);
		
		
		return params;

	}

	private Map<LocatedString, Schema> prepareSchemaOverrides() {
		Map<LocatedString, Schema> inputStreamSchemas = new HashMap<LocatedString, Schema>();
		// The module's ControlStatus input takes the schema of the stream wired to the operator's
		// control port, so the module is typechecked against the caller's actual input schema.
		inputStreamSchemas.put(TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME,
				controlIn.getStream().getSchema());
		
		return inputStreamSchemas;
	}

	private ModuleDispatchDescriptor preparePortDispatch() throws TypecheckException {
		ModuleDispatchDescriptor parallel = new ModuleDispatchDescriptor(
				getLocation());
		// The input mapping also carries the expression context. The two output mappings tie each
		// operator output stream to the module stream of the same role.
		parallel
				.addInputStreamDispatch(controlIn.getStream()
						.getLocatedName(),
						TIBCO_AMS_MODULE_CONTROL_STATUS_IN_STREAM_NAME,
						exprContext, null);
		parallel
				.addOutputStreamDispatch(artifactsOut.getStream()
						.getLocatedName(),
						TIBCO_AMS_MODULE_ARTIFACT_OUT_STREAM_NAME);
		parallel
				.addOutputStreamDispatch(statusOut.getStream()
						.getLocatedName(),
						TIBCO_AMS_MODULE_STATUS_OUT_STREAM_NAME);
		return parallel;
	}

	private ModuleParseContext prepareModuleParseContext(
			ModuleDispatchDescriptor parallel) throws StreamBaseException {
		Map<LocatedString, Schema> inputStreamSchemas = prepareSchemaOverrides();

		Params moduleParameterValues = prepareModuleParameters();

		// The parameter values carry the AMS settings and the input map carries the ControlStatus
		// override. The first Params and the two other schema maps are left empty, and the count
		// argument is 2 when the dispatch is parallel and 0 otherwise.
		ModuleParseContext moduleContext = new ModuleParseContext(app,
				new Params(), moduleParameterValues,
				inputStreamSchemas, Collections.<LocatedString, Schema> emptyMap(),
				Collections.<LocatedString, Schema> emptyMap(),
				ModuleParseContext.InterfaceMode.NORMAL, parallel.isParallel() ? 2 : 0, null);

		return moduleContext;
	}

	/**
	 * Builds the module reference name by placing the operator name between the prefix and suffix
	 * constants.
	 */
	private String createDTModuleName(String name) {
		return DT_MODULE_PREFIX + name + DT_MODULE_SUFFIX;
	}

	@Override
	public StorageMethod getDataStorageMethod() {
		// This operator reports heap storage for its data.
		return StorageMethod.HEAP;
	}

}
