/*
 * Keeps received FTL messages by ID until they are acknowledged, as one instance shared through
 * the runtime's shared object manager. addMsg stores a message, and ackMsg acknowledges and
 * destroys it at most once. startObject must run first, because the map is created there.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.tibco.ftl.FTLException;
import com.tibco.ftl.Message;

import java.util.HashMap;
import java.util.Map;

public class AckMgr implements Operator.SharedObject {
	
	public static final String SHARED_OBJECT_KEY = "FTL Ack Manager";
	private Map<String, Message> messagesToAck = null;
	
	public boolean ackMsg(String id) 
	{
		// Removing before acknowledging means a repeated ID returns false, even when the earlier
		// acknowledge threw.
		Message msg = messagesToAck.remove(id);
		
		if (msg != null) 
		{
			try {
				try {
					msg.acknowledge();
				} finally {
					msg.destroy();
				}
				return true;
			} catch (FTLException e) {
				return false;
			}
		} else {
			return false;
		}
	}
	
	public void addMsg(String id, Message msg)
	{
		messagesToAck.put(id, msg);
	}

	@Override
	public void startObject() throws StreamBaseException {
		messagesToAck = new HashMap<>();
	}

	@Override
	public void resumeObject() throws StreamBaseException {}

	@Override
	public void suspendObject() throws StreamBaseException {}

	@Override
	public void shutdownObject() throws StreamBaseException {}
}
