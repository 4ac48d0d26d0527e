package com.melnodor.sb.sbd;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.StreamBaseRuntimeException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Messages;
import com.melnodor.sb.util.Md5Helper;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.InputSource;

public class SBDConf extends RuntimeConf {

    public static final SBDConf EMPTY_CONF;
    public static final SBDConf EMPTY_CONF_WITH_ALL_DECLS;

    /** 
     * Name of the top-level <code>&lt;streambase-configuration&gt;</code> tag.
     */
    public static final String TAG_START = 
        "streambase-configuration";
    
    /** 
     * Namespace declarations for <code>&lt;streambase-configuration</code>
     * schema instance.
     */
    private static final String TAG_START_SCHEMA_DECL =
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n    " +
        "xsi:noNamespaceSchemaLocation=\"http://www.melnodor.com/schemas/sbconf/\"";

    private static final String TAG_START_XINCLUDE_DECL =
        "xmlns:xi=\"http://www.w3.org/2001/XInclude\"";
        
    /**
     * A String representing the formatted contents of an Empty SBDConf with 
     * all the default namespace and schema declarations provided.
     */
    public static final String EMPTY_CONF_WITH_ALL_DECLS_FORMATTED_STRING =
            "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + TAG_START +
            " " + TAG_START_XINCLUDE_DECL + "\n    " + TAG_START_SCHEMA_DECL +
            ">\n\n</streambase-configuration>";

    
    /** 
     * String representing an empty common configuration file that includes
     * the Studio conf file. The %s placeholder is written into a comment.
     */
    public static final String EMPTY_COMMON_CONF = "<" + TAG_START + 
        " " + TAG_START_XINCLUDE_DECL + "\n    " + TAG_START_SCHEMA_DECL +
        ">\n    <!-- %s -->\n        <sb-include file=\"./sbd-studio.sbconf\"/>\n" +
        "</streambase-configuration>";
    
    /** 
     * String representing an empty Studio conf file
     */
    public static final String EMPTY_STUDIO_CONF = "<" + TAG_START + 
        " " + TAG_START_XINCLUDE_DECL + "\n    " + TAG_START_SCHEMA_DECL +
        "/>\n";

    /** File name of the conf file synced by Studio. */
    public static final String STUDIO_SYNCED_CONFIG_FILENAME = "sbd.sbconf";

    /**
     * Create an empty streambase-configuration
     * @return Doc representing empty streambase-configuration
     */
    public static Document createEmptyConfigurationDocument() {
        // The root element is added without the xinclude or schema declarations that the string
        // templates below carry.
        Document doc = Xml.newDocument();
        Xml.addElement(doc, TAG_START);
        return doc;
    }

    /** Attributes
     */
    public interface Attr {
        String FILE = "file";
        String DIRECTORY = "directory";
    }

    /** Module tag
     */
    public static final String TAG_JAVA_VM = "java-vm";
    
    public static interface SbInclude {
        /** &lt;sb-include&gt; */
        public static final String TAG = "sb-include";
        
    }

    public static interface Errors {
        /** error */
        public static final String ERROR = "error";
    }
    
    public static interface ConstantsOverwrite {
        /** constants-overwrite */
        public static final String TAG = "constants-overwrite";
        /** (constant) */
        public static final String OP_PARAM = "constants-overwrite";
    }

    public static interface AdapterConfigurations {
        /** adapter-configurations */
        public static final String TAG = "adapter-configurations";
        /** (adapter-configuration) */
        public static final String OP_PARAM = "adapter-configuration";
    }
    
    public static interface OperatorParameters {
        /** operator-parameters */
        public static final String TAG = "operator-parameters";
        /** (operator-parameter) */
        public static final String OP_PARAM = "operator-parameter";
        public static interface OperatorParameter {
            public static final String NAME = "name";
            public static final String VALUE = "value";
        }
    }

    /** custom-functions */
    public static interface CustomFunctions {
        /** (custom-function) */
        public static final String CUSTOM_FUNCTION = "custom-function";
    }

