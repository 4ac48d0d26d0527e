/*
 * Settings a writer exposes: buffer size, replication and block size, each as text and with a
 * typed getter (Integer, Short, Long), plus configuration files.
 */
package com.melnodor.sb.adapter.hdfs.common;

public interface IHDFSWriter {

	
	public void setHdfsBufferSize(String hdfsBufferSize);
	public String getHdfsBufferSize();
	public Integer getHdfsBufferSizeInteger();
	public void setHdfsReplication(String hdfsReplication);
	public String getHdfsReplication();
	public Short getHdfsReplicationShort();
	public void setHdfsBlockSize(String hdfsBlockSize);
	public String getHdfsBlockSize();
	public Long getHdfsBlockSizeLong();
	public String [] getConfigurationFiles();
	
	
}
