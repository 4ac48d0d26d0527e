/*
 * Reads regex-parsed tuples from a TCP connection to a configured host and port and emits them on
 * output port 0. run opens the connection lazily and wraps its input stream in a reader using the
 * default or the configured charset. It then hands that reader to getNextTuple until the stream
 * ends or shouldRun turns false. The socket and reader fields are shared with closeSocket, which
 * suspended also calls, and setting both back to null makes the loop reconnect on its next pass.
 */
package com.melnodor.sb.adapter.regexreader;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.TupleException;
import com.melnodor.sb.adapter.common.AdapterUtil;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SocketChannel;

public class RegexSocketReader extends RegexReaderCommon implements Parameterizable {
    static final long serialVersionUID = -2756119033411665599L;

	private String _hostname;
	private int _port;

	private SocketChannel sock = null;
	private BufferedReader reader = null;

	private static String ADAPTER_SHORT_NAME = "Regex Socket Reader";
	private static String ADAPTER_NAME = "TIBCO StreamBase Regular Expression Socket Reader";
	private String adapterPrefix = null;

	public RegexSocketReader() {
		super();		

		setShortDisplayName(ADAPTER_SHORT_NAME);
		setDisplayName(ADAPTER_NAME);
		setDisplayDescription("The Regular Expression Socket Reader input adapter allows StreamBase applications to read custom-formatted text from a TCP socket, parsed with regular expressions.");
		
		setHostname("");
		setPort(1);
	}

	/**
	 * Returns false, after logging, when either the connection or the reader cannot be made; run
	 * then ends.
	 */
	private boolean openSocket() {
		InetSocketAddress addr = new InetSocketAddress(this._hostname, this._port);
		try {
			this.sock = SocketChannel.open(addr);
		} catch (ClosedByInterruptException e) {
			// Reset interrupted status while we still need to make successful
			// system calls.
			Thread.interrupted();
			// Only one retry is made, and a second failure returns false.
			try {
				this.sock = SocketChannel.open(addr);
			} catch (IOException e1) {
				if (error()) {
					error("Failed to connect to " + addr, e1);
				}
				return false;
			}
		} catch (IOException e) {
			if (error()) {
				error("Failed to connect to " + addr, e);
			}
			return false;
		}

		try {
			if (getUseDefaultCharset())
			{
				this.reader = new BufferedReader(new InputStreamReader(sock.socket().getInputStream()));
			}
			else
			{
				// The charset is passed by name, so an unsupported name raises
				// UnsupportedEncodingException, an IOException, which is logged here.
				this.reader = new BufferedReader(new InputStreamReader(sock.socket().getInputStream(), getCharset()));
			}
		} catch (IOException e) {
			if (error()) {
				error("Failed to create reader for socket", e);
			}
			return false;
		}
		return true;
	}

	private void closeSocket() {
		try {
			if (this.reader != null) {
				this.reader.close();
			}
			if (this.sock != null) {
				this.sock.close();

			}
		} catch (IOException e) {
			if (error()) {
				error("Error closing socket", e);
			}
		} finally {
			// Cleared even when close fails, so the next pass opens a new connection instead of
			// reusing a broken one.
			this.reader = null;
			this.sock = null;
		}
	}

	public void run() {
		try {
			while (shouldRun()) {
				// A null socket, at start or after suspended, triggers a connect; a failed connect
				// ends run.
				if (this.sock == null && !openSocket()) {
					return;
				}
				Tuple next;
				try {
					next = getNextTuple(this.reader);
				} catch (ClosedByInterruptException interrupt) {
					// An interrupted read restarts the loop, which checks shouldRun again.
					continue;
				} catch (IOException e) {
					if (error()) {
						error("Error reading tuple", e);
					}
					return;
				} catch (TupleException e) {
					// A TupleException is logged and reading continues with the next line.
					if (error()) {
						error("Error building tuple", e);
					}
					continue;
				}
				// Null means end of stream, so the loop ends and the finally block closes the
				// socket.
				if (next == null) {
					break;
				}
				try {
					// A failed emit is logged and that tuple is lost; reading goes on.
					sendOutput(0, next);
				} catch (StreamBaseException e) {
					if (error()) {
						error("Error emitting tuple", e);
					}
				}
			}
		} finally {
			closeSocket();
		}
	}

	@Override
	public void suspended() {
		closeSocket();
	}

	public URL getIconResource(IconKind iconType) {
		final URL url;
		switch (iconType) {
		case CANVAS_OVERLAY_ICON:
			url = this.getClass().getResource("regex_socket_24x24.png");
			break;
		case PALETTE_ICON_LARGE:
			url = this.getClass().getResource("regex_socket_32x32.png");
			break;
		case PALETTE_ICON_SMALL:
			url = this.getClass().getResource("regex_socket_16x16.png");
			break;
		default:
			url = null;
			break;
		}
		return url;
	}

	public void typecheck() throws TypecheckException {
		// Hostname and port are checked before the shared checks, so their errors are reported
		// first.
		if (getHostname().equals("")) {
			throw new PropertyTypecheckException(this, "Hostname",
					"Hostname property must be specified");
		}
		AdapterUtil.validateIPPortNumber(getPort(), this, "Port");
		
		super.typecheck();
	}

	@Override
	public String getAdapterPrefix() {
		// Built once and cached, so a later rename is not reflected. For the instance name r1 this
		// gives "Regex Socket Reader(r1): ", and for a null name it gives "Regex Socket Reader: ".
		if (adapterPrefix == null) {
			String instanceName = getName();
			adapterPrefix = ADAPTER_SHORT_NAME + ((instanceName == null) ? "" : "(" + instanceName + ")") + ": ";
		}
		return adapterPrefix;
	}

	private void error(String msg, Exception e) {
		_logger.error(msg, e);
	}

	/**
	 * Lets callers skip building a message when error logging is off.
	 */
	private boolean error() {
		return _logger.isErrorEnabled();
	}

	public void setHostname(String hostname) {
		this._hostname = hostname;
	}

	public String getHostname() {
		return this._hostname;
	}

	public void setPort(int port) {
		this._port = port;
	}

	public int getPort() {
		return this._port;
	}
}