    public static interface ParallelRegionQueues {
        /** parallel-region-queues */
        public static final String TAG = "parallel-region-queues";
        public static interface Param {
            public static interface Name {
                public static final String DEFAULT_WAIT_STRATEGY =
                        "default-wait-strategy";
                public static final String DEFAULT_MAX_BUFFER_SIZE =
                        "default-max-buffer-size";
                public static final String DEFAULT_DATA_DISTRIBUTION_POLICY =
                        "default-data-distribution-policy";
                public static final String DEFAULT_STORAGE_METHOD =
                        "default-storage-method";
                public static final String DEFAULT_INITIAL_BUFFER_SIZE =
                        "default-initial-buffer-size";
                public static final String PER_QUEUE_HEAP_MEMORY_THRESHOLD_PERCENT =
                        "per-queue-heap-memory-threshold-percent";
                public static final String EXPANSION_DELAY_MS =
                        "expansion-delay-ms";
                public static final String EXPANSION_DELAY_REPORT_THRESHOLD_MS =
                        "expansion-delay-report-threshold-ms";
                public static final String DEFAULT_MAX_PROCESSING_BATCH_SIZE =
                        "default-max-processing-batch-size";
                public static final String DEFAULT_MAX_OUTSTANDING_TUPLES =
                        "default-max-outstanding-tuples";
                public static final String DRAIN_BEFORE_SHUTDOWN =
                        "drain-before-shutdown";
            }
        }
    }

    public static interface SBMonitor {
        /** &lt;sbmonitor&gt; */
        public static final String TAG = "sbmonitor";
    }
    
    /** &lt;java-vm&gt; */
    public interface JavaVm {
        /** &lt;jar&gt; */
        public static final String JAR = "jar";
        /** &lt;dir&gt; */
        public static final String DIR = "dir";
        /** &lt;library&gt; */
        public static final String LIBRARY = "library";
        /** &lt;sysproperty&gt; */
        public static final String SYSPROPERTY = "sysproperty";
        /** &lt;jvm-args&gt; */
        public static final String JVM_ARGS = "jvm-args";
        
        public interface JarAttribute {
            public String FILE = "file";
        }
        
        /** &lt;path&gt; */
        public static final String PATH = "path";

        /** &lt;file&gt; */
        public static final String FILE = "file";

        /** &lt;param&gt; */
        public static interface Param {
            /** &lt;name&gt; */
            public static final String NAME_TAG = "name";
            /** attribute &lt;value&gt; */
            public static final String VALUE = "value";
            public static interface Name {
                public static final String JAVA_HOME = "java-home";
                public static final String JVM_ARGS = "jvm-args";
            }
        }

        public static interface SystemProperty {
            /** property name */
            public static final String NAME = "name";
            /** property value */
            public static final String VALUE = "value";
        }
    }

    /** ldap tags */
    public interface Ldap {
        public static final String LDAP_SERVER = "server";
        public static final String LDAP_HOST = "host";
        public static final String LDAP_PORT = "port";
        public static final String LDAP_SYSTEM_PRINCIPAL = "system-principal";
        public static final String LDAP_SYSTEM_PASSWORD = "system-password";
        public static final String LDAP_PRINCIPAL_PASSWORD_ATTRIBUTE = "principal-password-attribute";
        public static final String LDAP_ROLE_NAME_ATTRIBUTE = "role-name-attribute";
        public static final String LDAP_PRINCIPAL_AUTH_ALGORITHM = "principal-authentication-algorithm";
        public static final String LDAP_PRINCIPAL_SEARCH_FILTER = "principal-search-filter";
        public static final String LDAP_ROLE_SEARCH_FILTER = "role-search-filter";
        public static final String LDAP_PRINCIPAL_SEARCH_ROOTS = "principal-search-roots";
        public static final String LDAP_PRINCIPAL_SEARCH_ROOT = "principal-search-root";
        public static final String LDAP_ROLE_SEARCH_ROOTS = "role-search-roots";
        public static final String LDAP_ROLE_SEARCH_ROOT = "role-search-root";

        public static final String LDAP_PRINC_ROOT = "principal-root";
        public static final String LDAP_ROOT_DN = "root-dn";
        public static final String LDAP_PASS = "password";
        public static final String LDAP_ROLE_ROOT = "role-root";
        public static final String LDAP_ROLE_SEARCH = "role-search";
        public static final String LDAP_ROLE_ATTRIBUTE = "role-attribute";
        public static final String LDAP_PRINC_SEARCH = "principal-search";
        public static final String LDAP_PASSWORD_ATRIBUTE = "password-attribute";
    }
    
    /** &lt;security-tagging&gt; */
    public interface SecurityTagging {
        public static final String TAG = "security-tagging";
    }
    
