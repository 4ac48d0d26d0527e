/*
 * Implements the server side of an OpenID Connect login: it reads the provider's discovery
 * document, exchanges an authorization code for a token response, verifies the returned ID token
 * and pulls a user identity out of one of its claims. Discovery, JWKS and token calls are plain
 * HTTP fetches, and the discovery document is fetched again on every call that needs it; nothing
 * is cached. The usual sequence is getTokenResponseStringFromIP, then
 * extractJWTStringFromTokenResponseString, then jwtFromString, then extractIdentity. The only
 * shared state is one static Jackson ObjectMapper, which is safe to share for readTree once
 * configured. The rest are stateless helpers for redirect URLs, JAX-RS responses, random strings
 * and JSON field checks.
 */
package com.tibco.ep.security.realm.oidc;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTVerifier;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.tibco.ep.dtm.logging.LoggingCategories;
import com.tibco.ep.dtm.logging.LoggingHelpers;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.crypto.MasterSecretManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static-only utility; the private constructor keeps it from being instantiated.
 */
final class OIDCService {

    /**
     * Logger object.
     */
    private static final Logger DEBUG_LOGGER = LoggerFactory.getLogger(OIDCService.class);

    /**
     * Shared by every parse in this class, including parses of discovery, JWKS, token response and
     * JWT header.
     */
    private static ObjectMapper jsonParser = new ObjectMapper();

    /**
     * Default length, in characters, for secureRandomString and UUIDString.
     */
    private static final int DEFAULT_RANDOM_STRING_LENGTH = 64;


    /**
     * Parameter names used in the authorization-code flow: the state value, the token request form
     * fields and the id_token field of the token response.
     */
    static final String OIDC_ISSUER_PARAM = "issuer";
    static final String OIDC_STATE_PARAM = "state";
    static final String OIDC_QUERY_CODE_PARAM = "code";
    static final String OIDC_QUERY_CLIENT_ID_PARAM = "client_id";
    static final String OIDC_QUERY_CLIENT_SECRET_PARAM = "client_secret";

    static final String OIDC_QUERY_RESPONSE_TYPE_PARAM = "response_type";
    static final String OIDC_QUERY_SCOPE_PARAM = "scope";
    static final String OIDC_QUERY_REDIRECT_URI_PARAM = "redirect_uri";
    static final String OIDC_QUERY_GRANT_TYPE_PARAM = "grant_type";

    static final String OIDC_QUERY_ID_TOKEN_PARAM = "id_token";


    /**
     * Field names and expected values inside a JWKS document and its entries; only RSA signing
     * keys are accepted.
     */
    static final String OIDC_JWKS_KEYS_PARAM = "keys";
    static final String OIDC_JWK_KID_PARAM = "kid";
    static final String OIDC_JWK_USE_PARAM = "use";
    static final String OIDC_JWK_KTY_PARAM = "kty";


    static final String OIDC_JWK_USE_SIG = "sig";
    static final String OIDC_JWK_KTY_RSA = "RSA";

    static final String ENCRYPTION_ALG_HS256_NAME = "HS256";
    static final String ENCRYPTION_ALG_RS256_NAME = "RS256";

    /**
     * JWK fields holding the base64url-encoded RSA modulus and public exponent.
     */
    static final String RSA_KEY_MODULUS_PARAM = "n";
    static final String RSA_KEY_PUBLIC_EXPONENT_PARAM = "e";

    static final String OIDC_JWT_SUB_PARAM = "sub";


