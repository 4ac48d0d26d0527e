package com.melnodor.sb.adapter.wits;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.ILogStatusManager;
import com.melnodor.sb.adapter.wits.dictionary.DictionaryJSON;
import com.melnodor.sb.adapter.wits.dictionary.IDictionary;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.everit.json.schema.ValidationException;
import org.w3c.dom.NodeList;

/**
 * Base StreamBase input adapter operation for Wits Servers and Clients
 */
public abstract class WitsBase extends Operator implements Parameterizable {

    /**
     * Name of this Wits Adapter configuration to be used from the adapter configuration
     */
    private String configElement = "";

    /**
     * Wits Dictionary this Wits Adapter is being configured with
     */
    protected IDictionary dictionary;

    /**
     * Wits Configuration for this adapter instance
     */
    protected WitsConfiguration witsConfiguration = new WitsConfiguration();

    /**
     * Constructor
     */
    public WitsBase() {
        // Hints a layout of zero input ports and one output port.
        setPortHints(0, 1);
    }

    /**
     * Built-in 'getPortCounts' invoked during EventFlow compilation action.  The port counts come from
     * {@link #getNumInputPorts()} and {@link #getNumOutputPorts()}.
     * @return
     * @throws TypecheckException
     */
    public PortCounts getPortCounts() throws TypecheckException {
        // Counts come from the subclass, so each adapter type decides its own ports.
        return new PortCounts(getNumInputPorts(), getNumOutputPorts());
    }

    /**
     * Returns the LargeIcon, SmallIcon, or OverlayIcon resource for the given icon kind.
     * @param iconType
     * @return
     */
    @Override
    public URL getIconResource(Operator.IconKind iconType) {
        // Any other icon kind yields null, meaning no icon.
        switch (iconType) {
            case CANVAS_OVERLAY_ICON:
                return getClass().getResource(getOverlayIcon());
            case PALETTE_ICON_LARGE:
                return getClass().getResource(getLargeIcon());
            case PALETTE_ICON_SMALL:
                return getClass().getResource(getSmallIcon());
            default:
                return null;
        }
    }

    /**
     * Small overlay icon displayed on the EventFlow canvas
     * @return
     */
    protected String getOverlayIcon() {
        return "wits48.png";
    }

    /**
     * Large icon seen in the StreamBase Studio palette
     * @return
     */
    protected String getLargeIcon() {
        return "wits32.png";
    }

    /**
     * Small icon seen in the StreamBase Studio palette
     * @return
     */
    protected String getSmallIcon() {
        return "wits16.png";
    }

    /**
     * Defines the number of input ports
     * @return
     */
    public abstract int getNumInputPorts();

    /**
     * Defines the number of output ports
     * @return
     */
    public abstract int getNumOutputPorts();

    /**
     * Recursive method to get all exceptions within a {@link ValidationException}
     * @param exception The {@link ValidationException} to get exceptions
     * @return A {@link List} of exceptions within the {@link ValidationException}
     */
    private List<String> addJSONSchemaValidationExceptions(ValidationException exception) {

        // Builds a fresh list at each level. Order is depth first: each cause is followed directly
        // by its own nested causes.
        List<String> exceptions = new ArrayList<>();

        // A null exception or one with no causes gives an empty list, which also ends the
        // recursion.
        if (exception != null && exception.getCausingExceptions() != null && exception.getCausingExceptions().size() > 0) {
            List<ValidationException> validationExceptions = exception.getCausingExceptions();

            for (ValidationException ve : validationExceptions) {
                exceptions.add(ve.toString());
                exceptions.addAll(addJSONSchemaValidationExceptions(ve));
            }
        }

        return exceptions;
    }

    /**
     * Built-in 'typecheck' invoked during EventFlow compilation action.
     * @throws TypecheckException
     */
    public void typecheck() throws TypecheckException {

        requireInputPortCount(getNumInputPorts());

        try {
            // Fills witsConfiguration from the adapter configuration. The dictionary file path
            // checked next comes from it.
            setupValuesFromConfig();
        } catch (StreamBaseException sbe) {
            throw new PropertyTypecheckException(this, "configElement", "Selected choice (" + getConfigElement() + ") failed to get configuration: " + sbe.getMessage(), sbe);
        }

        String absPath = witsConfiguration.getDictionaryFile();
        // A missing or empty dictionary path is reported before any resource lookup is attempted.
        if (Util.isEmpty(absPath)) {
            throw new PropertyTypecheckException(this, "configElement", "A Dictionary file is required");
        }

        try {
            // Resolving the trimmed path here reports a missing resource as a resource error,
            // separately from a dictionary parse error.
            absPath = getResourceFile(witsConfiguration.getDictionaryFile().trim()).getAbsolutePath();
        } catch (StreamBaseException sbe) {
            throw new PropertyTypecheckException(this, "configElement", "Error loading resource: " + witsConfiguration.getDictionaryFile(), sbe);
        }

        try {
            // ValidationException is caught first so each nested schema violation is listed. The
            // generic catch after it handles all other load errors.
            loadDictionary();
        } catch (ValidationException ve) {
            List<String> validationExceptions = addJSONSchemaValidationExceptions(ve);
            // Message layout: the top validation message, a newline, then each nested violation
            // joined by newline and tab.
            throw new PropertyTypecheckException(this, "configElement", "Dictionary validation error: " + ve.getMessage() + "\n" + Util.join("\n\t", validationExceptions));
        } catch (Exception ex) {
            throw new PropertyTypecheckException(this, "configElement", "Error loading dictionary resource: " + witsConfiguration.getDictionaryFile(), ex);
        }
    }

