/*
 * Provides blocking tuple I/O over an SSL socket, since SSLSocket cannot be used with channels and
 * selectors. The constructor connects, using a keystore-backed context from SSLUtils when the URI
 * names a keystore. It then starts the handshake and blocks until a listener reports it complete,
 * so reads and writes begin only on a finished session. writeFully and read go straight through
 * the socket's streams using the ByteBuffer's backing array, so they need array-backed buffers.
 */
package com.melnodor.sb.client;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Msg;

import java.io.EOFException;
import java.io.IOException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Special case socket wrapper for the SSL case.  This is needed because the SSLSocket
 * does not support the NIO stuff in Socket Channel, selectors, etc.
 */
public class SSLSocketWrapper implements TupleIO
{
    private SSLSocket sock;
    /**
     * Set by the handshake listener; volatile so the constructor's wait loop sees a write made on
     * the listener's thread.
     */
    private volatile boolean handshakeDone = false;

    public SSLSocketWrapper(StreamBaseURI uri) throws StreamBaseException, UnknownHostException, IOException
    {
        assert uri.isSSL();
        String hostname = uri.getHost();
        int port = uri.getPort();
        // A keystore in the URI switches to client authentication; otherwise the default factory
        // and its trust settings are used.
        boolean clientAuth = uri.getKeystore() != null;

        if (!clientAuth)
        {
            sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(hostname, port);
        }
        else
        {
            String keystore = uri.getKeystore();
            String keypass = uri.getKeystorePassphrase();
            SSLContext context = SSLUtils.makeSSLContext(keystore, keypass);
            SSLSocketFactory fct = context.getSocketFactory();
            sock = (SSLSocket) fct.createSocket(hostname, port);
            sock.setNeedClientAuth(true);
        }

        sock.addHandshakeCompletedListener(new HandshakeCompletedListener() {

            public void handshakeCompleted(HandshakeCompletedEvent event)
            {
                Msg.debug ("handshake completed");
                handshakeDone = true;
                // The flag is set before notify, so a notify that arrives before the constructor
                // starts waiting is not lost: the loop then sees true and never calls wait.
                synchronized (SSLSocketWrapper.this)
                {
                    SSLSocketWrapper.this.notify();
                }
            }
        });

        if (ClientProperties.SO_KEEPALIVE)
        {
            sock.setKeepAlive(true);
        }

        if (Msg.debug2())
        {
            Msg.debug2("keepalive: {0}", sock.getKeepAlive());
        }

        // start the handshake, and then "join", i.e. "wait" to make sure it finished
        try
        {
            sock.startHandshake();
        }
        catch (IOException ex)
        {
            // Closing here keeps the connected socket from being left open when the constructor
            // throws.
            sock.close();
            throw ex;
        }
        synchronized (this)
        {
            while (!handshakeDone)
            {
                try
                {
                    // Interrupts are swallowed and the loop waits again, so the constructor
                    // returns only after the handshake listener has run.
                    this.wait();
                }
                catch (InterruptedException ex)
                {
                    // intentionally blank
                }
            }
        }
        Msg.debug("finished handshaking");
    }

    public void close() throws IOException
    {
        sock.close();
    }

    public void writeFully(ByteBuffer buf) throws IOException
    {
        byte[] b = buf.array();
        if (Msg.debug2())
        {
            Msg.debug2("writing: {0} remaining: {1}", buf, buf.remaining());
        }
        sock.getOutputStream().write(b, buf.arrayOffset() + buf.position(), buf.remaining());
        sock.getOutputStream().flush();
    }

    public int read(ByteBuffer buf, long timeOutMS) throws IOException
    {
        buf.clear();
        byte[] b = buf.array();
        int pos = buf.arrayOffset();
        int len = buf.remaining();
        Msg.debug2("about to read from {0} to {1}", pos, len);
        int nread = sock.getInputStream().read(b, pos, len);
        if (nread < 0)
        {
            return nread;
        }
        // The buffer was cleared to position 0, so limiting it to nread leaves exactly the bytes
        // just read; e.g. a 4096-byte buffer that receives 120 bytes ends with position 0 and
        // limit 120.
        buf.limit(nread);
        return nread;
    }

    public void checkOpen() throws EOFException
    {
        if (sock.isClosed())
        {
            throw new EOFException("SSL socket is closed");
        }
    }
}
