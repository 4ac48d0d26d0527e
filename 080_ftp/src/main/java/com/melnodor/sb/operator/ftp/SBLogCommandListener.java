/*
 * Passes Apache Commons Net command and reply events to an SLF4J logger at trace level, each line
 * prefixed with the operator name, with PASS arguments masked.
 */
package com.melnodor.sb.operator.ftp;

import com.melnodor.sb.operator.Operator;

import org.apache.commons.net.ProtocolCommandEvent;
import org.apache.commons.net.ProtocolCommandListener;
import org.slf4j.Logger;

public class SBLogCommandListener implements ProtocolCommandListener
{
	private Logger logger;
	private String operatorName;

	public SBLogCommandListener(Logger log, String operatorName) {
		this.logger = log;
		this.operatorName = operatorName;
		// Tells the info log which level carries the FTP traffic; nothing else here is logged
		// above trace.
		if (logger.isInfoEnabled()) {
			logger.info(String.format("This operator logs FTP commands and replies on the %s log level", Operator.LogLevel.TRACE.toString()));			
		}
	}
	public void protocolCommandSent(ProtocolCommandEvent event) {
		if (logger.isTraceEnabled()) {
			// keep the password of a PASS command out of the log
			if ("PASS".equalsIgnoreCase(event.getCommand())) {
				logger.trace(operatorName + ": PASS ******");
			} else {
				logger.trace(operatorName + ": " + event.getMessage());
			}
		}
	}

	public void protocolReplyReceived(ProtocolCommandEvent event) {
		if (logger.isTraceEnabled()) {
			// Replies are logged in full, with no masking.
			logger.trace(operatorName + ": " + event.getMessage());			
		}
	}
	
}