    /**
     * Will load the dictionary data and will validate if the dictionary is valid against the dictionary json schema
     * @throws ResourceNotFoundException
     * @throws StreamBaseException
     * @throws Exception
     */
    protected void loadDictionary() throws ResourceNotFoundException, StreamBaseException, Exception {
        // Each call replaces any previously loaded dictionary with a new instance.
        dictionary = new DictionaryJSON();
        dictionary.loadDictionary(getResourceFile(witsConfiguration.getDictionaryFile().trim()));
    }

    /**
     * Gets the configuration of WITS from the adapter configuration
     * @throws StreamBaseException
     */
    protected void setupValuesFromConfig() throws StreamBaseException {

        NodeList settingsXML = null;
        try {
            // An XPath failure is ignored and leaves settingsXML null. That null is passed to the
            // manager and any resulting error is reported below.
            settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='WitsAdapters']");
        } catch (XPathExpressionException ex) {}

        AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
        AdapterConfigurationMgr.Section diameterSection = null;
        try {
            diameterSection = adapterConfigurationManager.init(settingsXML);
        } catch (Exception ex) {
            throw new StreamBaseException("Error reading adapter configuration", ex);
        }

        if (diameterSection == null) {
            throw new StreamBaseException("Could not find diameter adapter configuration block");
        }

        AdapterConfigurationMgr.Section configuredSection = null;
        // The first WitsAdapter section whose id equals configElement is used. configElement
        // defaults to the empty string.
        for (AdapterConfigurationMgr.Section section : diameterSection.getSections("WitsAdapter")) {
            if (section.getValAsString("id").equals(configElement)) {
                configuredSection = section;
                break;
            }
        }

        if (configuredSection == null) {
            throw new TypecheckException(String.format("Error reading adapter configuration, could not find %s", configElement));
        }

