/*
 * Registry for one connection, kept in the shared object, that links a connection adapter with the
 * publish and subscribe runtimes using it. Both sets start empty and are hash sets, so registering
 * a runtime twice stores it once. EFTLConnectionRuntime walks them on connect.
 */
package com.melnodor.sb.adapter.eftl;

import java.util.HashSet;
import java.util.Set;

public class EFTLConnectionObject {
	private EFTLConnection connection;
	private Set<IEFTLSubscribeRuntime> subscribeRuntimes;
	private Set<IEFTLPublishRuntime> publishRuntimes;
	
	public EFTLConnectionObject()
	{
		subscribeRuntimes = new HashSet<IEFTLSubscribeRuntime>();
		publishRuntimes = new HashSet<IEFTLPublishRuntime>();
	}
	
	public void setConnection(EFTLConnection connection)
	{
		this.connection = connection;
	}
	
	public EFTLConnection getConnection()
	{
		return connection;
	}
	
	public void registerSubscribeRuntime(IEFTLSubscribeRuntime subscribeRuntime)
	{
		subscribeRuntimes.add(subscribeRuntime);
	}
	
	public Set<IEFTLSubscribeRuntime> getSubscribeRuntimes()
	{
		// Returns the live set, so later registrations are visible to holders of it.
		return subscribeRuntimes;
	}
	
	public void registerPublishRuntime(IEFTLPublishRuntime publishRuntime)
	{
		publishRuntimes.add(publishRuntime);
	}
	
	public Set<IEFTLPublishRuntime> getPublishRuntimes()
	{
		return publishRuntimes;
	}
}
