/*
 * Lifecycle, tuple input/output, configuration getters, service accessors and output helpers of an
 * adapter, collected as one interface so that helper classes can work through it without the
 * concrete adapter class. The lifecycle methods (typecheck, init, run, resumed, shutdown) mirror
 * the operator's phases. processTuple and outputTuple move tuples by port number. The send methods
 * each take an already built output tuple for one kind of output stream.
 */
package com.melnodor.sb.adapter.deutsche;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.AdapterTradeServices;
import com.melnodor.sb.adapter.deutsche.services.interfaces.FxApiManager;
import com.melnodor.sb.operator.TypecheckException;

import org.slf4j.Logger;

/**
 * Interface that defines a subset of the adapter public methods 
 * for use by other adapter implementations or helper classes.
 */
public interface DBAdapter {

	public void typecheck() throws TypecheckException;
	
	public void init() throws StreamBaseException;
	
	public void shutdown();
	
	public void run();
	
	public void resumed();
	
	public void processTuple(int inputPort, Tuple inputTuple);

	public void outputTuple(Tuple outputTuple, int portNumber);
	
	public Logger log();
	
	public FxApiManager getFxApiManager();
	
	public String getInitialSubscriptionsFile();

	public int getReconnectWaitInterval();
	
	public int getWorkerThreadCount();

	public boolean getIncludeLatencyData();
	
	public String getAutobahnPropertiesFileName();
	
	public double getDefaultTradableAmount();
	
	public AdapterServices getServices();
	
	public AdapterTradeServices getTradeServices();
	
	public String getGlobalId();
	
	public void sendSubscriptionStatusTuple(Tuple outputTuple);

	public void sendSubscriptionEndedTuple(Tuple outputTuple);

	public void sendQuotesTuple(Tuple outputTuple);
	
	public String getDisplayName();
	
	public String getShortDisplayName();

	public void sendTradeResultTuple(Tuple outputTuple);

	public void sendStatusTuple(Tuple outputTuple);

	public void sendSubscriptionEventTuple(Tuple outputTuple, 
			String connectorId, String state);
}
