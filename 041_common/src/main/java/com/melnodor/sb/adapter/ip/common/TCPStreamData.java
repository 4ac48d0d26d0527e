/*
 * Holds one TCP payload with its connection identifier, endpoints and direction. IPPacketReader
 * passes an empty instance to its native read, and TCPReader then copies the returned object with
 * clone before using it.
 */
package com.melnodor.sb.adapter.ip.common;

public class TCPStreamData {

	private String connectionIdent;
	private String sourceAddr;
	private int sourcePort;
	private String destAddr;
	private int destPort;
	private boolean dataIsFromClient;
	private byte[] streamData;
	
	public TCPStreamData() {
	}
	
	public String getConnectionIdent() {
		return connectionIdent;
	}
	
	public String getSourceAddr() {
		return sourceAddr;
	}
	
	public int getSourcePort() {
		return sourcePort;
	}
	
	public String getDestAddr() {
		return destAddr;
	}
	
	public int getDestPort() {
		return destPort;
	}
	
	public byte[] getStreamData() {
		return streamData;
	}

	public void setConnectionIdent(String connectionIdent) {
		this.connectionIdent = connectionIdent;
	}

	public void setSourceAddr(String sourceAddr) {
		this.sourceAddr = sourceAddr;
	}

	public void setSourcePort(int sourcePort) {
		this.sourcePort = sourcePort;
	}

	public void setDestAddr(String destAddr) {
		this.destAddr = destAddr;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	public boolean getDataIsFromClient() {
		return dataIsFromClient;
	}

	public void setDataIsFromClient(boolean dataIsFromClient) {
		this.dataIsFromClient = dataIsFromClient;
	}

	public void setStreamData(byte[] streamData) {
		this.streamData = streamData;
	}

	/**
	 * Each getter is looked up by name and invoked reflectively, so this accepts any object with
	 * these getters, not only this class. A null port or direction result throws
	 * NullPointerException when unboxed, and the payload array is shared with the source, not
	 * copied.
	 */
	public static TCPStreamData clone(Object o) throws Exception {
		TCPStreamData ret = new TCPStreamData();
		Class<?> c = o.getClass();
		ret.connectionIdent = (String)c.getMethod("getConnectionIdent").invoke(o);
		ret.sourceAddr = (String)c.getMethod("getSourceAddr").invoke(o);
		ret.sourcePort = (Integer)c.getMethod("getSourcePort").invoke(o);
		ret.destAddr = (String)c.getMethod("getDestAddr").invoke(o);
		ret.destPort = (Integer)c.getMethod("getDestPort").invoke(o);
		ret.dataIsFromClient = (Boolean)c.getMethod("getDataIsFromClient").invoke(o);
		ret.streamData = (byte[])c.getMethod("getStreamData").invoke(o);
		return ret;
	}

}