    /**
     * Discovery-document field names; only issuer, authorization, token and JWKS entries are read
     * by this class.
     */
    static final String OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM = "authorization_endpoint";
    static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM = "token_endpoint";
    private static final String OIDC_DISCOVERY_USERINFO_ENDPOINT_PARAM = "userinfo_endpoint";
    private static final String OIDC_DISCOVERY_MFA_CHALLENGE_ENDPOINT_PARAM = "mfa_challenge_endpoint";
    static final String OIDC_DISCOVERY_JWKS_URI_PARAM = "jwks_uri";
    private static final String OIDC_DISCOVERY_REGISTRATION_ENDPOINT_PARAM = "registration_endpoint";
    private static final String OIDC_DISCOVERY_SCOPES_SUPPORTED_PARAM = "scopes_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_TYPES_SUPPORTED_PARAM = "response_types_supported";
    private static final String OIDC_DISCOVERY_RESPONSE_MODES_SUPPORTED_PARAM = "response_modes_supported";
    private static final String OIDC_DISCOVERY_SUBJECT_TYPES_SUPPORTED_PARAM = "subject_types_supported";
    private static final String OIDC_DISCOVERY_ID_TOKEN_SIGNING_ALG_VALUES_SUPPORTED_PARAM = "id_token_signing_alg_values_supported";
    private static final String OIDC_DISCOVERY_TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_PARAM = "token_endpoint_auth_methods_supported";
    private static final String OIDC_DISCOVERY_CLAIMS_SUPPORTED_PARAM = "claims_supported";


    private OIDCService() {}


