/*
 * Opens a file on a Hadoop FileSystem as an InputStream and keeps the FileSystem so close() can
 * release it. createInputStream must run first; each call replaces the stored file system, so
 * close() reaches only the latest one.
 */
package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.adapter.common.GetInputStream;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.operator.ResourceNotFoundException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class HDFSRegexReaderHelper {
	private FileSystem fileSystem;

	public InputStream createInputStream(final IResourceReader operator, final String user, String pathName,
			final Integer bufferSize, String[] configurationFiles, boolean readAsResource)
			throws IOException, InterruptedException, ResourceNotFoundException, StreamBaseException {
		// A null bufferSize falls back to HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT.
		int useBufferSize = bufferSize == null ? HDFSCommon.IO_FILE_BUFFER_SIZE_DEFAULT : bufferSize;
		Path path = FileUtil.getPathFromFile(operator, pathName, readAsResource);
		this.fileSystem = FileUtil.getFileSystem(path, user, configurationFiles);
		return GetInputStream.getCompressedOrNot(this.fileSystem.open(path, useBufferSize), pathName);
	}

	public void close() throws IOException {
		// The field is still null if createInputStream never ran or failed before the file system
		// was stored.
		if (fileSystem != null) {
			fileSystem.close();
		}
	}

}
