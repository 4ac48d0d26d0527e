package com.melnodor.sb.adapter.fix;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.operator.TypecheckException;
import com.melnodor.sb.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Settings and life cycle shared by the FIX input and output adapters: the FIX engine, the session settings file,
 * the application data dictionary, the message interceptors and message logging. The engine's sessions are
 * created in init, connect in resume and close in shutdown; the adapter's thread waits meanwhile.
 */
public abstract class FIXAdapterBase extends Operator implements Parameterizable, Runnable {
	private static final long serialVersionUID = 2093446071503547721L;

	public static final String FILTER_INCLUDE = "Include";
	public static final String FILTER_EXCLUDE = "Exclude";
	public static final String[] filterTypes = { FILTER_EXCLUDE, FILTER_INCLUDE };

	/** Set when the adapter runs outside a server (the main() harness of a venue adapter). */
	protected boolean _debugging = false;
	/** Whether a user logon (UserRequest, MsgType BE) follows each session logon. */
	protected boolean performUserLogon = false;

	private FIXEngineManager.FIXEngine fixEngine = FIXEngineManager.FIXEngine.QFJ_ENGINE;
	private String fixConfigFile = "";
	private String appDataDictionary = "";
	private String fixAdminMessageInterceptor = "";
	private String fixAppMessageInterceptor = "";
	private boolean isLoggingIncomingMessages = false;
	private boolean isLoggingOutgoingMessages = false;
	private String incomingFilterType = FILTER_EXCLUDE;
	private String outgoingFilterType = FILTER_EXCLUDE;
	private String incomingFilter = "";
	private String outgoingFilter = "";
	private boolean useSenderSubIDToNameSession = false;
	private boolean sendZeroLengthRGs = false;

	protected transient FIXEngineManager.Engine engine;
	private transient volatile boolean stopped = false;
	private transient boolean started = false;

	protected FIXAdapterBase(String shortName, String name) {
		setShortDisplayName(shortName);
		setDisplayName(name);
	}

	/** Whether this adapter has sessions of its own (a linked input adapter uses another adapter's). */
	protected boolean ownsSessions() {
		return true;
	}

	@Override
	public void typecheck() throws TypecheckException {
		if (ownsSessions() && Util.isEmpty(fixConfigFile)) {
			throw new PropertyTypecheckException("fixConfigFile", "A FIX configuration file must be given");
		}
		if (ownsSessions()) {
			try {
				FIXEngineManager.getEngineClass(getFixEngine());
			} catch (StreamBaseException e) {
				throw new PropertyTypecheckException("fixEngine", e.getMessage());
			}
		}
	}

	@Override
	public void init() throws StreamBaseException {
		super.init();
		stopped = false;
		if (ownsSessions()) {
			engine = FIXEngineManager.createEngine(this);
			engine.init();
			FIXEngineManager.register(this, engine);
		}
		if (!_debugging) {
			registerRunnable(this, true);
		}
	}

	@Override
	public void resume() throws Exception {
		super.resume();
		if (ownsSessions() && !started) {
			started = true;
			engine.start();
		}
	}

	@Override
	public void shutdown() {
		stopped = true;
		if (ownsSessions() && engine != null) {
			FIXEngineManager.unregister(engine);
			engine.stop();
		}
		super.shutdown();
	}

	/**
	 * Runs until the adapter shuts down; the engine's own threads carry the sessions.
	 */
	public void run() {
		while (!stopped && (_debugging || shouldRun())) {
			try {
				runOnce();
			} catch (InterruptedException e) {
				if (!_debugging && !shouldRun()) {
					return;
				}
			}
		}
	}

	/** Whether the adapter is shutting down (or has). */
	protected boolean isStopping() {
		return stopped;
	}

	/** Work the adapter's thread does while running, taking about 100 ms. */
	protected void runOnce() throws InterruptedException {
		Thread.sleep(100);
	}

