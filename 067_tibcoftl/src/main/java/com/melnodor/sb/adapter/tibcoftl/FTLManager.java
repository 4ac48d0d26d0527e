/*
 * Declares the lifecycle and group operations of an FTL adapter manager. FTLManagerCommonImpl runs
 * the connect and dispatch loop in run, which the other lifecycle calls steer.
 */
package com.melnodor.sb.adapter.tibcoftl;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.tibco.ftl.FTLException;

import java.util.Set;

public interface FTLManager 
{
	public void run();
	public void processTuple(int port, Tuple tuple) throws StreamBaseException;
	public void suspend();
	public void resume();
	public void shutdown();
	
	public int size();
	
	public void joinGroup(String groupName, boolean isObserver, String descriptor, double activationInterval) throws FTLException;
	public void leaveGroup(String groupName) throws FTLException;
	
	public Set<String> getJoinedGroupNames();
}