    /** component tags and attribute names */
    public interface Security {
        /** &lt;security&gt; */
        public static final String TAG = "security";
        /** parameter name */
        public static final String AUTH_TIMEOUT_PARAM = "authentication-cache-timeout-ms";
        /** attribute name */
        public static final String SSL_AUTH_SECTION = "ssl-authentication";
        /** attribute name */
        public static final String SSL_ENABLED = "enabled";
        /** attribute name */
        public static final String KEYSTORE_FILE = "keystore";
        /** attribute name */
        public static final String KEYSTORE_PASS = "keystore-password";
        /** attribute name */
        public static final String KEY_PASS = "key-password";
        /** attribute name */
        public static final String KEYSTORE_TYPE ="keystore-type";
        /** attribute name */
        public static final String TRUSTSTORE_FILE = "truststore";
        /** attribute name */
        public static final String TRUSTSTORE_PASS = "truststore-password";
        /** attribute name */
        public static final String TRUSTSTORE_TYPE = "truststore-type";
        /** attribute name */
        public static final String CIPHER = "cipher-suite";
        /** attribute name */
        public static final String CLIENT_SSL = "client-ssl-connections";
        /** attribute name */
        public static final String TWO_WAY = "require-client-authentication";
        /** &lt;role&gt; */
        public static final String ROLE = "role";
        /** &lt;role action="..."&gt; */
        public static final String ACTION = "action";
        /** name of a role, used in the ROLE tag */
        public static final String NAME = "name";
        /** parameter name */
        public static final String DO_AUTH_PARAM = "perform-authentication";
        /** parameter name indicating LDAP server */
        public static final String SERVER = "server";
        /** parameter name indicating LDAP server selection algorithm */
        public static final String SERVER_ALGORITHM = "ldap-server-algorithm";
        /** parameter name for user login data */
        public static final String USER_DATA = "user-data";
        /** attribute name giving the user id */
        public static final String USER = "user";
        /** attribute name giving the principal */
        public static final String PRINCIPAL = "cn";
        /** attribute name giving the password */
        public static final String PASSWORD = "password";
        public static final String XFORM_PRINC = "transform-principal";
        public static final String XFORM_PRINC_SEARCH = "searchRegexp";
        public static final String XFORM_PRINC_REPLACE = "replaceRegexp";
        /** parameter name indicating LDAP connector factory */
        public static final String LDAP_CONNECTOR_FACTORY = "ldap-connector-factory";
        /** parameter name indicating LDAP connector factory classname*/
        public static final String LDAP_CONNECTOR_NAME = "classname";
        /** parameter name indicating LDAP configuration section */
        public static final String LDAP = "ldap";
        /** value for LDAP server selection algorithm */
        public static final String SERVER_ALGO_FIRST_HIT = "first-hit";
        /** value for LDAP server selection algorithm */
        public static final String SERVER_ALGO_ROUND_ROBIN = "round-robin";
        /** &lt;localhost-only&gt; */
        public static final String LOCALHOST_ONLY = "localhost-only";
        /** &lt;trusted-hosts&gt; */
        public static final String TRUSTED_HOSTS = "trusted-hosts";
        /** &lt;host&gt; */
        public static final String HOST = "host";
        /** &lt;secure-communication&gt; */
        public static final String SECURE_COMM = "secure-communication";
    }
    
    /** &lt;authentication&gt; */
    public static interface Authentication {
        /** &lt;authentication&gt; */
        public static final String TAG = "authentication";
        
        /** parameter &lt;enabled&gt; */
        public static final String PARAM_ENABLED = "enabled";
        
        /** parameter &lt;type&gt; */
        public static final String PARAM_TYPE = "type";
        
        /** parameter &lt;filepath&gt; */
        public static final String PARAM_FILEPATH = "filepath";
        
        /** parameter &lt;adminuser&gt; */
        public static final String PARAM_ADMINUSER = "adminuser";
        
        /** parameter &lt;adminpassword&gt; */
        public static final String PARAM_ADMINPASSWORD = "adminpassword";
        
    }
    
    /** &lt;high-availability&gt; */
    public static interface HA {
        /** &lt;high-availability&gt; */
        public static final String TAG = "high-availability";
        public static final String PARAM_LEADERSHIP_STATUS = "leadership-status";
        public static final String PARAM_HA_CONTAINER = "ha-container";

        /** &lt;ha-application&gt; */
        public static final String TAG_HA_APP = "ha-application";
        /** &lt;table-replication&gt; */
        public static final String TAG_TABLE_REPLICATION = "table-replication";
        /** attribute &lt;enabled&gt; */
        public static final String PARAM_ENABLED = "enabled";
        /** values for attribute &lt;enabled&gt; */
        public static enum EnabledValues { TRUE, FALSE, AUTO, CUSTOM, OFF }
    }

    
    /** &lt;page-pool&gt; */
    public static interface PagePool { 
        /** The streambase-configuration page-pool tag. */
        public static final String TAG = "page-pool";
        
        /**
         * Default number of pooled buffers.
         */
        int DEFAULT_MAX_POOLED_BUFFERS = 1024;
        /**
         * Default size of a buffer page in bytes.
         */
        int DEFAULT_PAGE_SIZE = 4096;
        /**
         * Default limit for number of buffer pages available to clients.
         */
        int DEFAULT_MAX_CLIENT_PAGES = 2048;
        /**
         * Default setting for disconnecting slow dequeue clients.
         */
        long DISCONNECT_SLOW_DEQUEUE_CLIENT = 0;

