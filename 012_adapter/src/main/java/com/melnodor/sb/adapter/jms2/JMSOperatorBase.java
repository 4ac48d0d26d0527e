/*
 * Base for the JMS operators. typecheck reads the single JMS adapter configuration block into a
 * ConfigurationFileReader. init captures the port schemas and registers the operator as a
 * runnable. run then loads an IJMSHelper by reflection, using the class name a subclass supplies,
 * and passes the operator itself to the helper's init. Tuples, suspend/resume and shutdown calls
 * are forwarded to that helper, and each forward is skipped while helper is null, whether run has
 * not loaded it yet or the load failed. Subclasses supply the port numbers and counts, the command
 * schema and the helper class name.
 */
package com.melnodor.sb.adapter.jms2;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.jms.common.JMSAdapter;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.w3c.dom.NodeList;

public abstract class JMSOperatorBase extends Operator implements Parameterizable, Runnable, JMSAdapter {
	protected String ADAPTER_SHORT_NAME; // short name of type of adapter, e.g. "JMS Producer"
	/**
	 * Inserted into the error messages run sends when the helper cannot be loaded or initialized.
	 */
	protected String ADAPTER_NAME; // full name of the adapter - "TIBCO StreamBase Adapter for JMS" etc
	
	public enum TopicOrQueue { Topic, Queue }
	public enum DestinationType { Preconfigured, Dynamic }

	protected String serverName;
	protected String destinationName;
	protected boolean enableCommandPort;
	protected boolean enableStatusPort;
	protected boolean connectOnStartup = true;
	protected boolean publishNulls = false;
	protected boolean emitMsgSentTuples = false;
	
	/**
	 * Boxed so that null can mean unset; getMaxMsgsInFlight maps null to UNLIMITED_MSGS and
	 * isMaxMsgsInFlightSet tests for null.
	 */
	protected Integer maxMsgsInFlight;
	
	protected DestinationType destinationType = DestinationType.Preconfigured;

	protected Schema cmdSchema;
	public Schema resultsSchema;
	protected Schema statusSchema;
	protected Schema jmsPropertiesSchema;
	protected Schema jmsBodySchema;
	
	/**
	 * Volatile so that a change made by suspend or resume is seen by other threads that read it.
	 */
	public volatile boolean processMessages = true;
	
	/**
	 * Starts as the getLogger() logger from the constructor and is replaced in init by one set to
	 * the configured logLevel.
	 */
	Logger logger = null;
	protected LogLevel logLevel = LogLevel.INFO;

	/**
	 * Assigned in run; it is reset to null if loading or init fails, and every forwarding method
	 * then does nothing.
	 */
	IJMSHelper helper;

	/**
	 * Rebuilt on each typecheck call, so a repeat typecheck replaces the earlier configuration.
	 */
	ConfigurationFileReader config;
	
	/**
	 * init treats this value from a port-number getter as "no such port" and skips the schema
	 * lookup for it.
	 */
	public static final int INVALID_PORT_NUMBER = -1;
	public static final int UNLIMITED_MSGS = -1;
	
	public JMSOperatorBase(){
		logger = getLogger();
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// Both counts come from the subclass's abstract getters.
		return new PortCounts(getNumInputPorts(), getNumOutputPorts());
	}

	@Override
	public URL getIconResource(IconKind iconType) {
		switch(iconType){
			case CANVAS_OVERLAY_ICON : return this.getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-jms_48x48.png");
			case PALETTE_ICON_LARGE : return this.getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-jms_32x32.png");
			case PALETTE_ICON_SMALL : return this.getClass().getResource("/com/melnodor/sb/adapter/jms/common/new-jms_16x16.png");
		}
		// Null for any other icon kind.
		return null;
	}

	@Override
	public void typecheck() throws TypecheckException {
		NodeList settingsXML = null;
    	try{
    		// Selects every sb-jms-adapter-config block inside the adapter-configuration named
    		// jms.
    		settingsXML = this.getOperatorConfigurationAccessor().getConfigurationBlocksAsXML("adapter-configuration[@name='jms']/sb-jms-adapter-config");
    	}catch(javax.xml.xpath.XPathExpressionException xpee){
    		throw new TypecheckException("Error parsing JMS adapter configuration", xpee);
    	}
    	
    	// Exactly one block is accepted: zero blocks fail, and so do two or more.
    	if(settingsXML.getLength() <= 0){
    		throw new TypecheckException("Could not find JMS adapter configuration");
    	}else if(settingsXML.getLength() > 1){
    		throw new TypecheckException("Expected only one JMS adapter configuration");
    	}

    	config = new ConfigurationFileReader(logger);
    	try{
    		// the second argument is the negation of isRuntime()
    		config.open(settingsXML, !this.isRuntime());
    	}catch(Exception e){
    		throw new TypecheckException("Error reading configuration settings", e);
    	}
	}

