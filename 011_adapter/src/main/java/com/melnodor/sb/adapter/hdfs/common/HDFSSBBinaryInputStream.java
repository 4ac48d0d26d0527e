/*
 * Opens a file on a Hadoop FileSystem for SBBinaryInputStream to read. The constructor resolves
 * the path, gets the file system, opens the file and hands the stream to getInputStream, which
 * sets dataIn.
 */
package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.SBBinaryInputStream;

import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSSBBinaryInputStream extends SBBinaryInputStream {

	public HDFSSBBinaryInputStream(final IResourceReader operator, String path, String user, final Integer bufferSize,
			String[] configurationFiles, boolean readAsResource) throws StreamBaseException, FileNotFoundException {
		
		// A null bufferSize falls back to HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT.
		final int useBufferSize = bufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : bufferSize;
		Path hdfsPath = FileUtil.getPathFromFile(operator, path,readAsResource);
		FileSystem fileSystem = FileUtil.getFileSystem(hdfsPath, user, configurationFiles);
		this.path = path;
		
		try {
			this.dataIn = getInputStream(fileSystem.open(hdfsPath, useBufferSize));
		} catch (IOException e) {
			throw new StreamBaseException(e);
		}
	}
}
