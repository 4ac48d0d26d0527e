/*
 * Reads a binary tuple stream and hands back its records as tuples, or as UTF-8 text lines through
 * the InputStream interface. Setup wraps the source in a buffered DataInputStream and reads the
 * header: a protocol version int, a byte-order int, a schema length int and that many bytes of
 * schema XML. If that read fails, setup rewinds and retries through GZIP decompression. It then
 * marks the spot just past the header so reset can return there. Each later record is an int size
 * followed by that many bytes, which the header's schema turns into a tuple.
 */
package com.melnodor.sb.util;

import com.melnodor.sb.Schema;
import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.Tuple;
import com.melnodor.sb.client.packet.Protocol;
import com.melnodor.sb.operator.Operator;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

/**
 * Subclasses that use the no-argument constructor must set path and dataIn themselves; the header
 * is then read lazily by readTuple or getSchema.
 */
public class SBBinaryInputStream extends InputStream {
    
    /**
     * Creates a stream without any setup; subclasses
     * are responsible for initializing it.
     */
    protected SBBinaryInputStream() { }
    
    /**
     * Reads a file in binary StreamBase format
     * 
     * @deprecated
     */
    @Deprecated
    public SBBinaryInputStream(String path) throws StreamBaseException, FileNotFoundException {
        setupFileInputStream(new FileInputStream(new File(path)), path);
    }

    /**
     * Reads a file in binary StreamBase format.
     */
    public SBBinaryInputStream(Operator op, String path) throws StreamBaseException, FileNotFoundException {
        File file = new File(path);
        // Absolute paths are opened from the file system after an explicit existence check;
        // relative paths go through the operator's resource lookup instead.
        if (file.isAbsolute()) {
            if (!file.exists()) {
                throw new FileNotFoundException(path);
            }
            setupFileInputStream(new FileInputStream(file), path);
        }
        else {
	        setupInputStream(op.getResourceContents(path), path);
        }
    }

    public SBBinaryInputStream(InputStream is, String path) throws StreamBaseException {
        setupInputStream(is, path);
    }
    
    
    /**
     * Closes the file if header setup fails, so a constructor that throws does not leave the
     * handle open, then rethrows the same exception.
     */
    private void setupFileInputStream(FileInputStream fis, String path) throws StreamBaseException {
        try {
            setupInputStream(fis, path);
        } catch (StreamBaseException | RuntimeException e) {
            Util.close(fis);
            throw e;
        }
    }

    private void setupInputStream(InputStream is, String path) throws StreamBaseException {
        this.path = path;
        try {
	        // getInputStream reads the header, so fileSchema and byteOrder are already set when a
	        // constructor returns normally.
	        dataIn = getInputStream(is);
        } catch (IOException e) {
        	throw new StreamBaseException(e);
        }
    }

    protected String path = null;
    protected DataInputStream dataIn = null;
    /**
     * Holds the current tuple's text with one char per UTF-8 byte; pos is the index of the next
     * char that read() returns.
     */
    private char[] line = null;
    private int pos = 0;
	private Schema fileSchema = null;
	private ByteOrder byteOrder = null;
    private int rowCount = 0;
    /**
     * Reused for every record and grown to the largest record seen; it never shrinks.
     */
    private byte[] buffer = new byte[1024];
    
    @Override
    public int read() throws IOException {
        // Each tuple is exposed as its toString text, UTF-8 encoded, followed by '\n'.
        if (line == null) {
            try {
                String s = readLine();
                if (s == null) {
                	return -1;
                }
	            // Decoding the UTF-8 bytes as ISO-8859-1 maps each byte to a char of the same
	            // value, so read() returns byte values 0..255; for example "é" becomes the two
	            // chars 0xC3 and 0xA9.
	            line = new String(s.getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1).toCharArray();
	            // A tuple whose text is empty yields only its '\n'.
	            if (line.length == 0) {
	                line = null;
	                return '\n';
	            }
            } catch (StreamBaseException e) {
                Msg.debug(e);
                // InputStream.read may throw only IOException, so the StreamBaseException is
                // wrapped.
                throw new IOException(e);
            }
        } else if (pos == line.length) {
            pos = 0;
            line = null;
            return '\n';
        }

        return line[pos++];
    }