	abstract public Schema getCommandPortSchema(String operatorName);
	protected abstract void validateCmdSchema(Schema sch) throws TypecheckException;
	
	/**
	 * Returns the command, header and extra-info schemas in that fixed order; only the command
	 * schema depends on the subclass.
	 */
	public Schema[] getProposedInputSchemas(String operatorName) {
		Schema sch = getCommandPortSchema(operatorName);
		
		Schema hdr = JMSUtil.getHeaderSchema();
		Schema extraInfo = JMSUtil.getExtraInfoSchema();
		return new Schema[]{sch, hdr, extraInfo};
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		logger = AdapterUtil.getLogger(this, getLogLevel());

		// Each schema is captured only when the subclass reports that port, so for example
		// statusSchema stays null if getStatusOutputPort returns INVALID_PORT_NUMBER.
		if(getResultsOutputPort() != INVALID_PORT_NUMBER) resultsSchema = getOutputSchema(getResultsOutputPort());

		if(getStatusOutputPort() != INVALID_PORT_NUMBER) statusSchema = getOutputSchema(getStatusOutputPort());
		
		if(getCommandInputPort() != INVALID_PORT_NUMBER) cmdSchema = getInputSchema(getCommandInputPort());
		
		// Registers this operator's run method with the framework; run is where the helper gets
		// created.
		registerRunnable(this, true);
	}
	
	protected abstract String getHelperClassName();
	
	@Override
	public void run(){
		Class<?> helperClass = null;
		try{
			// A failure here or in newInstance/init is caught below, and it leaves the operator
			// running with no helper.
			helperClass = Class.forName(getHelperClassName());
			helper = (IJMSHelper)helperClass.newInstance();
			helper.init(this);
			
			// The connection is made on its own thread so that run does not wait for it, and
			// connect errors on that thread are dropped.
			if(connectOnStartup){
				Thread thr = new Thread("Connection Thread for " + getName()){
					public void run(){
						try{
							if(helper != null) helper.connect(true);
						}catch(StreamBaseException e){
							// connection errors are ignored here
						}
					}
				};
				thr.start();
			}
		}catch(Throwable t){
			helper = null;
			String message;
			// A missing provider JAR shows up as an exception whose cause is a
			// ClassNotFoundException; that case gets a classpath hint instead of the raw message.
			if(t.getCause() != null && ClassNotFoundException.class.isAssignableFrom(t.getCause().getClass())){
				message = String.format("Error initializing %s: Could not load JMS-specific classes. Are the JMS provider's JAR files on the classpath?", ADAPTER_NAME);
			}else{
				message = String.format("Error initializing %s: %s", ADAPTER_NAME, t.getMessage());
			}
			sendErrorOutput(message);
			// The stack trace is logged only when debug is enabled; the message always goes to the
			// error output.
			if(logger.isDebugEnabled()) logger.debug(message, t);
		}

		// Keeps the runnable alive by waking once a second to re-check shouldRun; interrupts are
		// swallowed and the loop continues.
		while (shouldRun()) {
			try {
				Thread.sleep(1 * 1000);
			} catch (InterruptedException e) {
			}
		}
	}
	
	@Override
	public void processTuple(int port, Tuple tuple) throws StreamBaseException{
		// Tuples that arrive with no helper are dropped without any error output.
		if(helper == null) return;
		
		try{
			helper.processTuple(port, tuple);
		}catch(Throwable t){
			String message = String.format("Error processing tuple on port %d: %s", port, t.getMessage());
			sendErrorOutput(message);
			if(logger.isInfoEnabled()) logger.info(message, (logger.isDebugEnabled()) ? t : null);
		}
	}

	@Override
	public boolean isReader() { return true; }
	
	@Override
	public String[] getSupportedProviders() {
		List<String> providers = new ArrayList<String>();
		// Lists userReadableName of each provider, in enum declaration order.
		for(JMSProvider p : JMSProvider.values()){
			providers.add(p.userReadableName);
		}
		return providers.toArray(new String[0]);
	}

