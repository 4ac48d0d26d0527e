/*
 * Wraps one connected non-blocking channel and converts between its bytes and tuples through
 * pluggable data transformers. When reading is enabled, the constructor builds a read transformer
 * and read buffer. When writing is enabled, it builds a write transformer and write buffer, and
 * the writer may share the reader's transformer. The selector thread calls read, which decodes
 * whole messages and passes each tuple to sendDataOutput, while write encodes one tuple and
 * flushes it at once. Every detected disconnect runs close and removes the handler from
 * socketChannels. In client mode with a reconnect count, it also asks SocketHandler to start a new
 * client.
 */
package com.melnodor.sb.adapter.bidirectionalsocket.common;

import com.melnodor.sb.Tuple;
import com.melnodor.sb.adapter.bidirectionalsocket.transform.ISocketDataTransformer;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SocketChannel;

class ClientHandler {

	private final SocketHandler socketHandler;
	
	private SocketChannel channel;
	private String host;
	private int port;
	private String socketIdentifier;
	/**
	 * Map key for this connection, computed once and used when sending tuples and logging read
	 * errors.
	 */
	private String socketIdentifierLookup;
	private ByteBuffer readBuffer;
	private ByteBuffer writeBuffer;
	/**
	 * Set only by the constructor that takes a connecter, and close shuts that connecter down.
	 */
	public ClientConnecter clientConnecter;

	private ISocketDataTransformer writeSocketDataTransformer = null;
	private ISocketDataTransformer readSocketDataTransformer = null;

	public ClientHandler(
			  final SocketHandler socketHandler
		    , SocketChannel channel
			, String host
			, int port
			, String socketIdentifier) {

		// Used for accepted server connections, which have no connecter.
		this(
			  socketHandler
			, channel
			, host
			, port
			, socketIdentifier
			, null);
	}

	public ClientHandler(
			  final SocketHandler socketHandler
		    , SocketChannel channel
			, String host
			, int port
			, String socketIdentifier
			, ClientConnecter clientConnecter) {

		// Default buffers of 10240 bytes, replaced by buffers sized by the transformers when those
		// are created.
		this.readBuffer = ByteBuffer.allocate(10240);
		this.writeBuffer = ByteBuffer.allocate(10240);
		this.clientConnecter = null;
		this.writeSocketDataTransformer = null;
		this.readSocketDataTransformer = null;

		this.socketHandler = socketHandler;
		this.channel = channel;
		this.host = host;
		this.port = port;
		this.socketIdentifier = socketIdentifier;
		this.clientConnecter = clientConnecter;
		
		this.socketIdentifierLookup = this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier);
		
