package com.tibco.ep.security.realm.oidc;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the set of actions associated with the REST API
 */
class OIDCAPI {
    /**
     * Logger
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCAPI.class);

    // paths
    static final String OIDC_INITIATE_PATH = "oidc/initiate";
    static final String OIDC_CALLBACK_PATH = "oidc/callback";
    static final String OIDC_PROVIDERS_PATH = "oidc/providers";

    // known identity providers, indexed by name
    private final Map<String, OIDCIdentityProviderConfig> identityProviders;

    private URI defaultRedirectUrl;

    private static final int DEFAULT_PENDING_AUTHENTICATION_TIMEOUT_SECONDS = 300;
    static final String OIDC_DEFAULT_SCOPE = "openid%20profile%20email";
    private int pendingAuthenticationTimeoutSeconds = DEFAULT_PENDING_AUTHENTICATION_TIMEOUT_SECONDS;
    private String intermediatePath;

    // states --> redirect urls
    private final Map<String, String> oidcStateRedirectUrlMap;

    // states --> pending authentications
    private final Map<String, PendingAuthentication> pendingAuthentications;

    /**
     * Constructor
     */
    OIDCAPI() {
        this.identityProviders = new ConcurrentHashMap<>();
        this.oidcStateRedirectUrlMap = new ConcurrentHashMap<>();
        this.pendingAuthentications = new ConcurrentHashMap<>();
    }

    /**
     * Initializes the API
     *
     * @param defaultPendingAuthenticationTimeoutSeconds expiration date of pending authentication states
     * @param defaultRedirectUrl                         default URL to redirect the client to post login
     * @param intermediatePath                           intermediate path to AS prefix path
     * @param identityProviders                          the map of identity providers
     */
    void init(int defaultPendingAuthenticationTimeoutSeconds,
              String defaultRedirectUrl,
              String intermediatePath,
              Map<String, OIDCIdentityProviderConfig> identityProviders) {
        DEBUG_LOGGER.debug("initializing OIDC API ");

        synchronized (this) {
            if (!this.identityProviders.isEmpty() ||
                !this.oidcStateRedirectUrlMap.isEmpty() ||
                !this.pendingAuthentications.isEmpty()) {
                DEBUG_LOGGER.debug("initializing OIDC API with non empty states");
            }

            // modify states

            pendingAuthenticationTimeoutSeconds = defaultPendingAuthenticationTimeoutSeconds;
            this.intermediatePath = intermediatePath;
            identityProviders.entrySet().forEach(entry -> {
                final String identityProviderName = entry.getKey();
                final OIDCIdentityProviderConfig configurationIdentityProviderInfo = entry.getValue();

                // copy the original map to act on runtime properly
                final Map<String, String> configurationSubjectProviderMappings =
                    configurationIdentityProviderInfo.getSubjectProviderMappings();
                final Map<String, String> runtimeSubjectProviderMappings;
                if (configurationSubjectProviderMappings != null) {
                    runtimeSubjectProviderMappings = new LinkedHashMap<>();
                    runtimeSubjectProviderMappings.putAll(configurationSubjectProviderMappings);
                } else {
                    runtimeSubjectProviderMappings = null;
                }
                final OIDCIdentityProviderConfig runtimeIdentityProviderInfo =
                    new OIDCRuntimeIdentityProvider(
                        configurationIdentityProviderInfo.getDocumentDiscoveryURL(),
                        configurationIdentityProviderInfo.getClientID(),
                        configurationIdentityProviderInfo.getClientSecret(),
                        configurationIdentityProviderInfo.getIdentityAttributeName(),
                        runtimeSubjectProviderMappings);

                this.identityProviders.put(identityProviderName, runtimeIdentityProviderInfo);
            });

            try {
                new URL(defaultRedirectUrl);
                this.defaultRedirectUrl = new URI(defaultRedirectUrl);
            } catch (URISyntaxException | MalformedURLException e) {
                DEBUG_LOGGER.warn(OIDCMessageBundle.OIDC_WARNING_INVALID_DEFAULT_REDIRECT_URL,
                                  defaultRedirectUrl);
                this.defaultRedirectUrl = null;
            }
        }

        DEBUG_LOGGER.debug("initialized OIDC API");
    }

