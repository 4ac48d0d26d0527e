/*
 * Base for OPC UA operators whose work is done by a .NET component. typecheck() builds the status
 * port, runs the subclass schema hooks, loads the opc-ua adapter-configuration blocks and selects
 * the endpoint section whose id matches opcServerID, requiring it to have a discovery URI. init()
 * relies on that section and status port, so typecheck() must run first. It reads and decrypts the
 * connection settings, sets the status schema and, on Windows, writes a per-server .NET
 * configuration file from a bundled template before calling the .NET base init.
 * getParameterAsString() then hands those resolved values to the .NET side by name.
 */
package com.melnodor.sb.operator.opc;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.operator.dotnet.DotNETBase;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.File;
import java.io.FileWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Intermediate base class for all OPC operators that defines common features such as status tuple
 * format, required input and output port counts, connection parameters, command port schemas, etc.
 */
public abstract class OPCBase extends DotNETBase implements Parameterizable {

    // Exposed StreamBase parameters

    /** Input port number for data delivered to the operator */
    protected static final int INPUT_DATA_PORT_NUMBER = 0;

    /** Data port number for data exported from the operator */
    protected static final int DATA_PORT_NUMBER = 0;

    /** Log level used by the operator */
    protected Operator.LogLevel logLevel = Operator.LogLevel.INFO;

    /** Endpoint ID string used to look up endpoint information in the StreamBase server configuration file */
    protected String opcServerID = "";

    /** If true, connects to the OPC server automatically at startup */
    protected boolean connectOnStartup = false;

    // these are retrieved from configuration

    /** Discovery URI of the OPC server */
    protected String opcDiscoURI = "";

    /** Configuration file name for the underlying .NET component */
    protected String opcConfigFile = "";

    /** Indicates whether or not to use maximum security modes for endpoints */
    protected boolean opcMaxSecurity = false;

    /** Username for the OPC server connection, if required */
    protected String opcUser = "";

    /** Password for the OPC server connection, if required */
    protected String opcPassword = "";

    /** Number of times to retry opening the connection */
    protected int opcNumRetries;

    /** Interval in ms between retries */
    protected int opcRetryIntervalMs;

    // various application-specific URIs, store paths, etc.

    protected String opcAppName = "";
    /**
     * Filled from the server section only inside createDotNETConfigFile(), and written into the
     * ApplicationUri element of the generated file.
     */
    protected String opcAppURI = "";
    protected String opcProdURI = "";

    /**
     * The certificate store path, subject name and thumbprint go into the ApplicationCertificate
     * element of the generated file.
     */
    protected String opcAppCertStorePath = "";
    protected String opcAppCertSubjectName = "";
    protected String opcAppCertThumbprint = "";

    /**
     * Each store path fills the StorePath child of its own parent element in the template.
     */
    protected String opcTrustedIssuerStorePath = "";
    protected String opcTrustedPeerStorePath = "";

    protected String opcRejectedStorePath = "";

    // various certificate parameters

    protected boolean opcAutoAcceptUntrustedCerts = true;
    protected boolean opcRejectSHA1 = false;
    /**
     * 2048 is the fallback passed to getValAsInt when the server section has no
     * min-certificate-key-size setting.
     */
    protected int opcMinKeySize = 2048;
    protected boolean opcAddCertToTrustedStore = false;
    protected boolean opcSendCertChain = false;

    // Other internal variables

    protected final static String CONFIG_TEMPLATE_FILENAME = "StreamBaseApp.Ua.Config.Xml";

    /** Status Port */
    public StatusPort statusPort;

    /** Used for reading StreamBase system configuration files */
    public OPCConfigurationMgr configMgr =  null;

    /** Local pointer to the operator's logger */
    public Logger logger;

    /** The StreamBase server configuration section for the selected ServerID */
    protected AdapterConfigurationMgr.Section serverSection;

