/*
 * Builds SSL socket factories and contexts for the client. makeSSLContext loads a JKS keystore
 * file to supply the client's own keys and leaves trust to the platform defaults.
 * makeClientSSLContext sets up trust only, using either the default trust store or the logging
 * CertificateChecker. The initSSL variants wrap either the default factory or a keystore context
 * in a factory, logging its default cipher suites. Every checked security or I/O failure is
 * rethrown as a StreamBaseException.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class SSLUtils
{
    public static final String TRUST_ALGORITHM = "sunx509";
    private static boolean printCerts = false;

    /**
     * Debugging trust manager: it accepts any client chain, and accepts a server chain as long as
     * each certificate is within its validity dates, without checking signatures or a path to a
     * trusted root.
     */
    public static class CertificateChecker implements X509TrustManager
    {
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException
        {
            Msg.notice("Got {0} certs for auth type {1}", (certs == null) ? 0 : certs.length, authType);
        }

        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException
        {
            Msg.notice("Got {0} certs for auth type {1}", (certs == null) ? 0 : certs.length, authType);
            for (X509Certificate c : certs)
            {
                // Throws CertificateExpiredException or CertificateNotYetValidException, both
                // CertificateExceptions, when the current time is outside the certificate's
                // validity period, which fails the handshake.
                c.checkValidity();
                Msg.notice("cert issuer: " + c.getIssuerX500Principal());
            }
        }

        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }

    public static SSLSocketFactory initSSL() throws StreamBaseException
    {
        SSLSocketFactory fact = (SSLSocketFactory) SSLSocketFactory.getDefault();
        Msg.debug("default cipher suites: " + Arrays.asList(fact.getDefaultCipherSuites()));
        return fact;
    }

    // use a custom keystore and password
    public static SSLSocketFactory initSSL(String keystore, String keyPass) throws StreamBaseException
    {
        SSLContext context = makeSSLContext(keystore, keyPass);

        SSLSocketFactory fact = context.getSocketFactory();
        Msg.debug("default cipher suites: " + Arrays.asList(fact.getDefaultCipherSuites()));
        return fact;
    }

    /**
     * Client SSL context that uses the standard trust manager.
     */
    public static SSLContext makeClientSSLContext() throws StreamBaseException
    {
        return makeClientSSLContext(false);
    }

    public static SSLContext makeClientSSLContext(boolean debug) throws StreamBaseException
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");

            // for debugging, use our simple certificate checker that only checks validity
            if (debug)
            {
                // Null key managers mean this context presents no client certificate; the null
                // SecureRandom lets the provider pick its default.
                context.init(null, new TrustManager[] { new CertificateChecker() }, null);
            }
            else
            {

                KeyStore ks;
                ks = KeyStore.getInstance("JKS");
                TrustManagerFactory tmFactory = TrustManagerFactory.getInstance("SunPKIX");
                ks.load(null);
                // Passing a null KeyStore makes the factory fall back to the platform's default
                // trust store.
                tmFactory.init((KeyStore) null);
                context.init(null, tmFactory.getTrustManagers(), null);
            }
            return context;
        }
        catch (KeyManagementException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (KeyStoreException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (GeneralSecurityException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (IOException ex)
        {
            throw new StreamBaseException(ex);
        }
    }

    public static SSLContext makeSSLContext(String keystore, String keyPass) throws StreamBaseException
    {
        Msg.debug("keystore: {0}", keystore);
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            KeyStore ks = KeyStore.getInstance("JKS");
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");

            // try-with-resources closes the file even when load fails, e.g. on a wrong passphrase.
            try (FileInputStream in = new FileInputStream(keystore))
            {
                // keyPass must be non-null; the same passphrase unlocks the store here and
                // recovers the private keys at kmf.init below.
                ks.load(in, keyPass.toCharArray());
            }
            if (printCerts)
            {
                // Logs each alias with its certificate and chain as a debug aid when printCerts is
                // set.
                Enumeration<String> aliases = ks.aliases();
                while (aliases.hasMoreElements())
                {
                    String alias = aliases.nextElement();
                    Msg.debug("keystore has alias: {0}", alias);
                    Certificate cert = ks.getCertificate(alias);
                    Certificate[] chain = ks.getCertificateChain(alias);
                    Msg.debug("cert: {0}, chain {0}", cert, chain);
                }
            }
            kmf.init(ks, keyPass.toCharArray());
            // Null trust managers make the context check the server against the default trust
            // store, so only the client's identity comes from the keystore file.
            context.init(kmf.getKeyManagers(), null, null);

            return context;
        }
        catch (KeyManagementException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (NoSuchAlgorithmException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (KeyStoreException ex)
        {
            throw new StreamBaseException(ex);
        }
        catch (GeneralSecurityException ex)
        {
            // Catches the remaining security exceptions, such as UnrecoverableKeyException from
            // kmf.init or CertificateException from load; the more specific catches above wrap in
            // the same way.
            throw new StreamBaseException(ex);
        }
        catch (IOException ex)
        {
            throw new StreamBaseException(ex);
        }
    }

}