    public String readLine() throws IOException, StreamBaseException {
    	Tuple t = readTuple();
    	if (t == null) {
    		return null;
    	}
    	else {
    		return t.toString();
    	}
    }
    
    @Override
    public void reset() throws IOException {
        if (dataIn != null) {
        	// Rewinds to the mark set after the header, which works only while no more than
        	// MAX_SCHEMA_SIZE bytes have been read since that mark; the row count restarts with
        	// it.
        	dataIn.reset();
        }
        rowCount = 0;
    }
    
    @Override
    public void close() throws IOException {
    	dataIn.close();
    }
    
    public Schema getSchema() throws IOException, StreamBaseException {
    	if (fileSchema != null) {
    		return fileSchema;
    	}
    	// Reached only when no header has been read yet, as with a subclass-built stream; reset
    	// then rewinds dataIn to its last mark.
    	readBinaryHeader(dataIn);
    	reset();
    	return fileSchema;
    }

    /**
     * Returns a read-only tuple.
     * 
     * @throws IOException
     * @throws StreamBaseException
     */
    public Tuple readReadonlyTuple() throws IOException, StreamBaseException {
    	return readTuple(true);
    }

    /**
     * Returns a (not read-only) tuple.
     * 
     * @throws IOException
     * @throws StreamBaseException
     */
    public Tuple readTuple() throws IOException, StreamBaseException {
    	return readTuple(false);
    }
    
    public Tuple readTuple(boolean readOnly) throws IOException, StreamBaseException {
    	Tuple tuple;
		// Lazy header read for streams whose setup did not read one.
		if (fileSchema == null) {
	    	readBinaryHeader(dataIn);
	    }
		
    	try {
    		int tupleSize = dataIn.readInt();
    		// 1 << 30 is 1073741824 bytes. Sizes of zero or less are also rejected, so an empty
    		// record counts as corrupt data.
    		if (tupleSize <= 0 || tupleSize > 1 << 30) { // 1 GB as sanity check
                throw new StreamBaseException(
                		"Tuple size " + tupleSize + " is unreasonable." +
                		"  Reached after " + rowCount + " lines in file " + path);
            }
    		
    		if (tupleSize > buffer.length) {
	    		buffer = new byte[tupleSize];
	    	}

    		// A stream that ends partway through a record is treated as end of data; the partial
    		// bytes are dropped and rowCount is not incremented.
    		if (readFully(dataIn, buffer, tupleSize) < 0) {
    			return null;
    		}
    		
    		if (readOnly) {
    			tuple = fileSchema.createReadOnlyTuple(buffer, 0, byteOrder);
    		}
    		else {
    			tuple = fileSchema.createTuple(buffer, 0, byteOrder);
    		}
    	}
    	catch (EOFException e) {
    		Msg.debug("EOF reached after " + rowCount + " lines in file " + path);
    		return null;
    	}
    	catch (IndexOutOfBoundsException e) {
    		Msg.debug(e);
    		throw new StreamBaseException(Msg.format("Problem parsing tuple", new Object[] {e}));
    	}
    	catch (IllegalArgumentException e) {
    		Msg.debug(e);
    		throw new StreamBaseException(Msg.format("Unexpected exception", new Object[] {e}));
    	}
    	// Counts the tuples read since the last reset; it appears only in messages.
    	rowCount++;
    	return tuple;
    }
    
