package com.tibco.ep.security.realm.tropos;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTDecodeException;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.auth0.jwt.interfaces.Verification;
import com.tibco.ep.security.SecurityMessageBundle;
import com.tibco.ep.security.SecurityRuntimeException;
import com.tibco.ep.security.comm.SecureCommunicationServerConfig;
import com.tibco.ep.security.crypto.MasterSecretManager;
import com.tibco.ep.security.realm.AuditHelpers;
import com.tibco.ep.security.realm.ConfigManagedRealm;
import com.tibco.ep.security.realm.FallbackUsingRealm;
import com.tibco.ep.security.realm.PreauthenticatedToken;
import com.tibco.ep.security.realm.RealmConfig;
import com.tibco.ep.security.realm.RoleManager;
import com.tibco.ep.security.trustedhosts.TrustedHostsManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPublicKey;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.DestroyFailedException;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationInfo;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authc.SimpleAuthenticationInfo;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.AuthorizationInfo;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.authz.SimpleAuthorizationInfo;
import org.apache.shiro.authz.UnauthorizedException;
import org.apache.shiro.authz.permission.RolePermissionResolver;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.filter.authc.AuthenticationFilter;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.HttpContentResponse;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@code TroposRealm} authenticates principals from a {@code JSON Web Token} (JWT) and authorizes them
 * using the roles carried in the token.
 * <p>
 *     Signatures are verified with keys from a configured key store. Principals for which no roles
 *     are cached are delegated to the fallback realm.
 * </p>
 */
public class TroposRealm extends FallbackUsingRealm implements ConfigManagedRealm {


    /**
     * A short description of this type of  realm.
     */
    public static final String REALM_DESC = TroposMessageBundle.TROPOS_REALM_DESC;

    /**
     * This header field name appears only in messages. The algorithm itself is read through
     * getAlgorithm.
     */
    private static final String ALG_CLAIM = "alg";

    /**
     * The JWT algorithm claim string for a signature created with an ECDSA P-256 SHA-256 (256) key.
     */
    private static final String ALG_EC256 = "es256";

    /**
     * The JWT algorithm claim string for a signature created with an ECDSA P-384 SHA-384 (384) key.
     */
    private static final String ALG_EC384 = "es384";

    /**
     * The JWT algorithm claim string for a signature created with an ECDSA P-521 SHA-512 (512) key.
     */
    private static final String ALG_EC512 = "es512";

    /**
     * The JWT algorithm claim string for a signature created with a symmetric pre-shared secret key
     * and the SHA-256 (256) cryptographic hash function.
     */
    private static final String ALG_HS256 = "hs256";

    /**
     * The JWT algorithm claim string for a signature created with a  symmetric pre-shared secret key
     * and the SHA-384 cryptographic hash function.
     */
    private static final String ALG_HS384 = "hs384";

    /**
     * The JWT algorithm claim string for a signature created with a symmetric pre-shared secret key
     * and the SHA-512 (512) cryptographic hash function.
     */
    private static final String ALG_HS512 = "hs512";

    /**
     * The JWT algorithm claim string for a signature created with an RSA private key
     * and the SHA-256 (256) cryptographic hash function.
     */
    private static final String ALG_RS256 = "rs256";

    /**
     * The JWT algorithm claim string for a signature created with an RSA private key
     * and the SHA-384 (384) cryptographic hash function.
     */
    private static final String ALG_RS384 = "rs384";

    /**
     * The JWT algorithm claim string for a signature created with an RSA private key
     * and the SHA-512 (512) cryptographic hash function.
     */
    private static final String ALG_RS512 = "rs512";

    /** The issuer of all JWTs that this realm will process. */
    private static final String JWT_ISSUER = "TCC_IdM";

    /** The number of milliseconds after which a loaded key store must be reloaded. */
    private static final long KEYSTORE_RELOAD_TIMEOUT_MS = 1000L * 60  * 60 * 24;

    // Debug logger.
    private static Logger DEBUG_LOGGER = LoggerFactory.getLogger(TroposRealm.class);

    /** The JWT claim used to lookup a user's roles. */
    private static final String TSC_ROLE_CLAIM = "rolX";

    /** The JWT token claim used to find an authenticated user's name. */
    private String identityAttributeName;

    /** The audience a JWT must carry, or null if the audience is not checked. */
    private String jwtAudience;

    /** The key store alias of the shared secret used to verify HMAC-signed JWTs. */
    private String jwtVerificationKeyAlias;

    /** The JWT verification key password, possibly encrypted. */
    private String jwtVerificationKeyPassword;

    /** The JWT verification key store password, possibly encrypted. */
    private String jwtVerificationKeyStorePassword;

    /** The type of the JWT verification key store. */
    private String jwtVerificationKeyStoreType;

    /** The URL from which to load the JWT verification key store. */
    private String jwtVerificationKeyStoreURL;

    /**
     * The millisecond time after which the JWT verification key store must be reloaded.
     */
    private long keyStoreReloadExpirationMS;

    // The JWT verification key store.
    private KeyStore jwtVerificationKeyStore;

    // The mapping from user IDs to cached authorization information.
    private final Map<String,SimpleAuthorizationInfo> cachedRoles = new HashMap<>();

    // The role manager given at initialization, kept for reinitialization on update.
    private RoleManager roleManager;


