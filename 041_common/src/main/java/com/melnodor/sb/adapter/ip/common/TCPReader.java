/*
 * Abstract input adapter that reads TCP traffic through an IPPacketReader and passes each
 * non-empty payload to a subclass. The constructor tries to create the reader and, on failure,
 * keeps the message in initError so later calls can report it. processPackets checks the reader
 * and the capture file, initializes the reader once with the subclass's port, then loops: it reads
 * a packet, copies it with TCPStreamData.clone, and calls processStreamData.
 * validateNetworkInterfaceAddr checks an address against the interface list the reader reports.
 */
package com.melnodor.sb.adapter.ip.common;

import com.melnodor.sb.adapter.InputAdapter;
import com.melnodor.sb.operator.Parameterizable;
import com.melnodor.sb.operator.TypecheckException;

import java.io.File;
import java.util.Set;

public abstract class TCPReader extends InputAdapter implements Runnable, Parameterizable{

	private boolean initialized = false;
	private String initError = "";
	private IPPacketReader ipPacketReader;
	protected boolean debugging = false;

	public TCPReader() {
		try {
			ipPacketReader = new IPPacketReader();
		} catch (Throwable t) {
			// The leading ", " lets initError be appended straight after the "has not been
			// successfully initialized" text, and ipPacketReader stays null here.
			initError = ", " + t.getMessage();
		}
	}

	protected abstract short getTCPPortNumber();
	protected abstract void processStreamData(
		String connectionIdent, 
		boolean dataIsFromClient, 
		byte [] streamData, 
		String sourceAddr, int sourcePort, String destAddr, int destPort);

	public Set<String> getNetworkInterfaceNames() throws TypecheckException {
		if (ipPacketReader == null) {
			throw new TypecheckException(getLocation(), "IPPacketReader has not been successfully initialized" + initError);
		}
		try {
			return ipPacketReader.getNetworkInterfaceAddrs();
		} catch (Exception e) {
			throw new TypecheckException(getLocation(), e);
		}
	}

	public final void validateNetworkInterfaceAddr(String addr) throws TypecheckException {
		// Null or blank addresses are accepted without asking the reader for its interfaces.
		if (addr == null) return;
		addr = addr.trim();
		if (addr.length() == 0) return;
		Set<String> networkInterfaceNames = getNetworkInterfaceNames();
		if (!networkInterfaceNames.contains(addr)) {
			StringBuilder sb = new StringBuilder();
		    sb.append("The network interface '" + addr + "' is invalid. The following network interfaces are available: ");
		    String delim = "";
		    for (String name : networkInterfaceNames) {
		    	sb.append(delim + name);
		    	delim = ", ";
		    }
		    throw new TypecheckException(getLocation(), sb.toString());
		}
	}

	public void processPackets(
			boolean readCaptureFile,
			String networkInterfaceName, 
			String captureFileName, 
			String captureFilter
		) throws Exception
	{
		if (ipPacketReader == null) {
			throw new TypecheckException(getLocation(), "IPPacketReader has not been successfully initialized" + initError);
		}
		if (readCaptureFile) {
			File captureFile = new File (captureFileName);
			if (!captureFile.exists()) {
				throw new Exception(captureFile.getAbsolutePath() + " does not exist");
			}
		}
		// After a successful init this flag skips init on later calls; a failed init throws and is
		// attempted again on the next call.
		if (!initialized) {
			String initializeResults = ipPacketReader.init(
					new Boolean(readCaptureFile), networkInterfaceName, captureFileName, getTCPPortNumber(), captureFilter);
			initialized = (initializeResults.length() == 0);
			if (!initialized) {
				throw new Exception("Failed to initialize IP packet reader adapter: " + initializeResults);
			}
		}
		// While debugging is true the loop ignores shouldRun and never ends on its own.
		while (debugging || shouldRun()) {
			Object o = ipPacketReader.readNextPacket();
			TCPStreamData data = TCPStreamData.clone(o);

			byte [] bytes = data.getStreamData();
			// Packets with a null or zero-length payload are dropped without calling the subclass.
			if (bytes != null && bytes.length > 0) {
				processStreamData(
					data.getConnectionIdent(), 
					data.getDataIsFromClient(), 
					bytes, 
					data.getSourceAddr(), 
					data.getSourcePort(), 
					data.getDestAddr(), 
					data.getDestPort());
			}
		}
	}

}
