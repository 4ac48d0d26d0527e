package com.melnodor.sb.runtime;

import com.melnodor.sb.util.LocatedString;

public class AppUtil {
	
	private static final char[] HEX_DIGITS="0123456789ABCDEF".toCharArray();
	
	/**
	 * 
	 * @param value value to render as a hexadecimal string
	 * @param width number of hex digits to produce (e.g. width of 2 means an 8-bit int)
	 * @return String a hex representation of the number
	 */
	public static String toHexString(long value, int width) {
		char[] output = new char[width];
		for (int i=0;i<width;i++) {
			// Emits the low width*4 bits, most significant digit first, and drops higher bits. For
			// example, (255, 4) gives "00FF" and (0x1FF, 2) gives "FF".
			output[i] = HEX_DIGITS[(int)(value>>(((width-i-1)*4)))&0xf];
		}
		return new String(output);
	}

	public static String mangleFieldName(String streamName, String fieldName) {
		return streamName + "_" + fieldName;
	}

	/** Return true if this is a name that can only be used internally */
	public static boolean isInternalNameOnly(String name) {
        // Any colon in the name makes it internal-only.
        return name.contains(":");
    }

    public static boolean isInternalNameOnly(LocatedString name) {
        return isInternalNameOnly(name.getString());
    }

	
}