    /**
     * Initializes this realm.
     *
     * @param  realmConfig             The realm configuration.
     * @param  trustedHostsManager     The {@link TrustedHostsManager} with which this {@code Realm} should
     *                                 participate in trusted hosts checks.
     * @param  roleManager             The {@link RoleManager} which contains the mapping from Shiro roles
     *                                 to grantable permissions of this node.
     *
     * @throws AssertionError  if {@code realmConfig} is {@code null} or is not a {@link TroposRealmConfig}
     * @throws AssertionError  if {@code trustedHostsManager} is {@code null}
     */
    @Override
    public void init(RealmConfig realmConfig, TrustedHostsManager trustedHostsManager, RoleManager roleManager) {
        // These checks run only with assertions enabled. Without them, a null config fails when
        // its name is read, and a wrong type fails at the cast below.
        assert realmConfig != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");
        assert trustedHostsManager != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "trustedHostsManager");
        assert realmConfig instanceof TroposRealmConfig : MessageFormat.format(
            SecurityMessageBundle.REALM_WRONG_CONFIG_TYPE, TroposRealmConfig.class.getName(), realmConfig.getClass().getName());

        TroposRealmConfig troposRealmConfig = (TroposRealmConfig) realmConfig;
        DEBUG_LOGGER.debug("initializing Tropos realm {}", realmConfig.getName());

