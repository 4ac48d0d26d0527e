package com.melnodor.sb.adapter.common;

import com.melnodor.org.apache.tools.bzip2.CBZip2InputStream;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.operator.Operator;
import com.melnodor.sb.operator.ResourceNotFoundException;
import com.melnodor.sb.util.Msg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

/**
 * A utility for handling (read / auto-decompress) files / resource handles
 * 
 */
public class GetInputStream {
	/**
	 * @param op
	 *            the operator making the call
	 * @param pathName
	 *            file or resource name to connect to
	 * @return input stream
	 * @throws ResourceNotFoundException
	 * @throws StreamBaseException
	 */
	public static InputStream getCompressedOrNot(Operator op, String pathName)
	throws ResourceNotFoundException, StreamBaseException {
		return getCompressedOrNot(op, pathName, true);
	}

	/**
	 * @param op
	 *            the operator making the call
	 * @param pathName
	 *            file or resource name to connect to
	 * @param checkForCompression
	 *            decompress data while reading
	 * @return input stream
	 * @throws ResourceNotFoundException
	 * @throws StreamBaseException
	 */
	public static InputStream getCompressedOrNot(Operator op, String pathName, boolean checkForCompression)
	throws ResourceNotFoundException, StreamBaseException {
		return getCompressedOrNot(op, pathName, checkForCompression, true);
	}

	/**
	 * @param op
	 *            the operator making the call
	 * @param pathName
	 *            file or resource name to connect to
	 * @param checkForCompression
	 *            decompress data while reading
	 * @param readNonAbsoluteFromResource
	 *            if true and pathName is a relative file name, look for it in
	 *            the app's resources.
	 *            If false, look for it in StreamBase's data directory.
	 * @return input stream
	 * @throws ResourceNotFoundException
	 * @throws StreamBaseException
	 */
	public static InputStream getCompressedOrNot(Operator op, String pathName, boolean checkForCompression,
			boolean readNonAbsoluteFromResource)
	throws ResourceNotFoundException, StreamBaseException {
		InputStream inputStream = null;

		// An absolute path is always read from the file system; a relative path goes either to the
		// operator's resources or to its data directory, as readNonAbsoluteFromResource selects.
		File myFile = new File(pathName);
		if (myFile.isAbsolute()) {
			if (!myFile.exists()) {
				throw new ResourceNotFoundException(pathName);
			}

			try {
				inputStream = new FileInputStream(myFile);
			} catch (FileNotFoundException e) {
				throw new ResourceNotFoundException(pathName);
			}

		} else {
			if (readNonAbsoluteFromResource) {
				// This creates a resource stream
				inputStream = op.getResourceContents(pathName);
			} else {
				try {
					// The relative name is resolved under the operator's data directory, and the
					// existence check turns a missing file into ResourceNotFoundException.
					myFile = new File(op.getDataDirectory().resolve(pathName)
							.toAbsolutePath().toString());
					if (myFile.exists()) {
						inputStream = new FileInputStream(myFile);
					} else {
						throw new ResourceNotFoundException(pathName);
					}
				} catch (FileNotFoundException e) {
					// Indicates not found
					throw new ResourceNotFoundException(pathName);
				} catch (ResourceNotFoundException e) {
					throw e;
				} catch (Exception e) {
					throw new StreamBaseException(pathName, e);
				}
			}
		}
		// Wrap with appropriate unzipper (if necessary)
		return (checkForCompression) ? getCompressedOrNot(inputStream,
				pathName) : inputStream;
	}

	/**
	 * @param inputStream
	 *            the stream to auto-decompress
	 * @param pathName
	 *            file or resource name to connect to
	 * @return input stream
	 * @throws ResourceNotFoundException
	 * @throws StreamBaseException
	 */
	public static InputStream getCompressedOrNot(InputStream inputStream, String pathName)
	throws ResourceNotFoundException, StreamBaseException {
		// Wrap with appropriate unzipper
		Object stream = inputStream;

		// If a wrapper's constructor throws, stream still holds the stream it was wrapping, so the
		// catch below closes that underlying stream.
		try {
			if (pathName.endsWith(".zip")) {
				// Only the first entry of a zip archive is read; the stream reports end of data
				// when that entry ends.
				stream = new ZipInputStream((InputStream) stream);
				// position at the first entry
				((ZipInputStream) stream).getNextEntry();
			} else if (pathName.endsWith(".gz")) {// wrap with stream reader for unzip
				stream = new GZIPInputStream((InputStream) stream);
			} else if (pathName.endsWith(".bz2")) {
				// bzip2 magic number is 2 bytes long: 'B' == '0x42' and 'Z' ==
				// '0x5a'
				int myB = ((InputStream) stream).read();
				int myZ = ((InputStream) stream).read();
				if (myB == 'B' && myZ == 'Z') {
					stream = new CBZip2InputStream((InputStream) stream);
				} else { // Not in bzip2 format
					// The caller never gets the stream on this path, so it is closed here before
					// the error is thrown.
					try {
						((InputStream) stream).close();
					} catch (IOException e1) {
						// no-op since not required
					}
					throw new StreamBaseException(Msg.format(
							"The file \"{0}\" is not in bzip2 format",
							new Object[] {pathName}));
				}
			}
		} catch (IOException e) {
			try {
				((InputStream) stream).close();
			} catch (IOException e1) {
				// no-op since not required
			}
			throw new StreamBaseException(String.format("Error opening file '%s': %s",pathName,e.getMessage()));
		}
		return (InputStream) stream;
	}
}
