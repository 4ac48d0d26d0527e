/*
 * Extends RollBuffer so that it writes to a file on a Hadoop FileSystem. createWriter opens the
 * file, appending to it or creating it, and wraps the raw FSDataOutputStream in the parent's
 * writer. flush pushes the writer and then hsyncs the stream, and stop closes the writer and then
 * the stream. rollFile passes the renaming and existence work to Util.rollFile through an
 * HDFSRollFileUtil bound to the file's file system.
 */
package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.RollBuffer;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.Util;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;

public class HDFSRollBuffer extends RollBuffer {

	private String user = "";
	/**
	 * This raw stream is kept apart from the writer so that flush can hsync it and stop can close
	 * it.
	 */
	private FSDataOutputStream fsDataOutputStream;
	private Logger logger;
	/**
	 * A null value in this field or the next two means createWriter uses the file system or
	 * HDFSCommon default.
	 */
	private Integer hdfsBufferSize;
	private Short replicationCount;
	private Long blockSize;
	private String[] configurationFiles;

	public HDFSRollBuffer(final IResourceReader operator, final String fileName, String user, final long maxFileSize,
			final int bufferSize, final long flushTimeMillis, final String charset, Logger logger,
			Integer hdfsBufferSize, Short replicationCount, Long blockSize, String[] configurationFiles) {
		super(operator, fileName, maxFileSize, bufferSize, flushTimeMillis, charset);
		this.user = user;
		this.logger = logger;
		this.hdfsBufferSize = hdfsBufferSize;
		this.replicationCount = replicationCount;
		this.blockSize = blockSize;
		this.configurationFiles = configurationFiles;
	}

	/**
	 * A StreamBaseException is logged and not rethrown, so a failed roll does not reach the
	 * caller.
	 */
	protected void rollFile() {
		try {
			Path path = FileUtil.getPathFromFile(operator, fileName);
			FileSystem fileSystem = FileUtil.getFileSystem(path, user, configurationFiles);
			Util.rollFile(fileName, isDeleteOnExit(), null, new HDFSRollFileUtil(operator, fileSystem, logger, configurationFiles, user));
		} catch (StreamBaseException e) {
			logger.error(String.format("Error during roll file %s: %s", fileName, e.getMessage()), e);
		}
	}
	
    
	@Override
	public void stop() throws IOException {
		// The parent stops first. The stream is then closed and the field cleared, so a later
		// flush skips hsync and a repeated stop closes nothing here.
		super.stop();
		
		if (fsDataOutputStream != null) {
			fsDataOutputStream.close();
		}
		fsDataOutputStream = null;
	}
	
	protected void createWriter(boolean append) throws IOException, StreamBaseException {

		Path path = FileUtil.getPathFromFile(operator, fileName);
		FileSystem fileSystem = FileUtil.getFileSystem(path, user, configurationFiles);
		// A null blockSize uses the file system's default for this path, and replication is
		// resolved the same way on the next line.
		long useBlockSize = blockSize == null? fileSystem.getDefaultBlockSize(path):blockSize;
		short useReplicationCount = replicationCount == null? fileSystem.getDefaultReplication(path):replicationCount;
		int useBufferSize = hdfsBufferSize == null?HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT:hdfsBufferSize;
		
		try{
			// With a positive bufferSize, which comes from the parent, the stream is wrapped in a
			// BufferedWriter of that many chars; otherwise a plain OutputStreamWriter is used.
			if (bufferSize > 0) {
				// The code appends only when append is requested and the file exists. create
				// passes overwrite=false, so it throws if the file is already there.
				if (append && fileSystem.exists(path)) {
					fsDataOutputStream = fileSystem.append(path, useBufferSize);
					writer = new BufferedWriter(new OutputStreamWriter(fsDataOutputStream, Charset.forName(charset)),
							bufferSize);
	
				} else {
					fsDataOutputStream = fileSystem.create(path,false,useBufferSize,useReplicationCount,useBlockSize );
					writer = new BufferedWriter(new OutputStreamWriter(fsDataOutputStream, Charset.forName(charset)),
							bufferSize);
				}
			} else {
				if (append && fileSystem.exists(path)) {
					fsDataOutputStream = fileSystem.append(path, useBufferSize);
					writer = new OutputStreamWriter(fsDataOutputStream, Charset.forName(charset));
				} else {
					fsDataOutputStream = fileSystem.create(path,false,useBufferSize,useReplicationCount,useBlockSize );
					writer = new OutputStreamWriter(fsDataOutputStream, Charset.forName(charset));
				}
	
			}
		}catch (Throwable t){
			logger.error(String.format("Error opening file %s: %s", fileName, t.getMessage()), t);
			throw new IOException(String.format("Error opening file %s: %s", fileName, t.getMessage()), t);
		}
	}

	@Override
	public void flush() throws IOException {
		super.flush();
			// hsync runs after super.flush so that the writer's buffered chars are already in the
			// stream before the sync.
			if(fsDataOutputStream!=null){
				fsDataOutputStream.hsync();
			}
	}
	
}
