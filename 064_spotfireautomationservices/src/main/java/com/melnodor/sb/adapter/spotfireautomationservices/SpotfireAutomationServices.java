/*
 * Output adapter that checks its settings and hands each input tuple to a runtime object chosen by
 * the configured API version, which talks to a Spotfire Automation Services server. typecheck
 * creates that runtime, lets it check itself, then checks the URL, connection timeout and proxy
 * settings and sets the data and status output schemas. init creates the logger and status port
 * and, for a file job source, loads the job text through the runtime that typecheck created, so it
 * relies on typecheck having run first. processTuple passes each tuple straight to the runtime,
 * and the shouldEnable methods tie which properties are editable to the API version, service type
 * and job source.
 */
package com.melnodor.sb.adapter.spotfireautomationservices;

import com.melnodor.sb.CompleteDataType;
import com.melnodor.sb.DataType;
import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.net.URL;

import org.slf4j.Logger;

/**
 * The adapter will do a POST to execute a Spotfire Automation Services Job
 */
public class SpotfireAutomationServices extends OutputAdapter implements Parameterizable
{
    /**
     * Package-private, so the runtime classes in this package can read these values.
     */
    static final String TIMEOUT_STATUS = "Timeout";
    static final String TIMEOUT_STATUS_MESSAGE = "Job timed out waiting for execution to finish";

    /**
     * The first three names label string fields of the data output schema built in typecheck. The
     * JSON_* names are kept apart from them and can differ; for example, the status key is
     * StatusCode while the output field is Status.
     */
    static final String JOB_ID_FIELD_NAME = "JobId";
    static final String MESSAGE_FIELD_NAME = "Message";
    static final String STATUS_FIELD_NAME = "Status";
    static final String JSON_JOB_ID_FIELD_NAME = "JobId";
    static final String JSON_MESSAGE_FIELD_NAME = "Message";
    static final String JSON_STATUS_FIELD_NAME = "StatusCode";
    static final String JSON_ACCESS_TOKEN_FIELD_NAME = "access_token";
    static final String JSON_EXPIRES_IN_FIELD_NAME = "expires_in";
    static final String INPUT_TUPLE_FIELD_NAME = "InputTuple";
    static final String REPLACEMENT_FIELDS_FIELD_NAME = "ReplacementFields";

    /**
     * One command input port and two output ports, matching setPortHints(1, 2) in the constructor.
     */
    static final int DATA_OUTPUT_PORT_NUMBER = 0;
    static final int STATUS_OUTPUT_PORT_NUMBER = 1;
    static final int COMMAND_INPUT_PORT_NUMBER = 0;

    static final String STATUS_PORT_ACTION_REJECTED = "Rejected";
    static final String STATUS_PORT_TYPE_USER_INPUT = "UserInput";
    static final String STATUS_PORT_TYPE_READ = "Read";
    static final String STATUS_PORT_ACTION_ERROR = "Error";
    static final String DEFAULT_CONTENT_TYPE = "application/xml";
    public static final long serialVersionUID = 1378471126995L;
	/**
	 * Stays null until init, and the statusPort field initializer is given this null logger, so
	 * init rebuilds both.
	 */
	Logger logger = null;

	/**
	 * May be left empty only when the input schema has a string field named SpotfireURL, as
	 * typecheck enforces.
	 */
	String spotfireURL;

    /**
     * toString returns the display label, so EXECUTE_JOB prints as "Execute Job". The constructor
     * makes EXECUTE_JOB the default.
     */
    public enum ServiceType {
        ABORT_JOB("Abort Job"),
        EXECUTE_JOB("Execute Job"),
        LAUNCH_JOB("Launch Job"),
        LAUNCH_LIBRARY_JOB("Launch Library Job"),
        JOB_STATUS("Job Status"),
        ;