    /**
     * Default constructor.
     */
    public OPCBase() {
        super();

        // Assign the .NET destination assembly for this class
        this.assemblyName = "OPCAdapter.dll";
        // Extra assembly registered with the .NET base alongside the main OPCAdapter.dll.
        this.assemblies.add("EasyUA.dll");

        // Abstract calls made from this constructor run before the subclass's own field
        // initializers and constructor body, so overrides must return values that do not depend on
        // subclass instance fields.
        this.className = getOPCClassName();

        setPortHints(1, 1);

        setShortDisplayName(this.getOPCShortDisplayName());
        setDisplayName(this.getOPCDisplayName());

        // Cached here because typecheck, decipher and getParameterAsString all log through it.
        logger = getLogger();
    }

    public abstract String getOPCShortDisplayName();
    public abstract String getOPCDisplayName();
    public abstract String getOPCClassName();

    /**
     * One input, the command port, and two outputs: data on port 0 (DATA_PORT_NUMBER) and status
     * tuples on port 1 (getStatusPort).
     */
    public PortCounts getPortCounts() throws TypecheckException {
        return new PortCounts(1, 2);
    }

    // returns the schema of the command port
    protected abstract Schema createCommandPortSchema(String mainName);

    /**
     * The single proposed input schema is the subclass's command schema, named after the main
     * input stream.
     */
    public Schema[] getProposedInputSchemas(String mainStreamInputName) {
        return new Schema[] { createCommandPortSchema(mainStreamInputName) };
    }

    /**
     * Validation order: status port, subclass schema hooks, configuration blocks, server section,
     * then the discovery URI. Each failure is raised as a TypecheckException with a message naming
     * what is missing.
     */
    public void typecheck() throws TypecheckException {
    	// Initialize the status port
        statusPort = new StatusPort(getStatusPort(), this, logger);

        typecheckDataInputSchema();
        typecheckControlInputSchema();

        NodeList settingsXML = null;
        try {
            // The XPath selects every adapter-configuration element whose name attribute is
            // opc-ua.
            settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='opc-ua']");
        } catch (XPathExpressionException xpee) {
            throw new TypecheckException("Error parsing <adapter-configuration name='opc-ua'> section", xpee);
        }

        // An empty result is rejected here, so OPCConfigurationMgr.init never sees zero blocks.
        if (settingsXML.getLength() == 0) {
            throw new TypecheckException("Expected at least one <adapter-configuration name='opc-ua'> section to be present under <adapter-configurations>");
        }

        // A fresh manager is built on every typecheck, so configuration edits are picked up on the
        // next one.
        configMgr = new OPCConfigurationMgr();
        try {
            configMgr.init(settingsXML);
        } catch (Exception e) {
            throw new TypecheckException("Error reading configuration settings", e);
        }

        // The lookup compares IDs case-insensitively, so an operator ID of "Plant1" selects a
        // section with id "plant1". No match gives null.
        serverSection = configMgr.getClusterDefinition(this.getOpcServerID());
        if (serverSection == null)
            throw new TypecheckException(String.format("Server %s not configured", this.getOpcServerID()));

