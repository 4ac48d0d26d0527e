package com.melnodor.sb.client;

import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * Tuple IO over a non-blocking socket channel.
 * 
 */
public class SocketChannelWrapper implements TupleIO
{
    private final SocketChannel channel;
    private final Selector readSelector, writeSelector;
    private final long writeOpenTimeout, readTimeout;
    private boolean haMode = false;
    private static final String BAD_EOF_MESSAGE = "Unexpected end of file during write";

    /**
     * Create a new _socket channel wrapper.
     * 
     * @param c
     * @throws IOException
     */
    public SocketChannelWrapper(SocketChannel c, long writeTO, long readTO) throws IOException
    {
        channel = c;
        writeOpenTimeout = writeTO;
        readTimeout = readTO;
        readSelector = Selector.open();
        writeSelector = Selector.open();
        channel.configureBlocking(false);
        channel.register(readSelector, SelectionKey.OP_READ);
        channel.register(writeSelector, SelectionKey.OP_WRITE);
    }

    /**
     * Create a new _socket channel wrapper.
     * 
     * @param hostname
     * @param port
     * @param openTO
     * @param readTO
     * @param haOn 
     * @throws IOException
     */
    public SocketChannelWrapper(String hostname, int port, long openTO, long readTO, boolean haOn) throws IOException
    {
        final InetSocketAddress addr = new InetSocketAddress(hostname, port);
        haMode = haOn;
        writeOpenTimeout = openTO;
        readTimeout = readTO;
        channel = SocketChannel.open(addr);
        readSelector = Selector.open();
        writeSelector = Selector.open();
        channel.configureBlocking(false);
        channel.finishConnect();
        if (channel.isConnectionPending())
        {
            Selector openSelector = null;
            try
            {
                // This blocks up to the time-out, so that's OK.
                openSelector = Selector.open();
                channel.register(openSelector, SelectionKey.OP_CONNECT);
                select(openSelector, writeOpenTimeout);
                if (!channel.isConnected())
                {
                    throw new IOException("Timed out connecting to " + addr);
                }
                if (ClientProperties.SO_KEEPALIVE)
                {
                    channel.socket().setKeepAlive(true);
                }
                if (Msg.debug2())
                {
                    Msg.debug2("keepalive: {0}", channel.socket().getKeepAlive());
                }
            }
            finally
            {
                Util.close(openSelector);
            }
        } 
        channel.register(readSelector, SelectionKey.OP_READ);
        channel.register(writeSelector, SelectionKey.OP_WRITE);
    }

    /**
     * Create a new _socket channel wrapper over an open channel, with the given settings.
     */
    public SocketChannelWrapper(SocketChannel c, ClientSettings settings) throws IOException
    {
        this(c, settings.getOpenTimeoutMS(), 0);
        haMode = settings.isHaMode();
        channel.socket().setTcpNoDelay(settings.getTcpNoDelay());
    }

    /**
     * Create a new _socket channel wrapper connected to the given host and port, with the given settings.
     */
    public SocketChannelWrapper(String hostname, int port, ClientSettings settings) throws IOException
    {
        this(hostname, port, settings.getOpenTimeoutMS(), 0, settings.isHaMode());
        channel.socket().setTcpNoDelay(settings.getTcpNoDelay());
    }

    /**
     * Check if the channel is open, throwing an EOFException if not.
     * 
     * @throws EOFException
     */
    @Override
    public void checkOpen() throws EOFException
    {
        if (channel == null || !channel.isOpen())
        {
            throw new EOFException("Connection is closed");
        }
    }

    // ***************** public methods ******************

    public void close() throws IOException
    {
        if (channel != null)
        {
            Util.close(channel);
            Util.close(readSelector);
            Util.close(writeSelector);
        }
    }

