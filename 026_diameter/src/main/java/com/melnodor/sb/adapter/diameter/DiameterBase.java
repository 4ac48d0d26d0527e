/*
 * Base for Diameter operators. During typecheck it reads the selected adapter configuration
 * section into a DiameterConfiguration and loads the JSON dictionary that section names. It then
 * checks that the base command codes exist under application 0 and turns the application-command
 * property into a map of application ids to command codes. Subclasses fix the port counts, supply
 * the configuration object and shared instance, may add checks after the dictionary loads, and
 * register schema field indexes per application and command. At init the shared instance is
 * created, then this operator, its command map, its error flag and its configuration, now holding
 * the dictionary loaded by typecheck, are registered under the configElement id.
 */
package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterConfigurationMgr;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.diameter.dictionary.Command;
import com.melnodor.sb.adapter.diameter.dictionary.DictionaryFactory;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.everit.json.schema.ValidationException;
import org.w3c.dom.NodeList;

public abstract class DiameterBase extends Operator implements Parameterizable {
   /**
    * Id of the DiameterAdapter section to use. It is matched against each section's id setting,
    * and it is also the key under which the shared instance holds this operator, its configuration
    * and its status port.
    */
   private String configElement = "";
   /**
    * This property contains a list of application identifiers and command codes
    * for each output port
    */
   private String applicationCommands;

   /**
    * keeps the list of application identifiers (key) and their command codes (value)
    */
   private Map<Long, Set<Integer>> applicationCommandSet = new LinkedHashMap<Long, Set<Integer>>();

   /**
    * Dictionary of all SessionProtocol specific AVPs, Commands, and Enumerates
    */
   protected IDictionary dictionary;

   /**
    * Created once in the constructor by the subclass. Its current values act as the defaults when
    * a config section leaves a setting out.
    */
   protected DiameterConfiguration diameterConfiguration;


   /**
    * Filled by subclasses through addDiameterApplicationIdAndCodeToPort. Insertion order is kept,
    * so the debug log in init lists the entries in the order they were added.
    */
   protected Map<Long, Map<Integer, Integer>> diameterApplicationIdAndCodeToFieldIndex = 
      new LinkedHashMap<Long, Map<Integer, Integer>>();

   /**
    * Passed to the shared instance at init together with the application command set.
    */
   protected boolean handleDiameterErrors = false;

   public DiameterBase() {
      super();
      // Both calls run subclass overrides before subclass field initialisers have run, so those
      // overrides must not depend on subclass instance fields.
      setPortHints(getNumInputPorts(), getNumOutputPorts());
      diameterConfiguration = createDiameterConfiguration();
   }

   @Override
   public PortCounts getPortCounts() throws TypecheckException {
      return new PortCounts(getNumInputPorts(), getNumOutputPorts());
   }

   public abstract int getNumInputPorts();

   public abstract int getNumOutputPorts();

   public abstract DiameterSharedInstance getDiameterSharedInstance();

   public abstract void createDiameterSharedInstance() throws StreamBaseException;

   public abstract DiameterConfiguration createDiameterConfiguration();

   /**
    * Resolves the dictionary name through the class loader, converts the URL to a file and loads
    * it as JSON. A ValidationException thrown here is unwrapped by typecheck into one message per
    * cause.
    */
   protected void loadDictionary() throws ResourceNotFoundException, StreamBaseException, Exception {
      dictionary = new DictionaryFactory().createDictionary(DictionaryFactory.DiameterDictionaryFactoryType.JSON);
      // The name is trimmed before lookup, as it also is for the getResourceFile check in
      // typecheck.
      URL url = getClass().getClassLoader().getResource(diameterConfiguration.getDictionaryFile().trim());
      File f = Paths.get(url.toURI()).toFile();
      dictionary.loadDictionary(f);
   }