        // Some sanity checks to make sure we have the required OPC Server attributes
        if (null == serverSection.getValAsString(OPCConfigurationMgr.TAG_URI))
            throw new TypecheckException(String.format("Expected a setting for %s in server definition %s", OPCConfigurationMgr.TAG_URI, serverSection.name));
    }

    /**
     * Hook that does nothing by default; subclasses override it to validate the data input schema.
     */
    protected void typecheckDataInputSchema() throws TypecheckException {
    }

    /**
     * Hook that does nothing by default; subclasses override it to validate the control input
     * schema.
     */
    protected void typecheckControlInputSchema() throws TypecheckException {
    }

    /**
     * Uses the serverSection and statusPort set by typecheck().
     */
    @Override
    public void init() throws StreamBaseException {
        opcDiscoURI = serverSection.getValAsString(OPCConfigurationMgr.TAG_URI);
        // The file name comes from the server ID, not from a configuration setting. For example,
        // ID "Plant1" gives "Plant1.Ua.Config.Xml", a relative path resolved against the working
        // directory.
        opcConfigFile = opcServerID + ".Ua.Config.Xml";
        opcMaxSecurity = serverSection.getValAsBool(OPCConfigurationMgr.TAG_MAXSECURITY);
        opcUser = serverSection.getValAsString(OPCConfigurationMgr.TAG_USERNAME);
        opcPassword = serverSection.getValAsString(OPCConfigurationMgr.TAG_PWD);
        // Falls back to 5 retries and a 10000 ms interval when the section lacks these settings.
        opcNumRetries = serverSection.getValAsInt(OPCConfigurationMgr.TAG_NUMRETRIES, OPCConfigurationMgr.CFG_DEFAULT_NUM_RETRIES);
        opcRetryIntervalMs = serverSection.getValAsInt(OPCConfigurationMgr.TAG_RETRYINTERVAL, OPCConfigurationMgr.CFG_DEFAULT_RETRY_INTERVAL);

        // After deciphering, a blank or missing value becomes null rather than "", so opcUser and
        // opcPassword can be null from here on.
        opcDiscoURI = decipher(opcDiscoURI, OPCConfigurationMgr.TAG_URI);
        opcUser = decipher(opcUser, OPCConfigurationMgr.TAG_USERNAME);
        opcPassword = decipher(opcPassword, OPCConfigurationMgr.TAG_PWD);

        // The status schema is whatever the runtime assigned to output port 1.
        statusPort.setSchema(this.getRuntimeOutputSchema(statusPort.getPortNumber()));

        if (serverSection == null)
            return;

        // The file is generated only when os.name contains "windows" in any case. On other systems
        // no file is written, but super.init() still runs.
        String os = System.getProperty("os.name").toLowerCase();
        if (os.indexOf("windows") >= 0)
            createDotNETConfigFile();

        super.init();
    }

    /**
     * Create a customized configuration file based on the fields found in the
     * StreamBase server configuration file.
     *
     * @throws StreamBaseException
     */
    private void createDotNETConfigFile() throws StreamBaseException {
        // first read in various configuration vars
        opcAppURI = serverSection.getValAsString(OPCConfigurationMgr.TAG_APPURI);
        // These fields are read only here, so on non-Windows hosts they keep their initial values.
        opcProdURI = serverSection.getValAsString(OPCConfigurationMgr.TAG_PRODURI);

        opcAppCertStorePath = serverSection.getValAsString(OPCConfigurationMgr.TAG_APPCERT_STOREPATH);
        opcAppCertSubjectName = serverSection.getValAsString(OPCConfigurationMgr.TAG_APPCERT_SUBJECTNAME);
        opcAppCertThumbprint = serverSection.getValAsString(OPCConfigurationMgr.TAG_APPCERT_THUMBPRINT);

        opcTrustedIssuerStorePath = serverSection.getValAsString(OPCConfigurationMgr.TAG_TRUSTEDISSUER_STOREPATH);
        opcTrustedPeerStorePath = serverSection.getValAsString(OPCConfigurationMgr.TAG_TRUSTEDPEER_STOREPATH);

        opcRejectedStorePath = serverSection.getValAsString(OPCConfigurationMgr.TAG_REJECTEDSTORE_PATH);

        // Unlike opcMinKeySize, the booleans are read without a fallback argument, so their field
        // initializers are always replaced by getValAsBool's result.
        opcAutoAcceptUntrustedCerts = serverSection.getValAsBool(OPCConfigurationMgr.TAG_AUTOACCEPTUNTRUSTED);
        opcRejectSHA1 = serverSection.getValAsBool(OPCConfigurationMgr.TAG_REJECTHSA1);
        opcMinKeySize = serverSection.getValAsInt(OPCConfigurationMgr.TAG_MINKEYSIZE, opcMinKeySize);
        opcAddCertToTrustedStore = serverSection.getValAsBool(OPCConfigurationMgr.TAG_ADDCERTTOTRUSTEDSTORE);
        opcSendCertChain = serverSection.getValAsBool(OPCConfigurationMgr.TAG_SENDCERTCHAIN);

        // The template ships as an operator resource and is parsed fresh each time; it is never
        // modified on disk.
        File confTemplate = getResourceFile(CONFIG_TEMPLATE_FILENAME);

        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(confTemplate);
            // normalize() merges adjacent text nodes so the setTextContent calls below replace a
            // single text node.
            doc.getDocumentElement().normalize();

            // this is our root element
            Element rootElem = (Element)doc.getElementsByTagName("ApplicationConfiguration").item(0);

            // set the ApplicationName & related URIs
            rootElem.getElementsByTagName("ApplicationName").item(0).setTextContent("TIBCO Streaming OPCUA Application - " + opcServerID);
            // Each lookup takes the first matching element. A template lacking any of these
            // elements makes item(0) return null, and the resulting exception is wrapped by the
            // catch below.
            rootElem.getElementsByTagName("ApplicationUri").item(0).setTextContent(opcAppURI);
            rootElem.getElementsByTagName("ProductUri").item(0).setTextContent(opcProdURI);

            // SecurityConfiguration/ApplicationCertificate
            Element securityElem = (Element)rootElem.getElementsByTagName("SecurityConfiguration").item(0);

            // StorePath occurs under several certificate elements, so each one is looked up inside
            // its own parent element rather than across the whole document.
            Element appCertElem = (Element)securityElem.getElementsByTagName("ApplicationCertificate").item(0);
            appCertElem.getElementsByTagName("StorePath").item(0).setTextContent(opcAppCertStorePath);
            appCertElem.getElementsByTagName("SubjectName").item(0).setTextContent(opcAppCertSubjectName);
            appCertElem.getElementsByTagName("Thumbprint").item(0).setTextContent(opcAppCertThumbprint);

            // SecurityConfiguration/TrustedIssuerCertificates
            Element trustedIssuerElem = (Element)securityElem.getElementsByTagName("TrustedIssuerCertificates").item(0);
            trustedIssuerElem.getElementsByTagName("StorePath").item(0).setTextContent(opcTrustedIssuerStorePath);

            // SecurityConfiguration/TrustedPeerCertificates
            Element trustedPeerElem = (Element)securityElem.getElementsByTagName("TrustedPeerCertificates").item(0);
            trustedPeerElem.getElementsByTagName("StorePath").item(0).setTextContent(opcTrustedPeerStorePath);

            // SecurityConfiguration/RejectedCertificateStore
            Element rejectedCertElem = (Element)securityElem.getElementsByTagName("RejectedCertificateStore").item(0);
            rejectedCertElem.getElementsByTagName("StorePath").item(0).setTextContent(opcRejectedStorePath);

            // various remaining SecurityConfiguration parameters
            securityElem.getElementsByTagName("AutoAcceptUntrustedCertificates").item(0).setTextContent(String.valueOf(opcAutoAcceptUntrustedCerts));
            // Booleans are written as "true" or "false" and the key size in decimal, for example
            // 2048 becomes "2048".
            securityElem.getElementsByTagName("RejectSHA1SignedCertificates").item(0).setTextContent(String.valueOf(opcRejectSHA1));
            securityElem.getElementsByTagName("MinimumCertificateKeySize").item(0).setTextContent(String.valueOf(opcMinKeySize));
            securityElem.getElementsByTagName("AddAppCertToTrustedStore").item(0).setTextContent(String.valueOf(opcAddCertToTrustedStore));
            securityElem.getElementsByTagName("SendCertificateChain").item(0).setTextContent(String.valueOf(opcSendCertChain));

            // Use a Transformer for output
            Transformer trans = TransformerFactory.newInstance().newTransformer();
            // Indented output, with the indent width set to two spaces through the Xalan-specific
            // output property key.
            trans.setOutputProperty(OutputKeys.INDENT, "yes");
            trans.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            // finally, write the modified config file
            FileWriter writer = null;
            try {
                DOMSource source = new DOMSource(doc);
                // FileWriter replaces any existing file of the same name.
                writer = new FileWriter(new File(opcConfigFile));
                StreamResult result = new StreamResult(writer);
                trans.transform(source, result);
            } finally {
                if (writer != null)
                    writer.close();
            }
        } catch (Exception e) {
            // Any parse, lookup, transform or I/O failure surfaces as one StreamBaseException with
            // the cause attached.
            throw new StreamBaseException("Error creating .NET configuration file", e);
        }
    }

    /**
     * Subclasses return true when their command schema must carry a command field.
     */
    protected boolean isCommandFieldRequired() {
        return false;
    }

    /**
     * Answers parameter lookups by name. An unknown name gives "", while username or password can
     * give null once decipher() has blanked them. configuration-file returns the name computed in
     * init(), not a configured value.
     */
    public String getParameterAsString( String paramName ) {
        String res = "";

        if (paramName.equals("opcServerID"))
            res = getOpcServerID();
        else if (paramName.equals("connectOnStartup"))
            res = String.valueOf(getConnectOnStartup());
        else if (paramName.equals(OPCConfigurationMgr.TAG_CFGFILE))
            res = opcConfigFile;
        else if (paramName.equals(OPCConfigurationMgr.TAG_URI))
            res = opcDiscoURI;
        else if (paramName.equals(OPCConfigurationMgr.TAG_MAXSECURITY))
            res = String.valueOf(opcMaxSecurity);
        else if (paramName.equals(OPCConfigurationMgr.TAG_USERNAME))
            res = opcUser;
        else if (paramName.equals(OPCConfigurationMgr.TAG_PWD))
            res = opcPassword;
        else if (paramName.equals(OPCConfigurationMgr.TAG_NUMRETRIES))
            res = String.valueOf(opcNumRetries);
        else if (paramName.equals(OPCConfigurationMgr.TAG_RETRYINTERVAL))
            res = String.valueOf(opcRetryIntervalMs);

        // never write the password to the log
        if (logger.isDebugEnabled())
            logger.debug("GetStringParam(" + paramName + ") = " + (paramName.equals(OPCConfigurationMgr.TAG_PWD) ? "********" : res));

        // Only the log line masks the password; the caller still receives the real value.
        return res;
    }

    /**
     * Blank or null input returns null without touching the master-secret manager. Otherwise the
     * value is decrypted if it is in encrypted form. On a SecurityRuntimeException the error is
     * logged under the setting name prop and the raw value is returned unchanged.
     */
    private final String decipher(String val, String prop) {
        if (val==null || val.trim().isEmpty()) {
            return null;
        } else try {
            return MasterSecretManager.getInstance().decryptIfNeeded(val);
        } catch (SecurityRuntimeException e) {
            logger.error(String.format("Error deciphering %s string: %s", prop, e.getMessage()), e);
            return val;
        }
    }

    /**
     * Status tuples are sent to output port 1.
     */
    public int getStatusPort() {
        // Must agree with getPortCounts(), which declares two outputs, making port 1 the last one.
        return 1;
    }

    /**
     * These accessors back the bean properties opcServerID, connectOnStartup and logLevel
     * described in OPCBaseBeanInfo; their names must stay in step with those property names.
     */
    public String getOpcServerID() {
        return opcServerID;
    }

    public void setOpcServerID(String val) {
        this.opcServerID = val;
    }

    public boolean getConnectOnStartup() {
        return this.connectOnStartup;
    }

    public void setConnectOnStartup(boolean val) {
        this.connectOnStartup = val;
    }

    /**
     * Getter for the logLevel property
     */
    public Operator.LogLevel getLogLevel() {
        return logLevel;
    }

    /**
     * Setter for the logLevel property
     */
    public void setLogLevel(Operator.LogLevel logLevel) {
        this.logLevel = logLevel;
    }
}
