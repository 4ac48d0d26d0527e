package com.melnodor.sb.adapter.diameter;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.common.status.StatusPort;
import com.melnodor.sb.adapter.diameter.dictionary.IDictionary;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

/**
 *
 * DiameterControllerBase is the base class for the Diameter controller operators
 *
 */
public abstract class DiameterControllerBase extends DiameterBase implements Parameterizable{

	public static final long serialVersionUID = 1487021904738L;

	/**
	 * Set from getLogger() at construction, then replaced in init with a logger at this operator's
	 * own logLevel.
	 */
	private Logger logger;

	//Fields needed for Control Port/Status Port support
	private StatusPort statusPort = null;
	private boolean enableControlPort = false;
	private Operator.LogLevel logLevel = Operator.LogLevel.INFO;

	private String configElement = "";

	/**
	 * Constructor
	 */
	public DiameterControllerBase() {
		super();
		
		//Initialize Logger 
		logger = getLogger();

		//No required input ports, 1 output port
		setPortHints (0, 1);
	}
	
	/**
	 * Returns the number of allowable input.
	 */
	@Override
	public int getNumInputPorts() {
		// The control input port exists only while enableControlPort is true. With it off there
		// are no inputs, which matches the port hints set in the constructor.
		return getEnableControlPort() ?  1 : 0;
	}

	/**
	 * Returns the number of allowable output ports. 
	 */
	@Override
	public int getNumOutputPorts() {
		return 1;
	}

	/**
	 * The operator typecheck method. Sets the status port output schema.
	 */
	@Override
	public void typecheck() throws TypecheckException {
		super.typecheck();

		// The status port is created only here. If typecheck has not run on this instance, init
		// sees null and skips the status port setup.
		statusPort = new StatusPort(0, this, true, getLogger());
		setOutputSchema(0, statusPort.getSchema());
	}


	/** Initializes the logger and status port and registers with the shared instance */
	@Override
	public void init() throws StreamBaseException {

		super.init();
		// Replaced after super.init, so anything logged from super.init uses the logger from the
		// constructor.
		logger = AdapterUtil.getLogger(this, getLogLevel());

		if(statusPort != null){
			// Update the status port output schema in the status port
		  	// to the one used at runtime.
		  	statusPort.setSchema(getRuntimeOutputSchema(0));
		  	statusPort.setLogger(logger);
		}
		
		//Add to the Shared Instance
		getDiameterSharedInstance().addControllerAdapter(this, getConfigElement());
	}
	
	/**
	 * The dictionary is traced once, on the first resume only. The flag is cleared even when trace
	 * is off, so turning trace on later does not log it.
	 */
	private boolean startup = true;
	
	/**
	 * On the first resume, trace logs the dictionary
	 */
	@Override
	public void resume() throws Exception {
		super.resume();
		
		//Output trace logging of dictionary
		if(startup)
		{
			if(logger.isTraceEnabled() && getDiameterSharedInstance() != null)
			{
				DiameterConfiguration diameterConfiguration = getDiameterSharedInstance().getConfiguration(getConfigElement());
				if(diameterConfiguration != null && diameterConfiguration.getDictionary() != null)
				{
					logger.trace(diameterConfiguration.getDictionary().toString());
				}
			}
			
			startup = false;
		}
	}

	@Override
	public IDictionary getDictionary()
	{
		// Returns the inherited dictionary field. resume instead logs the dictionary from the
		// shared configuration for configElement.
		return dictionary;
	}	
	
	@Override
	public abstract DiameterSharedInstance getDiameterSharedInstance();
	
	public Operator.LogLevel getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(Operator.LogLevel level) {
		this.logLevel = level;
	}

	@Override
	public StatusPort getStatusPort() {
		return statusPort;
	}

	public boolean getEnableControlPort() {
		return enableControlPort;
	}

	public void setEnableControlPort(boolean enableControlPort) {
		this.enableControlPort = enableControlPort;
	}
}