    /** 
     * Common code for read
     * use select to make a timed read
     * @throws SocketTimeoutException on read timeout
     * @throws EOFException on EOF read from the channel
     */
    public int read(ByteBuffer buf, long timeOutMS) throws IOException
    {
        // use select to make a timed read
        int numRead = select(readSelector, timeOutMS);
        if (numRead == 0)
        {
            throw new SocketTimeoutException(Msg.format("Configured server quiescent time of {0} MS exceeded",
                                                        readTimeout));
        }
        if (numRead < 0)
        {
            return numRead; // treat like we read a -1, which we will do when channels are closed
        }

        // we have data to read!
        numRead = 0;

        buf.clear();
        while (numRead == 0)
        {
            checkOpen();
            numRead = channel.read(buf);
            if (numRead < 0)
            {
                throw new EOFException("EOF read on channel");
            }
        }
        buf.flip();
        return numRead;
    }

    /**
     * Perform a select on the given selector, waiting at most the given timeout value.
     * 
     * @param selector
     * @param timeOutMS
     * @return the number of keys that have become ready
     * @throws IOException
     */
    private int select(Selector selector, long timeOutMS) throws IOException
    {
        try
        {
            int ret = selector.select(timeOutMS);
            if (ret > 0)
            {
                cleanSelectorKeys(selector);
            }
            if (ret == 0 && !selector.isOpen())
            {
                throw new EOFException(Msg.format("Selector closed while waiting for timeout of {0}", timeOutMS));
            }
            return ret;
        }
        catch (CancelledKeyException e)
        {
            /* The selection key has been cancelled. */
            throw new EOFException(e.getMessage());
        }
        catch (ClosedSelectorException e)
        {
            /* The selector has been closed. */
            throw new EOFException(e.getMessage());
        }
    }

    private void cleanSelectorKeys(Selector s)
    {
        if (s != null && s.isOpen())
        {
            if (s.selectedKeys() != null)
            {
                s.selectedKeys().clear();
            }
        }
    }

    /**
     * Write fully to the _socket channel.
     * 
     * @param buf
     * @throws IOException
     */
    @Override
    public void writeFully(ByteBuffer buf) throws IOException
    {
        int numWritten = 0;
        numWritten = channel.write(buf);
        if (numWritten < 0)
        {
            throw new EOFException(BAD_EOF_MESSAGE);
        }

        while (buf.remaining() > 0)
        {
            if (writeOpenTimeout > 0)
            {
                numWritten = select(writeSelector, writeOpenTimeout);
                if (haMode && numWritten == 0)
                {
                    throw new SocketTimeoutException();
                }
            }
            numWritten = channel.write(buf);
            if (numWritten < 0)
            {
                throw new EOFException(BAD_EOF_MESSAGE);
            }
        }
    }

    /**
     * Read until the buffer is full, then flip it for reading.
     *
     * @param timeOutMS the most time to take, in milliseconds
     * @throws SocketTimeoutException if the buffer is not full in time
     * @throws EOFException on EOF read from the channel
     */
    public void readFully(ByteBuffer buf, long timeOutMS) throws IOException
    {
        final long deadline = System.currentTimeMillis() + timeOutMS;
        while (buf.hasRemaining())
        {
            checkOpen();
            if (channel.read(buf) < 0)
            {
                throw new EOFException("EOF read on channel");
            }
            if (buf.hasRemaining())
            {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0 || select(readSelector, left) == 0 && System.currentTimeMillis() >= deadline)
                {
                    throw new SocketTimeoutException(Msg.format("No complete message within {0} MS", timeOutMS));
                }
            }
        }
        buf.flip();
    }

    /**
     * Write all of the buffer's remaining bytes.
     *
     * @param timeOutMS the most time to take, in milliseconds
     * @throws SocketTimeoutException if the bytes cannot all be written in time
     */
    public void writeFully(ByteBuffer buf, long timeOutMS) throws IOException
    {
        final long deadline = System.currentTimeMillis() + timeOutMS;
        while (buf.hasRemaining())
        {
            checkOpen();
            if (channel.write(buf) < 0)
            {
                throw new EOFException(BAD_EOF_MESSAGE);
            }
            if (buf.hasRemaining())
            {
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0 || select(writeSelector, left) == 0 && System.currentTimeMillis() >= deadline)
                {
                    throw new SocketTimeoutException(Msg.format("Could not write within {0} MS", timeOutMS));
                }
            }
        }
    }

    public SocketChannel getChannel()
    {
        return channel;
    }
}
