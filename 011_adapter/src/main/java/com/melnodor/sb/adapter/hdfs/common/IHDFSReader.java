/*
 * Settings a reader exposes: the HDFS buffer size, as text and as an Integer, plus configuration
 * files.
 */
package com.melnodor.sb.adapter.hdfs.common;

public interface IHDFSReader {

	
	public void setHdfsBufferSize(String hdfsBufferSize);
	public String getHdfsBufferSize();
	public Integer getHdfsBufferSizeInteger();
	public String [] getConfigurationFiles();
	
	
}