    /**
     * Each call fetches and parses the discovery document again; if the field is absent, get
     * returns null and asText throws a NullPointerException.
     */
    static String getAuthorizationEndpoint(OIDCIdentityProviderConfig info) throws Exception
    {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_AUTHORIZATION_ENDPOINT_PARAM).asText();
    }


    /**
     * Like getAuthorizationEndpoint, this costs a full discovery fetch per call.
     */
    static String getTokenEndpoint(OIDCIdentityProviderConfig info) throws Exception
    {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_TOKEN_ENDPOINT_PARAM).asText();
    }

    /**
     * Used by the RS256 path of jwtFromString to locate the provider's public keys.
     */
    static String getJwksUri(OIDCIdentityProviderConfig info) throws Exception
    {
        JsonNode discoveryJson = getDiscoveryInfo(info);
        return discoveryJson.get(OIDC_DISCOVERY_JWKS_URI_PARAM).asText();
    }

    /**
     * Generates a cryptographically random state String.
     *
     * @return the state string (returned base 32 encoded)
     */
    static String generateState() {

        // Yields 64 characters drawn from the base-32 digits 0-9 and a-v.
        return secureRandomString();
    }

    /**
     * Creates a redirect URL that points to this server. Takes the URL
     * used to access this server without its path and appends the given
     * path, avoiding a doubled slash.
     *
     * @param httpRequest the initial HttpServletRequest from a client trying to access a resource
     * @param path the path associated with the redirect
     *
     * @return a String representing the redirect URL
     */
    static String createRedirectUrlOnThisServer(HttpServletRequest httpRequest, String path) {

        String requestUriWithoutPath = getRequestUrlWithoutPath(httpRequest);

        return String.format("%s%s", requestUriWithoutPath,
                (requestUriWithoutPath.endsWith("/") && path.startsWith("/")) ? path.substring(1) : path);

    }

    /**
     * Create a response with the given entity and status code.
     *
     * @param entity - of the response message
     * @param status - of the response message
     *
     * @return a Response created form the given parameters.
     *
     */
    static Response createResponse(Object entity, Response.Status status) {

        Response.ResponseBuilder responseBuilder = Response.status(status);

        return responseBuilder.entity(entity).build();
    }

    /**
     * Create a redirect response to the given location with the given status code.
     *
     * @param status the HTTP status code to redirect with
     * @param location the location to redirect to
     *
     * @return the redirect Response constructed with the given parameters
     */
    static Response redirect(Response.Status status, URI location) {

        // Cache headers stop browsers and proxies from replaying an old redirect, whose location
        // may carry a one-time state value.
        return addNoCacheControl(Response.status(status)).location(location).build();

    }

    /**
     * Uses the given request object to get an id_token from the response to the request.
     *
     * @param tokenRequest the HTTP POST request to get the id_token from the identity provider
     * @param requestParams a map of the parameters to add to the POST request in order to get the id_token
     *
     * @return a ContentResponse object obtained from the response to the client
     *
     * @throws InterruptedException
     * @throws TimeoutException
     * @throws ExecutionException
     */
    static ContentResponse requestIdToken(Request tokenRequest, Map<String, String> requestParams)
            throws InterruptedException, TimeoutException, ExecutionException {

        // Values are joined as given and not encoded here, so callers must pass values that are
        // already URL-encoded.
        String requestString = buildRequestParamsString(requestParams);

        // Only parameter names are logged, which keeps the authorization code and client secret
        // out of trace output.
        DEBUG_LOGGER.trace("request id_token using params '{}'", requestParams.keySet());

        tokenRequest.content(new StringContentProvider(requestString));

        DEBUG_LOGGER.trace("request id_token using request '{}'", tokenRequest);

        // Blocks until the whole response is buffered or the client's timeout expires.
        return tokenRequest.send();
    }

    /**
     * Add no-cache control headers to a response builder.
     */
    private static Response.ResponseBuilder addNoCacheControl(Response.ResponseBuilder responseBuilder) {

        // Private, no-cache and max-age 0 together tell every cache to revalidate and not to keep
        // the response.
        CacheControl cacheControl = new CacheControl();
        cacheControl.setPrivate(true);
        cacheControl.setNoCache(true);
        cacheControl.setMaxAge(0);

        return responseBuilder.cacheControl(cacheControl);
    }

    static String extractJWTStringFromTokenResponseString(String tokenResponseString, String providerName) throws Exception
    {
        // Checked only when assertions are enabled with -ea; otherwise a null input fails inside
        // readTree.
        assert tokenResponseString != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "tokenResponseString");

        JsonNode tokenResponseJson = jsonParser.readTree(tokenResponseString);

        // A successful response that carries no id_token is reported with the provider name, so
        // configuration errors can be traced.
        if(!tokenResponseJson.has(OIDC_QUERY_ID_TOKEN_PARAM)) {
            throw new NoSuchElementException(MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                    "TokenResponse", providerName, OIDC_QUERY_ID_TOKEN_PARAM));

        }

        return tokenResponseJson.get(OIDC_QUERY_ID_TOKEN_PARAM).asText();
    }


    /**
     * Verifies an ID token against the provider configuration and returns the decoded token; it
     * throws if the signature, audience or issuer check fails. The algorithm is taken from the
     * token's own header and must be HS256, which uses the client secret as the HMAC key, or
     * RS256, which uses the provider key whose kid matches the header.
     */
    static DecodedJWT jwtFromString(String idTokenString, String providerName, OIDCIdentityProviderConfig identityProviderInfo) throws Exception
    {
        assert idTokenString != null : MessageFormat.format(SecurityMessageBundle.SECURITY_NULL_VALUE, "idTokenString");

        // A compact JWT is header.payload.signature; with fewer than three parts the indexing
        // below throws ArrayIndexOutOfBoundsException.
        String[] jwtParts = idTokenString.split("\\.");

        DEBUG_LOGGER.debug("Parts size: {}", jwtParts.length);

        // Header and payload are decoded only for debug logging and for reading the kid; signature
        // checking is left to the verifier.
        String header = new String(Base64.getUrlDecoder().decode(jwtParts[0]));
        String payload = new String(Base64.getUrlDecoder().decode(jwtParts[1]));
        String signature = jwtParts[2];

        DEBUG_LOGGER.debug("Header: {}", header);
        DEBUG_LOGGER.debug("Payload: {}", payload);
        DEBUG_LOGGER.debug("Signature: {}", signature);

        // JWT.decode parses the header a second time to read its alg value.
        String algorithmName = JWT.decode(idTokenString).getAlgorithm();

        DEBUG_LOGGER.debug("Verifying ID token from provider using signature algorithm '{}'",algorithmName);

        DecodedJWT jwt;

        JsonNode headerJson = jsonParser.readTree(header);

        // Decrypted before the branch even though only the HS256 path uses it; a decryption
        // failure falls back to the stored value.
        String decryptedClientSecret = decryptClientSecret(identityProviderInfo);

        if(algorithmName.equals(ENCRYPTION_ALG_HS256_NAME)) {
            Algorithm algorithm = Algorithm.HMAC256(decryptedClientSecret);
            JWTVerifier verifier = buildIdTokenVerifier(algorithm, identityProviderInfo);
            jwt = verifier.verify(idTokenString);
        }
        else if(algorithmName.equals(ENCRYPTION_ALG_RS256_NAME)) {

            // Without a kid there is no way to choose among the provider's published keys.
            if (!headerJson.has(OIDC_JWK_KID_PARAM)) {
                throw new NoSuchElementException(MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                        "JWT Header", providerName, OIDC_JWK_KID_PARAM));

            }


            String kid = headerJson.get(OIDC_JWK_KID_PARAM).asText();

            DEBUG_LOGGER.debug("Key ID in header: '{}'", kid);

            // Each RS256 verification fetches the discovery document here and again inside
            // buildIdTokenVerifier, and the JWKS document once.
            String jwks_uri = getJwksUri(identityProviderInfo);


            // Throws if the kid is unknown or if the matching key is not an RSA signing key.
            JsonNode key = getProviderRSAJWK(providerName, jwks_uri, kid);

            DEBUG_LOGGER.debug("Key: '{}'", key);

            RSAPublicKey providerKey = parseBase64UrlPublicKey(key);

            Algorithm algorithm = Algorithm.RSA256(providerKey);
            JWTVerifier verifier = buildIdTokenVerifier(algorithm, identityProviderInfo);
            jwt = verifier.verify(idTokenString);
        }
        else {
            throw new IllegalArgumentException(MessageFormat.format(OIDCMessageBundle.OIDC_UNSUPPORTED_SIGNATURE_ALGORITHM, algorithmName));
        }

        return jwt;
    }

    /**
     * Audience must equal the configured client ID; issuer is enforced only when the discovery
     * document publishes a non-null issuer.
     */
    private static JWTVerifier buildIdTokenVerifier(Algorithm algorithm, OIDCIdentityProviderConfig identityProviderInfo) throws Exception
    {
        Verification verification = JWT.require(algorithm).withAudience(identityProviderInfo.getClientID());

        JsonNode discoveryJson = getDiscoveryInfo(identityProviderInfo);
        if (discoveryJson.hasNonNull(OIDC_ISSUER_PARAM)) {
            verification = verification.withIssuer(discoveryJson.get(OIDC_ISSUER_PARAM).asText());
        }

        return verification.build();
    }

    /**
     * Downloads the JWKS document and returns the entry whose kid matches, after checking that it
     * is an RSA key meant for signatures. A missing keys field makes keyArray null and the size
     * call throw; a non-array value fails the cast.
     */
    private static JsonNode getProviderRSAJWK(String providerName, String jwksURI, String kid) throws NoSuchElementException, SecurityRuntimeException, MalformedURLException, IOException, URISyntaxException
    {
        String jwksURIjsonString = readURI(jwksURI);
        DEBUG_LOGGER.debug("jwksURI: '{}', keys: {}", jwksURI, jwksURIjsonString);
        JsonNode jwksURIjson = jsonParser.readTree(jwksURIjsonString);

        DEBUG_LOGGER.debug("jsonString: {}", jwksURIjsonString);

        ArrayNode keyArray = (ArrayNode) jwksURIjson.get(OIDC_JWKS_KEYS_PARAM);

        DEBUG_LOGGER.debug("{} keys found", keyArray.size());


        // Indexes keys by kid so the lookup below is a single map get.
        Map<String, JsonNode> keys = new LinkedHashMap<String, JsonNode>();

        int i = 0;
        for (final JsonNode key : keyArray) {

            DEBUG_LOGGER.debug("Key {}: '{}'", i++, key);

            // A key with a kid already seen replaces the earlier entry, so the last duplicate
            // wins. A key with no kid is skipped.
            if (!key.hasNonNull(OIDC_JWK_KID_PARAM))
                continue;
            keys.put(key.get(OIDC_JWK_KID_PARAM).asText(), key);

        }

        JsonNode key = keys.get(kid);

        // Reached both when no key carries this kid and when the matching entries lack a kid.
        if (key == null)
            throw new NoSuchElementException(String.format("KeyId \"%s\" does not correspond to any keys held by the identity provider.", kid));

        try {

            // Each check rethrows with the provider name and field, so the error shows which JWK
            // field was missing or wrong.
            checkParam(key, OIDC_JWK_KTY_PARAM, OIDC_JWK_KTY_RSA);

        } catch(SecurityRuntimeException e) {
            throw new SecurityRuntimeException(MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                    "JWK", providerName, OIDC_JWK_KTY_PARAM), e);
        }

        try {

            checkParam(key, OIDC_JWK_USE_PARAM, OIDC_JWK_USE_SIG);

        } catch(SecurityRuntimeException e) {
            throw new SecurityRuntimeException(MessageFormat.format(OIDCMessageBundle.OIDC_MISSING_INFO_FROM_IDENTITY_PROVIDER_DIRECT,
                    "JWK", providerName, OIDC_JWK_USE_PARAM), e);
        }

        return key;


    }

    /**
     * Builds a Java RSA public key from the base64url-encoded n and e fields of a JWK; a missing
     * field makes get return null and asText throw.
     */
    private static RSAPublicKey parseBase64UrlPublicKey(JsonNode key) throws NoSuchAlgorithmException, InvalidKeySpecException
    {

        byte[] nByte = Base64.getUrlDecoder().decode(key.get(RSA_KEY_MODULUS_PARAM).asText());
        // Signum 1 reads the bytes as an unsigned big-endian number, so a high first byte does not
        // make the modulus negative. For example, exponent bytes 0x01 0x00 0x01 give 65537.
        BigInteger modulus = new BigInteger(1, nByte);

        byte[] eByte = Base64.getUrlDecoder().decode(key.get(RSA_KEY_PUBLIC_EXPONENT_PARAM).asText());
        BigInteger exponent = new BigInteger(1, eByte);

        RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
        KeyFactory factory = KeyFactory.getInstance("RSA");

        PublicKey pub = factory.generatePublic(spec);

        return (RSAPublicKey) pub;

    }


    /**
     * Fetches and parses the discovery document from its configured URL with no caching, so each
     * caller pays one HTTP round trip.
     */
    static JsonNode getDiscoveryInfo(OIDCIdentityProviderConfig identityProviderInfo) throws Exception {

        String discoveryEndpoint = identityProviderInfo.getDocumentDiscoveryURL();

        // Any fetch or parse failure propagates to the caller as an exception.
        String discoveryInfo = readURI(discoveryEndpoint);

        JsonNode discoveryJSON = jsonParser.readTree(discoveryInfo);

        return discoveryJSON;
    }

    /**
     * Exchanges an authorization code for the provider's token response body. A dedicated HTTP
     * client is created, started and stopped within each call. It returns null when the provider
     * answers with a non-200 status.
     */
    static String getTokenResponseStringFromIP(String code,
                                               OIDCIdentityProviderConfig identityProviderInfo,
                                               String callbackEndpoint,
                                               HttpServletRequest request) throws Exception {

        SslContextFactory sslContextFactory = new SslContextFactory();
        HttpClient httpClient = new HttpClient(sslContextFactory);

        // Redirects are not followed, so a redirect from the token endpoint counts as a non-200
        // result instead of being chased.
        httpClient.setFollowRedirects(false);

        // The Jetty client must be started before it can send; the finally block stops it on every
        // exit path, including exceptions.
        httpClient.start();

        try {
            Request tokenRequest = httpClient.POST(OIDCService.getTokenEndpoint(identityProviderInfo));
            tokenRequest.header(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded");
            tokenRequest.header(HttpHeader.ACCEPT, "application/json");


            String decryptedClientSecret = decryptClientSecret(identityProviderInfo);

            Map<String, String> tokenRequestParams = new HashMap<String, String>();
            // The code is encoded here because buildRequestParamsString appends values as they
            // are.
            tokenRequestParams.put(OIDC_QUERY_CODE_PARAM, URLEncoder.encode(code, "UTF-8"));
            tokenRequestParams.put(OIDC_QUERY_CLIENT_ID_PARAM, identityProviderInfo.getClientID());
            tokenRequestParams.put(OIDC_QUERY_CLIENT_SECRET_PARAM,
                    decryptedClientSecret == null ? null : URLEncoder.encode(decryptedClientSecret, "UTF-8"));
            // OAuth 2.0 requires this value to match the redirect URI sent in the authorization
            // request.
            tokenRequestParams.put(OIDC_QUERY_REDIRECT_URI_PARAM,
                    OIDCService.createRedirectUrlOnThisServer(request, callbackEndpoint));
            tokenRequestParams.put(OIDC_QUERY_GRANT_TYPE_PARAM, "authorization_code");
            // Spaces are pre-encoded as %20 for the same reason the code is encoded.
            tokenRequestParams.put(OIDC_QUERY_SCOPE_PARAM, "openid%20profile%20email");

            // Calling getTokenEndpoint here triggers another discovery fetch just for the log
            // line.
            DEBUG_LOGGER.debug("requesting id_token from endpoint '{}' with params '{}'",
                    OIDCService.getTokenEndpoint(identityProviderInfo),
                    tokenRequestParams.keySet());

            ContentResponse tokenResponse =  OIDCService.requestIdToken(tokenRequest, tokenRequestParams);

            // The status check applies only when the response is an HttpContentResponse; otherwise
            // the body is returned whatever its status.
            if(tokenResponse instanceof HttpContentResponse) {
                int responseStatus = ((HttpContentResponse)tokenResponse).getStatus();

                //If we don't get a 200 OK response return
                if(responseStatus != 200) {
                    // The client is stopped in the finally block on this early return as well as on the normal path.
                    return null;
                }

            }

            String tokenResponseString = tokenResponse.getContentAsString();

            DEBUG_LOGGER.trace("token string returned, length {}",
                    tokenResponseString == null ? 0 : tokenResponseString.length());

            return tokenResponseString;
        } finally {
            httpClient.stop();
        }
    }

    /**
     * Returns the part after the delimiter in the configured identity claim, or null. For example,
     * with delim "|" the claim "google|12345" gives "12345" only when "google" is a key in the
     * subject-provider mappings. The claim "a|b|c" gives null.
     */
    static String extractIdentity(DecodedJWT jwt, OIDCIdentityProviderConfig identityProviderInfo, String delim)
    {
        // split takes a regex, so quoting makes a delimiter such as "|" match literally instead of
        // as alternation.
        String delim_regex = Pattern.quote(delim);

        String identity = null;

        String identityAttributeName = identityProviderInfo.getIdentityAttributeName();

        // asString yields null when the claim is absent or not a string, and that leads to a null
        // result.
        String claim = jwt.getClaim(identityAttributeName).asString();

        if(claim != null && claim.contains(delim)) {

            String[] providerAndIdentity = claim.split(delim_regex);

            // A trailing delimiter, as in "google|", yields one part because split drops trailing
            // empty strings, so the result is null.
            if (providerAndIdentity.length == 2) {

                String subjectProvider = providerAndIdentity[0];

                if (identityProviderInfo.getSubjectProviderMappings().containsKey(subjectProvider)) {

                    identity = providerAndIdentity[1];

                }

            }
        }

        return identity;

    }

    /**
     * Writes a plain-text status and message directly to the servlet response. Write failures are
     * logged at debug level and are not rethrown.
     */
    static void reportToResponse(HttpServletResponse response, int code, String message) {

        response.setStatus(code);

        response.setContentType("text/plain");

        try {

            // Flushed but not closed, so the servlet container still owns the output stream.
            PrintWriter writer = new PrintWriter(response.getOutputStream());
            writer.println(message);
            writer.flush();

        } catch (Exception e) {
            DEBUG_LOGGER.debug("failure sending error messages through response {}", response);
        }

    }

    /**
     * Returns the client secret in usable form; if decryption throws SecurityRuntimeException, it
     * logs a warning and returns the configured value unchanged.
     */
    static String decryptClientSecret(OIDCIdentityProviderConfig identityProviderInfo) {

        String clientSecret = identityProviderInfo.getClientSecret();

        String decryptedClientSecret;

        try {
            decryptedClientSecret = MasterSecretManager.getInstance().decryptIfNeeded(clientSecret);
        } catch(SecurityRuntimeException e) {
            LoggingHelpers.warn(LoggerFactory.getLogger(LoggingCategories.DTM.Security.toString()), e);
            decryptedClientSecret = clientSecret;
        }

        return decryptedClientSecret;
    }


    /**
     * Joins entries as key=value separated by "&", following the HashMap's iteration order; an
     * empty map gives an empty string.
     */
    static String buildRequestParamsString(Map<String, String> requestParams) {
        StringBuilder sb = new StringBuilder();

        String delimiter = "";

        for (Map.Entry<String, String> mapEntry : requestParams.entrySet()) {
            sb.append(delimiter+mapEntry.getKey()+"="+mapEntry.getValue());
            delimiter = "&";
        }

        return sb.toString();
    }


    static String secureRandomString() {
        return secureRandomString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each pass adds a random 150-bit number in base 32, up to 30 characters and fewer when
     * leading digits are zero. For length 64, three passes of 30 give 90 characters, which are cut
     * to 64. Length 0 returns an empty string.
     */
    static String secureRandomString(int length) {

        SecureRandom sr = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) {
            sb.append(new BigInteger(150, sr).toString(32));
        }

        return sb.substring(0,  length);

    }

    static String UUIDString() {
        return UUIDString(DEFAULT_RANDOM_STRING_LENGTH);
    }

    /**
     * Each UUID without hyphens adds 32 hex characters, so the default length of 64 takes exactly
     * two UUIDs.
     */
    static String UUIDString(int length) {

        StringBuilder sb = new StringBuilder();

        while (sb.length() < length) {
            sb.append(UUID.randomUUID().toString().replaceAll("-", ""));
        }

        return sb.substring(0,  length);
    }

    /**
     * Cuts the full request URL at the first occurrence of the request URI and keeps that URI's
     * leading slash. If the URI is not found, the full URL is returned.
     */
    static String getRequestUrlWithoutPath(HttpServletRequest httpRequest)
    {
        String requestURL = httpRequest.getRequestURL().toString();
        String requestURI = httpRequest.getRequestURI();
        int index = requestURL.indexOf(requestURI);
        return index < 0 ? requestURL : requestURL.substring(0, index + 1);
    }


    /**
     * Reads the whole resource at the given URI as text. Scanner.next returns tokens split on
     * whitespace and they are appended with no separator, so whitespace between tokens is removed.
     */
    static String readURI(String uri) throws MalformedURLException, IOException, URISyntaxException
    {

        StringBuilder sb = new StringBuilder();
        InputStream is = new URI(uri).toURL().openStream();

        try(Scanner scanner = new Scanner(is)){
            while(scanner.hasNext())
                sb.append(scanner.next());
        } finally {
            // Scanner's close also closes the stream; the explicit close covers the path where
            // Scanner construction itself fails.
            is.close();
        }
        return sb.toString();
    }



    /**
     * Message templates for the field checks below; they fill in the field name, and for a wrong
     * value, the expected and actual values.
     */
    private static String MISSING_ELEMENT = "does not contain required element %s";
    private static String INVALID_ELEMENT = "expected %s on field %s, but is %s";
    private static String ISNULL_ELEMENT = "expected field %s to be non-null, but is null";

    /**
     * Fails when the object has no field with this name.
     */
    static void checkParamMissing(JsonNode node, String paramName) throws SecurityRuntimeException
    {
        if(!node.has(paramName))
            throw new SecurityRuntimeException(String.format(MISSING_ELEMENT, paramName));
    }

    /**
     * Fails when get returns Java null for the field.
     */
    static void checkParamNonNull(JsonNode node, String paramName) throws SecurityRuntimeException
    {
        if(node.get(paramName) == null)
            throw new SecurityRuntimeException(String.format(ISNULL_ELEMENT, paramName));
    }

    /**
     * Expects the field to exist; called alone on an absent field, get returns null and asText
     * throws NullPointerException.
     */
    static void checkParamValid(JsonNode node, String paramName, String expected) throws SecurityRuntimeException
    {
        if(!node.get(paramName).asText().equals(expected))
            throw new SecurityRuntimeException(String.format(INVALID_ELEMENT, expected, paramName, node.get(paramName).asText()));
    }

    /**
     * The checks run in order of presence, then non-null, then value, so checkParamValid only runs
     * once the field is known to exist.
     */
    static void checkParam(JsonNode node, String paramName, String expected) throws SecurityRuntimeException
    {
        checkParamMissing(node, paramName);
        checkParamNonNull(node, paramName);
        checkParamValid(node, paramName, expected);
    }


}