    /**
     * Updates the API with new configuration
     *
     * @param defaultPendingAuthenticationTimeoutSeconds expiration date of pending authentication states
     * @param defaultRedirectUrl                         default URL to redirect the client to post login
     * @param intermediatePath                           intermediate path to AS prefix path
     * @param identityProviders                          the map of identity providers
     */
    void update(int defaultPendingAuthenticationTimeoutSeconds,
                String defaultRedirectUrl,
                String intermediatePath,
                Map<String, OIDCIdentityProviderConfig> identityProviders) {
        DEBUG_LOGGER.debug("updating OIDC API");
        synchronized (this) {
            // call de-init
            deinit();
            // and modify states by another call to init
            init(defaultPendingAuthenticationTimeoutSeconds,
                 defaultRedirectUrl,
                 intermediatePath,
                 identityProviders);
        }
        DEBUG_LOGGER.debug("updated OIDC API");
    }

    /**
     * Deinitialize the API
     */
    void deinit() {
        DEBUG_LOGGER.debug("deinitializing OIDC API");
        synchronized (this) {
            // clear all metadata and state info
            this.identityProviders.clear();
            this.oidcStateRedirectUrlMap.clear();
            this.pendingAuthentications.clear();
        }

        DEBUG_LOGGER.debug("deinitialized OIDC API");
    }

    /**
     * Handle authentication initiation by redirecting the client IdP's authorization endpoint
     *
     * @param identityProviderName identity provider name
     * @param request              http servlet request
     * @param redirectUrl          (optional) this parameter is provided to capture the login page of the application
     *                             {redirectUrl} parameter. Post login, the user is redirected to this page
     * @return Redirected response
     *
     */
    Response onOIDCInitiate(final String identityProviderName,
                            final HttpServletRequest request,
                            final String redirectUrl) {
        DEBUG_LOGGER.trace("incoming request for authentication against : {}", identityProviderName);

        // generate secure state
        final String state = OIDCService.generateState();
        DEBUG_LOGGER.trace("generated state : [{}]", state);

        final OIDCIdentityProviderConfig identityProviderInfo;
        if (identityProviderName != null &&
            ((identityProviderInfo = identityProviderForName(identityProviderName)) != null)) {

            synchronized (this) {
                // save the state
                final PendingAuthentication pendingAuthentication =
                    PendingAuthentication.newInstance(identityProviderName, pendingAuthenticationTimeoutSeconds);
                final Map<String, PendingAuthentication> pendingAuthentications = getPendingAuthentications();
                pendingAuthentications.put(state, pendingAuthentication);

                // save the redirect url
                if (redirectUrl != null) {
                    getOidcStateRedirectUrlMap().put(state, redirectUrl);
                }

                // Request the Authorization Code from the Authorization Server.
                final String response_type = "code";
                final String scope = OIDC_DEFAULT_SCOPE;
                final String redirect_uri =
                    OIDCService.createRedirectUrlOnThisServer(
                        request,
                        intermediatePath + OIDCAPI.OIDC_CALLBACK_PATH);
                // Follow this url to access the authorization endpoint:
                final Map<String, String> requestParams = new HashMap<>();
                requestParams.put("response_type", response_type);
                requestParams.put("client_id", identityProviderInfo.getClientID());
                requestParams.put("redirect_uri", redirect_uri);
                requestParams.put("scope", scope);
                requestParams.put("state", state);

                final String paramString = OIDCService.buildRequestParamsString(requestParams);
                String authorizationEndpointString = null;
                try {
                    authorizationEndpointString = OIDCService.getAuthorizationEndpoint(identityProviderInfo);
                } catch (final Exception e) {
                    return invalidAuthorizationEndpoint(state, identityProviderName, e);
                }
                final String separator = authorizationEndpointString.contains("?") ? "&" : "?";
                final String identityProviderURI =
                    String.format("%s%s%s", authorizationEndpointString, separator, paramString);

                URI uri = null;
                try {
                    // validate correctness of URI representation
                    new URL(identityProviderURI);
                    uri = new URI(identityProviderURI);
                } catch (final URISyntaxException | MalformedURLException e) {
                    return invalidAuthorizationEndpoint(state, identityProviderName, e);
                }

                DEBUG_LOGGER.debug("In authorize endpoint, redirecting user to '{}'", identityProviderURI);
                return OIDCService.redirect(Status.TEMPORARY_REDIRECT, uri);
            }
        } else {
            final String errorMessage =
                MessageFormat.format(OIDCMessageBundle.OIDC_INCOMING_REQUEST_BAD_ARGUMENT,
                                     "identityProviderName",
                                     identityProviderName);
            DEBUG_LOGGER.debug(errorMessage);
            return Response.status(Status.BAD_REQUEST).entity(errorMessage).build();
        }
    }

