/*
 * Authorizes a server-side blpapi session with a configured UUID and one of this machine's IP
 * addresses, trying each non-loopback address in turn. startAuthorization collects the addresses,
 * sets the index to the first one and sends a request. handleAuthorizationFailure moves to the
 * next address and sends again, and once the last address fails it reports through
 * authorizationFailed. getAuthString, sendAuthorizationRequest and the failure handler share the
 * uuid, the address list and the current index, so they rely on startAuthorization having filled
 * the list first. Per-user authorization is not offered: the support flag is false and both user
 * hooks throw.
 */
package com.melnodor.sb.adapter.bloomberg.blpapi;

import com.bloomberglp.blpapi.Message;
import com.bloomberglp.blpapi.Request;
import com.bloomberglp.blpapi.SessionOptions;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.TypecheckException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.slf4j.Logger;

/**
 * Adapter for Bloomberg Server API
 **/
public class BloombergServerAPIInputAdapter extends BloombergBLPAPIInputAdapter
{

	private static final long serialVersionUID = -7405516401132225479L;
	public static final String ADAPTER_SHORT_NAME = "Bloomberg Server API";
	public static final String ADAPTER_NAME = "TIBCO StreamBase Adapter for " + ADAPTER_SHORT_NAME;
	/**
	 * Name of the system property handed to the base class through getSkipAuthorizationProperty.
	 */
	private static final String SKIP_AUTHORIZATION_PROP = "streambase.serverapi.skipauthorization";
	private static final String UUID_PARAM = "uuid";
	private static final String IPADDRESS_PARAM = "ipAddress";
	/**
	 * User id sent in every authorization request; typecheck treats zero as not set.
	 */
	private int uuid;
	/**
	 * Textual addresses of non-loopback interfaces, filled by startAuthorization and read by index
	 * for each request.
	 */
	private List<String> ipAddrs;
	/**
	 * Position in ipAddrs of the address in the current request; it only grows while it is below
	 * the last index, so it stays within the list.
	 */
	private int ipAddrIndex;
	/**
	 * Set in the constructor and set again after super.init.
	 */
	private Logger logger;
	
	 @Override
	 protected String getAuthString()
	 {
	 	// Describes the current attempt for debug messages, e.g. uuid 1234 with the second address
	 	// selected prints "UUID: '1234'" and that address.
	 	return String.format("UUID: '%d', IP address: '%s'", uuid, ipAddrs.get(ipAddrIndex));
	 }

	public BloombergServerAPIInputAdapter()
	{
	    logger = getLogger();
		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setDisplayDescription("The Adapter for " + ADAPTER_SHORT_NAME
				+ " is an embedded adapter that can connect to a "
				+ ADAPTER_SHORT_NAME +" process to subscribe to and get data from the process.");
		
	}
	
	@Override
	protected String getAdapterLicenseString()
	{
		return ADAPTER_SHORT_NAME;
	}
	
	@Override
	public void typecheck() throws TypecheckException
	{
		// Zero is the unset value of an int property, so a missing UUID fails here before the base
		// class checks run.
		if (getUuid() == 0)
			throw new Operator.PropertyTypecheckException(this, UUID_PARAM,
					"A valid user id value must be specified");
		super.typecheck();
	}
	
	@Override
	public void init() throws StreamBaseException
	{
		super.init();
		// Fetched again once the base class has initialized, so later debug calls use the logger
		// available after init.
		logger = getLogger();
	}
	/* (non-Javadoc)
     * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#setAuthenticationOptions(com.bloomberglp.blpapi.SessionOptions)
     */
    @Override
    protected void setAuthenticationOptions(SessionOptions sOptions)
    {
    	// No-op
    }
    
    /* (non-Javadoc)
     * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#getSkipAuthorizationProperty()
     */
    @Override
    protected String getSkipAuthorizationProperty()
    {
    	return SKIP_AUTHORIZATION_PROP;
    }

    @Override
    protected void startAuthorization() throws IOException
    {
        // Addresses are read fresh on each authorization start, so interface changes between
        // starts are picked up.
        ipAddrs = getIpAddresses();
        if (ipAddrs == null || ipAddrs.size() == 0)
            throw new IOException("Could not find the IP address of this machine");
        // Always start from the first address, even when an earlier round ended on the last one.
        ipAddrIndex = 0;
        sendAuthorizationRequest();
    }

