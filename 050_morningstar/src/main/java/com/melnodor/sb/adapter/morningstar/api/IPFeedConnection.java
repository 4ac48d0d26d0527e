package com.melnodor.sb.adapter.morningstar.api;

import com.melnodor.sb.adapter.morningstar.IMorningStarAdapter;
import com.melnodor.sb.adapter.morningstar.ipfeed.GetIPFeedFactory;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedBlockPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlAdminPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlCommandPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlFunctionPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedControlReplyPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedDataPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedKeepAlivePacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedPacket;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedPacketHeader;
import com.melnodor.sb.adapter.morningstar.ipfeed.IPFeedTypes;
import com.melnodor.sb.operator.Operator.LogLevel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.DataFormatException;

/**
 * Handles the socket connection to the Morningstar iPfeed server.
 */
public class IPFeedConnection
{
    private IPFeedDataPacketToTuple ipFeedDataPacketToTuple;
    private IMorningStarAdapter morningStarAdapter;
    private IIPFeedPacketCapture ipFeedPacketCapture;
    /**
     * Atomic so that stop() called from another thread is seen by the run and process loops.
     */
    private AtomicBoolean running = new AtomicBoolean(true);
    
    private String[] servers;
    private int sleepWaitSeconds;
    private String account;
    private String password;
    private int sendBufferSize = 1048;
    private int receiveBufferSize = 2048;
    private boolean useBroadcastApi = true;
    private boolean useCompression = true;
    
    private Socket socket;
    private Selector readSelector;
    private Selector writeSelector;
    
    /**
     * Constructor.
     * @param morningStarAdapter The adapter surrounding this object.
     * @param sleepWaitSeconds Time in seconds to wait between retry connecting if connection is broken. 
     */
    public IPFeedConnection(IMorningStarAdapter morningStarAdapter,
            IIPFeedPacketCapture ipFeedPacketCapture, int sleepWaitSeconds,
            String[] servers, int sendBufferSize, int receiveBufferSize,
            boolean useBroadcastApi, boolean useCompression, String account, String password)
    {
        this.morningStarAdapter = morningStarAdapter;
        this.ipFeedPacketCapture = ipFeedPacketCapture;
        this.sleepWaitSeconds = sleepWaitSeconds;
        this.servers = servers;
        this.sendBufferSize = sendBufferSize;
        this.receiveBufferSize = receiveBufferSize;
        this.useBroadcastApi = useBroadcastApi;
        this.useCompression = useCompression;
        this.account = account;
        this.password = password;
        this.ipFeedDataPacketToTuple = new IPFeedDataPacketToTuple(morningStarAdapter);
    }
    
