package com.melnodor.sb.runtime;

import com.melnodor.sb.StreamBaseException;
import com.melnodor.sb.util.Util;
import com.melnodor.sb.util.Xml;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.w3c.dom.Document;

/**
 * Contains the text and filename necessary to find and run a module or
 * deployment file.
 */
public class RunnableText {
    /**
     * Create a runnable text given the bytes and filename.
     * @param text the text of the module.
     * @param filename the filename of the module.
     */
    public RunnableText(byte[] text, String filename) {
        this.text = text;
        this.filename = filename;
    }

    /**
     * Create a runnable text given the string representation of the text
     * and filename.
     * @param text the text of the module.
     * @param filename the filename of the module.
     */
    public RunnableText(CharSequence text, String filename) {
        // Null text becomes an empty byte array. Null filename is kept as given.
        this(text == null?new byte[0]:asUTF8String(text.toString()), filename);
    }
    
    /**
     * Create a runnable text from a file.
     * @param file the file to read.
     */
    public RunnableText(File file) throws StreamBaseException {
        // Only the file's name is kept, not its directory.
        this(Util.readFileIntoBytes(file), file.getName());
    }

    /**
     * Create a runnable text from an XML document; the file name is derived
     * from the document URI, if any.
     */
    public RunnableText(Document doc) throws StreamBaseException {
        // The filename is null when the document has no URI or the URI does not parse. Other
        // failures from Paths.get, such as a non-file scheme, are not caught.
        this(Xml.serialize(doc), convertUriToFileName(doc));
    }

    /**
     * Create a runnable text from a file, overriding the filename.
     * @param file the file to read.
     * @param filenameToUse string that is used as the file name returned by {@link #getFilename()}
     */
    public RunnableText(File file, String filenameToUse) throws StreamBaseException {
        this(Util.readFileIntoBytes(file), filenameToUse);
    }
    
    /**
     * Return the text of the module
     * @return the text of the module as a character sequence
     */
    public CharSequence getText() { return asUTF8String(this.text); }
    
    /**
     * Return the text of the module
     * @return the text of the module as a byte[]
     */
    public byte[] getBytes() { return this.text; }
    
    /**
     * The name of the file containing the text.
     * @return the file name
     */
    public String getFilename() { return filename; }
    
    /**
     * Determine if this text contains a deployment, either because the file
     * name ends in ".sbdeploy" or the text contains a "&lt;/deploy" term.
     * @return true if this text is a StreamBase deployment
     */
    public boolean isDeploy() {
        // Decodes the bytes again on every call.
        return isDeploy(getFilename(), getText().toString());
    }

    @Override
    public String toString() {
    	return asUTF8String(text);
    }
    
    /**
     * Determine if the content (or file name) looks like a deployment.
     * @param fileName the file name, possibly terminating in ".sbdeploy"
     * @param fileText the file text, possibly containing "&lt;/deploy"
     * @return true if file looks such as deployment
     */
    public static boolean isDeploy(String fileName, String fileText) {
        // fileText must not be null. Both checks are case-sensitive, and any "</deploy" substring
        // matches, for example "</deployment>".
        return (fileName != null && fileName.endsWith(".sbdeploy")) || fileText.contains("</deploy");
    }

    /*
     * Converts the document URI to an absolute file path, or null if there is none.
     */
    private static String convertUriToFileName(Document document) {
        if (document.getDocumentURI() == null) {
            return null;
        }
        String value = null;
        try {
            value = Paths.get(new URI(document.getDocumentURI())).toFile().getAbsolutePath();
        } catch (URISyntaxException e) {
            // ignore
        }
        return value;
    }

    private static byte[] asUTF8String(String s) {
    	try {
    		return s.getBytes(StandardCharsets.UTF_8.name());
    	} catch (UnsupportedEncodingException e) {
    		// UTF-8 is always supported, so this fallback to the default charset is not expected
    		// to run.
    		return s.getBytes();
    	}
    }
    
    private static String asUTF8String(byte[] bytes) {
    	try {
			return new String(bytes, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			// should never happen--we specified UTF-8
			throw new RuntimeException(e);
		}
    }
    /**
     * Stored as UTF-8 bytes; text is decoded on demand.
     */
    private final byte[] text;
    private final String filename;
}
