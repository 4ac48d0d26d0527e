package com.melnodor.sb.operator.dotnet;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Finds files on the classpath and, when they are not plain files, copies them to disk so native
 * code can load them by path.
 */
public class DotNETResourceHelper {
    private static final String RESOURCE_DIRECTORY_NAME = "dotnet_operator";

    /**
     * A path counts as a resource only if it is non-blank, relative, does not start with ".", and
     * does not contain "://". For example, "lib/My.dll" is a resource but "./My.dll" is not.
     */
    static boolean isResource(String path) {
        if (path == null || path.trim().length() == 0)
            return false;

        File pathFile = new File(path);
        if (pathFile.isAbsolute()) return false;
        if (path.trim().startsWith(".")) return false;
        // This might not be the best choice, but it means this is an URI--and not a resource.
        if (path.contains("://")) return false;
        return true;
    }

    public static String getResourceDirectory() {
        // The assert is checked only when assertions are enabled. Without them, a missing property
        // fails later inside Paths.get.
        String rootDirectory = System.getProperty("com.tibco.ep.dtm.engine.data.area");
        assert rootDirectory != null;
        Path resourceDirectory = Paths.get(rootDirectory, RESOURCE_DIRECTORY_NAME);
        return resourceDirectory.toAbsolutePath().toString();
    }

    /**
     * Get a resource from the fragment.
     *
     * @param path the resource path, as a full path.
     */
    static String getResource(String path) throws FileNotFoundException, Exception {
        // Each call creates a new temporary directory, so nothing is shared between calls.
        String temporaryDirectory = Files.createTempDirectory(RESOURCE_DIRECTORY_NAME).toString();
        return getResource(path, temporaryDirectory);
    }
    
    /**
     * Synchronizing on the class serializes extraction between callers of this method.
     */
    public synchronized static String getResourceSynchronized(String path, String destinationDirectory) throws FileNotFoundException, Exception {
        return getResource(path, destinationDirectory);
    }
    
    /**
     * Get a resource from the fragment.
     *
     * @param path the resource path, as a full path.
     * @param destinationDirectory the location of a folder to use to store temporary resource files (when the
     *        resource is outside of the file system)
     */
    static String getResource(String path, String destinationDirectory) throws Exception {

        // Always internally use a Unix-style path
        String forwardSlashPath = path.replace('\\', '/');

        // Classloader resource names use '/', so "lib\My.dll" is looked up as "lib/My.dll".
        URL resourceURL = DotNETHelper.class.getClassLoader().getResource(forwardSlashPath);
        if (resourceURL == null) {
            throw new FileNotFoundException("Resource lookup failed: " + forwardSlashPath);
        }

        String resourcePath;
        // Resources that are already plain files are used in place, without copying.
        if (resourceURL.getProtocol().equalsIgnoreCase("file")) {
            resourcePath = Paths.get(resourceURL.toURI()).toFile().getAbsolutePath();
        } else {
            String resourceDirectory = destinationDirectory;
            if (resourceDirectory == null) {
                resourceDirectory = Files.createTempDirectory(
                        RESOURCE_DIRECTORY_NAME).toString();
            }
            try {
                resourcePath = copyResource(forwardSlashPath, resourceDirectory);
            } catch (IOException e) {
                throw new Exception(
                        "Unable to copy resource " + path + " to " + resourceDirectory, e);
            }
        }
        return resourcePath;
    }
    
    private static String copyResource(final String resourceName, final String destinationDirectory) throws IOException {

        Path resourcePath = Paths.get(destinationDirectory, resourceName);
        
        // An existing file is reused and never overwritten, so a changed resource is not copied
        // again once a file exists at that path.
        if (!Files.exists(resourcePath)) {

            // Nested resource names such as "lib/My.dll" need their subdirectories created first.
            Files.createDirectories(resourcePath.getParent());

            ClassLoader cl = DotNETResourceHelper.class.getClassLoader();
            try (InputStream is = cl.getResourceAsStream(resourceName)) {
                assert is != null;
                Files.copy(is, resourcePath);
            }
        }

        return resourcePath.toAbsolutePath().toString();
    }
}
