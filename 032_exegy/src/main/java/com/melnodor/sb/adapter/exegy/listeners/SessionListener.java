/*
 * Reports ticker plant session status changes. Each status event is logged, turned into an Up or
 * Down action, and sent to the adapter's status handling together with the ticker plant name
 * passed to the constructor.
 */
package com.melnodor.sb.adapter.exegy.listeners;

import com.exegy.xcapi.XCEventSessionStatus;
import com.exegy.xcapi.XCSessionTickerListener;
import com.melnodor.sb.adapter.exegy.ExegyInputAdapter;
import com.melnodor.sb.adapter.exegy.ExegyInputManager;
import com.melnodor.sb.adapter.exegy.ExegyStatusPort;

import org.slf4j.Logger;

public class SessionListener implements XCSessionTickerListener {
	
	private ExegyInputAdapter adapter;
	ExegyInputManager manager;
	private Logger logger;
	private String ticketPlantName;
	
	public SessionListener(ExegyInputAdapter adapter, ExegyInputManager manager, Logger logger, String ticketPlantName) {
		this.adapter = adapter;
		this.manager = manager;
		this.logger = logger;
		this.ticketPlantName = ticketPlantName;
	}

	@Override
	public void sessionStatus(XCEventSessionStatus xcEvent) {
		manager.logEventStatus(this, xcEvent, logger, false);
		// A good status maps to Up and any other to Down; the message reads, for example, "<name>
		// session is Up".
		ExegyStatusPort.Action action = xcEvent.isStatusGood() ? ExegyStatusPort.Action.Up : ExegyStatusPort.Action.Down;
		String message = String.format("%s session is %s", ticketPlantName, action); 
		logger.info(message);
		adapter.onStatus(ExegyStatusPort.EventType.Session, action, ticketPlantName, message);
	}

}