    protected DataInputStream getInputStream(InputStream inS)
    		throws IOException,StreamBaseException {
        BufferedInputStream baseStream = new BufferedInputStream(inS);
        DataInputStream privateDIn = new DataInputStream(baseStream);

        // Marks the start so that a failed plain header read can rewind and try again as GZIP.
        privateDIn.mark(MAX_SCHEMA_SIZE);

        // Mark what position we're at and assume uncompressed stream
        try {
            
            readBinaryHeader(privateDIn);
        } catch (StreamBaseException e) {

        	// GZIPInputStream checks for its own header when built and throws IOException if it
        	// finds none, so data that is neither plain nor GZIP ends here. A failure of the
        	// second header read propagates to the caller.
        	privateDIn.reset();
        	try {
        		privateDIn = new DataInputStream(new BufferedInputStream(new GZIPInputStream(
        				privateDIn)));
        	} catch(IOException e1) {
	            Msg.debug(e1);
	            throw new StreamBaseException(Msg.format(
	                    "Unable to read header in file: {0}.", new Object[] {
	                            path }));
	        }
        	readBinaryHeader(privateDIn);
        }
        
        // reset() returns to the first tuple, just past the header.
        privateDIn.mark(MAX_SCHEMA_SIZE);
        return privateDIn;
    }
    

    private int readFully(InputStream in, byte[] buffer, int readSize) throws IOException {
    	int bytesRead = 0;
    	// Returns -1 if the stream ends before readSize bytes arrive, even when some bytes were
    	// read. Both callers pass a readSize no larger than the buffer.
    	while(bytesRead < readSize && bytesRead < buffer.length) {
    		int read = in.read(buffer, bytesRead, readSize - bytesRead);
    		if(read == -1) {//eof
    			return -1;
    		}
    		bytesRead += read;
    	}
    	return bytesRead;
    }
    
    protected void readBinaryHeader(DataInputStream dIn)
    		throws IOException,StreamBaseException {
        try {
        	
        	// The version must match exactly; a mismatch throws StreamBaseException, which
        	// getInputStream takes as its cue to retry through GZIP.
        	int protocolVersion = dIn.readInt();
        	if (protocolVersion != Protocol.PROTOCOL_VERSION) {
                String msg = Msg.format("StreamBase binary file Protocol version mismatch in file {0}.  Expected: {1} got: {2}",
                        new Object[] { path,
                        		       Protocol.PROTOCOL_VERSION,
                        		       protocolVersion});
                throw new StreamBaseException(msg);
        	}
        	
			int byteOrderEnum = dIn.readInt();
			// Only the value 1 means big-endian; any other value is taken as little-endian.
			byteOrder = (byteOrderEnum == 1) ? ByteOrder.BIG_ENDIAN : ByteOrder.LITTLE_ENDIAN;
        	
            int schemaBytesSize = dIn.readInt();
            // Bounds the allocation below: for example, a corrupt length of -5 or 20 MB is
            // rejected before any array is created.
            if (schemaBytesSize <= 0 || schemaBytesSize > MAX_SCHEMA_SIZE) {
                throw new StreamBaseException(Msg.format(
                		"Unable to read header in file: {0}.  Schema size is unreasonable: {1}",
                		path, schemaBytesSize));
            }
            byte[] schemaBytes = new byte[schemaBytesSize];
            if (readFully(dIn, schemaBytes, schemaBytes.length) < 0) {
                throw new StreamBaseException(Msg.format(
	                    "Unable to read header in file: {0}", new Object[] {
	                            path }));
            }

            // The bytes are decoded with the platform default charset, then parsed as XML; the
            // root element defines the schema.
            fileSchema = new Schema(Xml.parseString(new String(schemaBytes)).getDocumentElement());

        } catch(IOException e) {
            // Any I/O failure, including an EOFException on a truncated header, becomes a
            // StreamBaseException, so getInputStream also retries through GZIP in those cases.
            throw new StreamBaseException(Msg.format(
                    "Exception caught while trying to read header: {0} in file: {1}",
                    e, path), e);
        }
    }
    
    /**
     * Largest schema size allowed, in bytes.
     */
    public static final int MAX_SCHEMA_SIZE = 10*1024*1024;}
