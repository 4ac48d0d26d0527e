package com.tibco.ep.security.realm.tropos;

import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.realm.PreauthenticatedToken;
import com.melnodor.org.json.simple.JSONValue;

import java.io.PrintWriter;
import java.text.MessageFormat;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class TroposAuthenticationFilter
	extends BasicHttpAuthenticationFilter
{

	/**
	 *	Extension of {@link UsernamePasswordToken} that allows an already retrieved principal
	 *	to be installed in an auth token.
	 */
	public static final class TroposAuthenticationToken
		extends UsernamePasswordToken
		implements PreauthenticatedToken
	{

		private static final long serialVersionUID = 5773800713406984038L;

		/**
		 *
		 * @param principal user principal
		 * @param host user host
		 */
		public TroposAuthenticationToken(String principal, String host) {
			// Not using this for password auth, we'll use the credentials
			// as our carrier object, and use a zero length password to start with
			super(principal, new char[0], true, host);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Object getCredentials()
		{
			// Returns the token itself so that the token is its own credentials carrier; the
			// password passed to the constructor is always empty.
			return this;
		}

	}

	private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposAuthenticationFilter.class);

	static final String APP_JSON = "Application/Json";
	static final String JWT_TOKEN_HEADER = "X-Atmosphere-Token";
	/**
	 * Request attribute that hands the principal from validate() to createToken() within the same
	 * request.
	 */
	private static final String SHIRO_PRINCIPAL_ATTR = "___SHIRO_PRINCIPAL";

	private final TroposRealm owningRealm;

	/**
	 *
	 * @param owningRealm TROPOS realm for which this filter should use to authenticate
	 */
	TroposAuthenticationFilter(final TroposRealm owningRealm)
	{
		// Checked only when assertions are enabled; otherwise a null realm fails later in
		// validate().
		assert null != owningRealm : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "owningRealm");
		this.owningRealm = owningRealm;
	}


	TroposRealm getOwningRealm()
	{
		return this.owningRealm;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected AuthenticationToken createToken(ServletRequest request, ServletResponse response) {
		assert null != request : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert null != response : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		// Relies on validate() having stored the principal on this request; without it the token's
		// principal is null.
		return new TroposAuthenticationToken((String)request.getAttribute(SHIRO_PRINCIPAL_ATTR), getHost(request));
	}

	/**
	 * Validates the JWT carried in the request and, if valid, logs in the principal it names.
	 * <p>
	 * Returns false with a bad-request response if the JWT is missing or invalid, and false
	 * with a forbidden response if the login fails.
	 */
	@Override
	protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
		assert request != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "request");
		assert response != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "response");

		// Validate the request
		if ( !validate(request, response) ) {
			// validate() has already written the bad-request status and body, so nothing more is
			// set here.
			return false;
		} else if ( !executeLogin(request, response) ) {
			// Login failed
			setUnauthorizedResponse(response);
			// Only the 403 status is set on this path; unlike a bad request, no body is written.
			return false;
		} else {
			return true;
		}
	}

	private boolean validate(final ServletRequest request, final ServletResponse response) {
		// Used only in debug messages; getPathInfo() may be null, which then shows up as "null" in
		// the log.
		final String path = WebUtils.toHttp(request).getContextPath() + WebUtils.toHttp(request).getPathInfo();
		final String jwtToken = WebUtils.toHttp(request).getHeader(JWT_TOKEN_HEADER);

		if ( jwtToken == null ) {
			DEBUG_LOGGER.debug("no {} header with JWT authorization info, sending bad-request response for {}", JWT_TOKEN_HEADER, path);
			setBadRequestResponse(response, MessageFormat.format(TroposMessageBundle.TROPOS_REALM_MISSING_JWT, JWT_TOKEN_HEADER));
			return false;
		}

		String serverId = request.getServerName();

		DEBUG_LOGGER.debug("verifying Tropos JWT in request for \"{}\" {}", serverId, path);

		final String shiroPrincipal;
		try {
			shiroPrincipal = this.owningRealm.validateJWT(jwtToken);
		} catch (SecurityRuntimeException e) {
			// Any validation failure becomes a 400, with the exception text as the error message.
			setBadRequestResponse(response, LoggingHelpers.throwableToString(e, true, null));
			return false;
		}

		DEBUG_LOGGER.debug("JWT validation complete for \"{}\" {}, Shiro principal is \"{}\"", serverId, path, shiroPrincipal);

		// Stash Shiro principal in attribute for createToken()
		request.setAttribute(SHIRO_PRINCIPAL_ATTR, shiroPrincipal);

		// Going to be sending back an error, if any, so set the
		// response mime type as JSON
		response.setContentType(APP_JSON);

		return true;
	}

	private void setBadRequestResponse(ServletResponse response, String errorMessage)
	{
		// set as bad request
		WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_BAD_REQUEST);

		// set JSON reponse body
		response.setContentType(APP_JSON);
		// Try-with-resources closes the writer after the body is written; a write failure is only
		// debug-logged and leaves the status as set.
		try (PrintWriter pw = response.getWriter()) {
			pw.println("{");
			pw.println(String.format("  \"errorMsg\" : \"%s\"", JSONValue.escape(String.valueOf(errorMessage))));
			pw.println("}");
		} catch (Exception e) {
			DEBUG_LOGGER.debug("failure sending error messages through response {}", response, e);
		}
	}

	/**
	 * Sets 403 Forbidden, not 401.
	 */
	private void setUnauthorizedResponse(ServletResponse response)
	{
		// set as forbidden
		WebUtils.toHttp(response).setStatus(HttpServletResponse.SC_FORBIDDEN);
	}
}
