package com.melnodor.sb.adapter.diameter.dictionary;

/**
 * A vendor of the dictionary: the id that AVPs and command AVPs name it by (e.g. "TGPP"), its
 * name and its IANA enterprise code, the Vendor-Id carried in vendor-specific AVP headers (e.g.
 * 10415).
 */
public class Vendor {
	private final String id;
	private final String name;
	private final int code;

	public Vendor(String id, String name, int code) {
		this.id = id;
		this.name = name;
		this.code = code;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getCode() {
		return code;
	}

	@Override
	public String toString() {
		// For example "TGPP [3GPP: 10415]".
		return id + " [" + name + ": " + code + "]";
	}
}
