/*
 * Tests the OpenID Connect realm end to end against a loopback identity provider. setUp serves a
 * discovery document and a JWKS holding the public half of a new RSA key. It loads a configuration
 * with a local fallback realm and an OIDC realm, builds an OIDCAPI and a filter from it, and binds
 * a security manager for the realm to the thread. Each test acts out a callback: it registers a
 * pending authentication under a new state and a one-time token under a code, then calls the
 * filter's onAccessDenied. tearDown unbinds the thread, removes the configuration and stops the
 * server.
 */
package com.tibco.ep.security.realm.oidc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.kabira.platform.switchconfig.Config;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.realm.IdentityProviderStandIn;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.testing.framework.Configuration;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.apache.shiro.web.filter.authc.BasicHttpAuthenticationFilter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An OpenID Connect realm set up from its configuration: its filter swaps the authorization code
 * of a callback for an ID token at the identity provider's token endpoint (found through the
 * discovery document), checks the token's signature with the provider's published key, its issuer
 * and audience, and logs in the user the token names.
 */
public class OIDCRealmTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IdentityProviderStandIn idp;
    private Version security;
    private OIDCAPI api;
    private OIDCAuthFilter filter;
    /**
     * Generated for each test instance, so every test has its own provider key.
     */
    private final KeyPair signing = rsa();

    private static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) {
            // Wraps the checked exceptions of key generation so that rsa() can initialise a field.
            throw new AssertionError(e);
        }
    }

    /**
     * JWKS wants unsigned big-endian bytes. toByteArray adds a leading zero byte when the top bit
     * is set, so a 2048-bit modulus comes back as 257 bytes and loses that byte here. An exponent
     * of 65537 gives the three bytes 01 00 01 and is left as it is.
     */
    private static String base64url(BigInteger i) {
        byte[] b = i.toByteArray();
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b);
    }

    @Before
    public void setUp() throws Exception {
        idp = new IdentityProviderStandIn();
        String base = idp.base();
        // The issuer is the server's base URL, so a token passes the issuer check only if it
        // carries that same string.
        idp.serve("/.well-known/openid-configuration", ("{\"issuer\":\"" + base + "\",\"authorization_endpoint\":\"" + base
            + "/authorize\",\"token_endpoint\":\"" + base + "/token\",\"jwks_uri\":\"" + base + "/jwks\"}")
            .getBytes(StandardCharsets.UTF_8));
        RSAPublicKey key = (RSAPublicKey) signing.getPublic();
        // The key ID k1 matches the kid that idToken writes into every token.
        idp.serve("/jwks", ("{\"keys\":[{\"kty\":\"RSA\",\"use\":\"sig\",\"kid\":\"k1\",\"n\":\"" + base64url(key.getModulus())
            + "\",\"e\":\"" + base64url(key.getPublicExponent()) + "\"}]}").getBytes(StandardCharsets.UTF_8));
        security = IdentityProviderStandIn.loadSecurityConfiguration(tmp.getRoot(),
            "LocalAuthenticationRealm = { name = users, initialPrincipals = [] },"
            + " OIDCAuthenticationRealm = { name = oidc, fallbackAuthenticationRealmName = users, identityProviders = {"
            + " idp = { documentDiscoveryURL = \"" + base + "/.well-known/openid-configuration\", clientID = sbd,"
            + " clientSecret = s3cret, identityAttributeName = email } } }");
        // Finds the OIDC realm's config among the loaded ones and builds the API from its identity
        // providers.
        for (Config c : security.getConfigs()) {
            if (c instanceof OIDCRealmConfig) {
                api = new OIDCAPI();
                // The prefix lv/ is the same one given to the filter below.
                api.init(300, null, "lv/", ((OIDCRealmConfig) c).getIdentityProviders());
            }
        }
        filter = new OIDCAuthFilter(api, new BasicHttpAuthenticationFilter(), "lv/");
        // The realm is looked up by its configured name, oidc, so the configuration has to be
        // loaded before this line.
        ThreadContext.bind(new DefaultSecurityManager(ShiroRealmRegistry.getInstance().getRealm("oidc")));
    }

    @After
    public void tearDown() {
        ThreadContext.remove();
        Configuration.remove(security);
        idp.close();
    }

    /**
     * Signs with RS256 under key ID k1 and audience sbd, the configured client ID. The token
     * carries the email claim that is configured as the identity attribute. The key and the issuer
     * are parameters, so a test can make either one wrong.
     */
    private String idToken(KeyPair key, String issuer) {
        return JWT.create().withKeyId("k1").withIssuer(issuer).withAudience("sbd").withClaim("email", "alice@example.com")
            .sign(Algorithm.RSA256((RSAPublicKey) key.getPublic(), (RSAPrivateKey) key.getPrivate()));
    }

    /** The identity provider's callback with code and state, after the login was initiated. */
    private boolean callback(String code, String idToken, HttpServletResponse response) throws Exception {
        // Registers the new state as pending for provider idp, as starting a login would, before
        // the provider is told which token to give for the code.
        String state = OIDCService.generateState();
        api.getPendingAuthentications().put(state, OIDCAPI.PendingAuthentication.newInstance("idp", 300));
        idp.issue(code, idToken);
        Map<String, String[]> parameters = new HashMap<>();
        parameters.put("code", new String[] { code });
        parameters.put("state", new String[] { state });
        // Unbinding the subject makes the filter start from a new, unauthenticated subject.
        ThreadContext.unbindSubject();
        return filter.onAccessDenied(IdentityProviderStandIn.request(Collections.emptyMap(), parameters), response);
    }

    @Test
    public void aTokenSignedByTheProviderLogsItsUserIn() throws Exception {
        assertTrue(callback("c1", idToken(signing, idp.base()), IdentityProviderStandIn.response()));
        assertEquals("alice@example.com", SecurityUtils.getSubject().getPrincipal());
    }

    @Test
    public void aForgedOrForeignTokenIsRefused() throws Exception {
        HttpServletResponse response = IdentityProviderStandIn.response();
        // A token signed by a key that the JWKS does not publish must fail with 401 and leave no
        // user logged in.
        assertFalse(callback("c2", idToken(rsa(), idp.base()), response));
        assertEquals(401, response.getStatus());
        assertFalse(SecurityUtils.getSubject().isAuthenticated());

        response = IdentityProviderStandIn.response();
        // The right key with another issuer must also be refused. A new code is used because each
        // code is given out only once.
        assertFalse(callback("c3", idToken(signing, "http://elsewhere"), response));
        assertEquals(401, response.getStatus());
    }
}
