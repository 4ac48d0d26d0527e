/*
 * Tests the Tropos realm with a JCEKS key store served by the loopback identity provider. setUp
 * stores a random 32-byte HMAC-SHA256 secret under the alias jwt, serves the store at /keystore,
 * and loads a configuration that names that URL, password and alias. It then binds a security
 * manager for the realm. request() passes a token in the filter's JWT header with a new subject,
 * and token() signs with any key, so a test can use the served secret or another one. The mapping
 * tests load or remove a role-to-privilege configuration around the realm.
 */
package com.tibco.ep.security.realm.tropos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.kabira.platform.switchconfig.Version;
import com.tibco.ep.security.realm.IdentityProviderStandIn;
import com.tibco.ep.security.realm.ShiroRealmRegistry;
import com.tibco.ep.testing.framework.Configuration;

import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Collections;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A Tropos realm set up from its configuration: its filter checks the JWT bearer token of a request
 * against the key in the verification key store it fetches (through the Jetty client) from the
 * identity provider, and logs in the user the token names, with the token's roles.
 */
public class TroposRealmTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IdentityProviderStandIn idp;
    private Version security;
    private TroposRealm realm;
    private final byte[] secret = secret();

    private static byte[] secret() {
        byte[] b = new byte[32];
        new SecureRandom().nextBytes(b);
        return b;
    }

    @Before
    public void setUp() throws Exception {
        idp = new IdentityProviderStandIn();
        KeyStore keyStore = KeyStore.getInstance("JCEKS");
        // Loading from null creates an empty store, which the entry is then added to.
        keyStore.load(null, null);
        // The entry and the store share the password storepass, which the configuration names as
        // well.
        keyStore.setEntry("jwt", new KeyStore.SecretKeyEntry(new SecretKeySpec(secret, "HmacSHA256")),
            new KeyStore.PasswordProtection("storepass".toCharArray()));
        ByteArrayOutputStream store = new ByteArrayOutputStream();
        keyStore.store(store, "storepass".toCharArray());
        idp.serve("/keystore", store.toByteArray());
        security = IdentityProviderStandIn.loadSecurityConfiguration(tmp.getRoot(),
            "LocalAuthenticationRealm = { name = users, initialPrincipals = [] },"
            + " TroposAuthenticationRealm = { name = tropos, fallbackAuthenticationRealmName = users,"
            + " jwtVerificationKeyStoreURL = \"" + idp.base() + "/keystore\", jwtVerificationKeyStorePassword = storepass,"
            + " jwtVerificationKeyAlias = jwt }");
        // The realm is found by its configured name, so the configuration must be loaded first.
        realm = (TroposRealm) ShiroRealmRegistry.getInstance().getRealm("tropos");
        ThreadContext.bind(new DefaultSecurityManager(realm));
    }

    @After
    public void tearDown() {
        ThreadContext.remove();
        Configuration.remove(security);
        idp.close();
    }

    private boolean request(String token, HttpServletResponse response) throws Exception {
        ThreadContext.unbindSubject();
        // The token goes in the header named by TroposAuthenticationFilter.JWT_TOKEN_HEADER, with
        // no request parameters.
        return ((TroposAuthenticationFilter) realm.getFilter(null)).onAccessDenied(
            IdentityProviderStandIn.request(Collections.singletonMap(TroposAuthenticationFilter.JWT_TOKEN_HEADER, token),
                Collections.emptyMap()), response);
    }

    private static String token(byte[] key) {
        // Issuer TCC_IdM, the user name bob in the uname claim, and the operator role in the array
        // claim rolX, signed with HMAC-SHA256 under the given key.
        return JWT.create().withIssuer("TCC_IdM").withClaim("uname", "bob").withArrayClaim("rolX", new String[] { "operator" })
            .sign(Algorithm.HMAC256(key));
    }

    @Test
    public void aValidTokenLogsItsUserInWithItsRoles() throws Exception {
        assertTrue(request(token(secret), IdentityProviderStandIn.response()));
        assertEquals("bob", SecurityUtils.getSubject().getPrincipal());
        assertTrue(SecurityUtils.getSubject().hasRole("operator"));
    }

    @Test
    public void theRolesStillGrantTheirPrivilegesAfterTheRealmIsUpdated() throws Exception {
        // The mappings are loaded before the realm update and removed in finally, so later tests
        // do not inherit them.
        Version mappings = IdentityProviderStandIn.loadSecurityConfiguration(tmp.getRoot(),
            "RoleToPrivilegeMappings = { privileges = { operator = [ { privilege = ADMIN_RUN_COMMAND } ] } }");
        try {
            for (com.kabira.platform.switchconfig.Config c : security.getConfigs()) {
                if (c instanceof TroposRealmConfig) {
                    // Updating the realm with its own configuration must keep the role mappings in
                    // force.
                    realm.update((TroposRealmConfig) c);
                }
            }
            assertTrue(request(token(secret), IdentityProviderStandIn.response()));
            // operator maps to ADMIN_RUN_COMMAND, and the test expects that privilege to permit
            // display.
            assertTrue(SecurityUtils.getSubject().isPermitted("display"));
        } finally {
            Configuration.remove(mappings);
        }
    }

    @Test
    public void aRoleLosesThePrivilegesOfAMappingThatIsRemoved() throws Exception {
        // The mapping is loaded and removed at once, so the token still carries the role but the
        // role grants nothing.
        Configuration.remove(IdentityProviderStandIn.loadSecurityConfiguration(tmp.getRoot(),
            "RoleToPrivilegeMappings = { privileges = { operator = [ { privilege = ADMIN_RUN_COMMAND } ] } }"));
        assertTrue(request(token(secret), IdentityProviderStandIn.response()));
        assertFalse(SecurityUtils.getSubject().isPermitted("display"));
    }

    @Test
    public void aTokenSignedWithAnotherKeyIsRefused() throws Exception {
        HttpServletResponse response = IdentityProviderStandIn.response();
        // A new random secret differs from the stored one, so the signature check fails; this
        // filter answers with 400, not 401.
        assertFalse(request(token(secret()), response));
        assertEquals(400, response.getStatus());
        assertFalse(SecurityUtils.getSubject().isAuthenticated());
    }
}