        /**
         * Parameter name for the slow dequeue client wait.
         */
        String SLOW_DEQUEUE_CLIENT_WAIT = "slow-dequeue-client-wait";

        /** The pagepool parameter tag. */
        public static final String PARAM = "param";
        
        /**
         * pagepool parameter for the number of buffer pages available
         * to clients.
         */
        public static final String PARAM_MAX_CLIENT_PAGES = "max-client-pages";
        
        /**
         * pagepool parameter for the number of pooled pages.
         */
        public static final String PARAM_MAX_POOLED_PAGES = "max-pooled-pages";
        
        /**
         * pagepool parameter for the number of pooled buffers.
         */
        public static final String PARAM_MAX_POOLED_BUFFERS = "max-pooled-buffers";

        /**
         * pagepool parameter for the number of bytes in a page. 
         */
        public static final String PARAM_PAGE_SIZE = "page-size";

        public interface Params
        {
            /** name attribute. */
            public static final String NAME = "name";
            /** value attribute. */
            public static final String VALUE = "value";
        }
    }
    
    /** &lt;server&gt; */
    public static interface Server {
        /** "server" tag */
        public static final String TAG = "server";
        
        /** authentication realm name */
        public static final String PARAM_AUTH_REALM_NAME = "authentication-realm-name";
        /** persistent connections */
        public static final String PARAM_MAX_PERSISTENT_CONNECTIONS = "max-persistent-connections";
        /** secure communication profile name */
        public static final String PARAM_SECURE_COMMUNICATION_PROFILE_NAME = "secure-communication-profile-name";

        
        /** old connection retention */
        public static final String OLD_CONNECTION_RETENTION = "old-connection-retention";

        /** idle client check interval ms */
        public static final String IDLE_CLIENT_CHECK_INTERVAL_MS = "idle-client-check-interval-ms";
        /** idle dequeue client timeout interval ms */
        public static final String IDLE_DEQUEUE_CLIENT_TIMEOUT_MS = "idle-dequeue-client-timeout-ms";
        /** idle enqueue client timeout interval ms */
        public static final String IDLE_ENQUEUE_CLIENT_TIMEOUT_MS = "idle-enqueue-client-timeout-ms";

        /** "param" tag */
        public static final String PARAM_TAG = "param";
        
        public interface Params {
            /** "name" attribute */
            public static final String NAME = "name";
            /** "value" attribute */
            public static final String VALUE = "value";
            public interface ParamNames {
                /** server port number */
                public static final String TCP_PORT = "tcp-port";
            }
        }
    }
    
    /** &lt;global&gt; */
    public interface Global {
        /** "global" tag */
        public static final String TAG = "global";
        /** "plugin" tag */
        public static final String PLUGIN = "plugin";
        /** &lt;ignore-unbound-captures&gt; */
        public static final String IGNORE_UNBOUND_CAPTURE = "ignore-unbound-captures";
        /** &lt;module-search&gt; */
        public static final String MODULE_SEARCH = "module-search";
        /** &lt;operator-resource-search&gt; */
        public static final String OPERATOR_RESOURCE_SEARCH = "operator-resource-search";
        /** &lt;custom-functions&gt; */
        public static final String CUSTOM_FUNCTIONS = "custom-functions";

        /** &lt;data-sources&gt; */
        public static final String DATA_SOURCES = "data-sources";
        public static interface Directory {
            /** &lt;directory&gt; */
            public static final String DIR = "directory";
        }
        public interface DataSources {
            /** uri */
            public static final String URI = "uri";
            
            public static final String DRIVER = "driver";
            public static interface DataSource {
                public static final String NAME = "name";
                public static final String TYPE = "type";
            }
        }
    }
    
    /**
     * Top level tag names that don't take part in the semantic hash.
     */
    private static final HashSet<String> SEMANTIC_HASH_ELEMENT_EXCLUSIONS =
        new HashSet<String>(Arrays.asList(new String[] {
            Authentication.TAG,
            HA.TAG,
            Security.TAG, 
            SecurityTagging.TAG, 
            Server.TAG,
            SBMonitor.TAG
        }));

    /** Attribute names excluded from the semantic hash. */
    private static final HashSet<String> SEMANTIC_HASH_ATTRIB_EXCLUSIONS =
        new HashSet<String>(Arrays.asList(new String[] {
            "scheduler",
            "application-file",
            "now-implementation",
            JavaVm.JVM_ARGS,
        }));

