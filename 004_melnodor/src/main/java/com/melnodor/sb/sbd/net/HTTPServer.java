/*
 * Reads HTTP requests off non-blocking channels and moves each connection through a chain of
 * MessageHandler objects. Each HTTPConnection starts with an HTTPHeaderHandler. That handler
 * buffers bytes until the blank line that ends the header, parses the request line, query
 * parameters and headers into an HttpRequestMessage, and hands the same buffer to the handler the
 * subclass returns from newProtocolHandler. When a connection is called it runs the handler chain,
 * waits on a borrowed cache selector for further reads, and on timeout registers the channel with
 * the main selector again. A null current handler marks the connection as finished and leads to
 * close.
 */
package com.melnodor.sb.sbd.net;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.runtime.CompilerProperties;
import com.melnodor.sb.util.ErrorFormatter;
import com.melnodor.sb.util.Msg;
import com.melnodor.sb.util.Status;
import com.melnodor.sb.util.Util;

import java.io.EOFException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectionKey;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutorService;

import javax.net.ssl.SSLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic server for HTTP Servers the connection created by the NetServer object Enforces single message at a time for
 * HTTP connections
 */

public abstract class HTTPServer extends NetServer {

	private static final Logger logger = LoggerFactory.getLogger(new Object() {
	}.getClass().getEnclosingClass());

	private class HTTPHeaderHandler implements MessageHandler {

		/**
		 * Number of bytes up to and including the terminating blank line, or -1 until it has been
		 * found; once it is set, needMoreData stops rescanning.
		 */
		private int headerLength = -1;

		private HttpRequestMessage request;

		/**
		 * Holds the raw bytes read from the channel; the header is parsed in place and the buffer
		 * is then passed to the protocol handler, so body bytes that arrived with the header are
		 * still there.
		 */
		private final ChannelBuffer buffer = new ChannelBuffer();

		@Override
		public String getName() {
			return "HTTPHeader";
		}

		@Override
		public boolean needMoreData() {
			if (headerLength != -1) {
				return false;
			}
			// Rescans the whole buffer on each call; for the 14 bytes of "GET / HTTP/1.0" followed
			// by CR LF CR LF, the match ends at index 17, giving a header length of 18.
			int endOfHeader = findEndOfHeader(buffer);
			if (endOfHeader != -1) {
				headerLength = endOfHeader + 1;
				if (logger.isTraceEnabled()) {
					logger.trace("found end of header at: {}: buf: {}", headerLength, buffer);
				}
				return false;
			} else {
				if (logger.isTraceEnabled()) {
					logger.trace("Didnt find end of header: buf: {}", buffer);
				}
				return true;
			}
		}

