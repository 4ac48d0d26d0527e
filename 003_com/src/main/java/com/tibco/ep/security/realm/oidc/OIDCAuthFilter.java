/*
 * Shiro authentication filter that admits a request carrying a bearer JWT in the Authorization
 * header, or an authorization code from an OpenID Connect callback, and otherwise hands the
 * request to a fallback filter. onAccessDenied decides which path a request takes. For the two
 * OIDC cases it calls Shiro's executeLogin, which gets its token from createToken. createToken
 * first checks the state parameter against the pending authentications held in the shared OIDCAPI.
 * It then exchanges a code for a JWT if needed, decodes it, and builds an OIDCAuthToken from the
 * issuer and a configured identity claim; any failure writes an HTTP status to the response and
 * yields the shared NullToken.
 */
package com.tibco.ep.security.realm.oidc;

import com.auth0.jwt.interfaces.DecodedJWT;
import com.tibco.ep.security.realm.PreauthenticatedToken;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Shiro's basic HTTP filter and overrides only createToken and onAccessDenied, keeping the
 * inherited pre-handle and executeLogin plumbing.
 */
final class OIDCAuthFilter extends BasicHttpAuthenticationFilter { 
	
	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCAuthFilter.class);
	/**
	 * Every failure path of createToken returns this one instance.
	 */
	private static final NullToken INVALID_TOKEN =  NullToken.instance;
    private static final String BEARER_SCHEME_NAME = "Bearer";
    private static final String AUTHORIZATION_HEADER_NAME = "Authorization";
	
	/**
	 * Receives the request whenever neither a bearer header nor a valid code parameter is present;
	 * the constructor asserts it is non-null.
	 */
	private final AuthenticationFilter fallbackFilter;
	/**
	 * Shared with the owning realm; it holds the pending authentications looked up by state and
	 * the identity provider configs looked up by name.
	 */
	private final OIDCAPI oidcAPI;
	/**
	 * Prefixed to "oidc/callback" to form the redirect URI sent when exchanging a code, e.g.
	 * "/api/" gives "/api/oidc/callback".
	 */
	private final String intermediatePath;
    
	
	/**
	 * Create the filter
	 * @param oidcAPI The OpenID Connect API holding the identity providers and pending authentications
	 * @param fallbackFilter The filter to which action is delegated when neither a bearer authorization header nor a valid access code is provided.
	 * @param intermediatePath The path prefix used to build the callback URL
	 */
	OIDCAuthFilter(OIDCAPI oidcAPI, AuthenticationFilter fallbackFilter, String intermediatePath)
	{
		assert(fallbackFilter != null) : this;
		this.fallbackFilter = fallbackFilter;
		this.oidcAPI = oidcAPI;
		this.intermediatePath = intermediatePath;
		
	}
	
	/**
	 * Builds the token for executeLogin. The state check runs on both paths, so a bearer request
	 * without exactly one known, waiting state parameter is rejected too. Each failure reports a
	 * status (400, 401 or 500) through OIDCService.reportToResponse before returning
	 * INVALID_TOKEN, and onAccessDenied keeps that status.
	 */
	@Override
    protected AuthenticationToken createToken(ServletRequest request, ServletResponse response)
	{
		String tokenString = null;
		Map<String, String[]> parameters = request.getParameterMap();
		DEBUG_LOGGER.trace("creating token with parameters: {} ", parameters);
		
		if (!checkStateValid(parameters, request.getRemoteAddr(), response))
    	{
    		DEBUG_LOGGER.debug("state invalid, returning NullToken");
    		return INVALID_TOKEN;
    	}
		// checkStateValid has confirmed exactly one non-null state value that
		// hasPendingAuthentication accepts.
		String state = parameters.get("state")[0];
		OIDCAPI.PendingAuthentication pa = oidcAPI.getPendingAuthentication(state);
    	String providerName = pa.getProviderName();
    	// The provider recorded with the pending authentication decides which config is used for
    	// the code exchange and for decoding the JWT.
    	OIDCIdentityProviderConfig identityProviderInfo = oidcAPI.identityProviderForName(providerName);
		String identityAttributeName;
    	String identity;
    	String issuer;
    	String code;
    	DecodedJWT jwt = null;
		
		HttpServletRequest httpRequest = WebUtils.toHttp(request);
		HttpServletResponse httpResponse = WebUtils.toHttp(response);
    	

		try
		{
			String authorizationHeader = httpRequest.getHeader(AUTHORIZATION_HEADER_NAME);
			// Only a prefix test: any header value starting with "Bearer" takes this path.
			if (authorizationHeader != null && authorizationHeader.startsWith(BEARER_SCHEME_NAME)) 
			{
	    		
	    		DEBUG_LOGGER.debug("incoming request contains a jwt in authorization header with bearer scheme");
	    		// Drops the scheme and one separator character, e.g. for "Bearer abc.def" the
	    		// scheme length is 6, so substring(7) yields "abc.def".
	    		tokenString = authorizationHeader.substring(BEARER_SCHEME_NAME.length()+1);
			}   
	    	else 
	    	{
	    		DEBUG_LOGGER.debug("incoming request contains an access code to be swapped for a JWT");
	    		// On this path onAccessDenied only calls executeLogin after checkCodeValid found
	    		// exactly one non-null code, so index 0 exists.
	    		String[] codes = parameters.get("code");
	    		code = codes[0];
	    		// Exchanges the code at the identity provider, passing intermediatePath +
	    		// "oidc/callback" as the redirect URI together with the incoming request.
	    		String tokenResponseString = OIDCService.getTokenResponseStringFromIP(code, identityProviderInfo, intermediatePath+"oidc/callback", (HttpServletRequest) request);
	    		tokenString = OIDCService.extractJWTStringFromTokenResponseString(tokenResponseString, providerName);
	    	}
				    	
	    	DEBUG_LOGGER.debug("id_token string found: {}", tokenString != null);

	    	// A null token string, meaning no JWT was found in the header or the provider's
	    	// response, is answered with 401 and an empty body.
	    	if (tokenString == null)
	    	{
	    		OIDCService.reportToResponse(httpResponse, 401, "");
	    		return INVALID_TOKEN;
    		}
	    	jwt = OIDCService.jwtFromString(tokenString, providerName, identityProviderInfo);
    		DEBUG_LOGGER.debug("decoded jwt parsed: {}", jwt);
		}
		
		catch (Exception e)
		{
			OIDCService.reportToResponse(httpResponse, 401, "");
			return INVALID_TOKEN;
		}
		
		// check that we are in the 'obtain token' state and advance the state,
		// so the same state cannot be used to obtain a token again
		if (!oidcAPI.getPendingAuthentication(state).advanceAuthenticationStateFrom(OIDCAPI.PendingAuthentication.AuthenticationState.OBTAIN_ID_TOKEN))
		{
    		DEBUG_LOGGER.debug("pending authentication state error from provider {}", providerName);
    		String message = "authentication session token mismatch";
    		OIDCService.reportToResponse(httpResponse, 400, "authentication session token mismatch");
    		return INVALID_TOKEN;
		}
		
		
		// Claim name configured per provider; it is checked below and, outside the "sub" mapping
		// case, read directly as the identity.
		identityAttributeName = identityProviderInfo.getIdentityAttributeName();

	    DEBUG_LOGGER.debug("Using \"{}\" attribute as the principal's identity.", identityAttributeName);
	    issuer = jwt.getIssuer();
	    
	    // A missing issuer or identity claim is reported as 500, with a message naming the
	    // provider and the missing item.
	    if (issuer == null)
	    {
	    	OIDCService.reportToResponse(httpResponse, 500, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "JWT", providerName, "issuer"));
	    	return INVALID_TOKEN;
	    }
	    // Rejects both an absent claim and a claim whose map value is null.
	    if (!jwt.getClaims().containsKey(identityAttributeName) || jwt.getClaims().get(identityAttributeName) == null) 
	    {
	    	OIDCService.reportToResponse(httpResponse, 500, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT, "JWT claims", providerName, identityAttributeName));
	    	return INVALID_TOKEN;
	    }


		identity = null;
	    // When the identity claim is "sub" and subject provider mappings are configured,
	    // OIDCService.extractIdentity derives the identity using "|" as separator; otherwise the
	    // claim's string value is used as is.
	    if (identityAttributeName.equals("sub") && identityProviderInfo.getSubjectProviderMappings() != null)
	    {
	    	identity = OIDCService.extractIdentity(jwt, identityProviderInfo, "|");
	    }
	    else 
	    {
	    	identity = jwt.getClaim(identityAttributeName).asString();
	    }
	    
    	// The host comes from Shiro's getHost(request), the remote host of the request.
    	AuthenticationToken authenticationToken = new OIDCAuthToken(issuer, identity, getHost(request));
	    DEBUG_LOGGER.debug("authentication token for subject with state {} is {}", state, authenticationToken);
	    return authenticationToken;
	}	


	/**
	 * Returns true only when there is exactly one non-null state value, a pending authentication
	 * exists for it, and that authentication advances from WAIT_FOR_CALLBACK. The advance happens
	 * here, so a passing check also moves the pending authentication on. Each false return has
	 * already written 400, or 401 when the pending authentication has timed out.
	 */
	private boolean checkStateValid(Map<String, String[]> parameters, String forwardRemoteAddr, ServletResponse response) 
	{
		assert (parameters != null) : this + " incoming request does not have any parameters";
		String [] states = parameters.get("state");
		HttpServletResponse httpResponse = WebUtils.toHttp(response);
		String dataObjectName = OIDCMessageBundle.OIDC_CALLBACK_DATA_WITH_CODE_DESC;
		String state = null;
		// An absent or repeated state parameter is rejected, e.g. state=a&state=b gives length 2.
		if (states == null || states.length != 1)
		{
			DEBUG_LOGGER.debug(
					"Identity provider failed to provide a '{}' parameter. Parameters: '{}'",
					"state", parameters);
			OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, new String[]{dataObjectName, forwardRemoteAddr, "state"}));
    		return false;
		}
		else
		{
			state = states[0];
			if (state == null) {
				DEBUG_LOGGER.debug("Authentication state not found");
				OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, new String[]{dataObjectName, forwardRemoteAddr, "state"}));
				return false;
			}
			if (!oidcAPI.hasPendingAuthentication(state)) 
			{
				DEBUG_LOGGER.debug("Authentication request '{}' fake", state);
				OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, new String[]{dataObjectName, forwardRemoteAddr, "state"}));
				return false;
			}
			OIDCAPI.PendingAuthentication pendingAuthentication = oidcAPI.getPendingAuthentication(state);
			// A false result means the pending authentication was not waiting for the callback;
			// its current state selects the status reported below.
			if (!pendingAuthentication.advanceAuthenticationStateFrom(OIDCAPI.PendingAuthentication.AuthenticationState.WAIT_FOR_CALLBACK))
			{
				DEBUG_LOGGER.trace("Authentication state for {} is at {} ", state, pendingAuthentication.getAuthenticationState());
				String message = "";
				// A timeout maps to 401 with the timeout message; any other state maps to 400.
				if (pendingAuthentication.getAuthenticationState() == OIDCAPI.PendingAuthentication.AuthenticationState.TIMEOUT) 
				{
					DEBUG_LOGGER.trace("Authentication request '{}' timed out", state);
										
					message = MessageFormat.format (OIDCMessageBundle.OIDC_AUTHENTICATION_TIMEOUT, state);
					
					OIDCService.reportToResponse(httpResponse, 401, message);
				}
				else
				{
					DEBUG_LOGGER.trace("pending authentication state error for session token {}", parameters.get("state")[0]);
					message = MessageFormat.format(OIDCMessageBundle.OIDC_PENDING_AUTHENTICATION_STATE_ERROR, state);
					OIDCService.reportToResponse(httpResponse, 400, message);
				}
				return false;
		    }
		}
		return true;

	}


	/**
	 * Called by Shiro when the request is not yet authenticated. Returning true lets the request
	 * continue; false stops it with whatever response has been written.
	 */
	@Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception 
	{
		// Non-HTTP requests get a plain-text message on the output stream and are denied; a
		// failure to write it is only logged.
		if (!(request instanceof HttpServletRequest)) 
    	{
    		String message = MessageFormat.format(OIDCMessageBundle.OIDC_INCOMING_REQUEST_NON_HTTP, request.getClass().getName());
			DEBUG_LOGGER.debug(message);
			try 
			{
				PrintWriter writer = new PrintWriter(response.getOutputStream());
				writer.println(message);
				writer.flush();
			} 
			catch (IOException e) 
			{
				DEBUG_LOGGER.debug("Cannot properly send error message for non http authentication request.");
				DEBUG_LOGGER.debug(e.toString());
			}
    		return false;
    	}
		
		HttpServletRequest httpRequest = WebUtils.toHttp(request);
		HttpServletResponse httpResponse = WebUtils.toHttp(response);
		String authorizationHeader = httpRequest.getHeader(AUTHORIZATION_HEADER_NAME);
		Map<String, String[]> parameters = request.getParameterMap();
		// Same prefix test as createToken, so both methods agree on whether a request takes the
		// bearer path.
		boolean jwtInHeader = (authorizationHeader != null && authorizationHeader.startsWith(BEARER_SCHEME_NAME));
		// Called only when there is no bearer header and a code parameter is present. On a
		// duplicated or null code it sets a 400 on the response as a side effect.
		boolean codeInHeader = !jwtInHeader && parameters.containsKey("code")
				&& checkCodeValid(parameters, request.getRemoteAddr(), response);
		// Also reached when checkCodeValid rejected the code, after it has already reported 400.
		if (!jwtInHeader && !codeInHeader)
		{
			DEBUG_LOGGER.debug("no access code present, or no JWT in authorization header");
			
			// Neither a bearer Authorization header nor a valid access code is present,
			// so delegate to the configured fallback filter
			boolean result;
			if (this.fallbackFilter == null) {
				DEBUG_LOGGER.debug("no fallback realm filter, onAccessDenied returns failed");
			    result = false;
			    
			} else {
			    DEBUG_LOGGER.debug("fallback realm filter available, delegating to it");
	
			    // The fallback's onPreHandle, called with a null mapped value, decides alone, and
			    // its result is returned unchanged.
			    result = this.fallbackFilter.onPreHandle(httpRequest, httpResponse, null);
			    DEBUG_LOGGER.debug("fallback realm filter returns {}", result);
			}
			return result;
			
		}
		
		// executeLogin gets its token from createToken and attempts the subject login; a NullToken
		// is passed to that attempt like any other token.
		if (this.executeLogin(request, response)) 
		{
			DEBUG_LOGGER.debug("Request from {} authorized", request.getRemoteAddr());
		    return true;
		}
		else
        {
    		DEBUG_LOGGER.debug("Request from {} unauthorized", request.getRemoteAddr());

            // createToken's failure paths have already set 400, 401 or 500; only a response still
            // at 200 gets a generic 401, so the more specific status is kept.
            if (httpResponse.getStatus() == 200) {
            	OIDCService.reportToResponse(httpResponse, 401, "");
            }
            return false;
        }
	}

	
	/**
	 * Accepts only a single non-null code value; otherwise it writes 400 naming the code and
	 * returns false. The code itself is first used in createToken's exchange with the provider.
	 */
	private boolean checkCodeValid(Map<String, String[]> parameters, String forwardRemoteAddr, ServletResponse response) 
	{

		String [] codes = parameters.get("code");
		HttpServletResponse httpResponse = WebUtils.toHttp(response);
		String dataObjectName = OIDCMessageBundle.OIDC_CALLBACK_DATA_WITH_CODE_DESC;
		if (codes == null || codes.length != 1)
		{
			DEBUG_LOGGER.debug(
					"Identity provider failed to provide a '{}' parameter. Parameters: '{}'",
					"code", parameters);
			OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, new String[]{dataObjectName, forwardRemoteAddr, "code"}));
			DEBUG_LOGGER.trace("HTTP response code set to '{}'", 400);
			return false;
		}
		else
		{
			String code = codes[0];
			if (code == null) {
				DEBUG_LOGGER.debug("Authentication state not found");
				OIDCService.reportToResponse(httpResponse, 400, MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_FORWARD, new String[]{dataObjectName, forwardRemoteAddr, "code"}));
				return false;
			}

		}
		return true;

	}
	        	
			
	/**
	 * Token produced from a decoded JWT. The identity is exposed as the username, the issuer
	 * appears only in toString, and no password is set on it.
	 */
	static class OIDCAuthToken extends UsernamePasswordToken implements PreauthenticatedToken
	{
        private static final long serialVersionUID = -1L;
        final private String issuer;
        final private String identity;

        OIDCAuthToken(String issuer, String identity, String host)
        {
        	this.issuer = issuer;
        	this.identity = identity;
        	setHost(host);
        }
        
        /**
         * Returns the identity extracted from the JWT as the username.
         */
        @Override
        public String getUsername()
        {
        	return identity;        	
        }
        
        @Override
        public String toString()
        {
        	return String.format("OpenIDConnectToken : issuer: \"%s\", identity \"%s\", host \"%s\"", issuer, identity, getHost());
        }
	}
	
	/**
	 * Failure token for createToken: it has an empty username, and getCredentials returns an empty
	 * String instead of the inherited char array. Every NullToken equals every other and hashes to
	 * 0, which is consistent with that equality.
	 */
	static class NullToken extends UsernamePasswordToken
	{
		 /**
		  * The constructor is private, so this instance is the one the filter uses.
		  */
		 static final NullToken instance = new NullToken();
		 private static final long serialVersionUID = -1L;

        private NullToken()
        {
        	super("", "");
        }

		@Override
		public Object getCredentials() {
			return "";
		}
		
		@Override
		public String toString()
		{
			return String.format("NullToken");
		}
		
		@Override
		public boolean equals(Object other) {
			return other instanceof NullToken;
		}
		@Override
		public int hashCode() {
			return 0;
		}
	}
}