        private final String rep;
        private ServiceType(String s) {
            rep = s;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * FILE makes init replace jobXML with the contents of jobFileName. JOB_XML uses the jobXML
     * property text as given.
     */
    public enum JobSource {
        FILE("File"),
        JOB_XML("Job XML"),
        ;

        private final String rep;
        private JobSource(String s) {
            rep = s;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

	/**
	 * Offered only for API versions 0.1 and 0.2, as shouldEnableAuthentication shows.
	 */
	public enum AuthenticationType {
		NONE("None"),
		WINDOWS_AUTHENTICATION("Windows Authentication"),
		BASIC_AUTHENTICATION("Basic Authentication"),
		;

		private final String rep;
		private AuthenticationType(String s) {
			rep = s;
		}
		@Override
		public String toString() {
			return rep;
		}
	}

    /**
     * Selects the runtime class in createAutomationServiceRuntime. Any value other than V0_1 or
     * V0_2 gets the 1.0 runtime.
     */
    public enum ApiVersion {
        V0_1("0.1"),
        V0_2("0.2"),
        V1_0("1.0"),
        ;

        private final String rep;
        private ApiVersion(String s) {
            rep = s;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

    /**
     * The constant names are mixed case, so name() yields "LibraryId" while toString yields
     * "Library Id".
     */
    public enum LibrarySource {
        LibraryId("Library Id"),
        LibraryPath("Library Path"),
        ;

        private final String rep;
        private LibrarySource(String s) {
            rep = s;
        }
        @Override
        public String toString() {
            return rep;
        }
    }

    boolean ignoreCertificateErrors = false;
    /**
     * Zero is allowed and negative values fail typecheck.
     */
    int connectionTimeout = 0;
    AuthenticationType authenticationType = AuthenticationType.NONE;
    String username;
    String password;
    String clientId = "";
    String clientSecret = "";
    boolean useProxy;
    String proxyHost;
    /**
     * Held as text. typecheck only checks that its trimmed form parses as an int.
     */
    String proxyPort;
    ServiceType serviceType;
    /**
     * Only editable when the service type is Execute Job, per shouldEnableExecuteTimeout.
     */
    int executeTimeout = 60000;
    String executeFinishedStatusCode = "Finished";
    LibrarySource librarySource = LibrarySource.LibraryId;
    String librarySourceValue = "";
    JobSource jobSource = JobSource.JOB_XML;
    String jobFileName = null;
    /**
     * Set to "" by the constructor. init overwrites it when the job source is FILE and a file name
     * is set.
     */
    String jobXML;
    String jobContentType = DEFAULT_CONTENT_TYPE;
    LogLevel logLevel = LogLevel.INFO;

	Schema dataOutputPortSchema = null;
	/**
	 * Built before any logger exists; init replaces it with one that uses the real logger.
	 */
	StatusPort statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, null, false, true);

	final String displayName = "TIBCO StreamBase Output Adapter for TIBCO Spotfire Automation Services";
	final String shortDisplayName = "Spotfire Automation Services";

	ApiVersion apiVersion = ApiVersion.V1_0;
	/**
	 * Re-created on every typecheck, so a changed apiVersion takes effect at the next typecheck.
	 */
	SpotfireAutomationServiceRuntime automationServiceRuntime;

	/**
	 * setJobXML("") means jobXML starts non-null, and the service type starts as Execute Job.
	 */
	public SpotfireAutomationServices() {
        this.setPortHints(1, 2);
        this.setDisplayName(displayName);
        setShortDisplayName(shortDisplayName);
        setDisplayDescription("The Output Adapter for Spotfire Automation Services is used to post job execution, "
            + "launch, and status requests to a TIBCO Spotfire Automation Services server. The adapter will post a SOAP "
            + "1.1 request to the automation service for each tuple that is received.");
        setJobXML("");
        setServiceType(ServiceType.EXECUTE_JOB);
    }

	@Override
	public void typecheck() throws TypecheckException {
		try {
			// The runtime is built and checked first, so its own errors surface before the
			// adapter's property checks.
			this.automationServiceRuntime = createAutomationServiceRuntime();
			this.automationServiceRuntime.typecheck();
			// Passes if the property is non-empty, or if input port 0 has a SpotfireURL field of
			// type STRING. With the property empty and SpotfireURL declared as int, this throws.
			if (Util.isEmpty(spotfireURL) && !(getInputSchema(COMMAND_INPUT_PORT_NUMBER).hasField("SpotfireURL") && getInputSchema(COMMAND_INPUT_PORT_NUMBER).getField("SpotfireURL").getDataType() == DataType.STRING)) {
				throw new TypecheckException("The adapter requires the SpotfireURL field have a value or the input schema has a field named 'SpotfireURL' of type string");
			}

			if (connectionTimeout < 0) {
			    throw new Operator.PropertyTypecheckException(this, "ConnectionTimeout", "The connection timeout must be a value greater than or equal to 0.");
			}

            // Proxy host and port are only checked when useProxy is set; otherwise their values
            // are ignored here.
            if (this.useProxy) {
                if (Util.isEmpty(this.proxyHost)) {
                    throw new Operator.PropertyTypecheckException(this, "ProxyHost", "A Proxy Host must be specified when using a proxy");
                }
                if (Util.isEmpty(this.proxyPort)) {
                    throw new Operator.PropertyTypecheckException(this, "ProxyPort", "A Proxy Port must be specified when using a proxy");
                }
                try {
                    // The parsed value is discarded. For example, " 8080 " passes after trim,
                    // while "80a" fails and its NumberFormatException message goes into the error.
                    Integer.parseInt(this.proxyPort.trim());
                } catch (NumberFormatException e) {
                    throw new Operator.PropertyTypecheckException(this, "ProxyPort", String.format("Invalid Proxy Port: %s", e.getMessage()));
                }
            }
		} catch (TupleException e) {
			throw new TypecheckException("The adapter failed to check for the required input schema.", e);
		}

		// The InputTuple field nests the whole input schema, so each data output tuple can carry
		// the tuple that caused it next to Status, Message and JobId.
		dataOutputPortSchema = new Schema(null,
				new Schema.Field(STATUS_FIELD_NAME, CompleteDataType.forString()),
				new Schema.Field(MESSAGE_FIELD_NAME, CompleteDataType.forString()),
				new Schema.Field(JOB_ID_FIELD_NAME, CompleteDataType.forString()),
				new Schema.Field(INPUT_TUPLE_FIELD_NAME, CompleteDataType.forTuple(getInputSchema(COMMAND_INPUT_PORT_NUMBER))));
		setOutputSchema(DATA_OUTPUT_PORT_NUMBER, dataOutputPortSchema);
		setOutputSchema(STATUS_OUTPUT_PORT_NUMBER, statusPort.getSchema());
	}


    /**
     * Each runtime receives this adapter, so it can read the current property values. A null
     * apiVersion makes the switch throw NullPointerException.
     */
    private SpotfireAutomationServiceRuntime createAutomationServiceRuntime() {
        switch (apiVersion) {
            case V0_1:
                return new SpotfireAutomationServiceRuntimeV0_1(this);
            case V0_2:
                return new SpotfireAutomationServiceRuntimeV0_2(this);
            default: // ApiVersion.V1_0:
                return new SpotfireAutomationServiceRuntimeV1_0(this);
        }
    }

    /**
     * Suggests a control schema for the input port. typecheck only requires the SpotfireURL field,
     * and only when the SpotfireURL property is empty.
     */
    @Override
	public Schema [] getProposedInputSchemas(String mainName) {
		return new Schema [] {
				new Schema(mainName + "ControlSchema",
                        new Schema.Field("SpotfireURL", CompleteDataType.forString()),
                        new Schema.Field("ConnectionTimeout", CompleteDataType.forInt()),
                        new Schema.Field("JobId", CompleteDataType.forString()),
                        new Schema.Field("JobXML", CompleteDataType.forString()),
                        new Schema.Field("JobFileName", CompleteDataType.forString()),
                        new Schema.Field("LibrarySourceValue", CompleteDataType.forString())
					)
			};
	}

	@Override
	public void init() throws StreamBaseException {
	    // super.init runs first, then the logger is built at the configured log level and the
	    // status port is rebuilt to use it.
	    super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());
		statusPort = new StatusPort(STATUS_OUTPUT_PORT_NUMBER, this, logger, null, false, true);

        // Reads the file through the runtime created in typecheck. With an empty file name, jobXML
        // keeps the property value.
        if (jobSource == JobSource.FILE && !Util.isEmpty(jobFileName)) {
            jobXML = automationServiceRuntime.readJobFile(jobFileName);
        }
	}

    @Override
    public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
        // Port number and tuple are passed unchanged; all request handling happens in the runtime.
        automationServiceRuntime.processTuple(inputPort, tuple);
    }

	public String getSpotfireURL() {
		return spotfireURL;
	}

	public void setSpotfireURL(String spotfireURL) {
		this.spotfireURL = spotfireURL;
	}

	public boolean isIgnoreCertificateErrors() {
		return ignoreCertificateErrors;
	}

	public void setIgnoreCertificateErrors(boolean ignoreCertificateErrors) {
		this.ignoreCertificateErrors = ignoreCertificateErrors;
	}

	public int getConnectionTimeout() {
		return connectionTimeout;
	}

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public AuthenticationType getAuthentication() {
		return authenticationType;
	}

	public void setAuthentication(AuthenticationType authenticationType) {
		this.authenticationType = authenticationType;
	}

	public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public boolean isUseProxy() {
        return useProxy;
    }

    public void setUseProxy(boolean useProxy) {
        this.useProxy = useProxy;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public boolean shouldEnableProxyHost() {
        return useProxy;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public boolean shouldEnableProxyPort() {
        return useProxy;
    }


    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public void setExecuteTimeout(int executeTimeout) {
        this.executeTimeout = executeTimeout;
    }

    public int getExecuteTimeout() {
        return executeTimeout;
    }

    public void setExecuteFinishedStatusCode(String executeFinishedStatusCode) {
        this.executeFinishedStatusCode = executeFinishedStatusCode;
    }

    public String getExecuteFinishedStatusCode() {
        return executeFinishedStatusCode;
    }

    public void setLibrarySource(LibrarySource librarySource) {
        this.librarySource = librarySource;
    }

    public LibrarySource getLibrarySource() {
        return librarySource;
    }

    public void setLibrarySourceValue(String librarySourceValue) {
        this.librarySourceValue = librarySourceValue;
    }

    public String getLibrarySourceValue() {
        return librarySourceValue;
    }

    /**
     * Accepts and drops the value, while getJobId always returns an empty string, so no job id is
     * held by the adapter.
     */
    public void setJobId(String jobId) {

    }

    public String getJobId() {
        return "";
    }

    public void setJobSource(JobSource jobSource) {
        this.jobSource = jobSource;
    }

    public JobSource getJobSource() {
        return jobSource;
    }

    public void setJobFileName(String jobFileName) {
        this.jobFileName = jobFileName;
    }

    public String getJobFileName() {
        return jobFileName;
    }

    public void setJobXML(String jobXML) {
        this.jobXML = jobXML;
    }

    public String getJobXML() {
        return jobXML;
    }

    public void setJobContentType(String jobContentType) {
        this.jobContentType = jobContentType;
    }

    public String getJobContentType() {
        return jobContentType;
    }

    public LogLevel getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    /**
     * Always false, and setOldVersion drops its argument, so the execute timeout and finished
     * status code enable checks depend only on the service type.
     */
    public boolean getOldVersion() {
        return false;
    }

    public void setOldVersion(boolean oldVersion) {

    }

    public ApiVersion getApiVersion() {
        return apiVersion;
    }

    public void setApiVersion(ApiVersion apiVersion) {
        this.apiVersion = apiVersion;
    }

    /**
     * Authentication, username and password are editable for 0.1 and 0.2, while client id and
     * secret are editable only for 1.0. Username and password also require Windows or Basic
     * authentication; with NONE they stay disabled even on 0.2.
     */
    public boolean shouldEnableAuthentication() {
        return getApiVersion() == ApiVersion.V0_1 || getApiVersion() == ApiVersion.V0_2;
    }

    public boolean shouldEnableUsername() {
        return ((getApiVersion() == ApiVersion.V0_1 || getApiVersion() == ApiVersion.V0_2) &&
                (authenticationType == AuthenticationType.WINDOWS_AUTHENTICATION ||
                authenticationType == AuthenticationType.BASIC_AUTHENTICATION));
    }

    public boolean shouldEnablePassword() {
        return ((getApiVersion() == ApiVersion.V0_1 || getApiVersion() == ApiVersion.V0_2) &&
                (authenticationType == AuthenticationType.WINDOWS_AUTHENTICATION ||
                authenticationType == AuthenticationType.BASIC_AUTHENTICATION));
    }

    public boolean shouldEnableClientId() {
        return  getApiVersion() == ApiVersion.V1_0;
    }

    public boolean shouldEnableClientSecret() {
        return  getApiVersion() == ApiVersion.V1_0;
    }

    public boolean shouldEnableServiceType() {
        return  true;
    }

    /**
     * Library source and its value apply only to Launch Library Job.
     */
    public boolean shouldEnableLibrarySource() {
        return  getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_LIBRARY_JOB;
    }

    public boolean shouldEnableLibrarySourceValue() {
        return  getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_LIBRARY_JOB;
    }

    /**
     * Job source applies to Launch Job and Execute Job. For either of these, FILE enables the file
     * name and JOB_XML enables the XML; for example, EXECUTE_JOB with FILE enables jobFileName and
     * disables jobXML.
     */
    public boolean shouldEnableJobSource() {
        return  (getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_JOB ||
                getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB);
    }

    public boolean shouldEnableJobFileName() {
        return  (getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_JOB ||
                getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB) &&
                this.jobSource == JobSource.FILE;
    }

    public boolean shouldEnableJobXML() {
        return  (getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_JOB ||
                getServiceType() == SpotfireAutomationServices.ServiceType.EXECUTE_JOB) &&
                this.jobSource == JobSource.JOB_XML;
    }

    /**
     * Only Job Status enables the job id property.
     */
    public boolean shouldEnableJobId() {
        return this.serviceType == ServiceType.JOB_STATUS;
    }

    public boolean shouldEnableExecuteTimeout() {
        return this.serviceType == ServiceType.EXECUTE_JOB && !getOldVersion();
    }

    public boolean shouldEnableExecuteFinishedStatusCode() {
        return this.serviceType == ServiceType.EXECUTE_JOB && !getOldVersion();
    }

    /**
     * Library id and path both need API 1.0 together with Launch Library Job; under 0.1 or 0.2
     * both stay disabled.
     */
    public boolean shouldEnableLibraryId() {
        return getApiVersion() == ApiVersion.V1_0 && getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_LIBRARY_JOB;
    }

    public boolean shouldEnableLibraryPath() {
        return getApiVersion() == ApiVersion.V1_0 && getServiceType() == SpotfireAutomationServices.ServiceType.LAUNCH_LIBRARY_JOB;
    }

    /**
     * Resource names resolve relative to this class's package. Any icon kind not listed returns
     * null.
     */
    public URL getIconResource(IconKind iconType) {
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return this.getClass().getResource("logo_spotfire_24x24.png");
            case PALETTE_ICON_LARGE:
                return this.getClass().getResource("logo_spotfire_32x32.png");
            case PALETTE_ICON_SMALL:
                return this.getClass().getResource("logo_spotfire_16x16.png");
        }
        return null;
    }
}