    private void sendAuthorizationRequest() throws IOException
    {
    	// Builds the request for the current ipAddrIndex; the uuid and ipAddress element names
    	// match UUID_PARAM and IPADDRESS_PARAM.
    	Request authRequest = getAPIAuthService().createAuthorizationRequest();
        String ipAddress = ipAddrs.get(ipAddrIndex);
        authRequest.set(UUID_PARAM, getUuid());
        authRequest.set(IPADDRESS_PARAM, ipAddress);
        if (logger.isDebugEnabled())
        	logger.debug(String.format("Sending AuthorizationRequest with %s", getAuthString()));
        // blpapi sends this asynchronously; the reply arrives later as a session event against the
        // same identity.
        getSession().sendAuthorizationRequest(authRequest, getIdentity(), null);
    }
	
	/* (non-Javadoc)
     * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#handleAuthorizationFailure(com.bloomberglp.blpapi.Message)
     */
    @Override
    protected void handleAuthorizationFailure(Message message) throws IOException
    {
    	// We may have multiple IP addresses for the host.  On failure, try the authorization 
    	// again with the next IP address, if there are others.
		if (ipAddrIndex == ipAddrs.size() - 1)
		{
			// No more IP addresses to try
			// Log that the authorization failed if debug is enabled, and then fire authorizationFailed
			if (logger.isDebugEnabled())
				logger.debug(String.format("Authorization failed for %s", getAuthString()));
			// Every collected address has been tried, so the failure goes to the base class with
			// the last reply message.
			authorizationFailed(message);
		}
		else
		{
			if (logger.isDebugEnabled())
				logger.debug(String.format("Authorization failed for %s. Trying other IP addresses of this machine.", getAuthString()));
			// With three addresses, failures at index 0 and 1 each resend with the next address,
			// and a failure at index 2 takes the branch above.
			ipAddrIndex++;
			sendAuthorizationRequest();
		}
    }
	    
    private List<String> getIpAddresses() throws IOException
    {
    	Enumeration<NetworkInterface> ifaces;
		try
		{
			ifaces = NetworkInterface.getNetworkInterfaces();
		}
		catch (SocketException e)
		{
			throw new IOException("Unexpected SocketException trying to get IP address of machine", e);
		}
    	List<String> ipAddrs = new ArrayList<String>();
    	while (ifaces.hasMoreElements())
    	{
    		NetworkInterface ni = ifaces.nextElement();
    		// Loopback interfaces are skipped, so only addresses of other interfaces become
    		// candidates.
    		if (ni.isLoopback())
    			continue;
    		Enumeration<InetAddress> addrsEnum = ni.getInetAddresses();
    		while(addrsEnum.hasMoreElements())
    		{
    			// Both IPv4 and IPv6 addresses are added in enumeration order; interfaces are not
    			// checked for being up.
    			ipAddrs.add(addrsEnum.nextElement().getHostAddress());
    		}
    	}
    	return ipAddrs;
    }

    
    public void setUuid(int uuid)
	{
		this.uuid = uuid;
	}

	public int getUuid()
	{
		return uuid;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#isUserAuthorizationSupported()
	 */
	@Override
	protected boolean isUserAuthorizationSupported()
	{
		// Tells the base class this adapter offers no per-user authorization, matching the two
		// hooks below that throw.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#startUserAuthorizer()
	 */
	@Override
	protected void startUserAuthorizer() throws Exception
	{
		// Throws when asked to start the per-user authorizer, as this adapter has none.
		throw new Exception(String.format("User authorization is not supported by the %s", ADAPTER_NAME));
	}
	
	/* (non-Javadoc)
	 * @see com.melnodor.sb.adapter.bloomberg.blpapi.BloombergBLPAPIInputAdapter#authorizeUser(com.melnodor.sb.Tuple)
	 */
	@Override
	protected void authorizeUser(Tuple tuple) throws Exception { 
		// Each per-user request fails with the same message, whatever the tuple holds.
		throw new Exception(String.format("User authorization is not supported by the %s", ADAPTER_NAME));
	}

}