    /**
     * Connect to a server and process messages from the server.  If the connection is broken autmatically reconnect.
     */
    public void run()
    {
        // Run a loop to connect to our server.  If the connection is broken attempt to reconnect.
        while (shouldRun())
        {
            // openConnection returns true only when it has connected, so process() never runs on a
            // dead socket.
            if (openConnection())
            {
                process();
                
                // If still connected, close the api then close our connection.  
                if (isConnected())
                {
                    stopApi();
                }
                
                closeConnection();
                
                // Release the selectors opened for this connection.
                try
                {
                    readSelector.close();
                    writeSelector.close();
                }
                catch (IOException e)
                {
                    morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, e, "Close Connection Error", 
                            new String[] {"Error", e.getMessage()});
                }
            }
            
            // InterruptedException is swallowed, so an interrupt does not end this loop; only
            // stop() does. A stop() during the wait takes effect once the sleep ends.
            try
            {
                // Wait in seconds before we try reconnecting.
                if (shouldRun())
                {
                    morningStarAdapter.getStatusPort().onStatus(LogLevel.INFO, "Connection Retry", 
                            new String[] {"ReconnectInterval", "" + sleepWaitSeconds});
                    Thread.sleep(sleepWaitSeconds * 1000);    
                }
            }
            catch (InterruptedException e)
            {
                // Ignore temporarily.
            }
        }
    }
    
    /**
     * Open a connection to the iPfeed server.  
     * The server string list can contain multiple servers, use the first server we can make a connection to.
     * @return true when there is a connection.
     */
    private boolean openConnection()
    {
        // Loop through all the servers and attempt to make a connection.  
        for (int i = 0; i < servers.length; i++)
        {
            String host;
            int port;
            
            String hostPort = servers[i];
            // Each entry must be "host:port". The text before the first colon is the host and the
            // rest is parsed as the port, so "h:9000" gives host "h" and port 9000.
            int colonIndex = hostPort.indexOf(':');
            
            host = hostPort.substring(0, colonIndex);
            
            String portString = hostPort.substring(colonIndex + 1);
            port = Integer.parseInt(portString);
            
            try
            {
                morningStarAdapter.getStatusPort().onStatus(LogLevel.INFO, "Connecting", 
                        new String[] {"Host", host, "Port", "" + port});
                
                // Create socket with the address.
                InetSocketAddress ipFeedServerAddress = new InetSocketAddress(host, port);
                SocketChannel socketChannel = SocketChannel.open();
                this.socket = socketChannel.socket();
                // Buffer sizes are set before connecting, so the receive size can take part in
                // setting up the TCP connection.
                this.socket.setSendBufferSize(this.sendBufferSize);
                this.socket.setReceiveBufferSize(this.receiveBufferSize);
                
                // Set socket to non-blocking mode.
                socketChannel.configureBlocking(false);
                
                // Initiate socket connection.
                socketChannel.connect(ipFeedServerAddress);
                
                // Wait for the connection to finish.
                int waitCount = 0;
                // Polls every 100 ms. Once the count passes 50 (about 5 seconds), the IOException
                // below moves on to the next server.
                while (!socketChannel.finishConnect()) 
                {
                    waitCount ++;
                    
                    try
                    {
                        Thread.sleep(100);
                    }
                    catch (InterruptedException e)
                    {
                        // Ignore this.
                    }
                    
                    // If we need to wait more than 5 seconds, give up on this server.
                    if (waitCount > 50)
                    {
                        throw new IOException("Failed waiting for socket to finish connecting"); 
                    }
                }

                // Open selectors read and write.
                readSelector = Selector.open();
                writeSelector = Selector.open();
                socketChannel.register(readSelector, SelectionKey.OP_READ);
                socketChannel.register(writeSelector, SelectionKey.OP_WRITE);
                
                if (!isConnected())
                {
                    // We are still not connected.
                    return false;
                }
                
                // We have made a connected.
                morningStarAdapter.getStatusPort().onStatus(LogLevel.INFO, "Connected", 
                        new String[] {"Host", host, "Port", "" + port});
                return true;
            }
            catch (IOException e)
            {
                morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, e, "Connection Error", 
                        new String[] {"Error", e.getMessage(), "Host", host, "Port", "" + port});
                
                // Release the channel of the failed attempt.
                try
                {
                    if (socket != null)
                    {
                        socket.close();
                    }
                }
                catch (IOException ce)
                {
                    // Ignore this.
                }
            }
            
            // This pause runs only after a failed attempt; a successful attempt has already
            // returned.
            try
            {
                if (shouldRun())
                {
                    // Wait before trying the next server.
                    Thread.sleep(100);
                }
            }
            catch (InterruptedException e)
            {
                // Ignore this temporarily.
            }
        }
        
        return false;
    }
    
    /**
     * Send initial commands included starting the Morningstar API. Read bytes from the socket, create a packet,
     * process the packet, then continue with any remaining bytes.  
     */
    private void process()
    {
        // After we are connected send the initial commands.
        sendInitialCommands();
        
        // Create a byte buffer to hold data.
        ByteBuffer readBuffer = ByteBuffer.allocate(Short.MAX_VALUE);
                
        while (isConnected() && shouldRun())
        {
            // After a read error the socket is closed, so the loop condition fails and process()
            // returns. A read that times out with no data still returns true and passes through
            // the flip and compact below harmlessly.
            if (!this.readData(readBuffer))
            {
                // Error.
                continue;
            }
             
            // Set position back to 0 to start reading the buffer.               
            readBuffer.flip();
            // Consumes only whole packets. Any trailing partial packet stays between position and
            // limit.
            processIPFeedPacket(readBuffer);
            
            // Compact packet so next to be fully stored if we don't have all the data.
            readBuffer.compact();
        }
    }
    
    /**
     * Process the a ByteBuffer containing at least 1 packet.  Allow for data in the buffer beyond just 1 packet.
     * The data size is assumed to be from the first byte read.  The first byte(s) read need to produce the total size.  
     * If we don't have enough data to read the size then return and saved it for the next iteration.  
     * If we don't have the entire packet in the buffer then reset our position back to the start of the packet.
     * If we have enough data then continue creating a packet and send it for processing.
     * @param rawData
     */
    public void processIPFeedPacket(ByteBuffer rawData)
    {
        // A header is 8 bytes, so at least one byte beyond the header must be buffered before
        // parsing starts. A buffer holding exactly 8 bytes is left for the next read.
        while (rawData.remaining() > 8)
        {
            // Mark our current location in the buffer so we can reset for the next iteration.  
            // This way we won't lose the previous data.
            rawData.mark();
            
            IPFeedPacketHeader ipFeedPacketHeader = GetIPFeedFactory.readIPFeedPacketHeader(rawData);
            if (ipFeedPacketHeader == null)
            {
                // We didn't have enough data to create the header. Reset the position to where we started.
                rawData.reset();
                return;
            }
            
            // The header size includes the 8 header bytes. A packet of size 120 needs 112 more
            // bytes after the header.
            if (rawData.remaining() < ipFeedPacketHeader.getSize() - 8)
            {
                // We don't have all the packet data.  Reset the position to where we started.
                rawData.reset();
                return;
            }
            
            try
            {
                IPFeedDataPacket ipFeedDataPacket = GetIPFeedFactory.readIPFeedDataPacket(rawData, ipFeedPacketHeader);
                
                if (ipFeedDataPacket != null)
                {
                    if (ipFeedDataPacket instanceof IPFeedBlockPacket)
                    {
                        IPFeedBlockPacket ipFeedBlockPacket = (IPFeedBlockPacket)ipFeedDataPacket;
                    
                        if (ipFeedBlockPacket.getPackets() != null)
                        {
                            // A block packet carries several packets, and each one is dispatched
                            // on its own.
                            for (IPFeedDataPacket blockPacket : ipFeedBlockPacket.getPackets())
                            {
                                forEachIPFeedPacket(blockPacket);
                            }
                        }
                    }
                    else if (ipFeedDataPacket instanceof IPFeedDataPacket)
                    {
                        forEachIPFeedPacket(ipFeedDataPacket);
                    }
                    else
                    {
                        morningStarAdapter.getStatusPort().getLogger().warn(
                                "Received an unknow packet type with sequence number {}", 
                                ipFeedDataPacket.getHeader().getPacketSequenceNumber());
                    }

                    if (this.ipFeedPacketCapture != null)
                    {
                        this.ipFeedPacketCapture.CaptureReceivePacket(rawData);
                    }
                }
            }
            catch (DataFormatException dfe)
            {
                morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, dfe, "Process Packet Error", 
                        new String[] {"Error", dfe.getMessage()});
                
                // Close the connect since there must have been an error in the data.  
                closeConnection();
                
                return;
            }
        }
    }
    
    private void forEachIPFeedPacket(IPFeedDataPacket ipFeedPacket)
    {
        // Packets that carry data become tuples. Control packets without data are only logged at
        // DEBUG level, and unmatched kinds are ignored.
        if (ipFeedPacket.getData() != null)
        {
            this.ipFeedDataPacketToTuple.sendDataPacketTuple(ipFeedPacket.getData());
            
            // An admin reconnect message restarts the API on the same socket by resending the
            // whole startup sequence.
            if (ipFeedPacket.getData().getMessageType() == TapiDefTypes.TF_MSG_TYPE.TF_MSG_TYPE_ADMIN
                    && ipFeedPacket.getData().getSecurityType().value() == TapiDefTypes.TF_MSG_ADMIN_TYPE.TF_MSG_ADMIN_RECONNECT.value())
            {
                // If the server is asking us to reconnect we should reissue our startup commands.
                sendInitialCommands();
            }
        }
        else
        {
            if (ipFeedPacket instanceof IPFeedControlReplyPacket)
                morningStarAdapter.getStatusPort().onStatus(LogLevel.DEBUG, "Command Reply Packet", 
                        new String[] { "OriginalPacketNum", "" + ((IPFeedControlReplyPacket)ipFeedPacket).getPacketNumber(), 
                                       "ReplyCode", "" + ((IPFeedControlReplyPacket)ipFeedPacket).getValue(),
                                       "Text", ((IPFeedControlReplyPacket)ipFeedPacket).getText()});
            else if (ipFeedPacket instanceof IPFeedControlAdminPacket)
                morningStarAdapter.getStatusPort().onStatus(LogLevel.DEBUG, "Admin Packet", 
                        new String[] { "Type", "" + ((IPFeedControlAdminPacket)ipFeedPacket).getControlType() });
            else if (ipFeedPacket instanceof IPFeedControlCommandPacket)
                morningStarAdapter.getStatusPort().onStatus(LogLevel.DEBUG, "Command Packet", 
                        new String[] { "Command", ((IPFeedControlCommandPacket)ipFeedPacket).getCommand() });
            else if (ipFeedPacket instanceof IPFeedControlFunctionPacket)
                morningStarAdapter.getStatusPort().onStatus(LogLevel.DEBUG, "Function Packet", 
                        new String[] { "Code", "" + ((IPFeedControlFunctionPacket)ipFeedPacket).getFunctionCode() });
            else if (ipFeedPacket instanceof IPFeedKeepAlivePacket)
                morningStarAdapter.getStatusPort().onStatus(LogLevel.DEBUG, "Keep Alive Packet", 
                        new String[] { "Response", "" + ((IPFeedKeepAlivePacket)ipFeedPacket).getTimestamp() });
        }
    }
    
    /**
     * Is this object connected as a socket.
     * @return true is the connection is valid.
     */
    public boolean isConnected()
    {
        // socket is null until the first connection attempt, so this is false before then.
        return (socket != null && socket.isConnected() && !socket.isClosed());
    }

    /**
     * Close the socket connection.
     */
    private void closeConnection() 
    {
        // Safe to call more than once; a socket that is already closed is left alone.
        if (isConnected())
        {
            try
            {
                // Close the socket since we have a connection.
                socket.close();
                morningStarAdapter.getStatusPort().onStatus(LogLevel.INFO, "Connection Closed", new String[] {});
            }
            catch (IOException e)
            {
                morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, e, "Close Connection Error", 
                        new String[] {"Error", e.getMessage()});
            }
        }       
    }
    
    private void sendInitialCommands()
    {
        // Initialization is sent first, ahead of the decoding and flag commands. The results of
        // these sends are not checked.
        startApi();
        
        // Tell Morningstar how we want numbers to be decoded.
        // NoFracToDouble means a number will NOT be converted to an IEEE floating point value.
        //                   (this is the way they send data over the wire)
        // FracToDouble means a number will be converted to an IEEE floating point on recv.
        IPFeedPacket controlAdminPacket = GetIPFeedFactory.createIPFeedControlAdminPacket(IPFeedTypes.TCPIP_CTADMIN_CODE.NoFracToDouble);
        sendData(controlAdminPacket);
        
        if (this.useBroadcastApi)
        {
            // Broadcast Protocol Call.
            IPFeedPacket setNewsFlag = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetNewsFlag(-1, 0);
            sendData(setNewsFlag);
        }
        
        // Get the TApi version of the API.
        IPFeedPacket getVersionPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiGetVersion();
        sendData(getVersionPacket);
    }
    
    private boolean startApi()
    {
        // The receive buffer size given to the socket is also passed to the API.
        IPFeedPacket ipFeedPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiInitialize(this.receiveBufferSize, 
                this.useBroadcastApi, this.useCompression, this.account, this.password);
        
        return sendData(ipFeedPacket);
    }
    
    private boolean stopApi()
    {
        IPFeedPacket shutDownPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiShutDown();
        
        return sendData(shutDownPacket);
    }

    public boolean sendCommand(String command)
    {
        IPFeedPacket controlCommandPacket = GetIPFeedFactory.createIPFeedControlCommandPacket(command);
        
        return sendData(controlCommandPacket);
    }
    
    public boolean sendRequestDouble(boolean needsDoubleConversion)
    {
        IPFeedPacket controlAdminPacket = null;
        
        if (needsDoubleConversion)
        {
            // NoFracToDouble means a number will NOT be converted to an IEEE floating point value.
            // FracToDouble means a number will be converted to an IEEE floating point on recv.
            // (Default is NoFracToDouble)
            controlAdminPacket = GetIPFeedFactory.createIPFeedControlAdminPacket(IPFeedTypes.TCPIP_CTADMIN_CODE.FracToDouble);
        }
        else
        {
            controlAdminPacket = GetIPFeedFactory.createIPFeedControlAdminPacket(IPFeedTypes.TCPIP_CTADMIN_CODE.NoFracToDouble);
        }
        
        return sendData(controlAdminPacket);
    }
    
    public boolean sendSetMarketFlag(int securityType, int flags)
    {
        IPFeedPacket setMarketFlagPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetMarketFlag(securityType, flags);
        
        return sendData(setMarketFlagPacket);
    }
    
    public boolean SendSetNewsFlag(int securityType, int flags)
    {
        IPFeedPacket setNewsFlagPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetNewsFlag(securityType, flags);
        
        return sendData(setNewsFlagPacket);
    }
    
    public boolean SendSetMessageFlag(int securityType, int flags)
    {
        IPFeedPacket setMessageFlagPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetMessageFlag(securityType, flags);
        
        return sendData(setMessageFlagPacket);
    }
    
    public boolean SendSetSecurityFlag(int securityType, int flags)
    {
        IPFeedPacket setSecurityFlagPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetSecurityFlag(securityType, flags);
        
        return sendData(setSecurityFlagPacket);
    }
    
    public boolean SendSetFieldFlag(int securityType, int flags)
    {
        IPFeedPacket setFieldFlagPacket = GetIPFeedFactory.createIPFeedControlFunctionPacket_TApiSetFieldFlag(securityType, flags);
        
        return sendData(setFieldFlagPacket);
    }
    
    private boolean readData(ByteBuffer readBuffer)
    {
        try 
        {
            // Wait up to 100 milliseconds for the socket to become readable.
            readSelector.select(100);
            
            Set<SelectionKey> keys = readSelector.selectedKeys();
            Iterator<SelectionKey> keyIter = keys.iterator();

            // A selector never clears its selected-key set on its own. Without the remove below,
            // the key would stay selected on later selects.
            while (keyIter.hasNext()) 
            {
                // Use the key, and remove it from the set of keys.
                SelectionKey key = (SelectionKey) keyIter.next();

                // If the packet ready to be read?
                if (key.isReadable())
                {
                    SocketChannel socketChannel = (SocketChannel) key.channel();
                    
                    // Appends at the buffer's position after any leftover partial packet. It reads
                    // only as much as the remaining space allows.
                    if (socketChannel.read(readBuffer) < 0)
                    {
                        throw new IOException("Connection closed by server");
                    }
                }
                
                keyIter.remove();
            }
            
            return true;
        }
        catch (IOException e)
        {
            morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, e, "Read Error", 
                    new String[] {"Error", e.getMessage()});
            
            // Close the connect since there must have been an error in the data.
            closeConnection();
            
            return false;
        }
    }
    
    
    private boolean sendData(IPFeedPacket ipFeedPacket)
    {
        if (isConnected())
        {
            try
            {
                // Waits up to 100 ms for the socket to become writable.
                writeSelector.select(100);
                
                Set<SelectionKey> keys = writeSelector.selectedKeys();
                Iterator<SelectionKey> keyIter = keys.iterator();
                boolean sent = false;

                while (keyIter.hasNext()) 
                {
                    SelectionKey key = (SelectionKey) keyIter.next();
                    keyIter.remove();

                    if (key.isWritable())
                    {
                        SocketChannel socketChannel = (SocketChannel) key.channel();
                        
                        // Convert the packet into a ByteBuffer then send it to the ipFeedServer.
                        ByteBuffer sentBuffer = ipFeedPacket.convertToByteBuffer();
                        
                        if (this.ipFeedPacketCapture != null)
                        {
                            this.ipFeedPacketCapture.CaptureSendPacket(sentBuffer);
                        }
    
                        socketChannel.write(sentBuffer);
                        
                        // Finish a partly written packet, waiting up to 100 ms each time for room.
                        while (sentBuffer.hasRemaining())
                        {
                            if (writeSelector.select(100) == 0)
                            {
                                throw new IOException("Timed out sending packet");
                            }
                            keys.remove(key);
                            socketChannel.write(sentBuffer);
                        }
                        
                        sent = true;
                    }
                }

                return sent;
            }
            catch (Exception e)
            {
                // Errors are reported only while running. After stop() the connection is closed
                // without a status message.
                if (shouldRun())
                {
                    morningStarAdapter.getStatusPort().onStatus(LogLevel.ERROR, e, "Send Error", 
                            new String[] {"Error", e.getMessage()});
                }
                
                // Close the connect since there must have been an error in the data.
                closeConnection();
            }
        }

        // Also returned when not connected, without trying to send.
        return false;
    }
    
    /**
     * Query should run state.
     * @return false to stop the continuous run loop.
     */
    public boolean shouldRun()
    {
        // Checked on every pass of the run, connect-retry and process loops. Because reads time
        // out after 100 ms, a stop is noticed shortly after it is requested.
        return this.running.get();
    }
    
    /**
     * Stop the running process.
     */
    public void stop()
    {
        // This does not close the socket directly. run() sends the shutdown and closes the
        // connection once process() sees the flag.
        running.set(false);
    }
}
