/*
 * Implements IRollFileUtil on a Hadoop FileSystem by checking existence, renaming, and marking
 * files for deletion on exit. fileExists resolves its path through FileUtil with the stored
 * operator, user and configuration files. rename and deleteOnExit use the FileSystem given to the
 * constructor and parse names as URIs. The IOExceptions and other checked failures that each
 * method catches are logged rather than thrown.
 */
package com.melnodor.sb.adapter.hdfs.common;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.IResourceReader;
import com.melnodor.sb.util.IRollFileUtil;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.slf4j.Logger;

public class HDFSRollFileUtil implements IRollFileUtil {
	private FileSystem fileSystem;
	private Logger logger;
	private IResourceReader operator;
	private String []  configurationFiles;
	private String user;
	
	public HDFSRollFileUtil( IResourceReader operator,FileSystem fileSystem,Logger logger,String[] configurationFiles,String user ){
		
		this.fileSystem = fileSystem;
		this.logger = logger;
		this.operator = operator;
		this.configurationFiles = configurationFiles;
		this.user  = user;
	}
	
	public boolean fileExists(String filename) {
		try {
			return FileUtil.exists(operator,filename,user,configurationFiles );
		} catch (IOException | InterruptedException | StreamBaseException e) {
			logger.error(String.format("Error checking if file '%s' exists: %s", filename, e.getMessage()), e);
		}
		// The result is false both when the file is missing and when the check fails.
		return false;
	}

	public boolean renameFile(String oldFileName, String newFileName) {
		// The names must be valid URI strings; otherwise URI.create throws an unchecked
		// IllegalArgumentException, which leaves this method.
		URI oldFileURI = java.net.URI.create(oldFileName);
		Path oldFilePath = new Path(oldFileURI);

		URI newFileURI = java.net.URI.create(newFileName);
		Path newFilePath = new Path(newFileURI);

		try {
			return fileSystem.rename(oldFilePath, newFilePath);

		} catch (IOException e) {
			logger.error(String.format("Error renaming file '%s' to '%s': %s", oldFileName, newFileName, e.getMessage()), e);
			logger.debug(String.format("Error renaming file '%s' to '%s'", oldFileName, newFileName));
		}
		// The result is false when rename itself returns false or when it throws an IOException.
		return false;
	}

	public void deleteOnExit(String filename) {
		URI uri = java.net.URI.create(filename);
		Path path = new Path(uri);

		try {
			// Hadoop deletes the marked path when this file system is closed.
			fileSystem.deleteOnExit(path);
		} catch (IOException e) {
			logger.error(String.format("Error delete on exit for file '%s': %s", filename, e.getMessage()), e);
		}

	}
}
