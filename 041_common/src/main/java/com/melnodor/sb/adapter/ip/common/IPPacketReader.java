package com.melnodor.sb.adapter.ip.common;

import com.melnodor.org.apache.commons.lang3.SystemUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;

/**
 * Java front end to the native packet reader. The native library is loaded once for this class, by
 * the first constructor that succeeds.
 */
public class IPPacketReader {

	static boolean nativeLibraryLoaded = false;

	public IPPacketReader() throws Exception {
		// The class lock makes the check and the flag update one step, so concurrent constructors
		// load the library only once. The flag is set only after a successful load, so a failed
		// load is tried again by the next constructor.
		synchronized (IPPacketReader.class) {
			if (!nativeLibraryLoaded) {
				try {
					System.load(getResource());
					nativeLibraryLoaded = true;
				} catch (Throwable t) {
					// Only the message of the load failure is kept, not the cause. The library
					// path is added to help find why the load failed.
					throw new Exception(t.getMessage() + ", " +
							"java.library.path: " + System.getProperty("java.library.path"));
				}
			}
		}
	}

	/**
	 * Copy the related shaded resource to a temporary directory for use.
	 *
	 * @return location of resource from which it should be used
	 * @throws Exception
	 */
	static String getResource() throws FileNotFoundException, Exception {
	    String destinationDirectory = Files.createTempDirectory("IPPacketReader-operator").toString();
		return getResource(destinationDirectory);
	}

	/**
	 * Copy the related shaded resource to a temporary directory for use.
	 *
	 * @param destinationDirectory destination to copy the resource to
	 * @return location of resource from which it should be used
	 * @throws Exception
	 */
	static String getResource(String destinationDirectory) throws Exception {
	    String resourceDirectory = destinationDirectory;
	    // A null destination falls back to a new temporary directory.
	    if (resourceDirectory == null) {
	         resourceDirectory = Files.createTempDirectory("IPPacketReader-operator").toString();
	    }
        try {
            return copyResource(resourceDirectory);
        } catch (IOException e) {
            throw new Exception("Unable to copy resource ip packet reader to " + resourceDirectory, e);
        }
	}

    /**
     * Copy the resource to a target location.
     *
     * @param destinationDirectory destination directory to copy the resource to
     * @return location of resource from which it should be used
     * @throws IOException
     */
    private static String copyResource(String destinationDirectory)
                                      throws IOException {
        String resourceName = "";
        Path resourcePath = Paths.get(destinationDirectory);
        ClassLoader cl = IPPacketReader.class.getClassLoader();
        if (SystemUtils.IS_OS_WINDOWS) {
            resourcePath = Paths.get(destinationDirectory, "IPPacketReader.dll");
            resourceName = "IPPacketReader.dll";
        } else {
            resourcePath = Paths.get(destinationDirectory, "libippacketreader.so");
            resourceName = "libippacketreader.so";
        }
        // extract resource
        if (!Files.exists(resourcePath)) {
            Files.createDirectories(resourcePath.getParent());
            try (InputStream is = cl.getResourceAsStream(resourceName)) {
                assert is != null;
                Files.copy(is, resourcePath);
            }
        }
        // return the location from which the resource is used
        return resourcePath.toAbsolutePath().toString();
    }

	private native String initialize(boolean readCaptureFile, String networkInterfaceAddr, String captureFileName, short tcpPortNumber, String captureFilter);
	private native void readNextPacket(TCPStreamData data);
	private static native String getNetworkInterfaceAddrsNative();
	
	private boolean initialized = false;
	private String initializeResults;
	
	public String init(
		Boolean readCaptureFile, 
		String networkInterfaceAddr, 
		String captureFileName, 
		Short tcpPortNumber, 
		String captureFilter) {
		initializeResults = initialize(readCaptureFile, networkInterfaceAddr, captureFileName, tcpPortNumber, captureFilter);
		// An empty result means success. Any other text is the error, kept for the message thrown
		// by readNextPacket.
		initialized = (initializeResults.length() == 0);
		return initializeResults;
	}
	
	public Set<String>getNetworkInterfaceAddrs() {
		Set<String> ret = new HashSet<>();
		// The native side returns one comma-separated string, and the set drops duplicates:
		// "a,b,a" gives {a, b}. An empty string gives a set holding one empty name.
		String [] names = getNetworkInterfaceAddrsNative().split(",");
		for (String name : names) ret.add(name);
		return ret;
	}

	public TCPStreamData readNextPacket() throws Exception {
		if (!initialized) throw new Exception("IP packet reader was not successfully initialized (" + initializeResults + ")");
		TCPStreamData data = new TCPStreamData();
		// The native call fills in the fields of the object passed to it.
		readNextPacket(data);
		return data;
	}

}