   /**
    * Flattens the cause tree of a schema failure depth-first, with each cause's text followed by
    * its own causes. For example, causes A(A1, A2) and B give [A, A1, A2, B]; null, or a failure
    * with no causes, gives an empty list.
    */
   private List<String> addJSONSchemaValidationExceptions(ValidationException e) {
      List<String> exceptions = new ArrayList<>();
      if (e != null && e.getCausingExceptions() != null && e.getCausingExceptions().size() > 0) {
         List<ValidationException> validationExceptions = e.getCausingExceptions();
         for (ValidationException validationException : validationExceptions) {
            exceptions.add(validationException.toString());
            exceptions.addAll(addJSONSchemaValidationExceptions(validationException));
         }
      }

      return exceptions;
   }

   /**
    * Steps run in a fixed order: config section, dictionary setting, resource lookup, dictionary
    * load, base command check, application-command parsing, then the subclass hook. Every failure
    * except an application-command error is reported against configElement.
    */
   @Override
   public void typecheck() throws TypecheckException {

      try {
         setupValuesFromConfig();
      } catch (StreamBaseException e) {
         // The message carries the chosen section id, so a mistyped id can be seen in the error.
         throw new PropertyTypecheckException(this, "configElement", "Selected choice (" + getConfigElement()
            + ") failed to get configuration: " + e.getMessage(), e);
      }

      String absPath = diameterConfiguration.getDictionaryFile();
      // An empty dictionary setting is rejected before any resource lookup is tried.
      if (Util.isEmpty(absPath)) {
         throw new PropertyTypecheckException(this, "configElement", "A Dictionary file is required");
      }

      try {
         absPath = getResourceFile(diameterConfiguration.getDictionaryFile().trim()).getAbsolutePath();
      } catch (StreamBaseException e) {
         throw new PropertyTypecheckException(this, "configElement",
            "Error loading resource: " + diameterConfiguration.getDictionaryFile(), e);
      }
      try {
         loadDictionary();
      } catch (ValidationException e) {
         // The top message is followed by every nested cause, each on its own tab-indented line,
         // so all schema violations are shown at once.
         List<String> validationExceptions = addJSONSchemaValidationExceptions(e);
         throw new PropertyTypecheckException(this, "configElement",
            "Dictionary validation error: " + e.getMessage() + "\n" + Util.join("\n\t", validationExceptions));
      } catch (Exception e) {
         throw new PropertyTypecheckException(this, "configElement",
            "Error loading resource: " + diameterConfiguration.getDictionaryFile(), e);
      }

      // validate required command codes
      for (Integer code : DiameterCommon.BaseMsgCodes) {
         // Base messages use application id 0, so every code in BaseMsgCodes must be defined under
         // it.
         if (getDictionary().getCommand(0L, code) == null) {
            throw new PropertyTypecheckException(this, "configElement",
               "Command Code [" + code + "] must exist in the dictionary file");
         }
      }

      if (!Util.isEmpty(applicationCommands)) {
         // Cleared so that a repeated typecheck rebuilds the pairs instead of adding to those from
         // an earlier run.
         applicationCommandSet.clear();
         // The format is comma-separated Application|Command pairs. For example, "AppA|Cmd1,
         // AppA|Cmd2" gives ["AppA","Cmd1"] and ["AppA","Cmd2"], and an entry with no bar, such as
         // "AppA", is skipped without error.
         String[] appCommands = applicationCommands.trim().split(",");
         for (String appCommand : appCommands) {
            String[] appAndCommand = appCommand.trim().split("\\|");
            if (appAndCommand.length == 2) {
               checkApplicationCommand(appAndCommand[0].trim(), appAndCommand[1].trim());
            }
         }
      }
      typecheckAfterDictionaryLoad();
   }

   /**
    * Looks the pair up by name and stores its numeric command code under its numeric application
    * id. Pairs that resolve to a code already stored collapse into one set entry.
    */
   private void checkApplicationCommand(String applicationName, String commandName) throws PropertyTypecheckException {

      // Blank parts reach this check only when split kept them. "|Cmd1" gives ["", "Cmd1"] and
      // "AppA| " trims to a blank command, so both are rejected; "AppA|" splits to a single part
      // and is skipped by the caller.
      if (Util.isEmpty(applicationName) || Util.isEmpty(commandName)) {
         throw new PropertyTypecheckException(this, "applicationCommandCodes",
            "Application commands must have a value");
      }

      Command command = dictionary.getCommand(applicationName, commandName);

      if (command == null) {
         throw new PropertyTypecheckException(this, "applicationCommandCodes", "Application [" + applicationName
            + "] and command [" + commandName + "] not found in dictionary");
      }

      Set<Integer> commands = applicationCommandSet.get(command.getApplicationId());

      if (commands == null) {
         commands = new LinkedHashSet<Integer>();
         applicationCommandSet.put(command.getApplicationId(), commands);
      }
      commands.add(command.getCode());
   }