        // Fields are written under the same lock that validateJWT, getKeyStore and
        // doGetAuthorizationInfo take, so a request never sees a half-applied configuration.
        synchronized (this) {
            // Set the realm name.
            setName(realmConfig.getName());

            // Set up trusted hosts functionality.
            setTrustedHostsManager(trustedHostsManager);
            setRequireTrustedHostMembership(troposRealmConfig.isRequireTrustedHostMembership());

            // Set the realm to fall back to.
            setFallbackAuthenticationRealm(troposRealmConfig.getFallbackAuthenticationRealm());

            // Extract other relevant configuration information.
            identityAttributeName = troposRealmConfig.getIdentityAttributeName();
            // A null audience disables the audience check in validateJWT.
            jwtAudience = troposRealmConfig.getJWTAudience();
            // The alias is used only for HMAC tokens. Public-key tokens find their key by the
            // token's key ID.
            jwtVerificationKeyAlias = troposRealmConfig.getJWTVerificationKeyAlias();
            // A null key password makes getSharedSecret fall back to the key store password.
            jwtVerificationKeyPassword = troposRealmConfig.getJWTVerificationKeyPassword();
            jwtVerificationKeyStorePassword = troposRealmConfig.getJWTVerificationKeyStorePassword();
            jwtVerificationKeyStoreType = troposRealmConfig.getJWTVerificationKeyStoreType();
            // The scheme of this URL decides whether getKeyStore reads the store directly or
            // fetches it over HTTP.
            jwtVerificationKeyStoreURL = troposRealmConfig.getJWTVerificationKeyStoreURL();

            // This will in all cases reload the keystore on the next use.
            jwtVerificationKeyStore = null;

            this.roleManager = roleManager;

            // Configure Shiro permission resolution for this realm.
            setRolePermissionResolver(new RolePermissionResolver() {
                @Override
                public Collection<Permission> resolvePermissionsInRole(String name) {
                    // Permissions are looked up from the role manager on every resolution, so
                    // changes made there take effect without reinitializing.
                    Set<Permission> perms = roleManager.getPermissionsForRole(name);
                    // An unknown role resolves to no permissions rather than null.
                    return perms == null
                        ? Collections.emptyList()
                        : perms;
                }
            });

            // Set up the core Shiro functionality.
            super.init();

        }
        DEBUG_LOGGER.debug("initialized Tropos realm {}", getName());
    }

    /**
     * Updates this realm.
     *
     * @param  realmConfig             The realm configuration.
     *
     * @throws AssertionError  if {@code realmConfig} is {@code null} or is not a {@link TroposRealmConfig}
     */
    @Override
    public void update(RealmConfig realmConfig) {
        assert realmConfig != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

        DEBUG_LOGGER.debug("updating Tropos realm {}", getName());

        // deinit and init run under one lock, and init re-enters it. No token is validated between
        // clearing the store and applying the new settings.
        synchronized (this) {
            // Reinitialize from the new configuration.
            deinit(realmConfig);
            // The current trusted hosts manager and role manager are carried over. Only the realm
            // configuration is new.
            init(realmConfig, getTrustedHostsManager(), roleManager);
        }

        DEBUG_LOGGER.debug("updated Tropos realm {}", getName());
    }

    /**
     * Deinitializes this realm. A previous call to {@link #init(RealmConfig, TrustedHostsManager, RoleManager)}
     * must have been made prior to this call.
     *
     * @param  realmConfig The realm configuration.
     *
     * @throws AssertionError if {@code realmConfig} is {@code null}
     */
    @Override
    public void deinit(RealmConfig realmConfig) {
        assert realmConfig != null : MessageFormat.format(
            SecurityMessageBundle.SECURITY_NULL_VALUE, "realmConfig");

        synchronized (this) {
            // Only the loaded store is dropped, which forces a reload on next use. Cached roles
            // survive deinitialization.
            jwtVerificationKeyStore = null;
        }
    }

    /**
     * Returns the authentication filter that is to be assigned to this realm and should be used to
     * obtain a {@link AuthenticationToken}, which is subsequently passed to the {@code Realm}
     * for authentication.
     *
     * @param  secureCommunicationConfig The current secure communication configuration for this server.
     *
     * @return The authentication filter that should be used with this realm.
     */
    @Override
    public AuthenticationFilter getFilter(SecureCommunicationServerConfig secureCommunicationConfig) {
        synchronized (this) {
            // A new filter is created on each call, bound to this realm.
            return new TroposAuthenticationFilter(this);
        }
    }

    /**
     * Validate and parse a JWT string.
     *
     * @param  jwtString                          The JWT string to check and parse.
     *
     * @return The Shiro principal name associated with this JWT. This corresponds to the value of the
     * JWT's identity attribute.
     *
     * @throws SecurityRuntimeException           If the {@code jwtString} cannot be parsed.
     */
    String validateJWT(String jwtString) throws SecurityRuntimeException {
        // The whole method holds the realm lock, so key store loading and cachedRoles updates for
        // concurrent tokens run one at a time.
        synchronized (this) {
            // Decode the JWT enough to determine what signature the verifier algorithm
            // should use.
            DecodedJWT preValidatedJWT;
            try {
                // Decoding only parses the header and payload. No signature or claim is checked
                // yet, so values read from preValidatedJWT serve only to choose the verification
                // key. JWTDecodeException extends JWTVerificationException, so malformed tokens
                // are caught here too.
                preValidatedJWT = JWT.decode(jwtString);
            } catch (JWTVerificationException e) {
                throw new SecurityRuntimeException(TroposMessageBundle.TROPOS_REALM_JWT_INVALID, e);
            }


            // Get the signature algorithm from the JWT.
            String algorithmName = preValidatedJWT.getAlgorithm();
            // The key ID selects the public key for EC and RSA tokens only. HMAC tokens always use
            // the configured alias.
            String keyID = preValidatedJWT.getKeyId();
            Algorithm algorithm;

            // This check must come before the comparisons below, which would throw
            // NullPointerException on a null name.
            if (algorithmName == null) {
                DEBUG_LOGGER.debug("cannot validate JWT, token is missing required algorithm claim \"{}\"", ALG_CLAIM);
                throw new SecurityRuntimeException(MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, ALG_CLAIM));
            }

            // Names are compared case-insensitively, so "ES256" and "es256" both match. Any name
            // not listed here, such as "none", reaches the final else and is rejected.
            if (algorithmName.equalsIgnoreCase(ALG_EC256)) {
                algorithm = Algorithm.ECDSA256(getECKey(jwtString, algorithmName, keyID));

            } else if (algorithmName.equalsIgnoreCase(ALG_EC384)) {
                algorithm = Algorithm.ECDSA384(getECKey(jwtString, algorithmName, keyID));

            } else if (algorithmName.equalsIgnoreCase(ALG_EC512)) {
                algorithm = Algorithm.ECDSA512(getECKey(jwtString, algorithmName, keyID));

            } else if (algorithmName.equalsIgnoreCase(ALG_HS256)) {
                // The HMAC secret comes from the configured alias, never from anything named in
                // the token.
                algorithm = Algorithm.HMAC256(getSharedSecret(jwtString, algorithmName));

            } else if (algorithmName.equalsIgnoreCase(ALG_HS384)) {
                algorithm = Algorithm.HMAC384(getSharedSecret(jwtString, algorithmName));

            } else if (algorithmName.equalsIgnoreCase(ALG_HS512)) {
                algorithm = Algorithm.HMAC512(getSharedSecret(jwtString, algorithmName));

            } else if (algorithmName.equalsIgnoreCase(ALG_RS256)) {
                algorithm = Algorithm.RSA256(getRSAKey(jwtString, algorithmName, keyID));

            } else if (algorithmName.equalsIgnoreCase(ALG_RS384)) {
                algorithm = Algorithm.RSA384(getRSAKey(jwtString, algorithmName, keyID));

            } else if (algorithmName.equalsIgnoreCase(ALG_RS512)) {
                algorithm = Algorithm.RSA512(getRSAKey(jwtString, algorithmName, keyID));

            } else {
                DEBUG_LOGGER.debug("cannot validate JWT, token uses unsupported algorithm \"{}\"", algorithmName);
                throw new SecurityRuntimeException(MessageFormat.format(TroposMessageBundle.TROPOS_REALM_UNSUPPORTED_SIG_ALG, algorithmName));
            }

            // Validate the JWT itself using the previously-obtained signature algorithm.
            DecodedJWT jwt;
            try {
                // Tokens from any other issuer fail verification. verify also checks the signature
                // and, when present, the exp, nbf and iat claims.
                Verification verifier = JWT.require(algorithm).withIssuer(JWT_ISSUER);
                // A null audience skips the audience check entirely.
                if (jwtAudience != null) {
                    verifier = verifier.withAudience(jwtAudience);
                }

                jwt = verifier.build().verify(jwtString);

            } catch (JWTVerificationException e) {
                throw new SecurityRuntimeException(TroposMessageBundle.TROPOS_REALM_JWT_INVALID, e);
            }

            // Get the Shiro principal from the JWT.
            String shiroPrincipal = jwt.getClaim(identityAttributeName).asString();

            // asString yields null both when the claim is absent and when it is not a string, so
            // either case rejects the token.
            if (shiroPrincipal == null) {
                DEBUG_LOGGER.debug("cannot get principal from JWT, token is missing user ID claim \"{}\"", identityAttributeName);
                throw new SecurityRuntimeException(MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_CLAIM, identityAttributeName));
            }

            // Try to extract TSC roles from the JWT claims.
            String[] tscRoles = null;
            try {
                // A missing claim yields null. A claim that is present but not a string array
                // throws instead.
                tscRoles = jwt.getClaim(TSC_ROLE_CLAIM).asArray(String.class);
            } catch (JWTDecodeException e) {
                // Ignore this exception and move on.
                DEBUG_LOGGER.debug("found TSC roles in JWT \"{}\" claim, but type is not String[]", TSC_ROLE_CLAIM);
            }

            // A token with no roles, or with a malformed role claim, leaves any existing cache
            // entry untouched, so roles from an earlier token for the same principal still apply.
            if (tscRoles != null && tscRoles.length > 0) {
                // Add this principal's roles.
                SimpleAuthorizationInfo si = cachedRoles.get(shiroPrincipal);

                if (si == null) {
                    si = new SimpleAuthorizationInfo();
                    // Nothing in this class removes entries, so the map keeps one entry for every
                    // principal that has ever presented roles.
                    cachedRoles.put(shiroPrincipal, si);
                } else {
                    // The existing entry is reused and its roles are cleared, so the roles of the
                    // newest token replace the earlier ones rather than adding to them.
                    si.getRoles().clear();
                }

                for (String tscRole : tscRoles) {
                    DEBUG_LOGGER.trace("adding TSC role \"{}\" to Shiro principal \"{}\"", tscRole, shiroPrincipal);
                    si.addRole(tscRole);
                }
            } else {
                DEBUG_LOGGER.trace("incoming JWT does not contain any TSC roles in \"{}\" claim", TSC_ROLE_CLAIM);
            }

            return shiroPrincipal;
        }
    }

    /**
     * Get the EC key from the key store for this realm.
     *
     * @param jwtString             The JWT token string.
     * @param algorithmName         The JWT alg claim.
     * @param keyID                 The JWT key ID.
     *
     * @return The EC key.
     */
    private ECKey getECKey(String jwtString, String algorithmName, String keyID) throws SecurityRuntimeException {
        return getPublicKey(jwtString, algorithmName, keyID, ECPublicKey.class);
    }

    /**
     * Get the RSA key from the key store for this realm.
     *
     * @param jwtString             The JWT token string.
     * @param algorithmName         The JWT alg claim.
     * @param keyID                 The JWT key ID.
     *
     * @return The RSA key.
     */
    private RSAKey getRSAKey(String jwtString, String algorithmName, String keyID) throws SecurityRuntimeException {
        return getPublicKey(jwtString, algorithmName, keyID, RSAPublicKey.class);
    }

    /**
     * Get a public key from the keystore designated by this realm's configuration.
     *
     * @param jwtString             The JWT token string.
     * @param algorithmName         The JWT alg claim.
     * @param keyID                 The JWT key ID.
     * @param keyClass              The class of the key to get.
     *
     * @param <T>                   The key type parameter.
     *
     * @return The public key.
     */
    private <T> T getPublicKey(String jwtString, String algorithmName, String keyID,
                               Class<T> keyClass)
        throws SecurityRuntimeException {

        synchronized (this) {
            // The key ID is used directly as the key store alias, so a token without one cannot be
            // checked.
            if (keyID == null) {
                DEBUG_LOGGER.trace("JWT is missing a key ID, cannot look up public key to verify signature");
                throw new SecurityRuntimeException(
                    MessageFormat.format(TroposMessageBundle.TROPOS_REALM_JWT_MISSING_KEY_ID, algorithmName));
            }

            KeyStore keyStore = getKeyStore(jwtString);
            PublicKey pk;

            try {
                // Only trusted certificate entries are considered. Trusted certificates carry no
                // password, hence the null protection parameter.
                if (keyStore.entryInstanceOf(keyID, KeyStore.TrustedCertificateEntry.class)) {
                    KeyStore.TrustedCertificateEntry pke = (KeyStore.TrustedCertificateEntry)
                        keyStore.getEntry(keyID, null);

                    Certificate cert = pke.getTrustedCertificate();

                    if (cert instanceof X509Certificate) {
                        pk = cert.getPublicKey();

                        // The class check keeps, say, an RSA certificate from being handed to an
                        // EC algorithm. A mismatch falls through to the no-entry error.
                        if (keyClass.isInstance(pk)) {
                            DEBUG_LOGGER.debug(
                                "returning serial \"{}\" X509 certificate elliptic curve public key", keyID);
                            // The unchecked cast is backed by the isInstance test above.
                            return (T) pk;
                        }
                    }
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                DEBUG_LOGGER.debug("error reading key store", e);
                throw new SecurityRuntimeException(MessageFormat.format(
                    TroposMessageBundle.TROPOS_REALM_KEYSTORE_READ_ERROR, jwtVerificationKeyStoreType,
                    jwtVerificationKeyStoreURL), e);
            }

            // This is reached when the alias is absent, is not a trusted certificate, does not
            // hold an X.509 certificate, or holds a key of the wrong type.
            DEBUG_LOGGER.debug("key store does not have a public key entry with alias \"{}\"", keyID);
            throw new SecurityRuntimeException(MessageFormat.format(
                TroposMessageBundle.TROPOS_REALM_KEYSTORE_NO_ENTRY, jwtVerificationKeyStoreURL, keyID));
        }
    }

    /**
     * Get the shared secret from the key store for this realm.
     *
     * @param jwtString             The JWT token string.
     * @param algorithmName         The JWT alg claim.
     *
     * @return The encoded shared secret.
     */
    private byte[] getSharedSecret(String jwtString, String algorithmName) throws SecurityRuntimeException {
        synchronized (this) {
            // HMAC verification needs a configured alias, since the token names no secret.
            if (jwtVerificationKeyAlias == null) {
                DEBUG_LOGGER.trace("Tropos realm configuration is missing a key alias, cannot look up shared " +
                    "secret to verify signature");
                throw new SecurityRuntimeException(MessageFormat.format(
                    TroposMessageBundle.TROPOS_REALM_NO_KEY_ALIAS, algorithmName));
            }

            KeyStore keyStore = getKeyStore(jwtString);

            try {
                // Only secret key entries qualify. A certificate under the same alias leads to the
                // no-entry error.
                if (keyStore.entryInstanceOf(jwtVerificationKeyAlias, KeyStore.SecretKeyEntry.class)) {
                    KeyStore.PasswordProtection prot;

                    // Use the key store password when no key password is configured.
                    if (jwtVerificationKeyPassword != null) {
                        // The configured password may be stored encrypted. Only the decrypted form
                        // goes into the protection parameter.
                        prot = new KeyStore.PasswordProtection(MasterSecretManager.getInstance()
                            .decryptIfNeeded(jwtVerificationKeyPassword).toCharArray());

                    } else {
                        prot = new KeyStore.PasswordProtection(MasterSecretManager.getInstance()
                            .decryptIfNeeded(jwtVerificationKeyStorePassword).toCharArray());
                    }

                    // The finally block destroys the protection parameter on success and failure
                    // alike, clearing the password it holds.
                    try {
                        KeyStore.SecretKeyEntry pke = (KeyStore.SecretKeyEntry)
                            keyStore.getEntry(jwtVerificationKeyAlias, prot);

                        // The raw encoded key bytes become the HMAC secret.
                        return pke.getSecretKey().getEncoded();

                    } finally {
                        try {
                            prot.destroy();
                        } catch (DestroyFailedException e) {
                            // Ignore this exception.
                            DEBUG_LOGGER.debug("ignoring error destroying key store entry protection parameter", e);
                        }
                    }

                } else {
                    DEBUG_LOGGER.debug("key store does not have a secret key entry with alias \"{}\"",
                        jwtVerificationKeyAlias);
                    throw new SecurityRuntimeException(MessageFormat.format(
                        TroposMessageBundle.TROPOS_REALM_KEYSTORE_NO_ENTRY, jwtVerificationKeyStoreURL,
                        jwtVerificationKeyAlias));
                }
            } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
                DEBUG_LOGGER.debug("error reading key store", e);
                throw new SecurityRuntimeException(MessageFormat.format(
                    TroposMessageBundle.TROPOS_REALM_KEYSTORE_READ_ERROR, jwtVerificationKeyStoreType,
                    jwtVerificationKeyStoreURL), e);
            }
        }
    }

    /**
     * Get the key store corresponding to the {@link #jwtVerificationKeyStoreURL}.
     *
     * @param jwtString             The JWT token string.
     *
     * @return The current JWT verification key store.
     */
    private KeyStore getKeyStore(String jwtString) throws SecurityRuntimeException {
        // Loading happens under the realm lock, so concurrent callers wait while one of them
        // reloads.
        synchronized (this) {
            // Reload the key store if none is loaded yet or the loaded one has expired.
            if (jwtVerificationKeyStore == null || System.currentTimeMillis() >= keyStoreReloadExpirationMS) {
                // Any scheme other than "http" is read directly through its URL.
                if (!URI.create(jwtVerificationKeyStoreURL).getScheme().equalsIgnoreCase("http")) {
                    // Every scheme except "http" is opened through java.net.URL, including
                    // "https". Only plain "http" goes through the Jetty client below.
                    try (InputStream is = URI.create(jwtVerificationKeyStoreURL).toURL().openStream()) {
                        // The store type comes from configuration. An unknown type throws, and the
                        // catch below reports it as a load error.
                        KeyStore keyStore = KeyStore.getInstance(jwtVerificationKeyStoreType);
                        keyStore.load(is, MasterSecretManager.getInstance()
                            .decryptIfNeeded(jwtVerificationKeyStorePassword).toCharArray());
                        // The store and its expiry are replaced only after load succeeds. After a
                        // failed reload the old store stays referenced, but the expiry stays in
                        // the past, so every later call retries the load and throws until one
                        // succeeds.
                        jwtVerificationKeyStore = keyStore;
                        // The reload timeout is 1000 * 60 * 60 * 24 = 86,400,000 ms. A store
                        // loaded at time T is reloaded on the first use at or after T + 24 h.
                        keyStoreReloadExpirationMS = System.currentTimeMillis() + KEYSTORE_RELOAD_TIMEOUT_MS;

                    } catch (Exception e) {
                        DEBUG_LOGGER.debug(MessageFormat.format(
                            "error loading key store of type \"{0}\" from \"{1}\"", jwtVerificationKeyStoreType,
                            jwtVerificationKeyStoreURL), e);
                        throw new SecurityRuntimeException(
                            MessageFormat.format(TroposMessageBundle.TROPOS_REALM_KEYSTORE_LOAD_ERROR,
                                jwtVerificationKeyStoreType,
                                jwtVerificationKeyStoreURL), e);
                    }
                    return jwtVerificationKeyStore;
                }

                // The key store is being fetched from an HTTP server. Go fetch it.
                HttpClient httpClient = new HttpClient();

                try {
                    // Redirects are not followed, so a 3xx reply fails the status check below
                    // instead of being chased.
                    httpClient.setFollowRedirects(false);
                    // A fresh client is started for each fetch and stopped in the finally block,
                    // whatever the outcome.
                    httpClient.start();

                    Request request = httpClient.newRequest(URI.create(jwtVerificationKeyStoreURL))
                        .method("GET").header("X-Atmosphere-Token", jwtString);

                    ContentResponse response = request.send();

                    // The status and body below are read through HttpContentResponse, so any other
                    // response type is rejected first.
                    if (!(response instanceof HttpContentResponse)) {
                        DEBUG_LOGGER.debug("error fetching JWT verification key store from \"{}\", response type is " +
                                "{}, not {}", jwtVerificationKeyStoreURL, response.getClass().getName(),
                            HttpContentResponse.class.getName());
                        throw new SecurityRuntimeException(MessageFormat.format(
                            TroposMessageBundle.TROPOS_REALM_BAD_KEYSTORE_FETCH_RESPONSE, jwtVerificationKeyStoreURL));
                    }

                    int responseStatus = ((HttpContentResponse) response).getStatus();

                    // Only status 200 is accepted. Any other code, including other 2xx codes, is
                    // rejected.
                    if (responseStatus != 200) {
                        DEBUG_LOGGER.debug("error fetching JWT verification key store from \"{}\", response code is " +
                                "{}, not {}", jwtVerificationKeyStoreURL, responseStatus, 200);
                        throw new SecurityRuntimeException(MessageFormat.format(
                            TroposMessageBundle.TROPOS_REALM_BAD_KEYSTORE_FETCH_RESPONSE,
                            jwtVerificationKeyStoreURL));
                    }

                    try (ByteArrayInputStream bis = new ByteArrayInputStream(
                        ((HttpContentResponse) response).getContent())) {

                        KeyStore keyStore = KeyStore.getInstance(jwtVerificationKeyStoreType);
                        keyStore.load(bis, MasterSecretManager.getInstance()
                            .decryptIfNeeded(jwtVerificationKeyStorePassword).toCharArray());

                        jwtVerificationKeyStore = keyStore;
                        // This uses the same 24 h expiry as the direct-read branch.
                        keyStoreReloadExpirationMS = System.currentTimeMillis() + KEYSTORE_RELOAD_TIMEOUT_MS;
                    }

                } catch (Exception e) {
                    // This catch also receives the SecurityRuntimeExceptions thrown above for a
                    // bad response type or status, so every fetch failure reaches the caller
                    // wrapped as a key store load error.
                    DEBUG_LOGGER.debug(MessageFormat.format(
                        "error loading key store of type \"{0}\" from \"{1}\"", jwtVerificationKeyStoreType,
                        jwtVerificationKeyStoreURL), e);
                    throw new SecurityRuntimeException(
                        MessageFormat.format(TroposMessageBundle.TROPOS_REALM_KEYSTORE_LOAD_ERROR,
                            jwtVerificationKeyStoreType,
                            jwtVerificationKeyStoreURL), e);
                } finally {
                    try {
                        // A failure to stop the client is only logged, so it never hides the
                        // result or exception of the fetch.
                        httpClient.stop();
                    } catch (Exception e) {
                        // Ignore this exception.
                        DEBUG_LOGGER.debug("ignoring error stopping HTTP client", e);
                    }
                }
            }
            // When the loaded store has not expired, it is returned without any I/O.
            return jwtVerificationKeyStore;
        }
    }

    @Override
    protected AuthenticationInfo doGetAuthenticationInfo(AuthenticationToken token) throws AuthenticationException {
        synchronized (this) {
            if (!supports(token)) {
                DEBUG_LOGGER.debug("authentication info fetch failure, unsupported authentication token type {}",
                    token.getClass().getName());
                throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
            }

            UsernamePasswordToken upToken = (UsernamePasswordToken) token;

            // Has this JWT's principal already been processed?
            if (cachedRoles.containsKey(upToken.getUsername()) && token instanceof PreauthenticatedToken) {
                // Reject the token if the trusted hosts check fails.
                if (getTrustedHostsManager().checkTrustStatus(
                    isRequireTrustedHostMembership(), false, true, upToken, getName())
                    == TrustedHostsManager.TrustStatus.REJECTED) {
                    throw new AuthenticationException(SecurityMessageBundle.REALM_INVALID_CREDENTIALS);
                }
                // No credentials are carried, because the principal was accepted when its JWT was
                // validated.
                return new SimpleAuthenticationInfo(upToken.getUsername(), null, getName());
            }

            // Everything else goes to the fallback-using parent, including a PreauthenticatedToken
            // for a principal without cached roles.
            return super.doGetAuthenticationInfo(token);
        }
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, String permission) {
        return isPermitted(principals, permissionStringToPermission(permission));
    }

    @Override
    public boolean isPermitted(PrincipalCollection principals, Permission permission) {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            return getFallbackAuthenticationRealm().isPermitted(principals, permission);
        }

        return isPermitted(principals, permission, info);
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, String... permissions) {
        return isPermitted(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean[] isPermitted(PrincipalCollection principals, List<Permission> permissions) {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            return getFallbackAuthenticationRealm().isPermitted(principals, permissions);
        }

        boolean[] result;

        // A null or empty list gives an empty result array.
        if (permissions != null && !permissions.isEmpty()) {
            int size = permissions.size();
            int i = 0;
            result = new boolean[size];

            for (Permission p : permissions) {
                // Each denied permission is audited on its own.
                result[i++] = isPermitted(principals, p, info);
            }
        } else {
            result = new boolean[0];
        }

        return result;
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, String... permissions) {
        return isPermittedAll(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public boolean isPermittedAll(PrincipalCollection principals, Collection<Permission> permissions) {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            return getFallbackAuthenticationRealm().isPermittedAll(principals, permissions);
        }

        // A null or empty collection counts as fully permitted. The loop stops at the first
        // denial, so only that denial is audited.
        if (permissions != null && !permissions.isEmpty()) {
            for (Permission p : permissions) {
                if (!isPermitted(principals, p, info)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void checkPermission(PrincipalCollection principals, String permission) throws AuthorizationException {
        checkPermission(principals, permissionStringToPermission(permission));
   }

    @Override
    public void checkPermission(PrincipalCollection principals, Permission permission)
        throws AuthorizationException {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            getFallbackAuthenticationRealm().checkPermission(principals, permission);
        } else {
            checkPermission(principals, permission, info);
        }
    }

    @Override
    public void checkPermissions(PrincipalCollection principals, String... permissions) throws AuthorizationException {
        checkPermissions(principals, permissionStringArrayToPermissionList(permissions));
    }

    @Override
    public void checkPermissions(PrincipalCollection principals, Collection<Permission> permissions)
        throws AuthorizationException {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            getFallbackAuthenticationRealm().checkPermissions(principals, permissions);

        } else if (permissions != null && !permissions.isEmpty()) {
            for (Permission p : permissions) {
                checkPermission(principals, p, info);
            }
        }
    }

    /**
     * Verifies that {@code info} grants the specified permission.
     *
     * @param subjectIdentifier             The subject identifier to check.
     * @param permission                    The permission to check permissions against.
     * @param info                          The permission info to check.
     */
    private void checkPermission(PrincipalCollection subjectIdentifier, Permission permission, AuthorizationInfo info)
        throws AuthorizationException {
        if (!isPermitted(subjectIdentifier, permission, info)) {
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
        }
    }

    /**
     * Resolves a permission string to a Shiro permission.
     *
     * @param perm The permission string.
     *
     * @return The Shiro permission.
     */
    private Permission permissionStringToPermission(String perm) {
        return getPermissionResolver().resolvePermission(perm);
    }

    /**
     * Resolves a Shiro permission list from an array of permission names.
     *
     * @param perms permission names to resolve
     *
     * @return list of Shiro permissions
     */
    private List<Permission> permissionStringArrayToPermissionList(String[] perms) {
        // A null or empty array gives an empty, immutable list.
        if (perms != null && perms.length > 0) {
            List<Permission> permList = new ArrayList<>(perms.length);
            for (String perm : perms) {
                permList.add(permissionStringToPermission(perm));
            }
            return permList;
        }

        return Collections.emptyList();
    }

    /**
     * Checks whether {@code info} grants the specified permission, auditing a failure.
     *
     * The check is delegated through reflection to the inherited
     * {@code isPermitted(Permission, AuthorizationInfo)} method.
     *
     * @param subjectIdentifier             The subject identifier to check.
     * @param permission                    The permission to check permissions against.
     * @param info                          The permission info to check.
     *
     * @return true if the info has permission for the given permission otherwise false.
     */
    private boolean isPermitted(PrincipalCollection subjectIdentifier, Permission permission, AuthorizationInfo info) {
        // A null info denies and audits the permission.
        if (info == null) {
            AuditHelpers.auditAuthorizationFailure(getName(), subjectIdentifier, permission);
            return false;
        }

        boolean res = false;

        // Find the nearest declaration of isPermitted(Permission, AuthorizationInfo) in the class hierarchy.
        Method m = null;
        // The search starts at the runtime class, so an override in a subclass is found before the
        // ancestor's declaration.
        Class<?> c = getClass();

        while (c != null) {
            try {
                // getDeclaredMethod sees only methods declared on that exact class, so the loop
                // walks up the hierarchy until the two-argument overload is found. setAccessible
                // is needed because that method is not public.
                m = c.getDeclaredMethod("isPermitted", Permission.class, AuthorizationInfo.class);
                m.setAccessible(true);
            } catch (NoSuchMethodException e) {
                // Each miss moves to the superclass. After Object, c becomes null and the loop
                // ends with m still null.
                c = c.getSuperclass();
                continue;
            }
            break;
        }

        // This denial and the one for a reflection failure below are not audited. Only a false
        // answer from the method itself is.
        if (m == null) {
            DEBUG_LOGGER.debug("internal error: no isPermitted method found");
            return false;
        }

        try {
            // Anything the invoked method throws arrives wrapped in InvocationTargetException and
            // is treated as a denial.
            res = (boolean) m.invoke(this, permission, info);

        } catch (IllegalAccessException | InvocationTargetException e) {
            DEBUG_LOGGER.debug("internal error: unexpected error from isPermitted: {}", e.toString());
            return false;
        }

        if (!res) {
            AuditHelpers.auditAuthorizationFailure(getName(), subjectIdentifier, permission);
        }

        return res;
    }

    @Override
    public boolean hasRole(PrincipalCollection principals, String roleIdentifier) {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            return getFallbackAuthenticationRealm().hasRole(principals, roleIdentifier);
        }
        return hasRole(principals, roleIdentifier, info);
    }

    @Override
    public boolean[] hasRoles(PrincipalCollection principals, List<String> roleIdentifiers) {
        // If there is no TSC-specific authorization information, defer to the fallback realm.
        AuthorizationInfo info = getAuthorizationInfo(principals);

        if (info == null) {
            return getFallbackAuthenticationRealm().hasRoles(principals, roleIdentifiers);
        }

        boolean[] result;

        // A null or empty list gives an empty result array. Each missing role is audited.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty()) {
            int size = roleIdentifiers.size();
            int i = 0;
            result = new boolean[size];
            for (String roleName : roleIdentifiers) {
                result[i++] = hasRole(principals, roleName, info);
            }
        } else {
            result = new boolean[0];
        }

        return result;
    }

    @Override
    public boolean hasAllRoles(PrincipalCollection principals, Collection<String> roleIdentifiers) {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            return getFallbackAuthenticationRealm().hasAllRoles(principals, roleIdentifiers);
        }

        // A null or empty collection counts as holding all roles. The loop stops at the first
        // missing role.
        if (roleIdentifiers != null && !roleIdentifiers.isEmpty()) {
            for (String roleName : roleIdentifiers) {
                if (!hasRole(principals, roleName, info)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void checkRole(PrincipalCollection principals, String role) throws AuthorizationException {
        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            getFallbackAuthenticationRealm().checkRole(principals, role);
        } else {
            checkRole(principals, role, getAuthorizationInfo(principals));
        }
    }

    @Override
    public void checkRoles(PrincipalCollection principals, Collection<String> roles)
        throws AuthorizationException {

        AuthorizationInfo info = getAuthorizationInfo(principals);

        // If there is no TSC-specific authorization information, defer to the fallback realm.
        if (info == null) {
            getFallbackAuthenticationRealm().checkRoles(principals, roles);

        } else if (roles != null && !roles.isEmpty()) {
            for (String roleName : roles) {
                checkRole(principals, roleName, info);
            }
        }
    }

    /**
     * Verifies that the specified role exists in the information stored in {@code info}.
     *
     * @param subjectIdentifier             The subject identifier to check.
     * @param role                          The role to check.
     * @param info                          The role information to check.
     */
    private void checkRole(PrincipalCollection subjectIdentifier, String role, AuthorizationInfo info) {
        if (!hasRole(subjectIdentifier, role, info)) {
            throw new UnauthorizedException(SecurityMessageBundle.REALM_PERMISSION_DENIED);
        }
    }

    /**
     * Verifies that the user represented by {@code subjectIdentifier} has the role specified in {@code roleIdentifier} by
     * checking against the role information stored in {@code info}.
     *
     * @param subjectIdentifier              Identifier representing the user, in some sense, to check validity against.
     * @param roleIdentifier                 The string representation of the role.
     * @param info                           The authorization info to check.
     *
     * @return Whether or not the user has a certain role.  Returns true if it does, false if it does not.
     */
    private boolean hasRole(PrincipalCollection subjectIdentifier, String roleIdentifier, AuthorizationInfo info) {
        // Only a failed check is audited.
        boolean res = hasRole(roleIdentifier, info);
        if (!res) {
            AuditHelpers.auditRoleMembershipFailure(getName(), subjectIdentifier, roleIdentifier);
        }

        return res;
    }

    @Override
    protected AuthorizationInfo doGetAuthorizationInfo(PrincipalCollection principals) {
        // Principals recorded under this realm's name come first. Otherwise the primary principal
        // is used, which may have come from another realm. Principals must be Strings, or the cast
        // throws ClassCastException.
        Collection realmPrincipals = principals.fromRealm(getName());
        String principal = (String) (realmPrincipals.isEmpty() ? principals.getPrimaryPrincipal() : realmPrincipals.iterator().next());
        AuthorizationInfo info;

        // The lookup holds the lock because validateJWT changes the map.
        synchronized (this) {
            info = cachedRoles.get(principal);

            if (info == null) {
                DEBUG_LOGGER.trace("No TSC roles found for principal \"{}\", delegating authorization to fallback realm", principal);
            }
        }

        // A null result makes every public authorization method below defer to the fallback realm.
        return info;
    }

    /**
     * Returns the JWT audience required by this realm.
     * @return the JWT audience required by this realm, or null if none is required.
     */
    public String getJWTAudience() {
        return jwtAudience;
    }

    /**
     * Return the identity attribute name.
     * @return the identity attribute name.
     */
    String getIdentityAttributeName() {
        return identityAttributeName;
    }

    /**
     * Return the verification key alias.
     * @return the verification key alias.
     */
    String getJWTVerificationKeyAlias() {
        return jwtVerificationKeyAlias;
    }

    /**
     * Return the verification key password.
     * @return the verification key password.
     */
    String getJWTVerificationKeyPassword() {
        return jwtVerificationKeyPassword;
    }

    /**
     * Return the verification key store password.
     * @return the verification key store password.
     */
    String getJWTVerificationKeyStorePassword() {
        return jwtVerificationKeyStorePassword;
    }

    /**
     * Return the verification key store type.
     * @return the verification key store type.
     */
    String getJWTVerificationKeyStoreType() {
        return jwtVerificationKeyStoreType;
    }

    /**
     * Return the verification key store URL.
     * @return the verification key store URL.
     */
    String getJWTVerificationKeyStoreURL() {
        return jwtVerificationKeyStoreURL;
    }

    /**
     * Return the cached roles.
     * @return the cached roles.
     */
    Map<String, SimpleAuthorizationInfo> getCachedRoles() {
        // This returns the live map, not a copy. Writes elsewhere in this class happen under the
        // realm lock.
        return cachedRoles;
    }

    /**
     * Return the loaded verification key store.
     * @return the loaded verification key store.
     */
    KeyStore getJWTVerificationKeyStore() {
        // This reads the field without taking the realm lock.
        return jwtVerificationKeyStore;
    }

    /**
     * Expire the cached JWT key store.
     */
    void expireJWTVerificationKeyStore() {
        // Setting the expiry one second in the past makes both the >= test in getKeyStore and the
        // < test in isJWTVerificationKeyStoreStale treat the store as expired. The loaded store
        // itself is kept until the next getKeyStore call replaces it.
        keyStoreReloadExpirationMS = System.currentTimeMillis() - 1000;
    }

    /**
     * Tests whether the current JWT verification key store should be considered stale.
     *
     * @return true if the current JWT verification key store should be considered stale
     */
    boolean isJWTVerificationKeyStoreStale() {
        // This test is strict, while getKeyStore reloads at >=. When the current time equals the
        // expiry exactly, getKeyStore reloads, yet this method still reports the store as not
        // stale.
        return keyStoreReloadExpirationMS < System.currentTimeMillis();
    }
}