    static {
        // Class initialisation runs in source order, so this block sees both hash-exclusion sets
        // but not STRIP_OPTION or STRIP_OPTIONS, which are still null here. The XSD path constants
        // are compile-time constants and are already usable. A parse failure surfaces as a runtime
        // exception, which makes loading this class fail.
        try {
            // This carries no namespace or schema declarations, unlike EMPTY_CONF_WITH_ALL_DECLS
            // below.
            EMPTY_CONF = new SBDConf("<streambase-configuration></streambase-configuration>");
            EMPTY_CONF_WITH_ALL_DECLS = new SBDConf(
                    "<streambase-configuration " + TAG_START_XINCLUDE_DECL + " "
                            + TAG_START_SCHEMA_DECL
                            + "></streambase-configuration>");
        } catch (StreamBaseException e) {
            // Parsing these fixed strings is not expected to fail.
            throw new StreamBaseRuntimeException(e);
        }
    }

    public SBDConf() {}

    /**
     * Create a conf from a file.
     * @param confFilePath path of the conf file.
     * @throws StreamBaseException
     */
    public SBDConf(File confFilePath) throws StreamBaseException {
        super(confFilePath);
    }
    
    /**
     * Create a conf from a file which will load/parse other
     * top-level tags.
     * @param confFilePath
     * @param confFileValidation
     * @throws StreamBaseException
     */
    public SBDConf(File confFilePath, CompilerProperties.Sbd.ConfFileValidation confFileValidation)
            throws StreamBaseException {
        super(confFilePath, confFileValidation);
    }

    /**
     * Create a conf from an XML string which will load/parse other
     * top-level tags.
     * @param confFileAsXMLString
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString)
            throws StreamBaseException {
        // The cast is needed because null fits both the URL and the ConfFileValidation overloads.
        // It selects the one with no base URL for relative references.
        this(confFileAsXMLString, (URL)null);
    }

    /*
     * Create a conf from an XML string which will load/parse other
     * top-level tags.
     * @param confFileAsXMLString XML String of <streambase-configuration> Tag
     * @param decipher whether or not to decipher password if enciphered
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, boolean decipher)
            throws StreamBaseException {
        // The cast picks the superclass overload that takes a URL, passing no base URL.
        super(confFileAsXMLString, (URL)null, decipher);
    }

    /**
     * Create a conf from an XML string which will load/parse other
     * top-level tags.
     * @param confFileAsXMLString
     * @param sourceSystemId
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, URL sourceSystemId)
            throws StreamBaseException {
        super(confFileAsXMLString, sourceSystemId);
    }

    /**
     * Create an SBconf from an XML string which will load/parse other
     * top-level tags.
     * @param confFileAsXMLString
     * @param confFileValidation
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation confFileValidation)
            throws StreamBaseException {
        // No sourceSystemId is passed, so relative URIs in the string have no base to resolve
        // against.
        super(confFileAsXMLString, confFileValidation, null);
    }
    
    /**
     * Create an SBconf from an XML string which will load/parse other
     * top-level tags.
     * @param confFileAsXMLString
     * @param confFileValidation
     * @param sourceSystemId base url that relative URI's must be resolved against
     * whenever resolving relative URI's in this file.
     * 
     * @throws StreamBaseException
     */
    public SBDConf(String confFileAsXMLString, CompilerProperties.Sbd.ConfFileValidation confFileValidation, URL sourceSystemId)
            throws StreamBaseException {
        super(confFileAsXMLString, confFileValidation, sourceSystemId);
    }
    
    /**
     * Create an SBDConf from encapsulated InputSource information.
     * @param inputSource contains source information.
     * @throws StreamBaseException
     */
    public SBDConf(InputSource inputSource) throws StreamBaseException {
        super(inputSource);
    }

    /**
     * Create an SBDConf from encapsulated InputSource information.
     * @param source contains source information.
     * @param validation how to validate the file.
     * @throws StreamBaseException
     */
    public SBDConf(InputSource source,
                   CompilerProperties.Sbd.ConfFileValidation validation)
                           throws StreamBaseException {
        super(source, validation);
    }

    /**
     * Create an SBDConf from encapsulated InputSource information.
     * @param source contains source information.
     * @param validation how to validate the file.
     * @param envVars environment variable substitutions.
     * @throws StreamBaseException
     */
    public SBDConf(InputSource source,
                   CompilerProperties.Sbd.ConfFileValidation validation,
                   Map<String, String> envVars)
                           throws StreamBaseException {
        super(source, validation, envVars);
    }

    /**
     * The XSD and any schemas it references are resolved under this classpath root, through the
     * resolver returned by getResourceResolver.
     */
    private static final String CONF_FILE_XSD_ROOT = "com/melnodor/sb/sbd/";
    private static final String CONF_FILE_XSD_JARPATH = CONF_FILE_XSD_ROOT + "sbd.sbconf.xsd";