	@Override
	public Map<String, String> getJNDIDefaultSettingsForProvider(String provider) {
		try{
			// valueOf matches the constant name exactly, not userReadableName; an unknown or null
			// name throws, and the catch turns that into a null result. The three methods below
			// work the same way.
			JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
			return p.jndiSettings;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public Map<String, String> getJNDIExtraPropertiesForProvider(String provider) {
		try{
			JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
			return p.jndiProps;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public Map<String, String> getDirectDefaultSettingsForProvider(String provider) {
		try{
			JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
			return p.directSettings;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public Map<String, String> getAcknowledgeModesForProvider(String provider) {
		try{
			JMSProvider p = Enum.valueOf(JMSProvider.class, provider);
			return p.ackModes;
		}catch(Exception e){
			return null;
		}
	}

	@Override
	public Map<String, String> getDeliveryModesForProvider(String provider) {
		return null;
	}

	@Override
	public Set<String> getKeywordsForProvider(String provider) {
		try{
			// Looks the provider up by name through findProviderWithName; any exception yields an
			// empty set rather than null.
			JMSProvider p = JMSProvider.findProviderWithName(provider);
			return p.keywords;
		}catch(Exception e){
			return new HashSet<String>();
		}
	}

	@Override
	public String getExpectedJMSProvider() {
		return null;
	}

	@Override
	public void resume() throws Exception {
		// The flag changes even when there is no helper to notify.
		processMessages = true;
		if(helper != null){
			helper.resume();
		}
	}
	
	@Override
	public void suspend() throws Exception {
		processMessages = false;
		if(helper != null){
			helper.suspend();
		}
	}

	@Override
	public void shutdown() {
		if(helper != null) helper.shutdown();
	}

	@Override
	public void postShutdown() {
		if(helper != null) helper.postShutdown();
	}

	public ConfigurationFileReader getConfig() { return config; }

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String svrName) {
		this.serverName = svrName;
	}

	public String getDestinationName() {
		return destinationName;
	}

	public void setDestinationName(String destName) {
		this.destinationName = destName;
	}

	public DestinationType getDestinationType() { return destinationType; }
	public void setDestinationType(DestinationType val) { destinationType = val; }

	public boolean getEnableStatusPort(){ return enableStatusPort; }
	public void setEnableStatusPort(boolean enable){ enableStatusPort = enable; }
	
	public boolean getConnectOnStartup() { return connectOnStartup; }
	public void setConnectOnStartup(boolean val) { connectOnStartup = val; }
	
	public boolean getEmitMsgSentTuples() { return emitMsgSentTuples; }
	public void setEmitMsgSentTuples(boolean val) { emitMsgSentTuples = val; }
	
	public LogLevel getLogLevel(){ return logLevel; }
	public void setLogLevel(LogLevel level){ logLevel = level; }

	public Schema getJmsPropertiesSchema(){ return jmsPropertiesSchema; }
	public void setJmsPropertiesSchema(Schema sch){ jmsPropertiesSchema = sch; }
	public Schema getJmsBodySchema(){ return jmsBodySchema; }
	public void setJmsBodySchema(Schema sch){ jmsBodySchema = sch; }
	
	public Schema getCmdSchema(){ return cmdSchema; }
	
	public Schema getResultsSchema(){ return resultsSchema; }
	
	public Schema getStatusSchema(){
		// Returns null whenever the status port is disabled, even if init captured a schema.
		if(enableStatusPort) return statusSchema;
		return null;
	}
	
	public boolean getPublishNulls() { return publishNulls; }
	public void setPublishNulls(boolean val) { publishNulls = val; }

	public boolean isMaxMsgsInFlightSet() { return maxMsgsInFlight != null; }
	/**
	 * Returns UNLIMITED_MSGS while the property is unset.
	 */
	public int getMaxMsgsInFlight() { return maxMsgsInFlight != null ? maxMsgsInFlight : UNLIMITED_MSGS; }
	public void setMaxMsgsInFlight(int val) { maxMsgsInFlight = val; }

	public boolean getSynchronousOperation() { return false; }

	/**
	 * init treats INVALID_PORT_NUMBER from the port getters below as the absence of that port.
	 */
	public abstract int getNumInputPorts();
	public abstract int getNumOutputPorts();
	public abstract int getCommandInputPort();
	public abstract int getJMSMsgInputPort();
	public abstract int getResultsOutputPort();
	public abstract int getStatusOutputPort();
	
	/**
	 * Uses args[1] as the server name and passes args[2] as the tester's first argument. Any
	 * exception ends the JVM with exit code 1, and a false result ends it with exit code 2. On
	 * success it prints to stderr and returns.
	 */
	protected void testConnection(String[] args){
		String serverName = args[1];
		boolean retVal = true;
		try{
			Logger logger = this.getLogger();
			setLogLevel(logger, LogLevel.ERROR);
			Class<?> cls = Class.forName("com.melnodor.sb.adapter.jms2.ConnectionTesterImpl");
			Object obj = cls.newInstance();
			Method m = cls.getMethod("testConnection", String.class, String.class, String.class, org.slf4j.Logger.class, boolean.class);
			// The cast unboxes the result, so a null return throws inside the try and becomes exit
			// code 1.
			retVal = (boolean)m.invoke(obj, args[2], serverName, this.getExpectedJMSProvider(), logger, false);
		}catch(Throwable t){
			System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
			System.exit(1);
		}
		if(retVal == false){
			System.err.println(String.format("Connection to JMS server '%s' was unsuccessful", serverName));
			System.exit(2);
		}
		System.err.println(String.format("Connection to JMS server '%s' was successful!", serverName));
		
	}
}