        setupValuesFromConfigSection(configuredSection);
    }

    /**
     * Takes the configuration info for this adapter from the {@link AdapterConfigurationMgr.Section} and sets it to
     * this Wits Adapter instance's {@link WitsConfiguration}
     * @param configuredSection The section where the config came from
     * @throws TypecheckException
     */
    protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {

        // Each setting falls back to the value already in witsConfiguration, so absent settings
        // keep their current values.
        witsConfiguration.setDictionaryFile(configuredSection.getValAsString("dictionary", witsConfiguration.getDictionaryFile()));
        witsConfiguration.setConnectOnStartup(configuredSection.getValAsBool("connectOnStartup", witsConfiguration.getConnectOnStartup()));
        // Header, footer, separator and heartbeat values are XML-unescaped, so they can carry
        // characters that must be escaped in XML.
        witsConfiguration.setPacketHeader(Xml.xmlUnescape(configuredSection.getValAsString("packetHeader", witsConfiguration.getPacketHeader(), false)));
        witsConfiguration.setPacketFooter(Xml.xmlUnescape(configuredSection.getValAsString("packetFooter", witsConfiguration.getPacketFooter(), false)));
        witsConfiguration.setLineSeparator(Xml.xmlUnescape(configuredSection.getValAsString("lineSeparator", witsConfiguration.getLineSeparator(), false)));
        witsConfiguration.setSerialPortName(configuredSection.getValAsString("serialPortName", witsConfiguration.getSerialPortName()));
        witsConfiguration.setSerialPortAppName(configuredSection.getValAsString("serialPortAppName", witsConfiguration.getSerialPortAppName()));
        witsConfiguration.setBaudRate(configuredSection.getValAsInt("baudRate", witsConfiguration.getBaudRate()));
        witsConfiguration.setDataBits(configuredSection.getValAsInt("dataBits", witsConfiguration.getDataBits()));
        witsConfiguration.setStopBits(configuredSection.getValAsInt("stopBits", witsConfiguration.getStopBits()));
        witsConfiguration.setParity(configuredSection.getValAsInt("parity", witsConfiguration.getParity()));
        witsConfiguration.setFlowControl(configuredSection.getValAsString("flowControl", witsConfiguration.getFlowControl()));
        // The null-value settings fall back to fixed literals, not current values: empty for int
        // and double, "null" for strings.
        witsConfiguration.setIntNullValue(configuredSection.getValAsString("intNullValue", ""));
        witsConfiguration.setDoubleNullValue(configuredSection.getValAsString("doubleNullValue", ""));
        witsConfiguration.setStringNullValue(configuredSection.getValAsString("stringNullValue", "null"));
        witsConfiguration.setHeartBeatInterval(configuredSection.getValAsInt("heartBeatInterval", witsConfiguration.getHeartBeatInterval()));
        witsConfiguration.setHeartBeatValue(Xml.xmlUnescape(configuredSection.getValAsString("heartBeatValue", witsConfiguration.getHeartBeatValue(), false)));
        witsConfiguration.setTimeField(configuredSection.getValAsString("timeField", witsConfiguration.getTimeField(), false));
        witsConfiguration.setTimeExpression(configuredSection.getValAsString("timeExpression", witsConfiguration.getTimeExpression(), false));
        witsConfiguration.setDateField(configuredSection.getValAsString("dateField", witsConfiguration.getDateField(), false));
        witsConfiguration.setDateExpression(configuredSection.getValAsString("dateExpression", witsConfiguration.getDateExpression(), false));
        witsConfiguration.setWellIdField(configuredSection.getValAsString("wellIdField", witsConfiguration.getWellIdField(), false));
        witsConfiguration.setWellIdExpression(configuredSection.getValAsString("wellIdExpression", witsConfiguration.getWellIdExpression(), false));
        witsConfiguration.setTimestampFieldName(configuredSection.getValAsString("timestampFieldName", witsConfiguration.getTimestampFieldName(), false));
        witsConfiguration.setTimestampExpression(configuredSection.getValAsString("timestampExpression", witsConfiguration.getTimestampExpression(), false));
        witsConfiguration.setReceiveTimeout(configuredSection.getValAsInt("receiveTimeout", witsConfiguration.getReceiveTimeout()));
        witsConfiguration.setReceiveThreshold(configuredSection.getValAsInt("receiveThreshold", witsConfiguration.getReceiveThreshold()));
        witsConfiguration.setConnectionDelayBetweenRetriesMS(configuredSection.getValAsInt("connectionDelayBetweenRetriesMS", witsConfiguration.getConnectionDelayBetweenRetriesMS()));
        witsConfiguration.setConnectionRetryCount(configuredSection.getValAsInt("connectionRetryCount", witsConfiguration.getConnectionRetryCount()));
    }

    /**
     * Built-in 'init' invoked just before the query begins execution. This method registers the shared instance if
     * needed, reads configuration parameters and adds the configuration to the shared instance.
     * @throws StreamBaseException
     */
    @Override
    public void init() throws StreamBaseException {
        super.init();

        // The shared instance is created only by the first adapter whose init finds none under
        // this key. Later adapters reuse it.
        if (getRuntimeEnvironment().getSharedObjectManager().getSharedObject("16EDAE6E-CE41-49BA-925E-3C7F9A23C764") == null) {
            getRuntimeEnvironment().getSharedObjectManager().registerSharedObject("16EDAE6E-CE41-49BA-925E-3C7F9A23C764", new WitsSharedInstance());
        }

        // Configuration is read again at init and goes into the same witsConfiguration object.
        setupValuesFromConfig();

        // The dictionary is attached to the configuration before the configuration is published to
        // the shared instance.
        witsConfiguration.setDictionary(getDictionary());
        // Adapters naming the same configElement register under the same configuration key.
        getSharedInstance().addConfiguration(getConfigElement(), witsConfiguration);
    }

    /**
     * Returns the {@link WitsSharedInstance} for this adapter instance
     * @return
     */
    public WitsSharedInstance getSharedInstance() {
        // Uses the same key as init. Before any adapter has run init, this returns null.
        return (WitsSharedInstance)getRuntimeEnvironment().getSharedObjectManager().getSharedObject("16EDAE6E-CE41-49BA-925E-3C7F9A23C764");
    }

    /**
     * Returns the {@link com.melnodor.sb.adapter.wits.dictionary.IDictionary} for this adapter instance
     * @return
     */
    public IDictionary getDictionary() {
        return dictionary;
    }

    /**
     * Name of this Wits Adapter configuration to be used from the adapter configuration
     * @return
     */
    public String getConfigElement() {
        return configElement;
    }

    public void setConfigElement(String configElement) {
        this.configElement = configElement;
    }

    /**
     * Gets the log status manager by calling {@link WitsSharedInstance#getLogStatusManager(String)} with the
     * configuration value from {@link WitsBase#getConfigElement()}
     * @return the log status manager
     */
    public ILogStatusManager getLogStatusManager() {
        return getSharedInstance().getLogStatusManager(getConfigElement());
    }
}