    @Override
    protected String getConfFileXSD() throws StreamBaseException 
    {
        return loadXSDFromJarPath(this, CONF_FILE_XSD_JARPATH);
    }
    
    @Override
    protected LSResourceResolver getResourceResolver() throws StreamBaseException {
        return createJarPathResourceResolver(this, CONF_FILE_XSD_ROOT);
    }
    
    @Override
    protected Element preprocess(Element topLevel, String systemId) throws StreamBaseException {
        // Each call builds a fresh preprocessor that applies this conf's environment variable
        // substitutions, so include names from earlier calls do not carry over.
        SBConfPreprocess pp = new SBConfPreprocess(this.getEnvironmentVariableSubstitutions());
        Element retElement = null;
        try {
            retElement = pp.preprocessSbConf(topLevel, systemId);
        } finally {
            // The finally block records included file names even when preprocessing throws, so the
            // includes that were reached remain known to callers.
            this.includedFileNames.addAll(pp.getIncludeFileNames());
        }
        return retElement;
    }

    /**
     * Owner document of the top-level tag.
     * 
     * @return doc
     */
    public Document getOwnerDocument() {
        return getTag().getOwnerDocument();
    }

    /**
     * Get the semantic hash for the SBDConf read from the given source.  The hash
     * ignores whitespace and certain fields irrelevant to building the application.
     *
     * @return A string giving the semantic hash code for the SBDConf file.
     * @throws StreamBaseException
     */
    public static String getSemanticHashForRebuild(InputSource source)
            throws StreamBaseException {
        // This uses the single-argument constructor, so parsing follows whatever default
        // validation that constructor applies.
        SBDConf conf = new SBDConf(source);
        return conf.getSemanticHashForRebuild();
    }

    /**
     * The hash reads only element tag names, params and attributes, never text or comment nodes.
     * Whitespace, text content and elements that have been commented out therefore leave it
     * unchanged.
     */
    public String getSemanticHashForRebuild() {
        Md5Helper md5 = new Md5Helper();

        for (Element topLevelElement : Xml.elementsIter(getTag())) {
            String tagName = topLevelElement.getTagName();
            // This test must come first. operator-parameters is not in the exclusion set, so the
            // next branch would otherwise hash it element by element instead of as a name-sorted
            // param list.
            if (tagName.equals(OperatorParameters.TAG)) {
                calculateParamsHash(md5, topLevelElement,
                                    OperatorParameters.OP_PARAM);
            } else if (!SEMANTIC_HASH_ELEMENT_EXCLUSIONS.contains(tagName)) {
                calculateHashCode(md5, topLevelElement);   
            } else if (tagName.equals(ConstantsOverwrite.TAG)) {
                calculateParamsHash(md5, topLevelElement,
                                    ConstantsOverwrite.OP_PARAM);
            }
        }
        return md5.toHexString();
    }

    
    /**
     * Compute the JVM arguments specified in the configuration file.
     * @return The JVM arguments specified by the user
     * @throws StreamBaseException 
     */
    public String getJvmArgs() throws StreamBaseException {
        // The result is empty when there is no java-vm section. Otherwise each piece ends with a
        // space: jvm-args first, then one -D entry per sysproperty.
        StringBuilder result = new StringBuilder();
        
        // java-vm is optional; a null here means no JVM arguments at all.
        ConfTag javavmElement = getModuleTag(Xml.NOT_REQUIRED, TAG_JAVA_VM);
        if (javavmElement != null) {

            // -----------------------------------------------------------
            // JVM ARGUMENTS FROM CONF
            // -----------------------------------------------------------
            String confJVMArgs =
                javavmElement.getParameter(Xml.NOT_REQUIRED,
                                           JavaVm.JVM_ARGS);
            if (confJVMArgs != null) {
                result.append(confJVMArgs + " ");
            }

            // -----------------------------------------------------------
            // SYS PROPERTIES FROM CONF
            // -----------------------------------------------------------
            
            // Set up the extra system properties if we have them
            List<ConfTag> extraSysProperties =
                javavmElement.getAllModuleTags(JavaVm.SYSPROPERTY, Xml.NOT_REQUIRED);
            for (ConfTag sysPropertyElement : extraSysProperties) {
                // The name is read with NON_EMPTY and the value with REQUIRED, so the two
                // attributes are checked by different rules.
                String propName =
                    sysPropertyElement.attribute(JavaVm.SystemProperty.NAME, Xml.NON_EMPTY);
                String propValue =
                    sysPropertyElement.attribute(JavaVm.SystemProperty.VALUE, Xml.REQUIRED);
    
                // For name foo and value bar this appends -Dfoo="bar" with a trailing space. The
                // value is wrapped in double quotes as it stands.
                String format = Msg.format("-D{0}=\"{1}\" ", propName, propValue);
                result.append(format);
            }
        }
        return result.toString();
    }