		try {
			if (this.socketHandler.shouldPerformReadOperation()) {

				if (this.socketHandler.getLogger().isDebugEnabled()) {
					this.socketHandler.getLogger().debug(
						String.format(
							  "Create client read %s data transformer"
							, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier)));
				}
				
				this.readSocketDataTransformer = this.socketHandler.getReaderAdapter().createDataTransformer();
				this.readSocketDataTransformer.init(
					  this.socketHandler.getReaderAdapter().getDataTransformerSettings()
					, this.socketHandler.getReaderAdapter().getLogger()
					, host
					, port
					, socketIdentifier
					, true);

				// The buffer takes its size and byte order from the transformer, so multi-byte
				// values are read in the order the transformer expects.
				this.readBuffer = ByteBuffer.allocate(this.readSocketDataTransformer.getBufferSize()).order(this.readSocketDataTransformer.getByteOrder());
				this.readBuffer.clear();
			}
		}
		catch (Exception e) {
			
			this.socketHandler.getReaderAdapter().getLogger().error(String.format(
				  "Invalid read socket data transformer for connection %s no data will be processed for this connection"
				, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier))
				, e);
			
			// A failed setup leaves the read transformer null, and read then returns false without
			// touching the channel.
			this.readSocketDataTransformer = null;
		}
		
		try {
			
			if (this.socketHandler.shouldPerformWriteOperation()) {

				// Sharing requires reading to be enabled, and the writer then uses the reader's
				// transformer as it is, without a second init call. If that transformer is null,
				// the getBufferSize call below throws and the catch turns writing off.
				if (this.socketHandler.shouldPerformReadOperation() && this.socketHandler.getWriterAdapter().getShareDataTransformer()) {
					if (this.socketHandler.getLogger().isDebugEnabled()) {
						this.socketHandler.getLogger().debug(
							String.format(
								  "Sharing client %s data transformer with reader"
								, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier)));
					}
					this.writeSocketDataTransformer = this.readSocketDataTransformer;
				} else {
					if (this.socketHandler.getLogger().isDebugEnabled()) {
						this.socketHandler.getLogger().debug(
							String.format(
								  "Create client write %s data transformer"
								, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier)));
					}
					this.writeSocketDataTransformer = this.socketHandler.getWriterAdapter().createDataTransformer();
					this.writeSocketDataTransformer.init(
						this.socketHandler.getWriterAdapter().getDataTransformerSettings()
						, this.socketHandler.getWriterAdapter().getLogger()
						, host
						, port
						, socketIdentifier
						, false);
				}

				this.writeBuffer = ByteBuffer.allocate(this.writeSocketDataTransformer.getBufferSize()).order(this.writeSocketDataTransformer.getByteOrder());
				this.writeBuffer.clear();
			}
		}
		catch (Exception e) {
			
			this.socketHandler.getWriterAdapter().getLogger().error(String.format(
				  "Invalid write socket data transformer for connection %s no data will be processed for this connection"
				, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier))
				, e);
			
			// With a null write transformer, write returns at once.
			this.writeSocketDataTransformer = null;
		}
		
		if (this.socketHandler.getLogger().isDebugEnabled()) {
			this.socketHandler.getLogger().debug(String.format(
					  "Client init %s complete"
					, this.socketHandler.socketIdentifierLookup(host, port, socketIdentifier)));
		}
	}

	/**
	 * Returns FALSE when reading is off or no bytes arrived, and TRUE when bytes were read. It
	 * returns null once the connection has been found closed, and the selector cancels the key on
	 * null.
	 */
	public Boolean read() {

		Boolean readPerformed = Boolean.valueOf(false);
		
		if (!this.socketHandler.shouldPerformReadOperation() || (readSocketDataTransformer == null)) {
			// only read the channel if we are performing a read, otherwise we don't want
			// to close the connection if someone tried to write to the connection
			
			return readPerformed;
		}
		
		try {
			int readCount = this.channel.read(this.readBuffer);
			// A negative count means end of stream, that is, the peer closed the connection.
			if (readCount < 0) {
				clientDisconnected(null);
				return null;
			}
			else if (readCount > 0) {

				readPerformed = Boolean.valueOf(true);

				// Switches the buffer from fill mode to drain mode so the transformer reads from
				// the first held byte.
				this.readBuffer.flip();

				Tuple tuple;
				// Example: 30 bytes are held and the transformer consumes a 20-byte message, so
				// position becomes 20. Compact moves the remaining 10 bytes to the front, and flip
				// sets position 0 and limit 10. If those 10 bytes are an incomplete message,
				// toTuple returns null with position still 0 and the loop breaks.
				int startingPosition = this.readBuffer.position();

				while (this.readBuffer.hasRemaining()) {

					tuple = this.readSocketDataTransformer.toTuple(this.readBuffer, this.socketHandler.getUserOutputSchema());
					if (tuple == null) {

						// ran out of bytes: the transformer left the position at the start of the
						// incomplete message
						if (this.readBuffer.position() == startingPosition) {
							break;
						}
						// the transformer dropped the bytes it moved past (a bad or empty message);
						// go on with what follows
						this.readBuffer.compact();
						this.readBuffer.flip();
						startingPosition = this.readBuffer.position();
					}
					else {
						// Compact followed by flip drops the consumed message and leaves the rest
						// at position 0 for the next toTuple. The tuple is sent only after that.
						this.readBuffer.compact();
						this.readBuffer.flip();
						startingPosition = this.readBuffer.position();

						this.socketHandler.sendDataOutput(tuple, this.socketIdentifierLookup);
					}
				}

				// Returns the buffer to fill mode with any partial message kept at the front, so
				// the next channel read appends after it.
				this.readBuffer.compact();
			}
		}
		catch (ClosedChannelException e) {
			clientDisconnected(e);
			return null;
		}
		catch (IOException e) {
			
			// Only this exact message text is logged at debug, and any other I/O error is logged
			// as an error. Both cases end in a disconnect.
			if ("An existing connection was forcibly closed by the remote host".equals(e.getMessage())) {

				this.socketHandler.getReaderAdapter().getLogger().debug(String.format(
					  "Error reading/writing from/to connection %s"
					, this.socketIdentifierLookup)
					, e);
			}
			else {

				this.socketHandler.getReaderAdapter().getLogger().error(String.format(
					  "Error reading/writing from/to connection %s"
					, this.socketIdentifierLookup)
					, e);
			}
			clientDisconnected(e);
			return null;
		}

		return readPerformed;
	}

	/**
	 * Encodes one tuple and sends it immediately. A tuple whose encoding does not fit even in an
	 * empty buffer is dropped.
	 */
	void write(Tuple tuple) {

		if (!this.socketHandler.shouldPerformWriteOperation() || (this.writeSocketDataTransformer == null)) {
			// only write to the channel if we are performing a write operation
			
			return;
		}

		synchronized (this.writeBuffer) {
			// only one thread at a time may write a tuple into this buffer
			
			if (writeSocketDataTransformer != null) {
				// Remembering the position lets a partial encoding be discarded.
				int position = this.writeBuffer.position();
				boolean writeComplete = this.writeSocketDataTransformer.fromTuple(tuple, this.writeBuffer);
				if (!writeComplete) {

					// ran out of room so reset position so we can write again
					this.writeBuffer.position(position);
				}

				// In fill mode, position is the number of bytes held, so the buffer is flushed after
				// each tuple whenever it holds data, including when it is exactly full.
				if (this.writeBuffer.position() > 0) {

					writeBuffer();
				}

				// Example with a 10240-byte buffer and a 12000-byte encoding on an empty buffer:
				// the first fromTuple fails and nothing is held, so there is no flush. The retry
				// fails too, and the tuple is dropped.
				if (!writeComplete) {

					// need to write buffer and retry write for this tuple
					position = this.writeBuffer.position();
					writeComplete = this.writeSocketDataTransformer.fromTuple(tuple, this.writeBuffer);

					if (!writeComplete) {
						// this tuple is so big that it won't fit in the buffer even by itself,
						// can't do anything with this, its not going through
						this.writeBuffer.position(position);
					}
					else if (writeComplete && (this.writeBuffer.position() > 0)) {
						// everything got sent, lets clear the buffer
						writeBuffer();
					}
				}
			}
		}

		// Checked after every tuple that got past the early return, whether or not it was sent, so
		// each such write ends the connection.
		if (this.socketHandler.isCloseConnectionAfterWrite()) {
			
			clientDisconnected(null);
		}
	}

	/**
	 * Uses flip, drain, then compact. The loop calls write again until every byte is taken, since
	 * a non-blocking channel may accept only part of the buffer. Compact returns the buffer to
	 * fill mode and keeps any bytes that a failed write left behind.
	 */
	private void writeBuffer() {

		this.writeBuffer.flip();

		try {
			while (this.writeBuffer.hasRemaining()) {
				this.channel.write(this.writeBuffer);
			}
		} 
		catch (IOException e) {
			if (this.socketHandler.getWriterAdapter().getLogger().isDebugEnabled()) {
				this.socketHandler.getWriterAdapter().getLogger().debug(String.format(
						  "Error reading/writing from/to connection %s"
						, this.socketHandler.socketIdentifierLookup(
								  this.host
								, this.port
								, this.socketIdentifier)
								)
						, e);
			}

			clientDisconnected(e);
		}
	
		this.writeBuffer.compact();
	}

	/**
	 * Shared end of every detected disconnect. It closes the channel, then removes the map entry
	 * under the same lookup key it was stored with. It reconnects only in client mode with a
	 * positive reconnect count.
	 */
	private void clientDisconnected(IOException exception) {

		close(exception);

		this.socketHandler.socketChannels.remove(
				this.socketHandler.socketIdentifierLookup(
						  this.host
						, this.port
						, this.socketIdentifier
						));
		
		if (!this.socketHandler.isServerMode()
			&& (this.socketHandler.getReconnectCount() > 0)) {
			
			this.socketHandler.startClient(this.host, this.port, this.socketIdentifier);
		}
	}

	public void SendDisconnectedStatus(IOException exception) {

		// For a null exception the suffix is empty. Otherwise it is a space, the class name, a
		// colon and the message.
		String exceptionMsg = exception == null ? "" : (" " + exception.getClass().getCanonicalName() + ": " + exception.getMessage());
		
		String msg = String.format(
				  "Client %s disconnected%s"
				, this.socketHandler.socketIdentifierLookup(
						  this.host
						, this.port
						, this.socketIdentifier)
						, exceptionMsg);

		this.socketHandler.writeStatusMessage(
				  SocketHandler.STATUS_TYPE_CONNECTION_INFO
				, SocketHandler.STATUS_ACTION_DISCONNECTED
				, this.socketHandler.socketIdentifierLookup(
						  this.host
						, this.port
						, this.socketIdentifier)
						, msg);

		if (this.socketHandler.getLogger().isDebugEnabled()) {
			this.socketHandler.getLogger().debug(msg);
		}
	}

	/**
	 * The disconnected status is sent only if channel.close returns normally. The
	 * NullPointerException catch covers a handler whose channel is null.
	 */
	public void close(IOException exception) {
		
		try {
			this.channel.close();

			if (this.clientConnecter != null) {
				// Sets the connecter's running flag to false so it makes no further attempts.
				this.clientConnecter.shutdown();
			}

			SendDisconnectedStatus(exception);
		} 
		catch (IOException e) {
			this.socketHandler.getLogger().error(String.format(
					  "Error closing socket %s"
					, this.socketHandler.socketIdentifierLookup(
							  this.host
							, this.port
							, this.socketIdentifier)
							)
					, e);
		}
		catch (NullPointerException e) {
			this.socketHandler.getLogger().error(String.format(
					  "Error closing socket %s"
					, this.socketHandler.socketIdentifierLookup(
							  this.host
							, this.port
							, this.socketIdentifier)
							)
					, e);
		}
	}
}
