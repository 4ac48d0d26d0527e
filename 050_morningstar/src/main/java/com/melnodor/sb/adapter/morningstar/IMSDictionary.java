/*
 * Maps a message type and numeric field ID to a field name.
 */
package com.melnodor.sb.adapter.morningstar;

public interface IMSDictionary {
	
	public String getFieldName(int type, int ID); 
	
}