    /**
     * Both message strings are looked up once, when the class is initialised, and are used only as
     * log prefixes by stripFragmentOptions.
     */
    private static String STRIP_OPTION = Messages.getString("SBDConf.unsupportedLaunchOption"); 

    private static String STRIP_OPTIONS = Messages.getString("SBDConf.unsupportedLaunchOptions"); 

    /**
     * Comment out module and operator resource search directories, java-vm jars
     * and dirs, and unsupported launch options in the conf document. The document
     * is changed in place.
     * 
     * @param doc
     * @return doc
     */
    public static Document stripFragment(Document doc) {
        NodeList nl = doc.getDocumentElement().getElementsByTagName(Global.TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                // <module-search directory="sbcep/mymodules" />
                NodeList dirs = el.getElementsByTagName(Global.MODULE_SEARCH);
                // getElementsByTagName returns a live list. Walking it from the end keeps the
                // indices of unvisited items steady if commenting out takes an element out of the
                // tree.
                for (int j = dirs.getLength() - 1; j >= 0; j--) {
                    Node n = dirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
                // <operator-resource-search directory="sbd/..." >
                dirs = el.getElementsByTagName(Global.OPERATOR_RESOURCE_SEARCH);
                for (int j = dirs.getLength() - 1; j >= 0; j--) {
                    Node n = dirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
            }
        }
        // The literal here is the same string as TAG_JAVA_VM.
        nl = doc.getDocumentElement().getElementsByTagName("java-vm");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                NodeList plugins = el.getElementsByTagName(JavaVm.JAR);
                // Walked backwards for the same live-list reason as the module-search loop.
                for (int j = plugins.getLength() - 1; j >= 0; j--) {
                    Node n = plugins.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
                NodeList dirs = el.getElementsByTagName(JavaVm.DIR);
                for (int j = dirs.getLength() - 1; j >= 0; j--) {
                    Node n = dirs.item(j);
                    if (n instanceof Element) {
                        Element e = (Element) n;
                        Xml.commentedOutbyStudio(e);
                    }
                }
            }
        }
        // A null logger means nothing stripped by this path is logged.
        return stripFragmentOptions(doc, null);
    }

    /**
     * Comment out unsupported launch options in the conf document: a lone
     * tcp-port server parameter, runtime scheduler/application-file parameters
     * and application elements, and the authentication, high-availability,
     * security and security-tagging sections. The document is changed in place.
     * 
     * @param doc
     * @param logger if not null, each stripped option is logged
     * @return doc
     */
    public static Document stripFragmentOptions(Document doc, Logger logger) {
        // <server> <param name="tcp-port" value="54321" /> </server>
        NodeList nl = doc.getDocumentElement().getElementsByTagName(Server.TAG);
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                // only want to remove "tcp-port" those documents that have only tcp-port
                NodeList params = el.getElementsByTagName(Server.PARAM_TAG);
                // A server section is touched only when it holds exactly one param in total,
                // counted at any depth. A tcp-port that sits next to other params is kept, so with
                // one param the loop below runs once.
                if (params.getLength() == 1) {
                    for (int j = params.getLength() - 1; j >= 0; j--) {
                        if (params.item(j) instanceof Element) {
                            Element e = (Element) params.item(j);
                            // hasAttribute is checked so that a param with no name attribute is
                            // left alone.
                            if (e.hasAttribute(Server.Params.NAME) && Server.Params.ParamNames.TCP_PORT.equals(e.getAttribute(Server.Params.NAME))) {
                                Xml.commentedOutbyStudio(e);
                                if (logger != null) {
                                    logger.info(STRIP_OPTION + "<tcp-port>");
                                }
                            }
                        }
                    }
                }
            }
        }