    /**
     * Handle callback redirection by Authorization Server (Identity Provider)
     *
     * @param state   current state of the Web login
     * @param request servlet request
     * @return a redirection response if a redirection url was provided before, otherwise default redirection url
     *
     */
    Response onOIDCCallback(final String state, final HttpServletRequest request) {
        synchronized (this) {
            // state is processed
            getPendingAuthentications().remove(state);
            // remove the state from the produced map
            final String redirectUrl = getOidcStateRedirectUrlMap().remove(state);

            URI location = null;
            try {
                // check that redirect page is a valid url i.e. starts with a scheme
                new URL(redirectUrl);
                location = new URI(redirectUrl);
                if (!isAllowedRedirect(location, request)) {
                    DEBUG_LOGGER.debug("state: \"{}\" corresponds with disallowed redirect url: {}",
                                       state,
                                       redirectUrl);
                    location = null;
                }
            } catch (final NullPointerException e) {
                DEBUG_LOGGER.debug("state: \"{}\" corresponds with no redirect url",
                                   state);
            } catch (final URISyntaxException | MalformedURLException e) {
                DEBUG_LOGGER.debug("state: \"{}\" corresponds with invalid redirect url: {}",
                                   state,
                                   redirectUrl);
            }

            if (location == null) {
                // redirect url is null or is invalid, use default
                if (defaultRedirectUrl == null) {
                    return OIDCService.createResponse(request, Status.OK);
                } else {
                    DEBUG_LOGGER.debug("redirecting subject with state \"{}\" to default redirect page \"{}\"",
                                       state, defaultRedirectUrl);
                    return OIDCService.redirect(Status.TEMPORARY_REDIRECT, defaultRedirectUrl);
                }
            } else {
                // redirect to the url that was provided at initiation
                DEBUG_LOGGER.debug("redirecting subject with state \"{}\" to page \"{}\"",
                                   state, location);
                return OIDCService.redirect(Status.TEMPORARY_REDIRECT, location);
            }
        }
    }

    /**
     * Forgets the saved state of a login whose authorization endpoint is unusable, and answers
     * with the error.
     */
    private Response invalidAuthorizationEndpoint(final String state, final String identityProviderName,
                                                  final Exception e) {
        getPendingAuthentications().remove(state);
        getOidcStateRedirectUrlMap().remove(state);
        final String errorMessage =
            MessageFormat.format(OIDCMessageBundle.OIDC_DISCOVERY_INVALID_AUTHORIZATION_ENDPOINT,
                                 identityProviderName);
        DEBUG_LOGGER.warn(errorMessage, e);
        return Response.status(Status.INTERNAL_SERVER_ERROR).entity(errorMessage).build();
    }

    private boolean isAllowedRedirect(final URI location, final HttpServletRequest request) {
        final String host = location.getHost();
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(request.getServerName()) ||
            (defaultRedirectUrl != null && host.equalsIgnoreCase(defaultRedirectUrl.getHost()));
    }

    private static ObjectMapper jsonParser = new ObjectMapper();

    /**
     * Returns the names of identity providers
     *
     * @return names of known identity providers
     *
     */
    Response onGetProviders() {
        synchronized (this) {
            try {
                return OIDCService.createResponse(jsonParser.writeValueAsString(getIdentityProviderNames()),
                                                  Status.OK);
            } catch (final JsonProcessingException e) {
                DEBUG_LOGGER.debug("identity provider names cannot be mapped to JSON");
                return Response.status(Status.INTERNAL_SERVER_ERROR).build();
            }
        }
    }

