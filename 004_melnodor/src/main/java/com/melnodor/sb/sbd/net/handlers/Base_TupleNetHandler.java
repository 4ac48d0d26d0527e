/*
 * Frames incoming binary tuple packets and enqueues them. needMoreData scans length-prefixed
 * packets starting at the buffer position and counts the complete ones in batchCount and
 * batchLength, growing the buffer when a header or body is cut off. process then hands the buffer
 * to the enqueue processor. The processor walks those counted packets one by one, reads each
 * header, resolves the target stream from a 16-byte hash, and enqueues under the lock of that
 * stream's parallel root. Afterwards process moves the buffer past the whole batch, resets both
 * counters, and returns the same handler for the next data.
 */
package com.melnodor.sb.sbd.net.handlers;

import com.melnodor.sb.NotSupportedException;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.runtime.Enqueuer;
import com.melnodor.sb.runtime.ParallelModule;
import com.melnodor.sb.runtime.StreamInfo;
import com.melnodor.sb.sbd.DequeueContext;
import com.melnodor.sb.sbd.net.ChannelBuffer;
import com.melnodor.sb.sbd.net.HttpRequestMessage;
import com.melnodor.sb.sbd.net.NetServer;
import com.melnodor.sb.sbd.net.StreamBaseHTTPServer;
import com.melnodor.sb.util.Msg;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Base_TupleNetHandler extends Base_BinaryNetHandler {
    private static final Logger logger = LoggerFactory.getLogger(new Object(){}.getClass().getEnclosingClass());

    @Override
    public String getName() {
        return "X-SB";
    }
    
    /**
     * moveNextTupleBatch positions on the next counted packet and reads its header, after which
     * getNumberTuples and getEnqueuer describe that packet.
     */
    protected interface EnqueueProcessor {
    	int getNumberTuples();
    	
    	boolean hasNextTupleBatch();
    	
    	void moveNextTupleBatch() throws StreamBaseException;

    	void processTuples(StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException;

		Enqueuer getEnqueuer() throws StreamBaseException;    	
    }
    
    protected abstract class BaseEnqueueProcessor implements EnqueueProcessor {
    	/**
    	 * A value of -1 means no packet of the current batch has been read yet, so the first move
    	 * reads at the current position instead of skipping forward.
    	 */
    	private int packetLength = -1;
    	private int initialPosition;
    	
    	public boolean hasNextTupleBatch() {
    		return batchCount > 0;
    	}
    	
    	public void moveNextTupleBatch() throws StreamBaseException {
    		final ChannelBuffer buffer = getBuffer();
    		
    		// Skips by the previous packet's full length measured from its start, so bytes left
    		// unread by the header reader or by enqueue cannot shift the next packet; a packet at
    		// 100 with length 40 puts the next one at 140.
    		if (packetLength!=-1) {
    			buffer.position(initialPosition+packetLength);
    		}

    		initialPosition = buffer.position();
    		// The outer handler's readHeaderPacket consumes the packet header and returns the
    		// packet's total length.
    		packetLength = readHeaderPacket(buffer);
    		
    		// Each move uses up one of the packets counted by needMoreData; after the last one
    		// hasNextTupleBatch turns false.
    		batchCount--;
    	}
    	
    	public void processTuples(final StreamBaseHTTPServer.SBHTTPConnection connection) throws StreamBaseException {
    		if (!hasNextTupleBatch()) return;

    		// Forces the first move of this batch to read at the current position rather than skip
    		// a stale length.
    		packetLength = -1;
    		moveNextTupleBatch();

    		while (true) {
    			Enqueuer enqueuer = getEnqueuer();
    			final ParallelModule pm = enqueuer.getParallelRoot();
    			// The lock belongs to the parallel root that owns the current packet's enqueuer,
    			// not to this connection.
    			final Lock l = pm.getLock();
    			l.lock();

    			try {
    				// Packets are enqueued only when the enqueuer accepts this client type and
    				// connection id; otherwise the lock is released and the outer loop retries the
    				// same packet.
    				if (enqueuer.externalEnqueueOK(connection.getClientType(), 
    						connection.getConnectionId()) ) {
    					// enqueue consecutive batches sharing the same parallel root under one lock
    					do {
    						long startNano = 0;
    						if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_PACKET_LOG) {
    							startNano = System.nanoTime();
    						} 
    						
    						// Only an InetSocketAddress yields an IP address; any other address
    						// type passes null.
    						final InetSocketAddress isa = 
    								connection.getRemoteAddress() instanceof InetSocketAddress ? 
    								(InetSocketAddress) connection.getRemoteAddress() : null;
    								
    						// The shared buffer is passed positioned just after the header fields
    						// that moveNextTupleBatch consumed.
    						connection.getConnectionHandle().enqueue(isa == null ? null : isa.getAddress(), 
    								enqueuer, getBuffer(), getNumberTuples());

    						if (CompilerProperties.getInstance().SBD.ENABLE_ENQUEUE_PACKET_LOG) {
    							// Elapsed nanoseconds divided by 1000 give microseconds; 2,500,000
    							// ns is logged as 2500 uS.
    							Msg.notice(Msg.format("Enqueue from: {0} on {1}, Tuples: {2}, Time: {3} uS, packet size: {4}",
    									connection.getRemoteAddress().toString(), enqueuer.getPath().toString(), getNumberTuples(),
    									(System.nanoTime() - startNano)/1000, packetLength));
    						}
    						// Returning inside the try still runs the finally block, so the lock
    						// is released.
    						if (!hasNextTupleBatch()) return;
    						moveNextTupleBatch();
    						// Stays under the held lock while the next packet's enqueuer shares
    						// the same parallel root; a different root ends the inner loop and the
    						// outer loop locks the new one.
    						enqueuer = getEnqueuer();
    					} while (pm==enqueuer.getParallelRoot());
    				}
    			} finally {
    				l.unlock();
    			}
    		}
    	}
    }
    
	public DequeueContext newDequeueContext(final int mailboxSize) {
		// The mailbox size is forwarded; the 32 and the timeout come from code and configuration,
		// not from the request.
		return new DequeueContext(mailboxSize, 32,
				CompilerProperties.getInstance().HTTP_SERVER.DEQUEUE_MAILBOX_TIMEOUT);
	}


    /**
     * needMoreData fills these, the enqueue processor consumes batchCount, and process resets both
     * to zero.
     */
    private int batchCount = 0;
    private int batchLength = 0;
    
    private final EnqueueProcessor enqueueProcessor = new BaseEnqueueProcessor() {
    	// Reused for every packet to hold the 16-byte stream hash, which is read from right after
    	// the tuple count.
    	private final byte[] uuidBuffer = new byte[16];
    	private StreamInfo streamInfo;
    	private int numTuples;
    	
    	public Enqueuer getEnqueuer() throws StreamBaseException {
    		return streamInfo.getEnqueuer();
    	}

    	public int getNumberTuples() {
    		return numTuples;
    	}

    	public void moveNextTupleBatch() throws StreamBaseException {
    		super.moveNextTupleBatch();
    		final ChannelBuffer buffer = getBuffer();

    		// After the base header come the tuple count, the 16-byte stream hash and one more
    		// int; all three are read so the buffer sits at the tuple data.
    		numTuples = buffer.getInt();
    		buffer.get(uuidBuffer);

    		// The hash is looked up through the container manager, and getEnqueuer is served from
    		// the stream info found here.
    		streamInfo = getHTTPServer().getServer().getNode().getContainerManager().getStreamInfoForHash(uuidBuffer);
    		buffer.getInt(); // skipped
    	}
    };
    
    /**
     * Each packet is located at position plus batchLength. Returns true when a header or body is
     * incomplete, and false once the loop stops on complete packets.
     */
    public boolean needMoreData() {
    	int packetLength;
    	boolean morePacketsInBatch = false;
        final ChannelBuffer buffer = getBuffer();
        int currentPosition;

    	do {
    		currentPosition = buffer.position() + batchLength;

    		// At least 8 bytes beyond the packets already counted are needed before the length can
    		// be read.
    		if (batchLength + 8 > buffer.remaining()) {
    			buffer.compactExpand(8);
    			if (logger.isTraceEnabled()) {
    				logger.trace("Need more data not enough to read header: buf: {}", buffer);
    			}
    			return true;
    		}

    		packetLength = buffer.getInt(currentPosition + 0);
    		// A zero or negative length is rejected here, since it could never move the scan
    		// forward.
    		if (packetLength <= 0) {
    			throw new IllegalStateException(Msg.format("Invalid packet length {0}", packetLength));
    		}
    		// The subclass decides from the bytes at the packet start whether another packet
    		// belongs to this batch.
    		morePacketsInBatch = morePacketsInBatch(currentPosition, buffer);

    		// Lengths above the configured maximum throw IllegalArgumentException.
    		checkMaxPacketLength(packetLength);                                                                          

    		buffer.compactExpand(packetLength);

    		currentPosition = buffer.position() + batchLength;
    		// On an incomplete body batchLength stays unchanged, so the next call rescans this
    		// packet from the same offset.
    		if (buffer.remaining() < batchLength + packetLength) {
    			return true;
    		}
    		// Packets of 40 and 60 bytes give batchLength 100 and batchCount 2; the loop goes on
    		// only while more packets are flagged, another 8-byte header fits, and batchLength
    		// stays within twice the maximum packet size.
    		batchLength += packetLength;
    		batchCount++;
    	} while ( morePacketsInBatch && (batchLength + 8 <= buffer.remaining() ) &&
    			(batchLength <= CompilerProperties.getInstance().SBD.MAX_INPUT_PACKET_SIZE * 2L) );

    	return false;
    }

    protected EnqueueProcessor getEnqueueProcessor() {
    	return enqueueProcessor;
    }

    public NetServer.MessageHandler process(final NetServer.Connection connection) throws IOException, StreamBaseException {
    	final ChannelBuffer buffer = getBuffer();
    	final int initialPosition = buffer.position();
    	try {
    		getEnqueueProcessor().processTuples((StreamBaseHTTPServer.SBHTTPConnection) connection);
    	} finally {
    		// Runs even when enqueue throws, so the position always lands after every counted
    		// packet and the counters are cleared for the next needMoreData.
    		buffer.position(initialPosition+batchLength);
    		batchCount = 0;
    		batchLength = 0;
    	}

    	// Returning this keeps the handler on the connection for further tuple data.
    	return this;
    }

    public Base_TupleNetHandler(final StreamBaseHTTPServer httpServer, final HttpRequestMessage request,
								final ChannelBuffer buffer, final int protocolVersion) throws StreamBaseException {
    	super(httpServer, request, buffer, protocolVersion);
  	    // The tuple stream is framed by its own length prefixes, so a content-length header fails
  	    // construction.
  	    if (request.getHeader("content-length")!=null) {
    	    throw new StreamBaseException(Msg.format("Unexpected content-length {0} found in header for method: {1}",
    	                                             request.getHeader("content-length"), getName()));
    	}
	    getBuffer().clear();
	}
    
    public abstract void writePackedTuples(StreamBaseHTTPServer.SBHTTPConnection connection, DequeueContext context) throws IOException;
    
    protected abstract boolean morePacketsInBatch(int currentPosition, ChannelBuffer buf);
    protected abstract int readHeaderPacket(ChannelBuffer buffer) throws NotSupportedException;

}