		/**
		 * Returns the index of the last byte of the first ENDOFHEADER sequence, or -1 if it is
		 * absent; headerpos counts how many bytes of that sequence have matched in a row.
		 */
		private int findEndOfHeader(ChannelBuffer buf) {
			int headerpos = 0;
			for (int i = 0; i < buf.limit(); i++) {
				byte b = buf.get(i);
				if (logger.isTraceEnabled()) {
					logger.trace("{}: b: {}: char {} header: {} headerpos: {}", new Object[] { i, b, (char) b,
							HttpResponseMessage.ENDOFHEADER[headerpos], headerpos });
				}
				// A mismatching byte resets the count to zero and is not tested again as the first
				// byte of a new match.
				headerpos = b == HttpResponseMessage.ENDOFHEADER[headerpos] ? headerpos + 1 : 0;
				if (headerpos >= HttpResponseMessage.ENDOFHEADER.length) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public MessageHandler process(Connection connection) throws IOException, StreamBaseException {
			// Reached only after needMoreData has found the end of the header, so readLine meets a
			// terminator for the request line and for each header line before the bytes run out.
			createHeader();
			return newProtocolHandler(request, buffer);
		}
		
		/**
		 * Parses method, path with optional query, and protocol from the first line, then
		 * name/value headers until the empty line. A request line with fewer than three
		 * space-separated tokens makes StringTokenizer throw NoSuchElementException, which call
		 * reports as a connection error.
		 */
		private void createHeader() throws IOException {
			request = new HttpRequestMessage();
			String line = readLine(buffer);

			// 	GET /path/file.html HTTP/1.0

			StringTokenizer http = new StringTokenizer(line, " ");
			request.setMethod(http.nextToken());
			String get = http.nextToken();
			int index = get.indexOf('?');
			// A '?' at position zero is not taken as a query separator, so the whole token becomes
			// the path.
			if (index > 0) {
				request.setPath(get.substring(0, index));
				parseParameters(request, get.substring(index + 1));
			} else {
				request.setPath(get);
			}
			request.setProtocol(http.nextToken());

			// read the headers
			line = readLine(buffer);
			int lines = 0;
			while (line != null && line.length() != 0) {
				// 	Name: value
				int colon = line.indexOf(":");
				// Header names are lower-cased and values trimmed; lines without a colon are
				// skipped, and a repeated name collects several values.
				if (colon > -1) {
					String name = line.substring(0, colon).toLowerCase();
					String value = line.substring(colon+1).trim();
					request.addHeader(name, value);
				}
				line = readLine(buffer);
				lines++;
			}
		}
		
		/**
		 * Builds a line one byte at a time, turning each byte into the char of equal value 0-255.
		 * Only CR followed by LF ends a line, and running out of buffered bytes first throws
		 * EOFException, which closes the connection.
		 */
		private String readLine(ChannelBuffer buf) throws IOException {
			StringBuilder lineBuffer = new StringBuilder();
	
			for (;;) {
				byte a = nextByte(buf);
	
				if (a == '\r') {
					byte b = nextByte(buf);
					if (b == '\n') {
						String retString = lineBuffer.toString();
						lineBuffer.setLength(0);
						return retString;
					}
					// A CR not followed by LF stays in the line together with the byte after it.
					lineBuffer.append((char) (a & 0xFF));
					lineBuffer.append((char) (b & 0xFF));
				} else {
					lineBuffer.append((char) (a & 0xFF));
				}
			}
		}
		
		private byte nextByte(ChannelBuffer buf) throws EOFException {
			//Data should already be in the buffer here
			//so just read from the in memory buffer
			if (buf.hasRemaining()) {
				return buf.get();
			}

			throw new EOFException();
		}
		
		/**
		 * Splits on '&' and then on '=': "a=1&b&c=x%20y" yields a="1", b="" and c="x y". Only
		 * values are URL-decoded as UTF-8, and text after a second '=' in one pair is dropped.
		 */
		private void parseParameters(HttpRequestMessage requestMessage, String params) throws UnsupportedEncodingException {
			if (!Util.isEmpty(params)) {
				StringTokenizer amp = new StringTokenizer(params, "&");
				while (amp.hasMoreTokens()) {
					StringTokenizer equ = new StringTokenizer(amp.nextToken(), "=");
					String key = equ.nextToken();
					String value = "";
					if (equ.hasMoreTokens()) {
						value = URLDecoder.decode(equ.nextToken(), "UTF-8");
					}
					requestMessage.addParameter(key, value);
				}
			}
		}

		@Override
		public int read(ReadableByteChannel channel) throws IOException {
			return buffer.readFrom(channel);
		}

		@Override
		public void shrink() {
			buffer.shrink();
		}

		@Override
		public int getBufferSize() {
			return -1;
		}
	}

	public HTTPServer(InetSocketAddress serverAddress, ExecutorService executor, StateChangeListener listener) {
		super(serverAddress, executor, listener);
	}

	protected abstract MessageHandler newProtocolHandler(HttpRequestMessage request, ChannelBuffer buf) throws StreamBaseException;

	/**
	 * Runs its handler chain inside synchronized(this), so two threads never run call on the same
	 * connection at once.
	 */
	protected abstract class HTTPConnection extends Connection {

		/**
		 * Current stage of the request; it is volatile because close may clear it from another
		 * thread, and null means the connection is finished.
		 */
		private volatile MessageHandler currentHandler = new HTTPHeaderHandler();
		private SelectorCache.Selector selector = null;
		
		/**
		 * Guards selector between call and close, which may run on different threads, so close can
		 * wake the selector while call still holds it.
		 */
		private Object lock = new Object();

		/**
		 * Create a new connection for the server
		 * 
		 * @param acceptorKey
		 *            the key associated with the accept event that created this connection
		 * @throws IOException
		 */
		protected HTTPConnection(SelectionKey acceptorKey) throws IOException {
			super(acceptorKey);
		}

		/**
		 * First drains the data that is ready, then polls a cache selector, and finally hands the
		 * channel back to the main selector. Each catch clears the handler, closes with CLOSED for
		 * end of stream, channel closure or SSL failure and with an error status otherwise, and
		 * returns the throwable.
		 */
		@Override
		public Throwable call() throws Exception {
			synchronized(this) {
				try {
					mainLoop(getReadableByteChannel());
				} catch (EOFException t) {
					// Normal end of stream as a normal exception
					handleMainLoopException(t, Status.CLOSED);
					return t;
				} catch (ClosedChannelException t) {
					// Normal close as a normal exception
					handleMainLoopException(t, Status.CLOSED);
					return t;
				} catch (SSLException t) {
					handleMainLoopException(t, Status.CLOSED);
					return t;
				} catch (Throwable t) {
					// notify server of connection errors.
					logger.warn("Connection {}: {}", getRemoteAddress(), ErrorFormatter.format(t));
					handleMainLoopException(t, Status.error(t));
					return t;
				} finally {
					// A handler chain that ended normally leaves currentHandler null and is closed
					// here.
					if (currentHandler == null) {
						close(Status.CLOSED);
					}
				}
				if (currentHandler != null) {
					// avoid the top level loop if we have more to read
					logger.trace("Entering select loop");
					synchronized(lock) {
						// Borrowed from the shared cache and given back in the finally block
						// below.
						selector = selectorCache().get();
					}

					try {
						selector.register(channel(), SelectionKey.OP_READ);

						while (currentHandler != null && !isDone()) {
							// Waits up to the configured read timeout; zero selected keys means
							// the timeout has passed, and the loop breaks so the connection
							// returns to the main selector and stops holding this thread.
							int numKeys = selector.select(CompilerProperties.getInstance().HTTP_SERVER.THREADED_SELECTOR_READ_TIMEOUT);
							if (numKeys == 0) {
								// timeout
								if (logger.isTraceEnabled()) {
									logger.trace("ReadSelector returns: Numkeys {}: total keys: {}", numKeys, selector.totalKeys());
								}
								// fall back to main select
								break;
							}
							Set<SelectionKey> selectedKeys = selector.selectedKeys();
							if (logger.isTraceEnabled()) {
								logger.trace("Connection acceptor loop keys selected: {}", selectedKeys.size());
							}
							for (SelectionKey key : selectedKeys) {
								if (key.isValid() && key.isReadable()) {
									mainLoop(getReadableByteChannel(key));
								}
							}
							// Cleared after handling so this round's keys are not handled again on
							// the next pass.
							selectedKeys.clear();
						}
					} catch (EOFException t) {
						// Normal end of stream as a normal exception
						handleMainLoopException(t, Status.CLOSED);
						return t;
					} catch (ClosedChannelException t) {
						// Normal close as a normal exception
						handleMainLoopException(t, Status.CLOSED);
						return t;
					} catch (SSLException t) {
						handleMainLoopException(t, Status.CLOSED);
						return t;
					} catch (Throwable t) {
						// notify server of connection errors.
						logger.warn("Connection {}: {}", getRemoteAddress(), ErrorFormatter.format(t));
						handleMainLoopException(t, Status.error(t));
						return t;
					} finally {
						// The selector is released on every exit path and under lock, so close
						// never wakes a selector that has already gone back to the cache.
						synchronized(lock) {
							selector.release();
							selector = null;
						}
						if (currentHandler == null) {
							close(Status.CLOSED);
						}
					}
				}
				if (currentHandler != null) {
					try {
						// drop back to thread pool;
						if (CompilerProperties.getInstance().HTTP_SERVER.SHRINK_ON_REREGISTER) {
							// Optionally trims the handler's buffer before the connection waits
							// idle in the main selector.
							currentHandler.shrink();
						}
						if (logger.isTraceEnabled()) {
							logger.trace("Registering with the main selector");
						}
						// Registers with this connection as the key attachment; call then returns
						// null and leaves the next read to whichever thread handles that key.
						mainSelector().register(channel(), SelectionKey.OP_READ, this);
					} catch (Throwable t) {
						// notify server of connection errors.
						if (!(t instanceof IOException)) {
							logger.warn("Connection {}: {}", getRemoteAddress(), ErrorFormatter.format(t));
						}
						handleMainLoopException(t, Status.error(t));
						return t;
					}
				}
				// else nothing to read and leave for another thread
				return null;
			}
		}

		/**
		 * Logs the cause at debug level, with a stack trace except for EOFException, then clears
		 * the handler and closes; the null handler also ends the select loop in call.
		 */
		private void handleMainLoopException(Throwable t, Status status) {
			if (Msg.debug()) {
				final String peerIP = channel().socket().getInetAddress().getHostAddress();
				if (t instanceof EOFException) {
					logger.debug(Msg.format("From peer IP {0} exception: {1}", peerIP, t.getMessage()));
				} else {
					logger.debug(Msg.format("From peer IP {0} exception: {1}", peerIP, t.getMessage()), t);
				}
			}
			currentHandler = null;
			close(status);
		}
		
		/**
		 * Steps the handler state machine: a handler that needs data reads once from the channel,
		 * otherwise process returns the next handler, or null to end. It keeps going while the
		 * handler can process, or needs data and haveData() reports true, and otherwise returns to
		 * wait for the selector.
		 */
		private void mainLoop(ReadableByteChannel channel) throws IOException, StreamBaseException {
			if (currentHandler == null) {
				return;
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Call: {}", currentHandler.getName());
			}
			boolean needMoreData = currentHandler.needMoreData();
			do {
				if (logger.isTraceEnabled()) {
					logger.trace("loop: needMoreData: {}", needMoreData);
				}

				if (needMoreData) {
					currentHandler.read(channel);
				} else {
					// process may return a different handler, such as the protocol handler after
					// the header, which then continues on this same thread.
					currentHandler = currentHandler.process(this);
					if(CompilerProperties.getInstance().HTTP_SERVER.SHRINK_AFTER_PROCESS && (currentHandler != null)) {
						currentHandler.shrink();
					}
				}

				if (currentHandler == null) {
					return;
				}
				needMoreData = currentHandler.needMoreData();
			} while (!needMoreData || needMoreData && haveData());
		}

		@Override
		public void close(Status status) {
			super.close(status);
			currentHandler = null;
			// Wakes a cache selector blocked in select, so the loop in call sees the null handler
			// and exits before its timeout.
			synchronized(lock) {
				// selector can be null
				if (selector != null) {
					// wake it up
					selector.wakeup();
				}
			}
		}

		public MessageHandler getCurrentHandler() {
			return currentHandler;
		}
	}
}