    /**
     * Returns information about a pending login against a specific identity provider, null otherwise.
     *
     * @param state current state of the Web login
     * @return information about a pending login against a specific identity provider
     */
    PendingAuthentication getPendingAuthentication(String state) {
        synchronized (this) {
            return pendingAuthentications.get(state);
        }
    }

    /**
     * Checks whether a pending login against a specific identity provider exists
     */
    boolean hasPendingAuthentication(final String state) {
        synchronized (this) {
            return pendingAuthentications.containsKey(state);
        }
    }

    /**
     * Returns names of the known identity providers
     *
     * @return names of the known identity providers
     */
    Set<String> getIdentityProviderNames() {
        synchronized (this) {
            return identityProviders.keySet();
        }
    }

    /**
     * Returns an identity provider instance specified by its name
     *
     * @param name name of an identity provider instance
     * @return an identity provider instance specified by its name
     */
    OIDCIdentityProviderConfig identityProviderForName(final String name) {
        synchronized (this) {
            return identityProviders.get(name);
        }
    }

    /**
     * Returns the map of pending authentications
     *
     * @return the map of pending authentications
     */
    Map<String, PendingAuthentication> getPendingAuthentications() {
        synchronized (this) {
            return this.pendingAuthentications;
        }
    }

    /**
     * Returns the state to redirection map
     *
     * @return the state to redirection map
     */
    Map<String, String> getOidcStateRedirectUrlMap() {
        synchronized (this) {
            return this.oidcStateRedirectUrlMap;
        }
    }

    static class PendingAuthentication {

        private final String providerName;
        private final Timestamp expirationTime;

        private AuthenticationState currentState;

        public static PendingAuthentication newInstance(String providerName, int pendingAuthenticationTimeoutSeconds) {
            DEBUG_LOGGER.debug("Pending authentication timeout Seconds: {}", pendingAuthenticationTimeoutSeconds);
            return new PendingAuthentication(providerName, pendingAuthenticationTimeoutSeconds);
        }

        protected PendingAuthentication(String providerName, int timeout) {
            this.providerName = providerName;
            expirationTime = new Timestamp(System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(timeout));
            currentState = AuthenticationState.WAIT_FOR_CALLBACK;
        }

        public String getProviderName() {
            return providerName;
        }

        public Timestamp getExpirationTime() {
            return expirationTime;
        }

        public AuthenticationState getAuthenticationState() {
            return currentState;
        }

        public boolean advanceAuthenticationStateFrom(AuthenticationState authenticationState) {
            if (authenticationState == currentState) {
                DEBUG_LOGGER.trace("Pending Authentication state advanced from {}", currentState);
                if (isAlive()) {
                    currentState = currentState.advance();
                    DEBUG_LOGGER.trace("to {}", currentState);
                    return true;
                } else {
                    currentState = AuthenticationState.TIMEOUT;
                    DEBUG_LOGGER.trace("to {}", currentState);
                    return false;
                }
            }
            DEBUG_LOGGER.trace("Pending Authentication state {} does not match expected state {}",
                               currentState, authenticationState);
            return false;
        }

        public boolean isAlive() {
            return new Timestamp(System.currentTimeMillis()).before(expirationTime);
        }

        @Override
        public String toString() {
            return String.format("PendingAuthentication [providerName=%s, alive until %s]",
                                 providerName, expirationTime);
        }

        enum AuthenticationState {
            TIMEOUT(null, "TIMEOUT"),
            DONE(null, "DONE"),
            OBTAIN_ID_TOKEN(DONE, "OBTAIN_ID_TOKEN"),
            WAIT_FOR_CALLBACK(OBTAIN_ID_TOKEN, "WAIT_FOR_CALLBACK");

            private AuthenticationState next;
            private String message;

            AuthenticationState(AuthenticationState next, String message) {
                this.next = next;
                this.message = message;
            }

            AuthenticationState advance() {
                return this.next;
            }

            @Override
            public String toString() {
                return message;
            }
        }
    }

}
