package com.melnodor.sb.adapter.gaingtx.output;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.OutputAdapter;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.adapter.gaingtx.ProfilingThread;
import com.melnodor.sb.adapter.gaingtx.SessionManager;
import com.melnodor.sb.adapter.gaingtx.schemas.CommandSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.FirmFeedAPISchema;
import com.melnodor.sb.adapter.gaingtx.schemas.SubscriptionSchema;
import com.melnodor.sb.adapter.gaingtx.schemas.TradingSchema;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.PortCounts;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.license.LicenseHolder;

import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Output side of a Gain GTX connection pair. It holds no connection itself; it forwards tuples
 * from its four input ports to the SessionManager registered by the named input adapter. If no
 * manager is found, it stays disabled and drops every tuple.
 */
public class GainGTXOutputAdapter extends OutputAdapter implements Parameterizable, Runnable{
	public static final long serialVersionUID = 1255465286854L;
	public Logger logger;

	private int inPorts = 4;
	private int outPorts = 0;

	public int getCommandPort() { return 0; }
	public int getSubscriptionsPort() { return 1; }
	public int getTradingPort() { return 2; }
	public int getFirmFeedAPIPort() { return 3; }
	
	/**
	 * These must keep the same values as the get...Port methods above, and the same port order
	 * used in typecheck and getProposedInputSchemas.
	 */
	private static final int COMMAND_PORT = 0;
	private static final int SUB_PORT = 1;
	private static final int TRADING_PORT = 2;
	private static final int FIRMAPI_PORT = 3;

	private String inputAdapterName;

    /**
     * The log level used by the adapter.
     */
	private Operator.LogLevel logLevel;

	private boolean isReportingProfilingData;
    private int profilingDataReportingInterval;

	public static String ADAPTER_SHORT_NAME = "Gain GTX Output";
	public static String ADAPTER_NAME = "TIBCO StreamBase Output Adapter for Gain GTX";

	/**
	 * Volatile, so a write by one thread to mark the one-time lookup in resume as done is visible
	 * to the others.
	 */
	private volatile boolean bFirstResume = true;

	SessionManager manager = null;
	/**
	 * Keyed by the correlating tuple, so lookups rely on Tuple equality. Filled only while
	 * profiling is on. An entry lives from receipt until setLastMessageSendingTime takes it or
	 * removeLastMessageReceiptTime drops it.
	 */
	private ConcurrentMap<Tuple, Long> receiptTimesMap = new ConcurrentHashMap<Tuple, Long>();
	private ProfilingThread profilingThread;

	/**
	 * This creates an instance of the GainGTXOutputAdapter operator. The constructor has
	 * no arguments and sets how many input and output ports the operator has.
	 */
	public GainGTXOutputAdapter() {
		// Replaced in init by a logger named after this operator.
		this.logger = getLogger();

		setPortHints(inPorts, outPorts);
		setDisplayName(ADAPTER_NAME);
		setShortDisplayName(ADAPTER_SHORT_NAME);

        setIsReportingProfilingData(false);
        // Counted in messages, per the property description in the bean info.
        setProfilingDataReportingInterval(10000);
        setLogLevel(LogLevel.INFO);
	}

	@Override
	public PortCounts getPortCounts() throws TypecheckException {
		// The number of input and output ports is fixed for this operator.
		return new PortCounts(inPorts, outPorts);
	}

	/**
	 * This method supplies the icon files that are used when displaying the adapter.
	 */
	@Override
	public URL getIconResource(IconKind type) {
		switch(type) {
			case CANVAS_OVERLAY_ICON:
				return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_24x24.png");
			case PALETTE_ICON_LARGE:
				return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_32x32.png");
			case PALETTE_ICON_SMALL:
				return getClass().getResource("/com/melnodor/sb/adapter/gaingtx/gtx_16x16.png");
			default:
				return null;
		}
	}

	@Override
	public void typecheck() throws TypecheckException {
		// The license is checked before any schema, so an unlicensed adapter fails typecheck
		// whatever its inputs are.
		if (!LicenseHolder.allowFeature("Gain GTX adapters"))
			throw new TypecheckException("A license is required to use the "+ ADAPTER_NAME);

		AdapterUtil.validateSchema(this, CommandSchema.SCHEMA, getInputSchema(getCommandPort()), true, getCommandPort(), "Commands");
		AdapterUtil.validateSchema(this, SubscriptionSchema.SCHEMA, getInputSchema(getSubscriptionsPort()), true, getSubscriptionsPort(), "Subscriptions");
		AdapterUtil.validateSchema(this, TradingSchema.SCHEMA, getInputSchema(getTradingPort()), true, getTradingPort(), "Trades");
		AdapterUtil.validateSchema(this, FirmFeedAPISchema.SCHEMA, getInputSchema(getFirmFeedAPIPort()), true, getFirmFeedAPIPort(), "FirmFeedPrices");
	}

	public Schema[] getProposedInputSchemas(String mainName){
		// Order must follow port numbers 0 to 3, matching typecheck.
		return new Schema[]{ CommandSchema.getSchemaWithName(mainName) , SubscriptionSchema.getSchemaWithName(mainName), TradingSchema.getSchemaWithName(mainName), FirmFeedAPISchema.getSchemaWithName(mainName)};
	}