   /**
    * Sets up the values from config
    * 
    * @throws StreamBaseException
    */
   protected void setupValuesFromConfig() throws StreamBaseException {

      // Read the configuration
      NodeList settingsXML = null;
      try {
         // Only the DiameterAdapters adapter-configuration blocks are read. A null section from
         // the manager is reported as a missing block.
         settingsXML = getOperatorConfigurationAccessor().getConfigurationBlocksAsXML(
            "adapter-configuration[@name='DiameterAdapters']");
      } catch (XPathExpressionException e) {
         // doesnt happen
      }

      AdapterConfigurationMgr adapterConfigurationManager = new AdapterConfigurationMgr();
      AdapterConfigurationMgr.Section diameterSection = null;
      try {
         diameterSection = adapterConfigurationManager.init(settingsXML);
      } catch (Exception e) {
         throw new StreamBaseException("Error reading adapter configuration", e);
      }
      if (diameterSection == null) {
         throw new StreamBaseException("Could not find diameter adapter configuration block");
      }

      // Get the configured section (if there are multiple use the first one)
      AdapterConfigurationMgr.Section configuredSection = null;
      for (AdapterConfigurationMgr.Section section : diameterSection.getSections("DiameterAdapter")) {
         // The id comparison uses String.equals, so it is case-sensitive and the id is not
         // trimmed.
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
    * Each setting falls back to the value already in diameterConfiguration, so values set in
    * createDiameterConfiguration serve as defaults. The host falls back to getHostDefault instead,
    * and rateControlAVP falls back to an empty string.
    */
   protected void setupValuesFromConfigSection(AdapterConfigurationMgr.Section configuredSection) throws TypecheckException {

      diameterConfiguration.setDictionaryFile(configuredSection.getValAsString("dictionary",
         diameterConfiguration.getDictionaryFile()));
      diameterConfiguration.setDefaultHost(configuredSection.getValAsString("host", getHostDefault()));
      diameterConfiguration.setDefaultPort(configuredSection.getValAsInt("port",
         diameterConfiguration.getPort()));
      // The text is upper-cased before valueOf, so a constant name in any letter case matches; a
      // name that matches no constant makes valueOf throw IllegalArgumentException.
      diameterConfiguration.setNetworkProtocol(DiameterConfiguration.NetworkProtocol.valueOf(configuredSection.getValAsString(
         "networkProtocol", diameterConfiguration.getNetworkProtocol().toString()).toUpperCase()));
      diameterConfiguration.setNoDelay(configuredSection.getValAsBool("noDelay", diameterConfiguration.getNoDelay()));
      diameterConfiguration.setMaxDeviceWatchDogRequests(configuredSection.getValAsInt(
         "maxDeviceWatchDogRequests", diameterConfiguration.getMaxDeviceWatchDogRequests()));
      diameterConfiguration.setWatchDogTimeoutMS(configuredSection.getValAsInt("watchDogTimeoutMS",
         diameterConfiguration.getWatchDogTimeoutMS()));
      diameterConfiguration.setOriginHost(configuredSection.getValAsString("originHost",
         diameterConfiguration.getOriginHost()));
      diameterConfiguration.setOriginRealm(configuredSection.getValAsString("originRealm",
         diameterConfiguration.getOriginRealm()));
      diameterConfiguration.setProductName(configuredSection.getValAsString("productName",
         diameterConfiguration.getProductName()));
      diameterConfiguration.setFirmwareVersion(configuredSection.getValAsInt("firmwareVersion",
         diameterConfiguration.getFirmwareVersion()));
      diameterConfiguration.setVendorId(configuredSection.getValAsInt("vendorId",
         diameterConfiguration.getVendorId()));
      diameterConfiguration.setReadBufferSize(configuredSection.getValAsInt("readBufferSize",
         diameterConfiguration.getReadBufferSize()));
      diameterConfiguration.setWriteBufferSize(configuredSection.getValAsInt("writeBufferSize",
         diameterConfiguration.getWriteBufferSize()));
      diameterConfiguration.setSocketReceiveBufferSize(configuredSection.getValAsInt(
         "socketReceiveBufferSize", diameterConfiguration.getSocketReceiveBufferSize()));
      diameterConfiguration.setSocketSendBufferSize(configuredSection.getValAsInt("socketSendBufferSize",
         diameterConfiguration.getSocketSendBufferSize()));
      diameterConfiguration.setConnectTimeoutMS(configuredSection.getValAsInt("connectTimeoutMS",
         diameterConfiguration.getConnectTimeoutMS()));
      diameterConfiguration.setWriteSpinCount(configuredSection.getValAsInt("writeSpinCount",
         diameterConfiguration.getWriteSpinCount()));
      diameterConfiguration.setWriteBufferWaterMarkHigh(configuredSection.getValAsInt(
         "writeBufferWaterMarkHigh", diameterConfiguration.getWriteBufferWaterMarkHigh()));
      diameterConfiguration.setWriteBufferWaterMarkLow(configuredSection.getValAsInt(
         "writeBufferWaterMarkLow", diameterConfiguration.getWriteBufferWaterMarkLow()));
      // Follows the same upper-casing rule as the network protocol.
      diameterConfiguration.setRateControlType(DiameterConfiguration.RateControlType.valueOf(configuredSection.getValAsString(
         "rateControlType", diameterConfiguration.getRateControlType().toString()).toUpperCase()));
      diameterConfiguration.setTPS(configuredSection.getValAsInt("tps", diameterConfiguration.getTPS()));
      diameterConfiguration.setOverallTPS(configuredSection.getValAsInt("overallTPS",
         diameterConfiguration.getOverallTPS()));
      diameterConfiguration.setRateControlResultCode(configuredSection.getValAsInt("rateControlResultCode",
         diameterConfiguration.getRateControlResultCode()));
      diameterConfiguration.setRateControlAVP(configuredSection.getValAsString("rateControlAVP",
         ""));
      diameterConfiguration.setEnableConnectionEventLogging(configuredSection.getValAsBool("enableConnectionEventLogging",
         diameterConfiguration.isEnableConnectionEventLogging()));
      diameterConfiguration.setSecureCommunicationConfig(configuredSection.getValAsString(
         "secureCommunicationConfig", diameterConfiguration.getSecureCommunicationConfig()));
      diameterConfiguration.setUseInsecureTrustManager(configuredSection.getValAsBool(
         "useInsecureTrustManager", diameterConfiguration.isUseInsecureTrustManager()));
      diameterConfiguration.setUseSelfSignedCert(configuredSection.getValAsBool("useSelfSignedCert",
         diameterConfiguration.isUseSelfSignedCert()));
      diameterConfiguration.setOutputRawBinaryInTraceLog(configuredSection.getValAsBool("outputRawBinaryInTraceLog",
         diameterConfiguration.isOutputRawBinaryInTraceLog()));

      // Origin host and realm are checked only after every setting has been read, so their values
      // may come either from the section or from the configuration defaults.
      if (Util.isEmpty(diameterConfiguration.getOriginHost())) {
         throw new TypecheckException("Origin host must have a value");
      }
      if (Util.isEmpty(diameterConfiguration.getOriginRealm())) {
         throw new TypecheckException("Origin realm must have a value");
      }
   }

   /**
    * Add any extra typecheck desired after dictionary is loaded in sub-class
    * 
    * @throws TypecheckException
    */
   protected void typecheckAfterDictionaryLoad() throws TypecheckException {

   }

   /**
    * 
    * @return the map of application id to command code to field index in the schema
    */
   public Map<Long, Map<Integer, Integer>> getDiameterApplicationIdAndCodeToPort() {
      return diameterApplicationIdAndCodeToFieldIndex;
   }

   /**
    * Creates the inner map the first time an application is seen. A second call with the same
    * application and code replaces the earlier field index.
    */
   protected void addDiameterApplicationIdAndCodeToPort(long applicationId, int code, int fieldIndex) {

      Map<Integer, Integer> appMap = diameterApplicationIdAndCodeToFieldIndex.get(applicationId);
      if (appMap == null) {
         appMap = new LinkedHashMap<Integer, Integer>();
         diameterApplicationIdAndCodeToFieldIndex.put(applicationId, appMap);
      }
      appMap.put(code, fieldIndex);
   }

   /**
    * Returns the field index in the schema for the given application id and command code
    * 
    * @param applicationId
    * @param code
    * @return fieldIndex
    */
   public int getDiameterApplicationIdAndCodeFieldIndex(long applicationId, int code) {

      // Returns -1 when either the application or the code is unmapped. For example, with only (4,
      // 272)->2 stored, (4, 272) gives 2, while (4, 271) and (5, 272) give -1.
      Map<Integer, Integer> appMap = diameterApplicationIdAndCodeToFieldIndex.get(applicationId);
      if (appMap != null) {
         Integer fieldIndex = appMap.get(code);
         if (fieldIndex != null) {
            return fieldIndex;
         }
      }
      return -1;
   }

   @Override
   public void init() throws StreamBaseException {
      super.init();

      // The shared instance must exist before registration; the status port used below is also
      // looked up through it by configElement.
      createDiameterSharedInstance();
      getDiameterSharedInstance().addSharedDiameterAdapter(this, configElement, getApplicationCommandsSet(),
         getHandleDiameterErrors());
      // The dictionary from typecheck is attached before the configuration is registered, so the
      // shared instance receives it with the rest of the settings.
      diameterConfiguration.setDictionary(getDictionary());
      getDiameterSharedInstance().addConfiguration(configElement, diameterConfiguration);

      // Logs each application, command and index mapping only when a status port, its logger and
      // debug level are all present.
      if (getStatusPort() != null && getStatusPort().getLogger() != null && getStatusPort().getLogger().isDebugEnabled()) {
         for (Map.Entry<Long, Map<Integer, Integer>> entry : diameterApplicationIdAndCodeToFieldIndex.entrySet()) {
            for (Map.Entry<Integer, Integer> entryCommand : entry.getValue().entrySet()) {
               getStatusPort().getLogger().debug(
                  "ApplicationId[" + entry.getKey() + "] CommandCode[" + entryCommand.getKey() + "] index["
                     + entryCommand.getValue() + "]");
            }
         }
      }
   }

   public String getConfigElement() {
      return configElement;
   }

   public void setConfigElement(String configElement) {
      this.configElement = configElement;
   }

   public IDictionary getDictionary() {
      return dictionary;
   }

   /**
    * Get the application commands
    * 
    * @return the application commands
    */
   public String getApplicationCommandCodes() {
      return applicationCommands;
   }

   /**
    * Set the application commands.
    * 
    * @param applicationCommands
    */
   public void setApplicationCommandCodes(String applicationCommands) {
      this.applicationCommands = applicationCommands;
   }

   public Map<Long, Set<Integer>> getApplicationCommandsSet() {
      // Returns the field itself rather than a copy, so callers see the set that a later typecheck
      // rebuilds.
      return applicationCommandSet;
   }

   public boolean getHandleDiameterErrors() {
      return handleDiameterErrors;
   }

   public void setHandleDiameterErrors(boolean handleDiameterErrors) {
      this.handleDiameterErrors = handleDiameterErrors;
   }

   public String getHostDefault() {
      // Empty by default. A subclass can override this to supply the host used when the section
      // has no host setting.
      return "";
   }

   public StatusPort getStatusPort() {
      // Relies on the shared instance created in init, and looks up the status port under
      // configElement.
      return getDiameterSharedInstance().getStatusPort(configElement);
   }

}