//      <runtime>
//      <param name="application-file"></param>
//      <application module="python_main" now-implementation="com.melnodor.pyro.PyroRuntime"
//        scheduler="com.melnodor.runtime.FifoScheduler"></application>
//    </runtime>
        nl = doc.getDocumentElement().getElementsByTagName("runtime");
        for (int i = 0; i < nl.getLength(); i++) {
            Node node = nl.item(i);
            if (node instanceof Element) {
                Element el = (Element) node;
                NodeList params = el.getElementsByTagName(Server.PARAM_TAG);
                // Runs backwards because this live list may lose entries as params are commented
                // out.
                for (int j = params.getLength() - 1; j >= 0; j--) {
                    if (params.item(j) instanceof Element) {
                        Element e = (Element) params.item(j);
                        // Both scheduler and application-file params are reported under the same
                        // <application-file> label in the log.
                        if (e.hasAttribute(Server.Params.NAME) && ("scheduler".equals(e.getAttribute(Server.Params.NAME))  || "application-file".equals(e.getAttribute(Server.Params.NAME)))) {
                            Xml.commentedOutbyStudio(e);
                            if (logger != null) {
                                logger.info(STRIP_OPTION + "<application-file>");
                            }
                        }
                    }
                }
                // Every application element under runtime is commented out, whatever its
                // attributes.
                params = el.getElementsByTagName("application");
                for (int j = params.getLength() - 1; j >= 0; j--) {
                    if (params.item(j) instanceof Element) {
                        Element e = (Element) params.item(j);
                        Xml.commentedOutbyStudio(e);
                        if (logger != null) {
                            logger.info(STRIP_OPTION + "<application>");
                        }
                    }
                }
            }
        }
  
        // These four sections are also excluded from the semantic hash. That hash additionally
        // excludes server and sbmonitor, which are not stripped here.
        String [] sectionsToStrip = {Authentication.TAG, HA.TAG, Security.TAG, SecurityTagging.TAG};
        
        for (int i = 0; i < sectionsToStrip.length; i++) {
            String secName = sectionsToStrip[i];
            nl = doc.getDocumentElement().getElementsByTagName(secName);
            // Backwards, because the elements matched here are themselves the ones commented out.
            for (int j = nl.getLength() - 1; j >= 0; j--) {
                Node node = nl.item(j);
                if (node instanceof Element) {
                    Element el = (Element) node;
                    Xml.commentedOutbyStudio(el);
                    if (logger != null) {
                        logger.info(STRIP_OPTIONS + "<" + secName + ">");
                    }
                }
            }
        }
        return doc;
    }

    /**
     * Params are keyed by name in a TreeMap, so they are hashed in name order and their order in
     * the document does not matter. When two params share a name, the later one in iteration order
     * replaces the earlier.
     */
    private void calculateParamsHash(Md5Helper md5, Element parentElement,
                                     String paramTagName) {
        SortedMap<String, Element> params = new TreeMap<String, Element>();
        for (Element opParamElt : Xml.elementsIter(parentElement,
                                                   paramTagName)) {
            String name = opParamElt.getAttribute(OperatorParameters.OperatorParameter.NAME);
            if (name != null) {
	        	params.put(name, opParamElt);
	        }
        }

        for (Map.Entry<String, Element> entry : params.entrySet()) {
        	String name = entry.getKey();
	        String value = entry.getValue().getAttribute(OperatorParameters.OperatorParameter.VALUE);
	       	if (value != null) {
	            // Name and value go into the digest together. Swapping the values of two params
	            // therefore changes the hash.
	            md5.update(name);
	            md5.update(value);
	            // Include whether the value is enciphered
	            md5.update("true".equalsIgnoreCase(entry.getValue().getAttribute("enciphered")));
	        }
        }
    }
    
    /**
     * This walks the element in a fixed order: tag name, then its params, then its attributes in
     * name order, then its non-param child elements in document order. Reordering child elements
     * changes the hash; reordering attributes or params does not.
     */
    private void calculateHashCode(Md5Helper md5, Element elt) {
        String tagName = elt.getTagName();
        md5.update(tagName);

        // NamedNodeMap order is not fixed by DOM, so attributes are copied into a TreeMap to make
        // the hash independent of the parser.
        SortedMap<String, String> attributes = new TreeMap<String, String>();
        // Params are hashed through calculateParamsHash here. The recursion below skips param
        // children so they are not counted twice.
        calculateParamsHash(md5, elt, "param");

        NamedNodeMap attrs = elt.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            org.w3c.dom.Attr attr = (org.w3c.dom.Attr) attrs.item(i);
            if (attr.getValue() != null) {
                attributes.put(attr.getName(), attr.getValue());
            }
        }

        for (Map.Entry<String, String> entry: attributes.entrySet()) {
            String name = entry.getKey();
            // This filter applies to attribute names at every depth. It does not apply to param
            // names, which calculateParamsHash hashes without it.
            if (!SEMANTIC_HASH_ATTRIB_EXCLUSIONS.contains(name)) {
                md5.update(name);
                md5.update(entry.getValue());
            }
        }
        
        for (Element child : Xml.elementsIter(elt)) {
            // Params were already fed in by calculateParamsHash above.
            if (!child.getTagName().equals("param")) {
                calculateHashCode(md5, child);
            }
        }
    }
    
}