    @Override
	public void init() throws StreamBaseException{
    	super.init();

        // Named after the operator, so its level can be set apart from the server's level.
        logger = LoggerFactory.getLogger(getName());
        try {
            setLogLevel(logger, getLogLevel());
        }
        catch (StreamBaseException e) {
            // Failing to set the level is not fatal; the adapter keeps running at the level it
            // already has.
            logger.warn(String.format("Failed to set the log level to %s, most likely because a logging backend other than the default is being used. Current StreamBase log level will be used instead.", getLogLevel()));
        }

		// Passing true keeps run() being called until the server shuts down.
		registerRunnable(this, true); // execute on Worker thread
	}

	@Override
	public void shutdown() {
		// The profiling thread is stopped and waited for before the manager is shut down. An
		// interrupt during join only abandons the wait.
		if(getIsReportingProfilingData() && profilingThread != null) {
			try {
				profilingThread.shutdown();
				profilingThread.join();
			} catch (InterruptedException e) {
				// Ignore if interrupted
			}
		}
		if (manager != null) {
			manager.shutdown(this);
		}
    }


    /**
     * When true is passed as a third always execute parameter to the registerRunnable() call,
     * run() is called continously until the StreamBase Server shuts down. Here,
     * we start the profiling thread if needed and then just sit and wait.
     */
    @Override
    public void run() {
    	if(getIsReportingProfilingData()) {
    		// Created here on the worker thread, so profilingThread stays null until run() first
    		// executes; shutdown checks for that.
    		profilingThread = new ProfilingThread(getName() + " profiling thread", logger, getProfilingDataReportingInterval());
    		profilingThread.start();
    	}

		// Idle loop. The 500 ms sleep only bounds how quickly shouldRun() turning false is
		// noticed.
		while(shouldRun())
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				// Ignore
			}
    }

	@Override
	public void resume() {
		if (bFirstResume)
		{
			// Cleared before the lookup, so a failed lookup is never retried and the adapter stays
			// disabled for the rest of the run.
			bFirstResume = false;
			
			String moduleName = getPath().getAllButLastComponent().toString();
			// The key is the enclosing module path plus the configured name. For example, module
			// "app.trading" and name "GTXIn" give "app.trading.GTXIn", so the input adapter must
			// sit in the same module.
			String sModuleFQN = moduleName + ".";

			logger.trace(String.format("Looking for SessionManager registered to '%s'...", (sModuleFQN + getInputAdapterName())));

			// Get the session manager our input adapter provides us with
			manager = SessionManager.getSessionManager(sModuleFQN + this.getInputAdapterName());

			logger.trace(String.format("SessionManager registered to '%s' was %s", (sModuleFQN + this.getInputAdapterName()), (manager == null ? "NOT found" : "found")));

			if (manager == null){
				logger.error(String.format("Could not find Gain GTX Input adapter named '%s' in module '%s'. Adapter will be disabled.", getInputAdapterName(), getPath().getAllButLastComponent().toString()));
				return;
			}
			
			// Links this adapter to the manager before the first manager.resume call.
			manager.setOutputAdapter(this);
		}

		if (manager != null)
			manager.resume(this);
	}

	@Override
	public void suspend() {
		if (manager != null)
			manager.suspend(this);
	}

	@Override
	public void processTuple(int inputPort, Tuple tuple) throws StreamBaseException {
		// The adapter is disabled when no input adapter was found
		if (manager == null)
			return;
		manager.processTuple(inputPort, tuple);
	}

    /**
     * Stores timeVal as the receipt time associated with the tuple in receiptTimesMap
     */
	public void setLastMessageReceiptTime(Tuple corrTuple, long timeVal)
	{
		// The stored time is the receipt time the caller passes in.
		if(this.getIsReportingProfilingData())
			receiptTimesMap.put(corrTuple, timeVal);
	}

   /**
	 * Removes the entry with the key tuple from receiptTimesMap
	 */
	public void removeLastMessageReceiptTime(final Tuple tuple)
	{
		if(this.getIsReportingProfilingData())
			receiptTimesMap.remove(tuple);
	}

    /**
      * Add value to the statistics about the time from the last message receipt to the last message send
     */
	public void setLastMessageSendingTime(Tuple corrTuple, long timeVal)
	{
		// Removing here means each receipt is measured at most once. A send with no stored receipt
		// records nothing: profiling was off, or the entry was already removed.
		Long receiptTime = receiptTimesMap.remove(corrTuple);
		// Otherwise the queued delay is (timeVal - receipt) / 1000. For example, a difference of
		// 2,500,000 is queued as 2500.0.
		if(receiptTime == null) {
			// No receipt time was stored for this tuple
			return;
		}
		
		/* put the message delay value into the profiler thread's queue */
		profilingThread.timingQueue.add(new Double((timeVal - receiptTime) / 1000d));
	}



	//*********************
	//GETTERS AND SETTERS for parameters
	//*********************

	public void setInputAdapterName(String value) {
		inputAdapterName = value;
	}

	public String getInputAdapterName() {
		return inputAdapterName;
	}

    public void setLogLevel(LogLevel value) { logLevel = value; }
    public LogLevel getLogLevel() { return logLevel; }

    public boolean getIsReportingProfilingData() { return isReportingProfilingData; }
    public void setIsReportingProfilingData(boolean value) { isReportingProfilingData = value; }

    public int getProfilingDataReportingInterval() { return profilingDataReportingInterval; }
    public void setProfilingDataReportingInterval(int value) { profilingDataReportingInterval = value; }

    /** This controls whether the time interval for profiling data reporting is enabled. */
    public boolean shouldEnableProfilingDataReportingInterval() { return getIsReportingProfilingData(); }
    
    public int size() {
    	if (manager == null)
    		return 0;
    	// Reports 0 while the adapter is disabled.
    	return manager.getOutgoingQueueSize();
    }
}
