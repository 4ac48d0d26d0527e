/*
 * Database-specific steps that the adapter calls: enabling, setting up and polling capture, and
 * looking up the URL and operation names.
 */
package com.melnodor.sb.adapter.cdc;

public interface ChangeDataCaptureDatabaseSpecific 
{
    public boolean enableCDC() throws Exception;
    public boolean setupCDC() throws Exception;
    
	public String getDatabaseURL();
	public void processCaptureActivity();
	public String getOperationName(String operationCode);
}