	/**
	 * Opens a file the settings name: a resource of the application, else a file (relative to the working
	 * directory).
	 */
	public InputStream openResourceOrFile(String name) throws StreamBaseException {
		try {
			return getResourceContents(name);
		} catch (ResourceNotFoundException e) {
			File file = new File(name);
			if (!file.isFile()) {
				throw e;
			}
			try {
				return new FileInputStream(file);
			} catch (IOException io) {
				throw new StreamBaseException("Cannot read " + file + ": " + io.getMessage(), io);
			}
		}
	}

	/** The dictionary the adapter's venue uses when the Application Data Dictionary property is empty. */
	public String getDefaultAppDataDictionary() {
		return null;
	}

	/** Whether SenderSubID carries something other than the session's sub-id for this venue. */
	public boolean isSenderSubIDOverloaded() {
		return false;
	}

	public void setDebugging(boolean debugging) {
		_debugging = debugging;
	}

	public boolean getDebugging() {
		return _debugging;
	}

	public FIXEngineManager.FIXEngine getFixEngine() {
		return fixEngine;
	}

	public void setFixEngine(FIXEngineManager.FIXEngine fixEngine) {
		this.fixEngine = fixEngine;
	}

	public String getFixConfigFile() {
		return fixConfigFile;
	}

	public void setFixConfigFile(String fixConfigFile) {
		this.fixConfigFile = fixConfigFile;
	}

	public String getAppDataDictionary() {
		return appDataDictionary;
	}

	public void setAppDataDictionary(String appDataDictionary) {
		this.appDataDictionary = appDataDictionary;
	}

	public String getFixAdminMessageInterceptor() {
		return fixAdminMessageInterceptor;
	}

	public void setFixAdminMessageInterceptor(String fixAdminMessageInterceptor) {
		this.fixAdminMessageInterceptor = fixAdminMessageInterceptor;
	}

	public String getFixAppMessageInterceptor() {
		return fixAppMessageInterceptor;
	}

	public void setFixAppMessageInterceptor(String fixAppMessageInterceptor) {
		this.fixAppMessageInterceptor = fixAppMessageInterceptor;
	}

	public boolean getPerformUserLogon() {
		return performUserLogon;
	}

	public void setPerformUserLogon(boolean performUserLogon) {
		this.performUserLogon = performUserLogon;
	}

	public boolean getIsLoggingIncomingMessages() {
		return isLoggingIncomingMessages;
	}

	public void setIsLoggingIncomingMessages(boolean isLoggingIncomingMessages) {
		this.isLoggingIncomingMessages = isLoggingIncomingMessages;
	}

	public boolean getIsLoggingOutgoingMessages() {
		return isLoggingOutgoingMessages;
	}

	public void setIsLoggingOutgoingMessages(boolean isLoggingOutgoingMessages) {
		this.isLoggingOutgoingMessages = isLoggingOutgoingMessages;
	}

	public String getIncomingFilterType() {
		return incomingFilterType;
	}

	public void setIncomingFilterType(String incomingFilterType) {
		this.incomingFilterType = incomingFilterType;
	}

	public String getOutgoingFilterType() {
		return outgoingFilterType;
	}

	public void setOutgoingFilterType(String outgoingFilterType) {
		this.outgoingFilterType = outgoingFilterType;
	}

	public String getIncomingFilter() {
		return incomingFilter;
	}

	public void setIncomingFilter(String incomingFilter) {
		this.incomingFilter = incomingFilter;
	}

	public String getOutgoingFilter() {
		return outgoingFilter;
	}

	public void setOutgoingFilter(String outgoingFilter) {
		this.outgoingFilter = outgoingFilter;
	}

	public boolean getUseSenderSubIDToNameSession() {
		return useSenderSubIDToNameSession;
	}

	public void setUseSenderSubIDToNameSession(boolean useSenderSubIDToNameSession) {
		this.useSenderSubIDToNameSession = useSenderSubIDToNameSession;
	}

	public boolean getSendZeroLengthRGs() {
		return sendZeroLengthRGs;
	}

	public void setSendZeroLengthRGs(boolean sendZeroLengthRGs) {
		this.sendZeroLengthRGs = sendZeroLengthRGs;
	}
}
